package org.bukkit;

/** Stand-in of Bukkit's ChatColor: the colour code translation. */
public final class ChatColor {
    /**
     * Unlike Bukkit, which lowercases the code letter, this stub keeps its case.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) { return textToTranslate.replaceAll(java.util.regex.Pattern.quote(String.valueOf(altColorChar)) + "(?=[0-9A-Fa-fK-Ok-oRrXx])", "\u00a7"); }
    public static String stripColor(String input) { return input.replaceAll("\u00a7[0-9A-Fa-fK-Ok-oRrXx]", ""); }
}
