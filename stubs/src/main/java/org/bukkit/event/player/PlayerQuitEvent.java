package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in of Bukkit's PlayerQuitEvent. */
public class PlayerQuitEvent extends PlayerEvent {
    /**
     * No quit message, unlike Bukkit's event.
     */
    public PlayerQuitEvent(Player player) { super(player); }
}
