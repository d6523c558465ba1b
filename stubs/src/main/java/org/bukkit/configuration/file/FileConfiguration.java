package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in of Bukkit's FileConfiguration: dotted paths into YAML. */
public abstract class FileConfiguration {
    protected Map<?, ?> root = Map.of();

    private Object get(String path) {
        Object value = root;
        for (String part : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return value;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    /**
     * Bukkit creates missing parent folders before writing; this throws if the folder is absent.
     */
    public void save(File file) throws IOException { Files.writeString(file.toPath(), new Yaml().dump(root)); }
}
