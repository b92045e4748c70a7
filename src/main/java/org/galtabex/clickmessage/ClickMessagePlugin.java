/*
 * Registers the /clickmessage command, which sends every online player a chat line that opens a
 * URL when clicked and shows hover text, plus a reload subcommand. On enable it writes the default
 * config, caches the prefix, hover text and language, and sets this class as executor and tab
 * completer. It then registers a join listener that is given an UpdateChecker, and starts the
 * ScheduledMessageBroadcaster. Every send path uses the cached strings, which change only through
 * reloadConfigValues. A reload must therefore re-read the file first, then restart the broadcaster
 * so the timed messages pick up the change.
 */
package org.galtabex.clickmessage;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.galtabex.clickmessage.listener.PlayerJoinListener;
import org.galtabex.clickmessage.scheduler.ScheduledMessageBroadcaster;
import org.galtabex.clickmessage.util.UpdateChecker;
import org.jetbrains.annotations.NotNull;

public class ClickMessagePlugin extends JavaPlugin implements TabExecutor {

    /**
     * Parses '&' colour codes such as &c into Adventure components; one shared instance is used,
     * so the prefix, message and hover text all accept the same code style.
     */
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.builder()
            .character('&')
            .build();

    private String prefix;
    private String hoverText;
    private String lang;

    private ScheduledMessageBroadcaster scheduledMessageBroadcaster;

    @Override
    public void onEnable() {
        // Runs before reloadConfigValues so that on a fresh install a config file exists and its
        // values are read, not only the hard-coded fallbacks.
        saveDefaultConfig();
        reloadConfigValues();

        PluginCommand cmd = getCommand("clickmessage");
        // getCommand returns null when the command is not declared in the plugin descriptor; the
        // plugin then still enables, just without a command handler.
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }

        UpdateChecker updateChecker = new UpdateChecker(this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(updateChecker), this);

        scheduledMessageBroadcaster = new ScheduledMessageBroadcaster(this);
        scheduledMessageBroadcaster.start();
    }

    @Override
    public void onDisable() {
        // Guards against the field still being null if onEnable did not reach its creation;
        // stopping cancels the repeating task so it does not fire after disable.
        if (scheduledMessageBroadcaster != null) {
            scheduledMessageBroadcaster.stop();
        }
    }

    private void reloadConfigValues() {
        FileConfiguration config = getConfig();
        prefix = config.getString("prefix", "&7[&cClickMessage&7] ");
        hoverText = config.getString("hover", "&aHier klicken, um die Seite zu öffnen!");
        // Lower-cased so EN and en both select English in getMessage.
        lang = config.getString("lang", "de").toLowerCase();
    }

    private void sendPrefixed(Player p, String msg) {
        p.sendMessage(LEGACY_SERIALIZER.deserialize(prefix + msg));
    }

    private String getMessage(String key) {
        // Only "en" selects English; any other value, including unknown languages, falls through
        // to German. An unknown key returns a visible error line rather than null, so callers can
        // always concatenate the result.
        return switch (lang) {
            case "en" -> switch (key) {
                case "only-players" -> "&cOnly players can use this command.";
                case "usage" -> "&cUsage: /clickmessage <message> <URL>";
                case "url-invalid" -> "&cThe URL must start with http:// or https://.";
                case "sent" -> "&aMessage sent!";
                case "no-permission" -> "&cYou do not have permission to use this command.";
                case "reloaded" -> "&aConfig reloaded!";
                default -> "&cUnknown message key: " + key;
            };
            default -> switch (key) {
                case "only-players" -> "&cNur Spieler können diesen Befehl verwenden.";
                case "usage" -> "&cVerwendung: /clickmessage <Nachricht> <URL>";
                case "url-invalid" -> "&cDie URL muss mit http:// oder https:// beginnen.";
                case "sent" -> "&aNachricht gesendet!";
                case "no-permission" -> "&cDu hast keine Berechtigung diesen Befehl zu benutzen.";
                case "reloaded" -> "&aConfig neu geladen!";
                default -> "&cUnbekannter Nachrichten Schlüssel: " + key;
            };
        };
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console and command-block senders cannot use sendPrefixed, which takes a Player, so the
        // prefix is joined here by hand.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(LEGACY_SERIALIZER.deserialize(prefix + getMessage("only-players")));
            return true;
        }

        // Checked before the clickmessage.use permission, so a player with only
        // clickmessage.reload can still reload. A single argument equal to reload is always
        // treated as this subcommand, never as a message.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!player.hasPermission("clickmessage.reload")) {
                sendPrefixed(player, getMessage("no-permission"));
                return true;
            }
            // reloadConfig re-reads the file from disk before the cached strings are refreshed.
            // stop must come before start because start creates a new timer without cancelling the
            // old one, which would otherwise leave two timers broadcasting.
            reloadConfig();
            reloadConfigValues();
            scheduledMessageBroadcaster.stop();
            scheduledMessageBroadcaster.start();
            sendPrefixed(player, getMessage("reloaded"));
            return true;
        }

        if (!player.hasPermission("clickmessage.use")) {
            sendPrefixed(player, getMessage("no-permission"));
            return true;
        }

        // At least one message word plus a URL are needed.
        if (args.length < 2) {
            sendPrefixed(player, getMessage("usage"));
            return true;
        }

        // Joins every argument except the last with single spaces; for four arguments a, b, c, d
        // the text is "a b c" and d becomes the URL.
        StringBuilder messageBuilder = new StringBuilder();
        for (int i = 0; i < args.length - 1; i++) {
            messageBuilder.append(args[i]);
            if (i < args.length - 2) messageBuilder.append(" ");
        }
        String messageText = messageBuilder.toString();
        String url = args[args.length - 1];

        // Only the scheme prefix is checked, and case-sensitively; the rest of the URL is passed
        // to the click event exactly as typed.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            sendPrefixed(player, getMessage("url-invalid"));
            return true;
        }

        // Click and hover are set on the outer prefix component, and the appended message inherits
        // them unless it sets its own, so the whole line including the prefix reacts to clicks.
        Component msg = LEGACY_SERIALIZER.deserialize(prefix)
                .append(LEGACY_SERIALIZER.deserialize(messageText))
                .clickEvent(ClickEvent.openUrl(url))
                .hoverEvent(HoverEvent.showText(LEGACY_SERIALIZER.deserialize(hoverText)));

        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(msg);
        }

        // The sender also receives the broadcast through the loop above, then this confirmation.
        sendPrefixed(player, getMessage("sent"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Completes only the first argument, and only for senders allowed to reload. Matching is
        // case-insensitive, so typing RE suggests reload. In every other case an empty list is
        // returned, which offers no suggestions instead of player names.
        if (args.length == 1 && sender.hasPermission("clickmessage.reload")) {
            if ("reload".startsWith(args[0].toLowerCase())) {
                completions.add("reload");
            }
        }

        return completions;
    }
}
