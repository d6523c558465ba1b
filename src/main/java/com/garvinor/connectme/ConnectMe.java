/*
 * Serves as the plugin's entry point and relays server events to Telegram and Discord. onEnable
 * loads settings, registers this class as event listener and the command executors, starts
 * whichever bots the config enables, announces the start and checks for updates. Each event
 * handler fills a ConfigManager template by plain placeholder replacement and hands the result to
 * each bot that exists, is enabled and, for Discord, reports ready. The bot fields stay null when
 * a platform is off or failed to start, and every send path tests for that. Other classes reach
 * this state through the public bridge methods, broadcastToMinecraft and the getters.
 */
package com.garvinor.connectme;

import com.garvinor.connectme.discord.DiscordBot;
import com.garvinor.connectme.discord.DiscordListener;
import com.garvinor.connectme.telegram.TelegramBot;
import com.garvinor.connectme.telegram.TelegramCommand;
import com.garvinor.connectme.telegram.TelegramListener;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ConnectMe extends JavaPlugin implements Listener {

    /**
     * Set at the start of onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static ConnectMe instance;
    private ConfigManager configManager;
    /**
     * Null unless Telegram was enabled at startup and the bot started without throwing.
     */
    private TelegramBot telegramBot;
    private DiscordBot discordBot;

    @Override
    public void onEnable() {
        // Assigned first so anything constructed below can already reach the plugin through
        // getInstance.
        instance = this;
        
        // Save LICENSE file
        if (!new File(getDataFolder(), "LICENSE.md").exists()) {
            // Copied once; an existing LICENSE.md is left untouched.
            saveResource("LICENSE.md", false);
        }
        
        // Initialize config
        configManager = new ConfigManager(this);
        // Must come before event and command registration and bot startup, because all of them
        // read configManager.
        configManager.loadConfig();
        
        // Register events
        getServer().getPluginManager().registerEvents(this, this);
        
        // Register commands
        registerCommands();
        
        // Initialize bots if enabled
        if (configManager.isTelegramEnabled()) {
            try {
                // Any exception from construction or startBot is logged and the field reset to
                // null, so a failed bot is treated like a disabled one and onEnable carries on.
                telegramBot = new TelegramBot(this);
                telegramBot.startBot();
                getLogger().info("Telegram bot started successfully!");
            } catch (Exception e) {
                getLogger().warning("Failed to start Telegram bot: " + e.getMessage());
                telegramBot = null;
            }
        }
        
        if (configManager.isDiscordEnabled()) {
            getLogger().info("Attempting to start Discord bot...");
            try {
                discordBot = new DiscordBot(this);
                // startBot can signal failure through its return value as well as by throwing;
                // both paths leave discordBot null.
                if (discordBot.startBot()) {
                    getLogger().info("Discord bot started successfully!");
                } else {
                    getLogger().severe("Discord bot failed to start!");
                    discordBot = null; // Important: don't keep a broken bot reference
                }
            } catch (Exception e) {
                getLogger().severe("Failed to initialize Discord bot: " + e.getMessage());
                discordBot = null; // Important: don't keep a broken bot reference
            }
        }

        // Runs after both bots have had their chance to start, so the announcement can reach them.
        sendServerStartMessage();

        // The checker matches published versions against these loader names without regard to
        // case; the check runs off the main thread and only logs its outcome.
        new ModrinthUpdateChecker(this,"connectme","bukkit","spigot","paper","purpur","folia").check();
        
        getLogger().info("ConnectMe has been enabled!");
    }

    private void sendServerStartMessage() {
        // %players% gets the maximum slot count, e.g. 20 on a 20-slot server, and %motd% gets the
        // server's message of the day.
        String message = configManager.getServerStartFormat()
            .replace("%players%", String.valueOf(Bukkit.getMaxPlayers()))
            .replace("%version%", this.getServer().getVersion())
            .replace("%motd%", this.getServer().getMotd());
        
        // Send to Telegram
        if (telegramBot != null && configManager.isTelegramEnabled()) {
            // The platform toggles are read again at send time, so a config reload that turns a
            // platform off stops messages even though the bot object remains.
            telegramBot.sendToTelegram(message);
        }
        
        // Send to Discord
        if (discordBot != null && configManager.isDiscordEnabled() && discordBot.isReady()) {
            discordBot.sendChatMessage(message);
        }
    }

    private void sendServerStopMessage() {
        String message = configManager.getServerStopFormat()
            .replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
            .replace("%players%", String.valueOf(Bukkit.getMaxPlayers()));
        
        // Send to Telegram
        if (telegramBot != null && configManager.isTelegramEnabled()) {
            telegramBot.sendToTelegram(message);
        }
        
        // Send to Discord
        if (discordBot != null && configManager.isDiscordEnabled() && discordBot.isReady()) {
            discordBot.sendChatMessage(message);
        }
    }

    @Override
    public void onDisable() {
        // Sent before the bots are stopped so they can still deliver it.
        sendServerStopMessage();
        if (telegramBot != null) {
            telegramBot.stopBot();
        }
        if (discordBot != null) {
            discordBot.shutdown();
        }
        getLogger().info("ConnectMe has been disabled!");
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Returns before any formatting when the toggle is off.
        if (!configManager.isPlayerJoinEnabled()) return;
        
        Player player = event.getPlayer();
        // %online% is the online count at the moment the event fires, and %players% the maximum
        // slot count.
        String message = configManager.getPlayerJoinFormat()
            .replace("%player%", player.getName())
            .replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
            .replace("%players%", String.valueOf(Bukkit.getMaxPlayers()));
        
        // Send to Telegram
        if (telegramBot != null && configManager.isTelegramEnabled()) {
            telegramBot.sendToTelegram(message);
        }
        
        // Send to Discord
        if (discordBot != null && configManager.isDiscordEnabled() && discordBot.isReady()) {
            discordBot.sendChatMessage(message);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!configManager.isPlayerQuitEnabled()) return;

        Player player = event.getPlayer();
        // One is subtracted because the leaving player is still counted when PlayerQuitEvent
        // fires; with 5 listed, %online% becomes 4.
        String message = configManager.getPlayerQuitFormat()
            .replace("%player%", player.getName())
            .replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size() - 1))
            .replace("%players%", String.valueOf(Bukkit.getMaxPlayers()));
        
        // Send to Telegram
        if (telegramBot != null && configManager.isTelegramEnabled()) {
            telegramBot.sendToTelegram(message);
        }
        
        // Send to Discord
        if (discordBot != null && configManager.isDiscordEnabled() && discordBot.isReady()) {
            discordBot.sendChatMessage(message);
        }
    }

    private void registerCommands() {
        // Each name must be declared in the plugin descriptor, or getCommand returns null. Every
        // command gets its own executor instance; reload, tlgmention and tlg share the
        // TelegramCommand class.
        this.getCommand("reload").setExecutor(new TelegramCommand(this));
        this.getCommand("tlgmention").setExecutor(new TelegramCommand(this));
        this.getCommand("tlg").setExecutor(new TelegramCommand(this));
        this.getCommand("telegram").setExecutor(new TelegramListener(this));
        this.getCommand("discord").setExecutor(new DiscordListener(this));
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Chat that another listener has already cancelled is not relayed.
        if (event.isCancelled()) return;
        String player = event.getPlayer().getName();
        String message = event.getMessage();
        
        // Send to Telegram if enabled, Telegram is enabled, and player has permission
        if (telegramBot != null && configManager.isTelegramEnabled() && event.getPlayer().hasPermission("connectme.telegramsend")) {
            // Only players with connectme.telegramsend reach Telegram; the Discord branch below
            // has no permission check.
            String formattedMessage = configManager.getMinecraftToTelegramFormat()
                .replace("%player%", player)
                .replace("%message%", message);
            telegramBot.sendToTelegram(formattedMessage);
        }

        // Send to Discord if enabled and bot is ready
        if (configManager.isDiscordEnabled() && discordBot != null && discordBot.isReady()) {
            String formattedMessage = configManager.getMinecraftToDiscordFormat()
                .replace("%player%", player)
                .replace("%message%", message);
            discordBot.sendChatMessage(formattedMessage);
        } else {
            // Logged at info level for each chat message that isn't sent to Discord.
            getLogger().info("Discord bot not ready or disabled; skipping Discord message.");
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // The server's own death text, inserted unchanged as %message% in all three formats.
        String deathMessage = event.getDeathMessage();
        
        // Send death message to Telegram
        if (telegramBot != null && configManager.isTelegramEnabled()) {
            String formattedMessage = configManager.getDeathToTelegramFormat()
                .replace("%message%", deathMessage);
            telegramBot.sendToTelegram(formattedMessage);
        }
        
        // Send death message to Discord
        if (discordBot != null && configManager.isDiscordEnabled() && discordBot.isReady()) {
            String formattedMessage = configManager.getDeathToDiscordFormat()
                .replace("%message%", deathMessage);
            // Discord gets its dedicated death-message send method here rather than
            // sendChatMessage.
            discordBot.sendDeathMessage(formattedMessage);
        }
        
        // Broadcast death message to Minecraft chat
        if (configManager.isDeathToMinecraftEnabled()) {
            String minecraftMessage = configManager.getDeathToMinecraftFormat()
                .replace("%message%", deathMessage);
            // Runs independently of either bot, so the in-game broadcast still happens when both
            // platforms are off.
            broadcastToMinecraft(minecraftMessage);
        }
    }

    @EventHandler
    public void onPlayerAdvancement(PlayerAdvancementDoneEvent event) {
        // Any key containing "recipes/" is dropped before reaching any platform or the in-game
        // broadcast.
        if (event.getAdvancement().getKey().getKey().contains("recipes/")) {
        return; // Skip recipe advancements
        }
        
        String playerName = event.getPlayer().getName();
        // The title comes from the key path, not the game's display name; e.g.
        // "story/mine_diamond" becomes "Mine Diamond".
        String advancementName = getAdvancementTitle(event.getAdvancement().getKey().getKey());
        
        // Send advancement to Telegram
        if (telegramBot != null && configManager.isTelegramEnabled() && configManager.isAdvancementToTelegramEnabled()) {
            // Telegram and Discord each need their platform switch plus their own advancement
            // toggle.
            String formattedMessage = configManager.getAdvancementToTelegramFormat()
                .replace("%player%", playerName)
                .replace("%advancement%", advancementName);
            telegramBot.sendToTelegram(formattedMessage);
        }
        
        // Send advancement to Discord
        if (discordBot != null && configManager.isDiscordEnabled() && discordBot.isReady() && configManager.isAdvancementToDiscordEnabled()) {
            String formattedMessage = configManager.getAdvancementToDiscordFormat()
                .replace("%player%", playerName)
                .replace("%advancement%", advancementName);
            discordBot.sendAdvancementMessage(formattedMessage);
        }
        
        // Broadcast advancement to Minecraft
        if (configManager.isAdvancementToMinecraftEnabled()) {
            String minecraftMessage = configManager.getAdvancementToMinecraftFormat()
                .replace("%player%", playerName)
                .replace("%advancement%", advancementName);
            broadcastToMinecraft(minecraftMessage);
        }
    }

    private String getAdvancementTitle(String advancementKey) {
    // Keeps only the last path segment, e.g. "story/mine_diamond" gives "mine_diamond"; a key
    // without a slash is used whole.
    String[] parts = advancementKey.split("/");
    String title = parts[parts.length - 1];
    
    // Replace underscores with spaces and capitalize words
    return capitalizeWords(title.replace("_", " "));
    }

    private String capitalizeWords(String str) {
        // Splitting on single spaces yields empty strings for doubled spaces, which the check
        // below skips, so "a  b" becomes "A B".
        String[] words = str.split(" ");
        StringBuilder result = new StringBuilder();
        
        for (String word : words) {
            if (!word.isEmpty()) {
                // The first character is upper-cased and the rest lower-cased, so "NETHER" becomes
                // "Nether".
                result.append(Character.toUpperCase(word.charAt(0)))
                .append(word.substring(1).toLowerCase())
                .append(" ");
            }
        }
        
        // trim drops the space appended after the last word.
        return result.toString().trim();
    }

    public void broadcastToMinecraft(String message) {
        // runTask moves the broadcast onto the main server thread on a later tick, so callers on
        // any thread can use this method; & colour codes are translated into Minecraft formatting
        // first.
        Bukkit.getScheduler().runTask(this, () -> {
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', message));
        });
    }

    public void sendDiscordToTelegram(String user, String message) {
        // Gated by the bridge toggle and a started Telegram bot; telegram.enabled is not
        // re-checked here.
        if (telegramBot != null && configManager.isDiscordToTelegramEnabled()) {
            String formattedMessage = configManager.getDiscordToTelegramFormat()
                .replace("%user%", user)
                .replace("%message%", message);
            telegramBot.sendToTelegram(formattedMessage);
        }
    }

    public void sendTelegramToDiscord(String user, String message) {
        // Unlike the Telegram direction, this also requires the Discord bot to be ready, and it
        // sends through sendBridgeMessage.
        if (discordBot != null && configManager.isTelegramToDiscordEnabled() && discordBot.isReady()) {
            String formattedMessage = configManager.getTelegramToDiscordFormat()
                .replace("%user%", user)
                .replace("%message%", message);
            discordBot.sendBridgeMessage(formattedMessage);
        }
    }

    public static ConnectMe getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public TelegramBot getTelegramBot() {
        // May be null when Telegram is off or failed to start, so callers must check before use.
        return telegramBot;
    }
    
    public DiscordBot getDiscordBot() {
        return discordBot;
    }
}
