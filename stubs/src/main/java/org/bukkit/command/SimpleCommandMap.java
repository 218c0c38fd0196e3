// Stand-in for the server's command map: every label and alias in knownCommands, which dispatch reads.
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    public void register(String label, Command command) {
        knownCommands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
    }

    public Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Returns false when no command has this label. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        Command command = getCommand(parts[0]);
        if (command == null) return false;
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        Command command = getCommand(parts[0]);
        // A line with no space is matched only as a whole label in this stub. Bukkit instead
        // offers the command names that start with it.
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
