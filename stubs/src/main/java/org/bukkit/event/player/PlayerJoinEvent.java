package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in of Bukkit's PlayerJoinEvent. */
public class PlayerJoinEvent extends PlayerEvent {
    /**
     * No join message, unlike Bukkit's event.
     */
    public PlayerJoinEvent(Player player) { super(player); }
}
