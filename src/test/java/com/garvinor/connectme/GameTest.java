/*
 * Checks plugin behaviour that needs neither bot. It covers the files written on first start,
 * in-game broadcasts of deaths and advancements, the invite commands, the permission check on
 * /reload, and the update check against a local HTTP server that serves the JSON in
 * modrinthVersions. Console lines such as "join alice" or "as alice reload" go through run, and
 * results are read from the server output.
 */
package com.garvinor.connectme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class GameTest extends ServerTest {

    @Test
    void startWritesLicenseAndConfig() throws Exception {
        // A null config writes no config.yml, so the plugin writes its default file, which
        // contains tlg-startup.
        start(null);
        assertTrue(new File(dir, "plugins/ConnectMe/LICENSE.md").isFile());
        assertTrue(Files.readString(new File(dir, "plugins/ConnectMe/config.yml").toPath()).contains("tlg-startup"));
    }

    @Test
    void deathsAndAdvancementsAreBroadcastUnlessTurnedOffAndRecipesNever() throws Exception {
        start(null);
        run("join alice", "death alice alice fell", "advancement alice recipes/misc/stick", "advancement alice story/mine_stone");
        await("[Broadcast] §4💀 alice fell");
        await("[Broadcast] §a🎯 alice has made the advancement §e[Mine Stone]");
        // The recipe advancement recipes/misc/stick must never be broadcast.
        assertAbsent("Stick", server.output());
        stop();
        start("death:\n  broadcast-to-minecraft: false\nadvancement:\n  broadcast-to-minecraft: false\n");
        run("join alice", "death alice alice fell", "advancement alice story/mine_stone");
        assertAbsent("[Broadcast]", server.output());
    }

    @Test
    void inviteCommandsAnswerWithTheirLinks() throws Exception {
        start("telegram:\n  inviteUrl: https://t.me/x\ndiscord:\n  inviteUrl: https://discord.gg/y\n");
        run("join alice", "as alice telegram", "as alice discord");
        await("[to alice] §aJoin our Telegram group: §bhttps://t.me/x");
        await("[to alice] §9Join our Discord server: §bhttps://discord.gg/y");
    }

    @Test
    void reloadRereadsTheConfigOnlyWithPermission() throws Exception {
        start(null);
        File config = new File(dir, "plugins/ConnectMe/config.yml");
        // Changes the death format on disk only, replacing "&4💀" with "Dead:". The old format
        // stays in use until a reload.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("&4💀", "Dead:"));
        // "join alice connectme.reload" grants alice that permission. bob has none and is refused,
        // and alice's first death still uses the old format.
        run("join bob", "as bob reload", "join alice connectme.reload", "death alice alice fell", "as alice reload", "death alice again");
        await("[to bob] §cYou don't have permission to use this command.");
        await("[Broadcast] §4💀 alice fell");
        await("[to alice] §aConnectMe configuration reloaded!");
        await("[Broadcast] Dead: again");
    }

    @Test
    void updateCheckFindsANewerCompatibleVersionOrNoneOrFails() throws Exception {
        // Only 1.2 fits. 2.0 lists game 1.21 while the server is 1.21.1, and 1.5 is for fabric.
        // PAPER matches the paper loader regardless of case.
        modrinthVersions = "[{version_number:'2.0',game_versions:['1.21'],loaders:[paper]},"
            + "{version_number:'1.5',game_versions:['1.21.1'],loaders:[fabric]},"
            + "{version_number:'1.2',game_versions:['1.21.1'],loaders:[PAPER]}]";
        start(null);
        await("A new update is available: 1.2 (you are on 1.0.0)");
        CompletableFuture<String> result = new CompletableFuture<>();
        // Calls the checker directly and waits up to 10 seconds for the text its callback
        // receives.
        new ModrinthUpdateChecker(ConnectMe.getInstance(), "", "paper").checkAsync(update -> result.complete(update.toString()));
        assertEquals("Update available! Current: 1.0.0 → Latest: 1.2", result.get(10, TimeUnit.SECONDS));
        stop();
        // 0.9 is older than 1.0.0, so no update is reported.
        modrinthVersions = "[{version_number:'0.9',game_versions:['1.21.1'],loaders:[paper]}]";
        start(null);
        await("Plugin is up to date (1.0.0)");
        stop();
        // An unparsable answer makes the check log a failure.
        modrinthVersions = "not json";
        start(null);
        await("Update check failed");
    }
}
