/*
 * Checks the Telegram side against a local Bot API server. Its output lines carry the chat and
 * topic of each sent message. The tests cover startup and stop notices, setup failures, which game
 * events and chat are sent under which switches and permissions, incoming texts and bot commands,
 * and the /tlg and /tlgmention commands. telegram.receive queues an update from a given chat and
 * user for the plugin's poller to fetch.
 */
package com.garvinor.connectme;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;

class TelegramTest extends ServerTest {

    @Test
    void startAnnouncesTheServerAndABrokenSetupLeavesNoBot() throws Exception {
        start(TELEGRAM);
        awaitTelegram(": 🔗 Minecraft server is now connected!");
        // The startup text has the server's max players, 20, and its version text filled in.
        awaitTelegram(": 🟢 **Server has started!** \n Max players: 20 \n Version: StandIn (MC: 1.21.1)");
        stop();
        start(TELEGRAM.replace("42:telegram", "42:wrong"));
        // A wrong token makes getMe answer 401, so startBot throws and the plugin keeps no bot.
        await("[WARNING] [ConnectMe] Failed to start Telegram bot: Telegram answered 401: Unauthorized");
        assertNull(ConnectMe.getInstance().getTelegramBot());
        stop();
        // Without chat-id the TelegramBot constructor throws before any request is made.
        start("telegram:\n  enabled: true\n  bot-token: '42:telegram'\n");
        await("Failed to start Telegram bot: telegram.bot-token and telegram.chat-id must be set");
    }

    @Test
    void chatGoesOnlyWithThePermissionAndNotWhenCancelled() throws Exception {
        start(TELEGRAM);
        // bob lacks connectme.telegramsend, so his chat must not be sent.
        run("join bob", "join alice connectme.telegramsend", "chat bob secret");
        // A cancelled chat event, handed straight to the handler with the first online player as
        // sender, must not be sent either.
        AsyncPlayerChatEvent muted = new AsyncPlayerChatEvent(server.getOnlinePlayers().iterator().next(), "secret");
        muted.setCancelled(true);
        ConnectMe.getInstance().onPlayerChat(muted);
        run("chat alice hello");
        // The topic is null because TELEGRAM sets no topic-id.
        awaitTelegram("chat=-100 topic=null: alice: hello");
        assertAbsent("secret", telegramOutput());
    }

    @Test
    void joinAndQuitAreAnnouncedUnlessTurnedOff() throws Exception {
        // With these formats the join notice shows %online% as 1 and %players% as 20, and the quit
        // notice shows 0 because the leaving player is no longer counted.
        start(TELEGRAM + "formats:\n  player-join: '%player% in %online%/%players%'\n  player-quit: '%player% out %online%'\n");
        run("join alice", "quit alice");
        // The trailing newline pins the end of the message, so for example "1/200" would not
        // match.
        awaitTelegram(": alice in 1/20\n");
        awaitTelegram(": alice out 0\n");
        stop();
        start(TELEGRAM + "player-messages:\n  join-enabled: false\n");
        run("join bob", "quit bob");
        awaitTelegram(": 🔴 **bob left the game**");
        // Asserted after the quit notice arrived, so an earlier join notice would already be
        // visible.
        assertAbsent("bob joined", telegramOutput());
    }

    @Test
    void deathsAndAdvancementsGoUnlessTurnedOffAndRecipesNever() throws Exception {
        start(TELEGRAM);
        run("join alice", "death alice alice fell", "advancement alice recipes/misc/stick", "advancement alice story/mine_stone");
        awaitTelegram(": 💀 alice fell");
        awaitTelegram(": 🎯 alice has made the advancement [Mine Stone]");
        // The recipe advancement is never sent.
        assertAbsent("Stick", telegramOutput());
        stop();
        start(TELEGRAM + "advancement:\n  telegram-message-enabled: false\n");
        run("join alice", "advancement alice story/mine_stone");
        assertAbsent("Mine Stone", telegramOutput());
    }

    @Test
    void textsFromTheConfiguredChatComeIntoTheGame() throws Exception {
        start(TELEGRAM);
        // Chat -5 is not the configured -100, so its text is dropped.
        telegram.receive("-5", "eve", "from another chat");
        telegram.receive("-100", "dave", "hello game");
        await("[Broadcast] §9[Telegram] §7dave§f: hello game");
        assertAbsent("another chat", server.output());
    }

    @Test
    void botCommandsAreAnsweredInTheChat() throws Exception {
        start(TELEGRAM + "discord:\n  inviteUrl: https://discord.gg/y\n");
        // "time 1500" sets the world time, which /time shows as 07:30.
        run("join alice", "join bob", "time 1500");
        telegram.receive("-100", "dave", "/online");
        telegram.receive("-100", "dave", "/time@ConnectMeBot");
        telegram.receive("-100", "dave", "/discord");
        // The player names are joined by the configured separator.
        awaitTelegram(": 👥 Online Players (2/20):\nalice\n• bob");
        awaitTelegram(": ⏰ Server Time: 07:30\n📅 Real Date: " + java.time.LocalDate.now());
        awaitTelegram(": Join our Discord server: https://discord.gg/y");
        // An empty run lets queued work finish before the check that no command was broadcast into
        // the game.
        run();
        assertAbsent("[Telegram]", server.output());
    }

    @Test
    void tlgSendsTheMessageWithThePermission() throws Exception {
        start(TELEGRAM);
        // bob is refused for lacking the permission, alice's bare "tlg" gets the usage, and only
        // her message with words is sent.
        run("join bob", "join alice connectme.telegramsend", "as bob tlg hi", "as alice tlg", "as alice tlg hello there");
        awaitTelegram(": alice: hello there");
        await("[to bob] §cYou don't have permission to use this command.");
        await("[to alice] /tlg <message>");
    }

    @Test
    void tlgmentionSendsTheMentionIntoTheTopic() throws Exception {
        // Indented two spaces, so topic-id joins the telegram section that TELEGRAM starts.
        start(TELEGRAM + "  topic-id: '7'\n");
        // The first mention has no message and gets the usage; the second goes to topic 7.
        run("join alice", "as alice tlgmention bob", "as alice tlgmention bob hey you");
        awaitTelegram("chat=-100 topic=7: 📢 alice mentioned bob: hey you");
        await("[to alice] §aMention sent!");
        await("[to alice] /tlgmention <user> <message>");
    }

    @Test
    void stopAnnouncesTheStop() throws Exception {
        start(TELEGRAM);
        stop();
        awaitTelegram(": 🔴 **Server is stopping!**");
    }
}
