/*
 * Drives the plugin end to end: each test builds a Server on a fresh temporary plugins folder,
 * joins players with chosen permissions, dispatches command lines and compares each sender's
 * received list. A clickable message appears there as its text plus "(click: url)" and the hover
 * text. config() writes config.yml either before start, so the plugin enables with it, or after
 * start, so only a reload reads it.
 */
package org.galtabex.clickmessage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClickMessagePluginTest {

    private static final String HOVER = " (hover: Hier klicken, um die Seite zu öffnen!)";
    private static final String NO_PERMISSION = "[ClickMessage] Du hast keine Berechtigung diesen Befehl zu benutzen.";

    @TempDir
    File plugins;

    /**
     * Constructing the Server also makes it the one Bukkit's static methods use, so
     * Bukkit.getScheduler() in a test ticks this server's scheduler.
     */
    private Server start() throws Exception {
        Server server = new Server(plugins);
        server.load();
        return server;
    }

    private void config(String config) throws Exception {
        new File(plugins, "ClickMessage").mkdirs();
        Files.writeString(new File(plugins, "ClickMessage/config.yml").toPath(), config);
    }

    @Test
    void broadcastsClickableMessageToEveryPlayer() throws Exception {
        Server server = start();
        Player alex = server.join("Alex", "op");
        Player bob = server.join("Bob");
        server.dispatch(alex, "clickmessage Visit our shop https://example.org");
        String shop = "[ClickMessage] Visit our shop (click: https://example.org)" + HOVER;
        assertEquals(List.of(shop, "[ClickMessage] Nachricht gesendet!"), alex.received);
        assertEquals(List.of(shop), bob.received);
    }

    @Test
    void refusesWrongUse() throws Exception {
        Server server = start();
        Player alex = server.join("Alex", "op");
        Player bob = server.join("Bob");
        CommandSender console = new CommandSender("CONSOLE", Set.of("op"));
        server.dispatch(alex, "clickmessage hi");
        server.dispatch(alex, "clickmessage hi example.org");
        server.dispatch(bob, "clickmessage hi https://example.org");
        server.dispatch(console, "clickmessage hi https://example.org");
        assertEquals(List.of("[ClickMessage] Verwendung: /clickmessage <Nachricht> <URL>",
                "[ClickMessage] Die URL muss mit http:// oder https:// beginnen."), alex.received);
        assertEquals(List.of(NO_PERMISSION), bob.received);
        assertEquals(List.of("[ClickMessage] Nur Spieler können diesen Befehl verwenden."), console.received);
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        Server server = start();
        Player alex = server.join("Alex", "op");
        Player bob = server.join("Bob", "clickmessage.use");
        // Written after start, this config takes effect only through the reload below; the
        // expected lines show English texts and the [Shop] prefix without its &6 color code.
        config("prefix: '&6[Shop] '\nlang: en\nscheduled-messages: {enabled: true, interval-minutes: 1, messages: [{message: Hi, url: 'https://hi.example'}]}");
        // Bob holds clickmessage.use but is still refused reload, so reload needs more than that
        // permission.
        server.dispatch(bob, "clickmessage reload");
        server.dispatch(alex, "clickmessage reload");
        server.dispatch(alex, "clickmessage Sale https://example.org");
        // With interval-minutes 1, 1200 ticks make one minute, so exactly one scheduled Hi follows
        // the Sale lines.
        Bukkit.getScheduler().tick(1200);
        assertEquals(NO_PERMISSION, bob.received.get(0));
        assertEquals(List.of("[Shop] Config reloaded!", "[Shop] Sale (click: https://example.org)" + HOVER,
                "[Shop] Message sent!", "[Shop] Hi (click: https://hi.example)" + HOVER), alex.received);
    }

    @Test
    void tabOffersReloadOnlyWithPermission() throws Exception {
        Server server = start();
        assertEquals(List.of("reload"), server.tabComplete(server.join("Alex", "op"), "clickmessage re"));
        assertEquals(List.of(), server.tabComplete(server.join("Bob"), "clickmessage re"));
    }

    @Test
    void scheduledMessagesTakeTurnsUntilDisabled() throws Exception {
        config("""
                scheduled-messages:
                  enabled: true
                  interval-minutes: 1
                  messages:
                    - {message: One, url: 'https://one.example'}
                    - {message: Two}
                    - {message: Three, url: 'https://three.example'}
                """);
        Server server = start();
        Player bob = server.join("Bob");
        String one = "[ClickMessage] One (click: https://one.example)" + HOVER;
        String three = "[ClickMessage] Three (click: https://three.example)" + HOVER;
        // At 1200 ticks a turn: nothing arrives by tick 1199, tick 1200 sends One, tick 2400 is
        // Two's turn, which has no url and sends nothing, tick 3600 sends Three, and tick 4800
        // wraps back to One.
        Bukkit.getScheduler().tick(1199);
        assertEquals(List.of(), bob.received);
        Bukkit.getScheduler().tick(2400);
        assertEquals(List.of(one), bob.received);
        Bukkit.getScheduler().tick(1201);
        assertEquals(List.of(one, three, one), bob.received);
        // The scheduler keeps tasks after stop, so silence over the next 3600 ticks shows that the
        // plugin cancels its own timer when disabled.
        server.stop();
        Bukkit.getScheduler().tick(3600);
        assertEquals(List.of(one, three, one), bob.received);
    }
}
