package org.bukkit;

/** Stand-in of Bukkit's NamespacedKey. */
public final class NamespacedKey {
    private final String key;

    /**
     * Unlike Bukkit, this stub drops the namespace and checks nothing.
     */
    public NamespacedKey(String namespace, String key) { this.key = key; }
    public String getKey() { return key; }
}
