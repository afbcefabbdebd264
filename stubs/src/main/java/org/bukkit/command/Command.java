// Stand-in for the Bukkit API (see README): a command declared in a plug-in's plugin.yml.
package org.bukkit.command;

/**
 * Holds only a name, whereas Bukkit's Command is abstract and also carries aliases, usage and a
 * permission.
 */
public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
