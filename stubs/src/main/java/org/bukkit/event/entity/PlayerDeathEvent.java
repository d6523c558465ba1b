package org.bukkit.event.entity;

/** Stand-in of Bukkit's PlayerDeathEvent: the death message. */
public class PlayerDeathEvent {
    private final String deathMessage;

    public PlayerDeathEvent(String deathMessage) { this.deathMessage = deathMessage; }
    public String getDeathMessage() { return deathMessage; }
}
