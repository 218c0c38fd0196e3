// Stand-in for the Bukkit API's static entry point: hands every call to the stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static CommandSender getConsoleSender() { return server.console; }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatch(sender, line); }
    /**
     * Returns the server's live list, which callers can modify, unlike Bukkit, whose collection is
     * an unmodifiable view.
     */
    public static Collection<Player> getOnlinePlayers() { return server.players; }
}
