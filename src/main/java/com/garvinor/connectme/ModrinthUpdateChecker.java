/*
 * Asks the Modrinth API for every published version of the project. It keeps those whose game
 * versions include this server's exact Minecraft version and whose loaders include one of the
 * accepted names, then picks the highest by a numeric dotted comparison. check logs the outcome,
 * while checkAsync hands an UpdateResult or an error text to an UpdateCallback. Both run the
 * network fetch on a background thread through CompletableFuture. The fields are fixed at
 * construction and only read afterwards.
 */
package com.garvinor.connectme;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class ModrinthUpdateChecker {

    /**
     * The connectme.modrinth-api system property replaces the default base address; the project id
     * and "/version" are appended to it directly, so the value must end with a slash.
     */
    private static final String API_BASE = System.getProperty("connectme.modrinth-api", "https://api.modrinth.com/v2/project/");
    /**
     * Used for both the connect and the read timeout, so a stalled request fails after about five
     * seconds in either phase.
     */
    private static final int TIMEOUT_MS = 5000;

    private final JavaPlugin plugin;
    private final String projectId;
    private final String currentVersion;
    private final String minecraftVersion;
    private final String[] loaders;

    /**
     * @param plugin      Your JavaPlugin instance
     * @param projectId   Ignored; the project is always "connectme"
     * @param loaders     Accepted loaders, e.g. "bukkit", "spigot", "paper"
     */
    public ModrinthUpdateChecker(JavaPlugin plugin, String projectId, String... loaders) {
        this.plugin = plugin;
        this.projectId = "connectme";
        this.currentVersion = plugin.getDescription().getVersion();
        String bukkitVersion = plugin.getServer().getBukkitVersion(); // e.g. "1.21.1-R0.1-SNAPSHOT"
        this.minecraftVersion = bukkitVersion.split("-")[0];             // "1.21.1"
        this.loaders = loaders;
    }

    /**
     * Check for updates asynchronously and log results to console.
     * Safe to call from onEnable().
     */
    public void check() {
        // supplyAsync runs the fetch on the common fork-join pool, so onEnable is not blocked; the
        // logging below also runs on that pool thread.
        CompletableFuture.supplyAsync(this::fetchLatestCompatibleVersion)
            .thenAccept(latestVersion -> {
                // latestVersion is never lower than currentVersion because the search starts from
                // it, so this is positive only for a strictly newer compatible release.
                boolean isNewer = compareSemantic(latestVersion, currentVersion) > 0;
                if (isNewer) {
                    plugin.getLogger().warning("A new update is available: " + latestVersion + " (you are on " + currentVersion + ")");
                    plugin.getLogger().warning("Download it at: https://modrinth.com/plugin/" + projectId + "/version/" + latestVersion);
                } else {
                    plugin.getLogger().info("Plugin is up to date (" + currentVersion + ")");
                }
            })
            .exceptionally(ex -> {
                // Network, HTTP, JSON and parse failures all arrive here wrapped by the future,
                // and they are logged instead of propagated.
                plugin.getLogger().warning("Update check failed: " + ex.getMessage());
                return null;
            });
    }

    /**
     * Check for updates asynchronously with a callback.
     *
     * @param callback called with UpdateResult on completion
     */
    public void checkAsync(UpdateCallback callback) {
        CompletableFuture.supplyAsync(this::fetchLatestCompatibleVersion)
            .thenAccept(latestVersion -> {
                boolean isNewer = compareSemantic(latestVersion, currentVersion) > 0;
                // The callback is invoked on the background thread, not on the main server thread.
                callback.onResult(new UpdateResult(isNewer, currentVersion, latestVersion));
            })
            .exceptionally(ex -> {
                callback.onError("Could not check for updates: " + ex.getMessage());
                return null;
            });
    }

    // Fetches all versions and returns the highest one compatible with this server
    private String fetchLatestCompatibleVersion() {
        try {
            // The response is a JSON array with one object per published version.
            String json = fetch(API_BASE + projectId + "/version");
            JSONArray versions = new JSONArray(json);

            String best = currentVersion; // fall back to current if nothing found
            for (int i = 0; i < versions.length(); i++) {
                JSONObject v = versions.getJSONObject(i);
                // The filters run before version_number is read; a missing game_versions or
                // loaders field throws, which aborts the whole check rather than skipping that
                // entry.
                if (!matchesMinecraftVersion(v)) continue;
                if (!matchesLoader(v)) continue;

                String vNum = v.getString("version_number");
                // The strict comparison keeps the first of equal versions, e.g. with 1.4 and 1.4.0
                // both listed, whichever appears first wins.
                if (compareSemantic(vNum, best) > 0) {
                    best = vNum;
                }
            }
            return best;

        } catch (Exception e) {
            // Wraps checked exceptions so the method fits the Supplier that supplyAsync expects.
            throw new RuntimeException(e);
        }
    }

    private boolean matchesMinecraftVersion(JSONObject version) {
        JSONArray gameVersions = version.getJSONArray("game_versions");
        for (int i = 0; i < gameVersions.length(); i++) {
            // Exact string match: a server on 1.21.1 does not match a version that lists only
            // 1.21.
            if (gameVersions.getString(i).equals(minecraftVersion)) return true;
        }
        return false;
    }

    private boolean matchesLoader(JSONObject version) {
        JSONArray versionLoaders = version.getJSONArray("loaders");
        for (int i = 0; i < versionLoaders.length(); i++) {
            String loader = versionLoaders.getString(i);
            for (String accepted : loaders) {
                // Matching ignores case, so "Paper" on Modrinth matches the accepted "paper".
                if (loader.equalsIgnoreCase(accepted)) return true;
            }
        }
        return false;
    }

    private static String fetch(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", "ModrinthUpdateChecker/1.0");

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            // Lines are joined without separators; JSON parsing doesn't need the whitespace
            // between tokens.
            return reader.lines().collect(Collectors.joining());
        }
    }

    // Returns negative if a < b, 0 if equal, positive if a > b
    static int compareSemantic(String a, String b) {
        // Compares segment by segment and pads the shorter version with zeros: "1.10.0" against
        // "1.9" gives 10 - 9 = 1 at the second segment, and "1.2" against "1.2.0" ties
        // numerically.
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        int len = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < len; i++) {
            int numA = i < partsA.length ? parseSegment(partsA[i]) : 0;
            int numB = i < partsB.length ? parseSegment(partsB[i]) : 0;
            if (numA != numB) return numA - numB;
        }
        // A pre-release, such as "1.2.0-beta", comes before its release "1.2.0".
        return Boolean.compare(a.matches("[0-9.]+"), b.matches("[0-9.]+"));
    }

    private static int parseSegment(String segment) {
        // Everything from the first non-digit onward is removed. For example, "3-beta" becomes 3
        // and "rc1" becomes 0.
        String numeric = segment.replaceAll("[^0-9].*", ""); // strip pre-release suffixes
        return numeric.isEmpty() ? 0 : Integer.parseInt(numeric);
    }

    /**
     * Immutable result that checkAsync passes to UpdateCallback.onResult.
     */
    public record UpdateResult(boolean updateAvailable, String currentVersion, String latestVersion) {
        @Override
        public String toString() {
            if (updateAvailable) {
                return "Update available! Current: " + currentVersion + " → Latest: " + latestVersion;
            }
            return "You are on the latest version: " + currentVersion;
        }
    }

    public interface UpdateCallback {
        void onResult(UpdateResult result);
        /**
         * onResult is the only abstract method, so a lambda can implement the callback, with
         * onError falling back to standard error.
         */
        default void onError(String message) {
            System.err.println("[UpdateChecker] " + message);
        }
    }
}
