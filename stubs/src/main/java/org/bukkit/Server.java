// Stand-in for the Paper server: loads the plugin from plugin.yml, ticks 20 times a second, reads console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    final Map<String, Player> players = new LinkedHashMap<>();
    final CommandSender console = new CommandSender("CONSOLE", Set.of("op"));
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final File pluginsFolder;
    private JavaPlugin plugin;
    private boolean running = true;

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        // Each new Server replaces the one Bukkit's static methods use, whereas Bukkit.setServer
        // refuses a second server.
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"));
        server.load();
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(() -> server.input(null), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            server.input(line);
        }
        server.input("stop");
        ticker.shutdown();
    }

    // A console line, or a tick where line is null, one at a time.
    private synchronized void input(String line) {
        try {
            if (line == null) {
                scheduler.tick(1);
                return;
            }
            String[] words = line.stripLeading().split(" +", 3);
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 ? words[2].trim().split(" +") : new String[0]);
                case "chat" -> dispatch(players.get(words[1]), words[2].substring(1));
                case "tab" -> System.out.println("[tab " + words[1] + "] " + tabComplete(players.get(words[1]), words[2].substring(1)));
                case "stop" -> stop();
                default -> dispatch(console, line);
            }
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }
    }

    public JavaPlugin load() throws Exception {
        return plugin = JavaPlugin.load(this, pluginsFolder);
    }

    public void stop() {
        // Only onDisable runs here; a Bukkit server disabling a plugin also cancels its scheduled
        // tasks and unregisters its listeners, which stay in place here.
        if (running) plugin.onDisable();
        running = false;
    }

    public Player join(String name, String... permissions) throws ReflectiveOperationException {
        Player player = new Player(name, Set.of(permissions));
        players.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) System.out.println("Unknown command: " + words[0]);
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = plugin.getCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
