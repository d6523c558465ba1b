package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in of Bukkit's BukkitScheduler: tasks for the main thread. */
public interface BukkitScheduler {
    void runTask(JavaPlugin plugin, Runnable task);
}
