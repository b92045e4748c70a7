// Stand-in for the Paper API: the console or a player ("op" holds every permission); prints what it receives.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class CommandSender {

    public final List<String> received = new ArrayList<>();
    private final String name;
    private final Set<String> permissions;

    public CommandSender(String name, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public boolean isOp() {
        return permissions.contains("op");
    }

    public boolean hasPermission(String permission) {
        // Here op passes every permission check; in Bukkit an operator is still denied a
        // permission whose declared default is false.
        return isOp() || permissions.contains(permission);
    }

    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    public void sendMessage(Component message) {
        String line = text(message);
        if (message.clickEvent() != null) line += " (click: " + message.clickEvent().value() + ")";
        if (message.hoverEvent() != null) line += " (hover: " + text((Component) message.hoverEvent().value()) + ")";
        received.add(line);
        System.out.println("[" + name + "] " + line.replace("\n", " | "));
    }

    private static String text(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        for (Component child : component.children()) {
            text.append(text(child));
        }
        return text.toString();
    }
}
