package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in of Bukkit's AsyncPlayerChatEvent. */
public class AsyncPlayerChatEvent extends PlayerEvent {
    /**
     * Final here, while Bukkit's event lets listeners change the message.
     */
    private final String message;
    private boolean cancelled;

    public AsyncPlayerChatEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() { return message; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
