// Stand-in for the Bukkit API (see README): a plug-in's main class; its logger logs through the server's.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginLoader;

public abstract class JavaPlugin {
	/**
	 * Records carry no plug-in name prefix, unlike those from Bukkit's plugin logger.
	 */
	private final Logger logger = Logger.getAnonymousLogger();

	public JavaPlugin() {
		logger.setParent(Bukkit.getServer().getLogger());
	}

	public Logger getLogger() {
		return logger;
	}

	public PluginLoader getPluginLoader() {
		return new PluginLoader();
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
