/*
 * Broadcasts configured clickable messages in rotation on a Bukkit repeating task. start re-reads
 * the config each time and schedules nothing when scheduled messages are disabled or the list is
 * empty; stop cancels the task. The message list and interval are captured when start runs, so
 * changes apply only after stop and start. messageIndex is not reset by either call, so the
 * rotation carries on where it was.
 */
package org.galtabex.clickmessage.scheduler;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class ScheduledMessageBroadcaster {

    private final Plugin plugin;
    private FileConfiguration config;
    /**
     * Uses the same '&' colour codes as the command, so scheduled and manual messages are written
     * alike.
     */
    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.legacy('&');

    private int messageIndex = 0;
    private BukkitTask broadcastTask;

    private String prefix;
    private String hoverText;
    private String lang;

    public ScheduledMessageBroadcaster(Plugin plugin) {
        this.plugin = plugin;
        reloadConfigValues();
    }

    private void reloadConfigValues() {
        // Fetched from the plugin on every call rather than kept from the constructor, so values
        // come from whatever configuration the plugin holds at start time.
        config = plugin.getConfig();
        prefix = config.getString("prefix", "&7[&cClickMessage&7] ");
        hoverText = config.getString("hover", "&aHier klicken, um die Seite zu öffnen!");
        lang = config.getString("lang", "de").toLowerCase();
    }

    public void start() {
        reloadConfigValues();

        if (!config.getBoolean("scheduled-messages.enabled", false)) return;

        List<Map<?, ?>> messageList = config.getMapList("scheduled-messages.messages");
        if (messageList.isEmpty()) return;

        // Converts minutes to ticks at 20 ticks per second; the default 7 gives 8400 ticks, used
        // both as the first delay and as the period.
        int intervalTicks = config.getInt("scheduled-messages.interval-minutes", 7) * 60 * 20;

        Runnable broadcaster = () -> {
            if (messageList.isEmpty()) return;

            // The modulo wraps the ever-growing index; with three entries and messageIndex 4,
            // entry 1 is sent.
            Map<?, ?> entry = messageList.get(messageIndex % messageList.size());
            String message = (String) entry.get("message");
            String url = (String) entry.get("url");

            // An entry without a message or url, or with a blank url, is skipped but still
            // advances the index, so the next run moves on to the following entry instead of
            // stalling on it.
            if (message == null || url == null || url.isBlank()) {
                messageIndex++;
                return;
            }

            Component comp = legacy.deserialize(prefix)
                    .append(legacy.deserialize(message))
                    .clickEvent(ClickEvent.openUrl(url))
                    .hoverEvent(HoverEvent.showText(legacy.deserialize(hoverText)));

            Bukkit.broadcast(comp);
            messageIndex++;
        };

        // runTaskTimer runs the lambda on the main server thread, so the broadcast inside needs no
        // thread hand-off.
        broadcastTask = Bukkit.getScheduler().runTaskTimer(plugin, broadcaster, intervalTicks, intervalTicks);
    }

    public void stop() {
        if (broadcastTask != null) {
            broadcastTask.cancel();
            broadcastTask = null;
        }
    }
}
