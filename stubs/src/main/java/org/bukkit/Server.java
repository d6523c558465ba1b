/*
 * Declares only a few of Bukkit's many Server methods.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in of Bukkit's Server: the members this project calls. */
public interface Server {
    int getMaxPlayers();
    Collection<? extends Player> getOnlinePlayers();
    List<World> getWorlds();
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    int broadcastMessage(String message);
    String getVersion();
    String getBukkitVersion();
    String getMotd();
}
