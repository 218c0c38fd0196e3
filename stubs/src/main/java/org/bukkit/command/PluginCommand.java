// Stand-in for Bukkit's PluginCommand: a plugin.yml command handed to its executor and tab completer.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin owner) {
        super(name);
        this.usage = usage;
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // With no executor set, this stub returns false and runs nothing. Bukkit instead uses the
        // owning plugin as the executor and checks permission first.
        if (executor == null) return false;
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && usage != null) sender.sendMessage(usage.replace("<command>", label));
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (completer == null) return Collections.emptyList();
        List<String> result = completer.onTabComplete(sender, this, alias, args);
        return result == null ? Collections.emptyList() : result;
    }
}
