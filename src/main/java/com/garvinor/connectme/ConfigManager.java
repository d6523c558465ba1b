/*
 * Wraps the plugin's config.yml: loadConfig makes sure the data folder and file exist, copying the
 * bundled default when the file is absent, then parses it. Each getter then reads one key and
 * falls back to a hard-coded default when that key is missing. The config and configFile fields
 * are shared by every method and stay null until loadConfig runs, so loadConfig must be called
 * before any getter, saveConfig or reloadConfig. reloadConfig re-reads the same file that
 * loadConfig chose, and saveConfig writes the values held in memory back to it.
 */
package com.garvinor.connectme;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {

    private final JavaPlugin plugin;
    /**
     * Parsed settings, replaced as a whole by loadConfig and reloadConfig, so values are read
     * fresh through the getters rather than held elsewhere.
     */
    private FileConfiguration config;
    /**
     * Set only in loadConfig; saveConfig and reloadConfig reuse it.
     */
    private File configFile;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadConfig() {
        // Created first because the file checks and saveResource below point into this folder.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            // Copies the bundled default only when the file is absent; the false flag means an
            // existing file is never overwritten, so a server owner's edits survive restarts.
            plugin.saveResource("config.yml", false);
        }

        // If the YAML can't be parsed, Bukkit's loader logs the error and returns an empty
        // configuration, so every getter then yields its built-in default.
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    public void saveConfig() {
    try {
        // Writes the values held in memory over config.yml; an I/O failure is logged as a warning
        // instead of being thrown to the caller.
        config.save(configFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save config file: " + e.getMessage());
        }
    }

    public void reloadConfig() {
        // Swaps in a new object, so values callers already read stay as they were and only later
        // getter calls see the file's new contents.
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    // Telegram Bot settings
    public boolean isTelegramEnabled() {
        // Platform switches default to false, so a missing key leaves Telegram off.
        return config.getBoolean("telegram.enabled", false);
    }

    public String getTelegramBotToken() {
        return config.getString("telegram.bot-token", "");
    }

    public String getTelegramChatId() {
        // Kept as a string, not a number; the empty default means no chat has been set.
        return config.getString("telegram.chat-id", "");
    }

    public boolean isDiscordEnabled() {
        return config.getBoolean("discord.enabled", false);
    }

    public String getDiscordBotToken() {
        // Discord keys use camelCase (channelId, inviteUrl, tlgmessage) while the Telegram keys
        // use hyphens, so the names in config.yml must match exactly as written here.
        return config.getString("discord.token", "");
    }

    public String getDiscordChannelId() {
        return config.getString("discord.channelId", "");
    }

    public String getDiscordInviteUrl() {
        return config.getString("discord.inviteUrl", "");
    }

    public String getTlgDiscordInviteMessage() {
        // Lives under discord.tlgmessage rather than formats, unlike getDiscordInviteMessage,
        // which reads formats.discord-invite; %url% is the placeholder to fill.
        return config.getString("discord.tlgmessage", "Join our Discord server: %url%");
    }
    
    // Bridge settings
    public boolean isDiscordToTelegramEnabled() {
        // Bridge toggles default to false; ConnectMe checks this one in sendDiscordToTelegram
        // before relaying.
        return config.getBoolean("bridge.discord-to-telegram", false);
    }

    public boolean isTelegramToDiscordEnabled() {
        return config.getBoolean("bridge.telegram-to-discord", false);
    }

    // Message formats
    public String getMinecraftToTelegramFormat() {
        // Formats keep %name% placeholders that ConnectMe fills with String.replace; for this one,
        // %player% and %message% are substituted in onPlayerChat.
        return config.getString("formats.minecraft-to-telegram", "&6%player%&f: %message%");
    }

    public String getTelegramToMinecraftFormat() {
        // Minecraft-bound formats use & colour codes, which broadcastToMinecraft translates into
        // Minecraft formatting.
        return config.getString("formats.telegram-to-minecraft", "&9[Telegram] &7%user%&f: %message%");
    }

    public String getMinecraftToDiscordFormat() {
    // The ** markers are Discord bold markdown and are passed through unchanged.
    return config.getString("formats.minecraft-to-discord", "**%player%**: %message%");
    }

    public String getDiscordToMinecraftFormat() {
    return config.getString("formats.discord-to-minecraft", "&5[Discord] &7%user%&f: %message%");
    }

    // Discord ↔ Telegram bridge formats
    public String getDiscordToTelegramFormat() {
        return config.getString("formats.discord-to-telegram", "💬 [Discord] %user%: %message%");
    }

    public String getTelegramToDiscordFormat() {
        return config.getString("formats.telegram-to-discord", "💬 [Telegram] %user%: %message%");
    }

    // Death message formats
    public boolean isDeathToMinecraftEnabled() {
        // Message toggles default to true, unlike the platform switches. Only the in-game death
        // broadcast has a toggle; the Telegram and Discord death relays depend only on their
        // platform switch.
        return config.getBoolean("death.broadcast-to-minecraft", true);
    }

    public String getDeathToMinecraftFormat() {
        return config.getString("formats.death-to-minecraft", "&4💀 %message%");
    }

    public String getDeathToTelegramFormat() {
        return config.getString("formats.death-to-telegram", "💀 %message%");
    }

    public String getDeathToDiscordFormat() {
        return config.getString("formats.death-to-discord", "💀 %message%");
    }

    // Advancement formats
    public boolean isAdvancementToMinecraftEnabled() {
        return config.getBoolean("advancement.broadcast-to-minecraft", true);
    }

    public String getAdvancementToMinecraftFormat() {
        return config.getString("formats.advancement-to-minecraft", "&a🎯 %player% has made the advancement &e[%advancement%]");
    }

    public String getAdvancementToTelegramFormat() {
        return config.getString("formats.advancement-to-telegram", "🎯 %player% has made the advancement [%advancement%]");
    }

    public String getAdvancementToDiscordFormat() {
        return config.getString("formats.advancement-to-discord", "🎯 %player% has made the advancement [%advancement%]");
    }

    // Command responses
    public String getOnlineCommandFormat() {
        // %online%, %max% and %players% are left for the code handling the command to fill; \n
        // splits the reply into lines.
        return config.getString("formats.online-command", "👥 Online Players (%online%/%max%):\n%players%");
    }

    public String getTimeCommandFormat() {
        return config.getString("formats.time-command", "⏰ Server Time: %time%\n📅 Real Date: %date%");
    }

    public String getDiscordInviteMessage() {
        return config.getString("formats.discord-invite", "&9Join our Discord server: &b%url%");
    }

    public String getNoPermissionMessage() {
        return config.getString("formats.no-permission", "&cYou don't have permission to use this command.");
    }

    public String getConfigReloadedMessage() {
        return config.getString("formats.config-reloaded", "&aConnectMe configuration reloaded!");
    }

    public String getMentionSentMessage() {
        return config.getString("formats.mention-sent", "&aMention sent!");
    }

    public String getMentionFormat() {
        return config.getString("formats.mention-format", "&6📢 &e%from% &6mentioned &e%to%&6: &f%message%");
    }

    // Player list formatting
    public String getPlayerListSeparator() {
        // Placed between names, the default starts each following name on a new line after a
        // bullet.
        return config.getString("formats.player-list-separator", "\n• ");
    }

    // Server lifecycle formats
    public String getServerStartFormat() {
        // ConnectMe replaces %players% with the maximum slot count, not the online count, and
        // %version% with the server version string. It also substitutes %motd%, although the
        // default doesn't use it.
        return config.getString("formats.server-start", "🟢 **Server has started!** \n Max players: %players% \n Version: %version%");
    }

    public String getServerStopFormat() {
        // ConnectMe substitutes %online% and %players% in this format, although the default
        // contains neither.
        return config.getString("formats.server-stop", "🔴 **Server is stopping!**");
    }

    // Server message toggles
    public boolean isServerStartEnabled() {
        return config.getBoolean("server-messages.start-enabled", true);
    }

    public boolean isServerStopEnabled() {
        return config.getBoolean("server-messages.stop-enabled", true);
    }

    public boolean isPlayerJoinEnabled() {
        // The join and quit toggles sit under player-messages, apart from the server-messages
        // block.
        return config.getBoolean("player-messages.join-enabled", true);
    }

    public boolean isPlayerQuitEnabled() {
        return config.getBoolean("player-messages.quit-enabled", true);
    }

    // Player join/quit message formats
    public String getPlayerJoinFormat() {
        return config.getString("formats.player-join", "🟢 **%player% joined the game**");
    }

    public String getPlayerQuitFormat() {
        return config.getString("formats.player-quit", "🔴 **%player% left the game**");
    }

    public CharSequence getDiscordStartupMessage() {
    // Declared as CharSequence, unlike the other getters; the value is still the String read from
    // the config.
    return config.getString("formats.dsc-startup", "🔗 Minecraft server is now connected!");
    }

    public String getTelegramStartupMessage() {
        return config.getString("formats.tlg-startup", "🔗 Minecraft server is now connected!");
    }

    // Telegram configuration settings
    public String getTelegramInviteUrl() {
        // Pairs with getTelegramInviteMessage, whose %url% placeholder takes an invite link; an
        // empty default means none is set.
        return config.getString("telegram.inviteUrl", "");
    }

    public String getTelegramInviteMessage() {
        return config.getString("telegram.message", "&aJoin our Telegram group: &b%url%");
    }

    // Telegram topic ID
    public String getTelegramTopicId() {
        // Stored as a string; empty means no topic was configured.
        return config.getString("telegram.topic-id", "");
    }

    public boolean isAdvancementToTelegramEnabled() {
        // onPlayerAdvancement checks these per-platform advancement toggles together with the
        // platform switch, so both must be true for a relay.
        return config.getBoolean("advancement.telegram-message-enabled", true);
    }

    public boolean isAdvancementToDiscordEnabled() {
        return config.getBoolean("advancement.discord-message-enabled", true);
    }
}
