// Stand-in for the Bukkit API (see README): the console, or a player, that types commands.
package org.bukkit.command;

import java.util.Collection;
import java.util.HashSet;

public class CommandSender {
	private final String name;
	private final Collection<String> permissions = new HashSet<String>();

	public CommandSender(String name, Collection<String> permissions) {
		this.name = name;
		for (String permission : permissions)
			this.permissions.add(permission.toLowerCase());
	}

	public String getName() {
		return name;
	}

	/**
	 * Only listed names count; Bukkit also applies permission defaults and op status.
	 */
	public boolean hasPermission(String permission) {
		return permissions.contains(permission.toLowerCase());
	}

	public void sendMessage(String message) {
		System.out.println(message);
	}
}
