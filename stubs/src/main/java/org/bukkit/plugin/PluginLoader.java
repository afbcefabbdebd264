// Stand-in for the Bukkit API (see README): disables a plug-in through the server's plugin manager.
package org.bukkit.plugin;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginLoader {
	public void disablePlugin(JavaPlugin plugin) {
		Bukkit.getServer().getPluginManager().disablePlugin(plugin);
	}
}
