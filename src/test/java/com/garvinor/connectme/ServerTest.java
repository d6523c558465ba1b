/*
 * Shared test harness. A static block starts local Telegram, Discord and Modrinth servers once per
 * JVM and points the plugin's system properties at them. Each test then boots a Bukkit server in
 * its own temporary directory, loading the plugin from target/classes on a separate thread. start
 * must come before run and the await helpers; stop may be called by a test and is also called by
 * JUnit after each test. The await helpers poll for up to 15 seconds, and the marks taken in start
 * limit Telegram and Discord output to the current start.
 */
package com.garvinor.connectme;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.BukkitServer;
import standin.DiscordServer;
import standin.TelegramServer;

/** The plugin from target/classes in the stand-in server; Telegram, Discord, Modrinth on loopback. */
abstract class ServerTest {
    static final String TELEGRAM = "telegram:\n  enabled: true\n  bot-token: '42:telegram'\n  chat-id: '-100'\n";
    static final String DISCORD = "discord:\n  enabled: true\n  token: discord\n  channelId: '3000'\n";
    static final TelegramServer telegram;
    static final DiscordServer discord;
    static volatile String modrinthVersions = "[]";

    static {
        // Binds a free port only to learn a number. The Discord REST server uses that number plus
        // 10 and the gateway plus 11, because both must be known before the properties are set.
        try (ServerSocket free = new ServerSocket(0)) {
            int port = free.getLocalPort() + 10;
            // Port 0 lets the Telegram server pick its own port, which getPort reports.
            telegram = new TelegramServer(0, "42:telegram");
            discord = new DiscordServer(port, "discord", "3000");
            HttpServer modrinth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            modrinth.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, 0);
                // Reads the volatile field on each request, so a test can change modrinthVersions
                // before each start.
                exchange.getResponseBody().write(modrinthVersions.getBytes());
                exchange.close();
            });
            modrinth.start();
            // These are set before the plugin is loaded, because DiscordBot and TelegramBot read
            // the properties once, in static fields.
            System.setProperty("connectme.modrinth-api", "http://127.0.0.1:" + modrinth.getAddress().getPort() + "/");
            System.setProperty("connectme.telegram.api", "http://127.0.0.1:" + telegram.getPort());
            System.setProperty("connectme.discord.api", "http://127.0.0.1:" + port);
            System.setProperty("connectme.discord.gateway", "ws://127.0.0.1:" + (port + 1));
        } catch (Exception e) {
            // A setup failure makes every test class built on this harness fail to initialise.
            throw new ExceptionInInitializerError(e);
        }
    }

    @TempDir
    File dir;
    BukkitServer server;
    private Thread mainThread;
    private int telegramMark;
    private int discordMark;

    void start(String config) throws Exception {
        new File(dir, "plugins/ConnectMe").mkdirs();
        if (config != null) {
            // Without this write, the plugin writes its own default config.yml. Keys not given
            // here come out as defaults, as the tests' expected texts show.
            Files.writeString(new File(dir, "plugins/ConnectMe/config.yml").toPath(), config);
        }
        // Records where this start's output begins in the Telegram and Discord logs, which are
        // shared across the whole JVM.
        telegramMark = telegram.output().length();
        discordMark = discord.output().length();
        server = new BukkitServer(dir);
        // Queued as a task, so the plugin loads on the server thread started below.
        server.runTask(null, () -> server.load(new File("target/classes")));
        mainThread = new Thread(server::run);
        mainThread.start();
        // Blocks until the plugin's enable message appears.
        await("ConnectMe has been enabled!");
    }

    @AfterEach
    void stop() throws Exception {
        // Sends the console stop command and waits up to 30 s for the server thread to end.
        server.dispatch("stop");
        mainThread.join(30000);
    }

    void run(String... consoleLines) {
        for (String line : consoleLines) {
            server.dispatch(line);
        }
        // A unique marker for each call. It is said from a task nested in a task, so work queued
        // by the dispatched lines runs first, and seeing the marker means they are done.
        String done = "#done " + System.nanoTime();
        server.runTask(null, () -> server.runTask(null, () -> server.say(done)));
        await(done);
    }

    void await(String text) {
        await(text, server::output);
    }

    void awaitTelegram(String text) {
        await(text, this::telegramOutput);
    }

    void awaitDiscord(String text) {
        await(text, this::discordOutput);
    }

    String telegramOutput() {
        return telegram.output().substring(telegramMark);
    }

    String discordOutput() {
        return discord.output().substring(discordMark);
    }

    static void await(String text, Supplier<String> output) {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 50 ms. The final assert reads the output once more, so a late match still
        // counts and a failure shows the whole output.
        while (!output.get().contains(text) && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(50_000_000L);
        }
        assertTrue(output.get().contains(text), "Not seen: " + text + "\nin:\n" + output.get());
    }

    static void assertAbsent(String text, String output) {
        assertFalse(output.contains(text), "Unexpected: " + text + "\nin:\n" + output);
    }
}
