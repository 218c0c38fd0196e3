// Stand-in for Bukkit's YamlConfiguration: the YAML work is SnakeYAML's.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {

    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                System.out.println("Cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    @SuppressWarnings("unchecked")
    public void load(Reader reader) {
        map.clear();
        // A YAML syntax error escapes here as SnakeYAML's unchecked exception. Bukkit wraps it in
        // InvalidConfigurationException, and loadConfiguration only logs it.
        Object data = new Yaml().load(reader);
        if (data instanceof Map) map.putAll((Map<String, Object>) data);
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(map), StandardCharsets.UTF_8);
    }
}
