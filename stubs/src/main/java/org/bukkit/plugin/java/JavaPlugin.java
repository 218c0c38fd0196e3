// Stand-in for Bukkit's JavaPlugin: the life cycle, data folder, config.yml and plugin.yml commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private URLClassLoader loader;
    private YamlConfiguration config;

    /** Called by the stand-in server before onLoad. */
    public final void init(Server server, String name, File dataFolder, URLClassLoader loader) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.loader = loader;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() { return server; }
    public String getName() { return name; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return Logger.getLogger(name); }

    public PluginCommand getCommand(String name) {
        Command command = server.getCommandMap().getCommand(name);
        return command instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }

    public InputStream getResource(String path) {
        try {
            URL url = loader.findResource(path);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        if (target.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("No resource " + path + " in " + name);
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().severe("Cannot save " + path + ": " + e);
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    public void reloadConfig() {
        // Only the data folder's file is read. Bukkit also sets the bundled config.yml as
        // defaults, so a key missing from the file falls back to the jar's value there but reads
        // as null or 0 here.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }
}
