// Stand-in for the Paper API: the static gate to the one running stand-in server.
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.players.values();
    }

    public static void broadcast(Component message) {
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
        server.console.sendMessage(message);
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }
}
