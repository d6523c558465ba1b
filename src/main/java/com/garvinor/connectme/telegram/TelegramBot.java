/*
 * Talks to the Telegram Bot API over plain HTTP with JSON bodies. startBot checks the token with
 * getMe, then starts a daemon thread that long-polls getUpdates, and only then sends the startup
 * text. Each text from the configured chat is either a bot command answered in that chat, or
 * ordinary text broadcast into Minecraft and passed to the plugin for Discord. sendToTelegram
 * strips colour codes and posts to the chat and optional topic. The running flag is shared between
 * stopBot and the poller, and offset is used only by the poller thread.
 */
package com.garvinor.connectme.telegram;

import com.garvinor.connectme.ConfigManager;
import com.garvinor.connectme.ConnectMe;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The Telegram side, through the Bot API: long polling on its own thread, and sendMessage.
 */
public class TelegramBot {

    /**
     * The base URL can be overridden by a system property; the tests point it at a local server.
     */
    private static final String API_BASE = System.getProperty("connectme.telegram.api", "https://api.telegram.org");
    private static final int TIMEOUT_MS = 5000;
    /**
     * How long Telegram may hold a getUpdates request open; call adds it to TIMEOUT_MS for the
     * read timeout.
     */
    private static final int POLL_SECONDS = 25;

    private final ConnectMe plugin;
    private final ConfigManager configManager;
    /**
     * volatile so that stopBot's write is seen by the poller thread. A poller blocked in
     * getUpdates notices it only once that request returns, which takes at most about 30 seconds.
     */
    private volatile boolean running;
    /**
     * The next update_id to ask for. Sending it confirms all earlier updates to Telegram, so none
     * of them is delivered twice.
     */
    private long offset;

    public TelegramBot(ConnectMe plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        // Fails in the constructor, so the plugin gets no bot object. The tests expect this text
        // after "Failed to start Telegram bot".
        if (configManager.getTelegramBotToken().isEmpty() || configManager.getTelegramChatId().isEmpty()) {
            throw new IllegalStateException("telegram.bot-token and telegram.chat-id must be set");
        }
    }

    public void startBot() throws IOException {
        // A non-ok answer, such as 401 for a wrong token, throws here before the thread exists, so
        // no poller is left running.
        call("getMe", new JSONObject());
        running = true;
        Thread poller = new Thread(this::poll, "ConnectMe-Telegram");
        // Daemon, so a poller still waiting in getUpdates does not keep the JVM alive.
        poller.setDaemon(true);
        poller.start();
        sendToTelegram(configManager.getTelegramStartupMessage());
    }

    public void stopBot() {
        // Only clears the flag. The poller ends after its current request, and no thread is
        // joined.
        running = false;
    }

    public void sendToTelegram(String message) {
        JSONObject params = new JSONObject()
            .put("chat_id", JSONObject.stringToValue(configManager.getTelegramChatId()))
            .put("text", ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', message)));
        // An empty topic-id adds no message_thread_id, so the message is posted without a topic.
        if (!configManager.getTelegramTopicId().isEmpty()) {
            params.put("message_thread_id", JSONObject.stringToValue(configManager.getTelegramTopicId()));
        }
        try {
            call("sendMessage", params);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to send message to Telegram: " + e.getMessage());
        }
    }

    private void poll() {
        while (running) {
            try {
                JSONArray updates = call("getUpdates", new JSONObject().put("offset", offset).put("timeout", POLL_SECONDS))
                    .getJSONArray("result");
                // Also checks running, so after stopBot the rest of a batch is neither handled nor
                // confirmed.
                for (int i = 0; i < updates.length() && running; i++) {
                    JSONObject update = updates.getJSONObject(i);
                    // The offset advances before handling. An update whose handling throws is
                    // therefore still confirmed on the next request and not retried.
                    offset = update.getLong("update_id") + 1;
                    JSONObject message = update.optJSONObject("message");
                    // Updates without message.text, such as stickers or edits, are confirmed and
                    // ignored.
                    if (message != null && message.has("text")) {
                        handleMessage(message);
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Telegram polling failed, retrying: " + e.getMessage());
                // Pauses 5 seconds (5000 ms × 1,000,000 ns) after any failure, then retries with
                // the same offset.
                LockSupport.parkNanos(TIMEOUT_MS * 1_000_000L);
            }
        }
    }

    /**
     * Runs on the poller thread. The chat id is compared as text: a numeric id of -100 becomes
     * "-100" and must equal chat-id exactly, so a message from chat -5 is dropped.
     */
    private void handleMessage(JSONObject message) {
        // Only the configured chat is bridged.
        if (!String.valueOf(message.getJSONObject("chat").get("id")).equals(configManager.getTelegramChatId())) {
            return;
        }
        // The first word picks the branch, and matching is exact and case-sensitive, so "/online
        // now" counts as /online. Unknown commands fall to the default branch and are relayed like
        // plain text.
        String text = message.getString("text");
        // optString gives an empty name when first_name is missing.
        String user = message.getJSONObject("from").optString("first_name");
        // A command may be addressed to the bot, as in "/online@SomeBot".
        switch (text.split("[ @]")[0]) {
            // The separator goes only between names, so the first name gets no prefix from it.
            case "/online" -> sendToTelegram(configManager.getOnlineCommandFormat()
                .replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("%max%", String.valueOf(Bukkit.getMaxPlayers()))
                .replace("%players%", Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .collect(Collectors.joining(configManager.getPlayerListSeparator()))));
            case "/time" -> {
                // Tick 0 is 06:00, and a day has 24000 ticks.
                long ticks = Bukkit.getWorlds().get(0).getTime();
                // Hours are ticks/1000+6 mod 24, and minutes are the remaining ticks ×60/1000. For
                // 1500 ticks this gives 7 and 500×60/1000=30, so "07:30"; 18000 ticks give
                // "00:00". Only the first loaded world is read.
                String time = String.format("%02d:%02d", (ticks / 1000 + 6) % 24, ticks % 1000 * 60 / 1000);
                // %date% is the host's local ISO date, which is unrelated to the game day.
                sendToTelegram(configManager.getTimeCommandFormat()
                    .replace("%time%", time)
                    .replace("%date%", LocalDate.now().toString()));
            }
            case "/discord" -> sendToTelegram(configManager.getTlgDiscordInviteMessage()
                .replace("%url%", configManager.getDiscordInviteUrl()));
            // Only non-command text is relayed. Recognised commands are answered in Telegram and
            // never broadcast into the game.
            default -> {
                plugin.broadcastToMinecraft(configManager.getTelegramToMinecraftFormat()
                    .replace("%user%", user)
                    .replace("%message%", text));
                plugin.sendTelegramToDiscord(user, text);
            }
        }
    }

    private JSONObject call(String method, JSONObject params) throws IOException {
        // The bot token is part of the URL path, as the Bot API expects.
        URL url = new URL(API_BASE + "/bot" + configManager.getTelegramBotToken() + "/" + method);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(TIMEOUT_MS);
        // The read timeout is 30 s, which exceeds the 25 s long-poll, so an empty getUpdates
        // answer arrives before the read gives up.
        conn.setReadTimeout(TIMEOUT_MS + POLL_SECONDS * 1000);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(params.toString().getBytes(StandardCharsets.UTF_8));
        }
        // For status 400 and above, Telegram's JSON error comes on the error stream, so both cases
        // are parsed into one object.
        JSONObject response = new JSONObject(new JSONTokener(conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()));
        // An answer with ok false becomes an IOException carrying the status and description, for
        // example "Telegram answered 401: Unauthorized".
        if (!response.optBoolean("ok")) {
            throw new IOException("Telegram answered " + conn.getResponseCode() + ": " + response.optString("description"));
        }
        return response;
    }
}
