package org.bukkit.command;

/** Stand-in of Bukkit's CommandSender. */
public interface CommandSender {
    String getName();
    boolean hasPermission(String name);
    void sendMessage(String message);
}
