package io.github.cytavik.dknpcs;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The plugin's texts, from messages.yml in the data folder (copied from the jar the first time).
 * Placeholders are written {name} and given to get() as name/value pairs.
 */
final class Messages {
    private final DKNPCsPlugin plugin;
    private YamlConfiguration config = new YamlConfiguration();

    Messages(DKNPCsPlugin plugin) {
        this.plugin = plugin;
    }

    void load() {
        plugin.saveResource("messages.yml", false);
        config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    String language() {
        return config.getString("language", "?");
    }

    /**
     * An unknown key is shown as the key itself.
     */
    String get(String key, Object... placeholders) {
        String text = config.getString("messages." + key, key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
        }
        return plugin.color(text);
    }
}
