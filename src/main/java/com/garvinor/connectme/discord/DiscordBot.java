/*
 * Connects to Discord through JDA, waits until the gateway session is ready, looks up the
 * configured text channel and posts every outgoing message there, while incoming posts go to a
 * DiscordListener registered at build time. startBot must succeed before any send method is used,
 * because channel stays null otherwise and a send would throw. After a failure, shutdown has
 * already run. Two system properties, read once when the class loads, can redirect the REST base
 * URL and the gateway address; the tests use them to reach a local server.
 */
package com.garvinor.connectme.discord;

import com.garvinor.connectme.ConfigManager;
import com.garvinor.connectme.ConnectMe;

import java.time.Duration;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.Compression;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;

/**
 * The Discord side, through JDA. Every message goes to discord.channelId.
 */
public class DiscordBot {

    /**
     * Null unless the property is set, in which case startBot points JDA's REST calls at this base
     * URL.
     */
    private static final String API_BASE = System.getProperty("connectme.discord.api");
    private static final String GATEWAY = System.getProperty("connectme.discord.gateway");

    private final ConnectMe plugin;
    private JDA jda;
    private TextChannel channel;

    public DiscordBot(ConnectMe plugin) {
        this.plugin = plugin;
    }

    /**
     * Any failure is logged and gives false, with JDA shut down.
     */
    public boolean startBot() {
        ConfigManager configManager = plugin.getConfigManager();
        try {
            // Uses a light client with only the guild-message and message-content intents. The
            // content intent lets DiscordListener read the text of posts.
            JDABuilder builder = JDABuilder.createLight(configManager.getDiscordBotToken(),
                    GatewayIntent.GUILD_MESSAGES, GatewayIntent.MESSAGE_CONTENT)
                .setCompression(Compression.NONE)
                .addEventListeners(new DiscordListener(plugin));
            if (API_BASE != null) {
                builder.setRestConfig(new RestConfig().setBaseUrl(API_BASE));
            }
            if (GATEWAY != null) {
                // Overriding getGateway makes JDA connect to this websocket address instead of the
                // one Discord would hand out.
                builder.setSessionController(new SessionControllerAdapter() {
                    @Override
                    public String getGateway() {
                        return GATEWAY;
                    }
                });
            }
            // awaitReady blocks the calling thread until login finishes. A rejected token throws
            // here or in build and lands in the catch.
            jda = builder.build().awaitReady();
            // Looked up after ready, once the channel cache is filled. An unknown id gives null,
            // which is turned into an exception so the catch logs it, for example "no text channel
            // 3001".
            channel = jda.getTextChannelById(configManager.getDiscordChannelId());
            if (channel == null) {
                throw new IllegalArgumentException("no text channel " + configManager.getDiscordChannelId());
            }
            channel.sendMessage(configManager.getDiscordStartupMessage()).queue();
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Discord login failed: " + e.getMessage());
            // jda may still be null if build threw, which shutdown allows for.
            shutdown();
            return false;
        }
    }

    /**
     * True only between a finished login and shutdown, so it is false before startBot and after
     * stop.
     */
    public boolean isReady() {
        return jda != null && jda.getStatus() == JDA.Status.CONNECTED;
    }

    /**
     * queue sends asynchronously and returns at once. A failed send goes to JDA's default failure
     * handler, not to the caller; the three methods below work the same way.
     */
    public void sendChatMessage(String message) {
        channel.sendMessage(message).queue();
    }

    public void sendDeathMessage(String message) {
        channel.sendMessage(message).queue();
    }

    public void sendAdvancementMessage(String message) {
        channel.sendMessage(message).queue();
    }

    public void sendBridgeMessage(String message) {
        channel.sendMessage(message).queue();
    }

    /**
     * Messages already queued are still sent before JDA stops.
     */
    public void shutdown() {
        if (jda != null) {
            jda.shutdown();
            try {
                // Waits at most 10 seconds. On interrupt the thread's flag is restored rather than
                // lost.
                jda.awaitShutdown(Duration.ofSeconds(10));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
