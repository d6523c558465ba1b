/*
 * Unlike Bukkit's, this extends no Event class.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in of Bukkit's PlayerEvent. */
public abstract class PlayerEvent {
    private final Player player;

    protected PlayerEvent(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
}
