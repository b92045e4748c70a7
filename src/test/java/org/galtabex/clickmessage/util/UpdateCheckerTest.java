/*
 * Tests update checks against a local HTTP server on a free port, whose status and versions JSON
 * each test can change; the checker is pointed there through the clickmessage.api-url system
 * property. A filter on the ClickMessage logger records warnings. await polls while ticking the
 * scheduler, so that work the checker runs on other threads or schedules back can finish.
 */
package org.galtabex.clickmessage.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckerTest {

    @TempDir
    File plugins;
    private final List<String> warnings = new CopyOnWriteArrayList<>();
    private HttpServer modrinth;
    /**
     * volatile because the HTTP server's handler thread reads these fields while the test thread
     * changes them.
     */
    private volatile int status = 200;
    /**
     * The operator test expects the 1.3.0 release with its file url, not the beta listed first.
     */
    private volatile String versions = """
            [{"version_number": "2.0.0-beta", "version_type": "beta", "date_published": "2026-03-01T00:00:00Z"},
             {"version_number": "1.0.0", "version_type": "release", "date_published": "2026-01-01T00:00:00Z", "files": []},
             {"version_number": "1.3.0", "version_type": "release", "date_published": "2026-02-01T00:00:00.123456Z",
              "files": [{"url": "https://files.example/ClickMessage-1.3.0.jar"}]}]""";
    private Server server;
    private JavaPlugin plugin;

    @BeforeEach
    void start() throws Exception {
        modrinth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        modrinth.createContext("/", exchange -> {
            byte[] body = versions.getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        modrinth.start();
        System.setProperty("clickmessage.api-url", "http://127.0.0.1:" + modrinth.getAddress().getPort() + "/versions");
        // The filter returns add's result, true, so each record is still logged as well as kept.
        Logger.getLogger("ClickMessage").setFilter(record -> warnings.add(record.getMessage()));
        server = new Server(plugins);
        plugin = server.load();
    }

    @AfterEach
    void stop() {
        modrinth.stop(0);
    }

    /**
     * Up to 100 rounds of 50 ms, about five seconds, each ticking once, before failing.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Bukkit.getScheduler().tick(1);
        }
        if (!done.getAsBoolean()) fail("timed out");
    }

    @Test
    void operatorIsToldOfNewerRelease() throws Exception {
        Player bob = server.join("Bob");
        // Only Alex, an operator, sets off a check; Bob, who joined first without op, receives
        // nothing.
        Player alex = server.join("Alex", "op");
        await(() -> !alex.received.isEmpty());
        // 1.0.0 against 1.3.0 counts as 3 versions behind.
        assertEquals(List.of("[ClickMessage] Es ist eine neue Version verfügbar: v1.3.0\nDeine Version: 1.0.0\n"
                + "Du bist 3 Version(en) veraltet!\nDownload: https://files.example/ClickMessage-1.3.0.jar"), alex.received);
        assertEquals(List.of(), bob.received);
    }

    @Test
    void failedCheckOnlyWarns() throws Exception {
        status = 404;
        Player alex = server.join("Alex", "op");
        await(() -> !warnings.isEmpty());
        status = 200;
        // Keeps everything up to the first "}," and closes the array, leaving only the beta entry,
        // so no release is found.
        versions = versions.substring(0, versions.indexOf("},") + 1) + "]";
        Player bob = server.join("Bob", "op");
        await(() -> warnings.size() == 2);
        assertEquals(List.of("Update check failed: HTTP 404", "No release versions found on Modrinth!"), warnings);
        assertEquals(List.of(), alex.received);
        assertEquals(List.of(), bob.received);
    }

    @Test
    void countsVersionsBehind() {
        UpdateChecker checker = new UpdateChecker(plugin);
        // A leading v and a -SNAPSHOT suffix are accepted, a one-part version still compares, and
        // a newer current version gives 0, not a negative count.
        assertEquals(2, checker.getVersionsBehind("v1.0.0", "1.2.0"));
        assertEquals(1, checker.getVersionsBehind("1.0.0-SNAPSHOT", "1.0.1"));
        assertEquals(2, checker.getVersionsBehind("1", "1.1.1"));
        assertEquals(0, checker.getVersionsBehind("2.0.0", "1.9.9"));
    }
}
