// Stand-in for the Bukkit API (see README): a player chats; handlers may remove recipients.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;

/**
 * Carries only recipients; Bukkit's also has the player, message, format and cancellation.
 */
public class AsyncPlayerChatEvent {
	private final Set<Player> recipients;

	public AsyncPlayerChatEvent(Set<Player> recipients) {
		this.recipients = recipients;
	}

	public Set<Player> getRecipients() {
		return recipients;
	}
}
