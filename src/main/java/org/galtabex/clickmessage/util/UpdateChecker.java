/*
 * Checks a Modrinth project's version list for a newer release and tells a given player about it.
 * checkForUpdate fetches and parses the JSON array off the main thread and picks the latest
 * release by publish date. It takes that release's first file URL, or else the project page, and
 * compares normalized version strings. When they differ it switches back to the main thread to
 * send a German or English notice that includes how many versions the player is behind. Any
 * exception in the fetch path is logged as a warning, and then no notice is sent.
 */
package org.galtabex.clickmessage.util;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class UpdateChecker {

    private static final String PROJECT_ID = "YOUR_PROJECT_ID";
    /**
     * This endpoint returns a JSON array of version objects; the clickmessage.api-url system
     * property can point checkForUpdate elsewhere.
     */
    private static final String API_URL = "https://api.modrinth.com/v2/project/" + PROJECT_ID + "/version";
    private static final String DOWNLOAD_URL = "https://modrinth.com/plugin/" + PROJECT_ID;

    private final Plugin plugin;
    private final String currentVersion;
    private final FileConfiguration config;

    public UpdateChecker(Plugin plugin) {
        this.plugin = plugin;
        // Read once from the plugin descriptor; every comparison and notice uses this value.
        this.currentVersion = plugin.getDescription().getVersion();
        this.config = plugin.getConfig();
    }

    public void checkForUpdate(Player player) {
        // The blocking HTTP call runs on an async scheduler thread, so the server thread is never
        // held through the connect and read timeouts of five seconds each.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                URL url = new URL(System.getProperty("clickmessage.api-url", API_URL));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                // Any status other than 200, including redirects, ends the check after a warning.
                if (connection.getResponseCode() != 200) {
                    plugin.getLogger().warning("Update check failed: HTTP " + connection.getResponseCode());
                    return;
                }

                InputStreamReader reader = new InputStreamReader(connection.getInputStream());
                JSONParser parser = new JSONParser();
                // The cast assumes the body is a JSON array; an object body or a parse error
                // throws and lands in the catch below.
                JSONArray versions = (JSONArray) parser.parse(reader);
                reader.close();

                if (versions.isEmpty()) {
                    plugin.getLogger().warning("No versions found on Modrinth!");
                    return;
                }

                JSONObject latestStable = getLatestRelease(versions);

                if (latestStable == null) {
                    plugin.getLogger().warning("No release versions found on Modrinth!");
                    return;
                }

                String latestVersion = (String) latestStable.get("version_number");
                String downloadUrl = DOWNLOAD_URL;

                JSONArray files = (JSONArray) latestStable.get("files");
                // The first listed file's url becomes the download link; with no files the project
                // page link set above is kept.
                if (files != null && !files.isEmpty()) {
                    JSONObject file = (JSONObject) files.get(0);
                    downloadUrl = (String) file.get("url");
                }

                if (isNewVersion(currentVersion, latestVersion)) {
                    sendUpdateMessage(player, latestVersion, downloadUrl);
                }

            } catch (Exception e) {
                // Catches exceptions from the connection, parsing, casts and the date parsing in
                // getLatestRelease, and logs each one with its stack trace.
                plugin.getLogger().log(Level.WARNING, "Fehler beim Modrinth-Update-Check", e);
            }
        });
    }

    // Picks the most recently published version of type "release".
    @Nullable
    private static JSONObject getLatestRelease(JSONArray versions) {
        // Starting from the epoch lets any release with a later timestamp win. When two dates are
        // equal, the entry earlier in the array is kept because isAfter is strict. Entries whose
        // type is not release are skipped.
        JSONObject latestStable = null;
        Instant latestDate = Instant.EPOCH;

        for (Object obj : versions) {
            JSONObject version = (JSONObject) obj;
            String versionType = (String) version.get("version_type");

            if (!"release".equalsIgnoreCase(versionType)) continue;

            String dateStr = (String) version.get("date_published");
            // Instant.parse expects an ISO-8601 timestamp; a missing or differently formatted date
            // throws and ends the whole check through the caller's catch.
            Instant published = Instant.parse(dateStr);

            if (published.isAfter(latestDate)) {
                latestDate = published;
                latestStable = version;
            }
        }
        return latestStable;
    }

    private boolean isNewVersion(String current, String latest) {
        // A missing version on either side counts as no update.
        if (current == null || latest == null) return false;

        current = normalizeVersion(current);
        latest = normalizeVersion(latest);

        // Only equality is tested here, so any difference after normalizing counts as new;
        // ordering is handled separately by getVersionsBehind.
        return !current.equals(latest);
    }

    /**
     * Example trace: v1.2-SNAPSHOT-3 is lower-cased to v1.2-snapshot-3, loses the v to give
     * 1.2-snapshot-3, loses the snapshot suffix to give 1.2, and is padded to 1.2.0.
     */
    private String normalizeVersion(String version) {
        version = version.trim().toLowerCase(Locale.ROOT);
        if (version.startsWith("v")) version = version.substring(1);
        version = version.replaceAll("-snapshot.*$", "");

        String[] parts = version.split("\\.");
        StringBuilder normalized = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            if (i < parts.length) {
                normalized.append(parts[i]);
            } else {
                normalized.append("0");
            }
            if (i < 2) normalized.append(".");
        }

        return normalized.toString();
    }

    private void sendUpdateMessage(Player player, String latestVersion, String downloadUrl) {
        // Called from the async check, so the player is messaged back on the main thread through
        // runTask.
        Bukkit.getScheduler().runTask(plugin, () -> {
            String lang = config.getString("lang", "de").toLowerCase(Locale.ROOT);

            int versionsBehind = getVersionsBehind(currentVersion, latestVersion);

            // Legacy § codes are embedded directly and sent as a plain string, unlike the
            // Adventure components used elsewhere; the newlines split the notice into four chat
            // lines.
            String messageDe = "§7[§cClickMessage§7] §cEs ist eine neue Version verfügbar: v" + latestVersion + "\n"
                    + "§7Deine Version: §a" + currentVersion + "\n"
                    + "§cDu bist §e" + versionsBehind + "§c Version(en) veraltet!\n"
                    + "§eDownload: §9" + downloadUrl;

            String messageEn = "§7[§cClickMessage§7] §cA new version is available: v" + latestVersion + "\n"
                    + "§7Your version: §a" + currentVersion + "\n"
                    + "§cYou are §e" + versionsBehind + "§c version(s) behind!\n"
                    + "§eDownload: §9" + downloadUrl;

            // Only exactly de selects German, and any other value gives English; the command's
            // getMessage instead defaults to German.
            if (lang.equals("de")) {
                player.sendMessage(messageDe);
            } else {
                player.sendMessage(messageEn);
            }
        });
    }

    /**
     * Compares part by part from the major version. At the first part where latest is higher, the
     * result is the difference plus one for each later non-zero latest part. Example: current
     * 1.2.0 and latest 1.4.1 give 4 minus 2 = 2, plus 1 for the patch 1, so 3. A higher current
     * part, or all parts equal, gives 0.
     */
    public int getVersionsBehind(String currentVersion, String latestVersion) {
        currentVersion = normalizeVersion(currentVersion);
        latestVersion = normalizeVersion(latestVersion);

        String[] currentParts = currentVersion.split("\\.");
        String[] latestParts = latestVersion.split("\\.");

        // After normalizing, both arrays always have three parts, so this is 3.
        int maxLength = Math.max(currentParts.length, latestParts.length);

        for (int i = 0; i < maxLength; i++) {
            int current = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            int latest = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;

            if (current < latest) {
                int behind = latest - current;

                // Each non-zero lower-order part of the latest version counts as one more version
                for (int j = i + 1; j < maxLength; j++) {
                    int add = j < latestParts.length ? Integer.parseInt(latestParts[j]) : 0;
                    if (add > 0) {
                        behind++;
                    }
                }
                return behind;
            } else if (current > latest) {
                return 0;
            }
        }
        return 0;
    }
}
