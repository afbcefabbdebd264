// Stand-in for the Bukkit API (see README): an online player; what it receives is printed as [NAME] message.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
	public Player(String name, Collection<String> permissions) {
		super(name, permissions);
	}

	/**
	 * Always the plain name; Bukkit's can be changed with setDisplayName.
	 */
	public String getDisplayName() {
		return getName();
	}

	@Override
	public void sendMessage(String message) {
		System.out.println("[" + getName() + "] " + message);
	}
}
