package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in of Bukkit's PluginManager. */
public interface PluginManager {
    /**
     * Bukkit's version takes any Plugin.
     */
    void registerEvents(Listener listener, JavaPlugin plugin);
}
