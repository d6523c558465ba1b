/*
 * Serves three commands with one executor, switching on the registered command name. reload
 * rereads the configuration, tlg sends the sender's text to Telegram through the plugin's bot, and
 * tlgmention does the same with the mention format. The bot is fetched on each call and is null
 * when Telegram is off, in which case nothing is sent. Replies to the sender go through send,
 * which turns & colour codes into § codes.
 */
package com.garvinor.connectme.telegram;

import com.garvinor.connectme.ConfigManager;
import com.garvinor.connectme.ConnectMe;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Executor of /reload, /tlg and /tlgmention. Returning false makes the server show the usage.
 */
public class TelegramCommand implements CommandExecutor {

    private final ConnectMe plugin;

    public TelegramCommand(ConnectMe plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        ConfigManager configManager = plugin.getConfigManager();
        TelegramBot telegramBot = plugin.getTelegramBot();
        // getName is the registered name, so aliases reach the same branch. A name not listed
        // matches no case and returns true without a reply.
        switch (command.getName()) {
            case "reload" -> {
                if (!sender.hasPermission("connectme.reload")) {
                    send(sender, configManager.getNoPermissionMessage());
                    return true;
                }
                // After this the getters return the new values, so later events use new formats;
                // the reload test shows this with a changed death format.
                configManager.reloadConfig();
                send(sender, configManager.getConfigReloadedMessage());
            }
            case "tlg" -> {
                if (!sender.hasPermission("connectme.telegramsend")) {
                    send(sender, configManager.getNoPermissionMessage());
                    return true;
                }
                // An empty /tlg returns false, so the server prints the usage, here "/tlg
                // <message>".
                if (args.length == 0) {
                    return false;
                }
                // Null when Telegram is off or failed to start. Then /tlg sends nothing and gives
                // no reply.
                if (telegramBot != null) {
                    telegramBot.sendToTelegram(configManager.getMinecraftToTelegramFormat()
                        .replace("%player%", sender.getName())
                        .replace("%message%", String.join(" ", args)));
                }
            }
            case "tlgmention" -> {
                // Needs a target plus at least one word, so "tlgmention bob" alone gets the usage.
                if (args.length < 2) {
                    return false;
                }
                if (telegramBot != null) {
                    // Words after the first form the message. For "bob hey you", %to% is bob and
                    // %message% is "hey you".
                    telegramBot.sendToTelegram(configManager.getMentionFormat()
                        .replace("%from%", sender.getName())
                        .replace("%to%", args[0])
                        .replace("%message%", String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length))));
                }
                // This confirmation is sent whether or not a bot exists.
                send(sender, configManager.getMentionSentMessage());
            }
        }
        return true;
    }

    private void send(CommandSender sender, String message) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }
}
