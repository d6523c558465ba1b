/*
 * Answers /telegram by sending its sender the configured invite text, with %url% filled from the
 * Telegram invite URL and & colour codes turned into § codes. It uses no Telegram connection.
 */
package com.garvinor.connectme.telegram;

import com.garvinor.connectme.ConfigManager;
import com.garvinor.connectme.ConnectMe;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Executor of /telegram: the Telegram group's invite link.
 */
public class TelegramListener implements CommandExecutor {

    private final ConnectMe plugin;

    public TelegramListener(ConnectMe plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        ConfigManager configManager = plugin.getConfigManager();
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', configManager.getTelegramInviteMessage()
            .replace("%url%", configManager.getTelegramInviteUrl())));
        // Returns true on every call, so the server never prints usage for /telegram.
        return true;
    }
}
