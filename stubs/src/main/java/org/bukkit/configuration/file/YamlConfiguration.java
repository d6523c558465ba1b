package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in of Bukkit's YamlConfiguration. */
public class YamlConfiguration extends FileConfiguration {
    /** A file that can't be read gives an empty configuration, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            Map<?, ?> map = new Yaml().load(Files.readString(file.toPath()));
            if (map != null) {
                config.root = map;
            }
        } catch (IOException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }
}
