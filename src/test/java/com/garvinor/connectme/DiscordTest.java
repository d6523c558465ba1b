/*
 * Runs the plugin against a local Discord server and checks what reaches the channel and the game.
 * It covers startup and stop notices, login failures, game events, incoming user posts and the
 * bridge to Telegram. Each test starts with YAML built from the shared DISCORD and TELEGRAM
 * snippets plus overrides, and reads only the Discord output written since that start.
 */
package com.garvinor.connectme;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DiscordTest extends ServerTest {
    /**
     * Author JSON used for posts into channel 3000. It carries no bot flag, so the listener relays
     * its messages.
     */
    static final JSONObject CAROL = new JSONObject("{id:77,username:carol}");

    @Test
    void startAnnouncesTheServerAndAFailedLoginLeavesNoBot() throws Exception {
        start(DISCORD);
        awaitDiscord("ConnectMe: 🔗 Minecraft server is now connected!");
        awaitDiscord("ConnectMe: 🟢 **Server has started!** \n Max players: 20");
        stop();
        // A wrong token fails the login, so the plugin logs its own failure line and keeps no bot.
        start(DISCORD.replace("token: discord", "token: wrong"));
        await("Discord bot failed to start!");
        assertNull(ConnectMe.getInstance().getDiscordBot());
        stop();
        // The local server has no channel 3001, so the lookup fails after login.
        start(DISCORD.replace("3000", "3001"));
        await("Discord login failed: no text channel 3001");
    }

    @Test
    void gameEventsArePostedAndAdvancementsUnlessTurnedOff() throws Exception {
        start(DISCORD);
        run("join alice", "chat alice hi", "death alice alice fell", "advancement alice story/mine_stone", "quit alice");
        awaitDiscord(": 🟢 **alice joined the game**");
        awaitDiscord(": **alice**: hi");
        awaitDiscord(": 💀 alice fell");
        awaitDiscord(": 🎯 alice has made the advancement [Mine Stone]");
        awaitDiscord(": 🔴 **alice left the game**");
        stop();
        // The appended text adds a top-level advancement section after the discord one.
        start(DISCORD + "advancement:\n  discord-message-enabled: false\n");
        run("join bob", "advancement bob story/mine_stone", "quit bob");
        // The later quit notice is awaited first, so the advancement has had its chance to be
        // posted before it is asserted absent.
        awaitDiscord("bob left the game");
        assertAbsent("Mine Stone", discordOutput());
    }

    @Test
    void userMessagesComeIntoTheGameButNotTheBotsOwn() throws Exception {
        start(DISCORD);
        run("join alice", "chat alice ping");
        awaitDiscord("ConnectMe: **alice**: ping");
        discord.post(CAROL, "hello game");
        await("[Broadcast] §5[Discord] §7carol§f: hello game");
        // Anything the bot posted itself would show up here with its ConnectMe name if it were
        // relayed back.
        assertAbsent("[Discord] §7ConnectMe", server.output());
    }

    @Test
    void bridgesCrossOnlyWhenTurnedOn() throws Exception {
        start(DISCORD + TELEGRAM);
        discord.post(CAROL, "not to telegram");
        // Chat -100 is the chat-id set in TELEGRAM.
        telegram.receive("-100", "dave", "not to discord");
        await("[Broadcast] §9[Telegram] §7dave§f: not to discord");
        await("[Broadcast] §5[Discord] §7carol§f: not to telegram");
        stop();
        start(DISCORD + TELEGRAM + "bridge:\n  discord-to-telegram: true\n  telegram-to-discord: true\n");
        discord.post(CAROL, "to telegram");
        telegram.receive("-100", "dave", "to discord");
        awaitTelegram(": 💬 [Discord] carol: to telegram");
        awaitDiscord("ConnectMe: 💬 [Telegram] dave: to discord");
        // Both outputs are read only since the second start, through the marks set in start.
        assertAbsent("not to", telegramOutput() + discordOutput());
    }

    @Test
    void stopAnnouncesTheStopThenShutsDown() throws Exception {
        start(DISCORD);
        stop();
        awaitDiscord("ConnectMe: 🔴 **Server is stopping!**");
        // After stop the JDA status is no longer CONNECTED.
        assertFalse(ConnectMe.getInstance().getDiscordBot().isReady());
    }
}
