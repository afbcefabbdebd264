/*
 * Relays each player's commands to every other player with CommandSpy on, and keeps ConsoleSpy
 * players out of normal chat delivery. It reads both modes through the plugin's cached,
 * permission-checked getters.
 */
package com.talvizo.ServerSpy;

import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class SpyListener implements Listener {
	private ServerSpy plugin;
	public SpyListener(ServerSpy thisplugin) {
		plugin = thisplugin;
	}
	
	/**
	 * MONITOR runs after all other priorities, and because ignoreCancelled is left false,
	 * cancelled commands are relayed too; colour codes are stripped from both the name and the
	 * command.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerCommandPreprocessMonitor(PlayerCommandPreprocessEvent event) {
	    for(Player spy : Bukkit.getOnlinePlayers()) {
	        if(plugin.getCommandSpy(spy) && spy != event.getPlayer())
	        	plugin.sendMessageColoured(spy, ChatColor.stripColor(event.getPlayer().getDisplayName() + ": " + event.getMessage()));
	    }
	}
    @EventHandler
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        // This event can fire off the main thread; the plugin's getters are synchronized, so
        // access to the cache and statements stays serialized. ConsoleSpy recipients are removed
        // through the iterator, so the event no longer delivers the line to them.
        Iterator<Player> recipients = event.getRecipients().iterator();
        while(recipients.hasNext()) {
            if(plugin.getConsoleSpy(recipients.next()))
                recipients.remove();
        }
    }
}
