package org.bukkit;

/** Stand-in of Bukkit's World. */
public interface World {
    long getTime();
}
