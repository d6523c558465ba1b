package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in of Bukkit's static facade: each call goes to the running server. */
public final class Bukkit {
    private static Server server;

    /**
     * Unlike Bukkit, which refuses a second server, this stub replaces it.
     */
    public static void setServer(Server server) { Bukkit.server = server; }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
}
