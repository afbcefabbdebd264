// Stand-in for the Bukkit API (see README): a player typed a command, before it runs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Cannot be cancelled or have its message changed, unlike Bukkit's.
 */
public class PlayerCommandPreprocessEvent {
	private final Player player;
	private final String message;

	public PlayerCommandPreprocessEvent(Player player, String message) {
		this.player = player;
		this.message = message;
	}

	public Player getPlayer() {
		return player;
	}

	public String getMessage() {
		return message;
	}
}
