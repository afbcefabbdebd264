// Stand-in for the Bukkit API (see README): handlers run in this order, MONITOR last.
package org.bukkit.event;

/**
 * Bukkit also has LOWEST, LOW, HIGH and HIGHEST.
 */
public enum EventPriority {
	NORMAL, MONITOR
}
