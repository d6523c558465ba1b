package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

/** Stand-in of Bukkit's Advancement. */
public interface Advancement {
    NamespacedKey getKey();
}
