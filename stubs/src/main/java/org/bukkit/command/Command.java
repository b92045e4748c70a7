// Stand-in for the Paper API: a command that a sender can type.
package org.bukkit.command;

public class Command {
}
