/*
 * Listens for player joins and, only when the joining player is an operator, asks the
 * UpdateChecker given at construction to check for a newer version for that player.
 */
package org.galtabex.clickmessage.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.galtabex.clickmessage.util.UpdateChecker;

public class PlayerJoinListener implements Listener {

    private final UpdateChecker updateChecker;

    public PlayerJoinListener(UpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player.isOp()) {
            updateChecker.checkForUpdate(player);
        }
    }
}
