package com.garvinor.connectme;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.BukkitServer;
import standin.TelegramServer;

/**
 * Runs the plugin from target/classes in the stand-in server, with the stand-in Telegram API and
 * a Modrinth versions list on loopback.
 */
abstract class ServerTest {
    static final String TELEGRAM_TOKEN = "42:telegram";
    static final TelegramServer telegram;
    static volatile String modrinthVersions = "[]";

    static {
        try {
            telegram = new TelegramServer(0, TELEGRAM_TOKEN);
            System.setProperty("connectme.telegram.api", "http://127.0.0.1:" + telegram.getPort());
            HttpServer modrinth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            modrinth.createContext("/connectme/version", exchange -> {
                byte[] body = modrinthVersions.getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            modrinth.start();
            System.setProperty("connectme.modrinth-api", "http://127.0.0.1:" + modrinth.getAddress().getPort() + "/");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @TempDir
    File dir;
    BukkitServer server;
    private Thread mainThread;
    private int telegramMark;
    private int lines;

    /** Starts the server with this config.yml, or with the bundled one when null. */
    void start(String config) throws Exception {
        File folder = new File(dir, "plugins/ConnectMe");
        folder.mkdirs();
        if (config != null) {
            Files.writeString(new File(folder, "config.yml").toPath(), config);
        }
        telegramMark = telegram.output().length();
        server = new BukkitServer(dir);
        server.runTask(null, () -> server.load(new File("target/classes")));
        mainThread = new Thread(server::run);
        mainThread.start();
        await("ConnectMe has been enabled!");
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            server.dispatch("stop");
            mainThread.join(30000);
        }
    }

    /** Runs console lines, and returns once the main thread has done them. */
    void run(String... consoleLines) {
        for (String line : consoleLines) {
            server.dispatch(line);
        }
        String done = "#done " + ++lines;
        server.runTask(null, () -> server.say(done));
        await(done);
    }

    void await(String text) {
        awaitIn(text, server::output);
    }

    void awaitTelegram(String text) {
        awaitIn(text, this::telegramOutput);
    }

    String telegramOutput() {
        return telegram.output().substring(telegramMark);
    }

    static void awaitIn(String text, Supplier<String> output) {
        for (int i = 0; i < 200; i++) {
            if (output.get().contains(text)) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                fail(e);
            }
        }
        fail("Not seen: " + text + "\nin:\n" + output.get());
    }

    static void assertAbsent(String text, String output) {
        assertTrue(!output.contains(text), "Unexpected: " + text + "\nin:\n" + output);
    }
}
