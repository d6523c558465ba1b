/*
 * Serves two paths. The /discord command answers its sender with the invite text. JDA calls
 * onMessageReceived for every message the bot can see, and only human posts in the configured
 * channel are broadcast into Minecraft and handed to the plugin for Telegram.
 */
package com.garvinor.connectme.discord;

import com.garvinor.connectme.ConfigManager;
import com.garvinor.connectme.ConnectMe;

import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Executor of /discord, and JDA's listener for the configured channel's messages.
 */
public class DiscordListener extends ListenerAdapter implements CommandExecutor {

    private final ConnectMe plugin;

    public DiscordListener(ConnectMe plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        ConfigManager configManager = plugin.getConfigManager();
        // %url% is filled in first, then & colour codes become section-sign codes.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', configManager.getDiscordInviteMessage()
            .replace("%url%", configManager.getDiscordInviteUrl())));
        return true;
    }

    /**
     * Bots, this one included, are skipped, so the bot's own posts never come back.
     */
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        ConfigManager configManager = plugin.getConfigManager();
        // Channel ids are compared as text, so discord.channelId must match the numeric id
        // exactly, such as "3000".
        if (!event.getChannel().getId().equals(configManager.getDiscordChannelId()) || event.getAuthor().isBot()) {
            return;
        }
        String user = event.getAuthor().getName();
        // getContentDisplay shows mentions as readable names rather than raw ids.
        String message = event.getMessage().getContentDisplay();
        plugin.broadcastToMinecraft(configManager.getDiscordToMinecraftFormat()
            .replace("%user%", user)
            .replace("%message%", message));
        // The plugin decides whether this reaches Telegram; the tests show it only happens with
        // bridge.discord-to-telegram on.
        plugin.sendDiscordToTelegram(user, message);
    }
}
