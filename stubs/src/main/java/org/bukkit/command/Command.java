/*
 * Unlike Bukkit's abstract Command, this class is concrete and has no execute method.
 */
package org.bukkit.command;

/** Stand-in of Bukkit's Command. */
public class Command {
    private final String name;
    private final String usage;

    protected Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
}
