// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** Parsing and dumping are handed to snakeyaml. */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    /** A missing or unreadable file gives an empty configuration, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.loadFromString(Files.readString(file.toPath()));
            } catch (IOException | YAMLException e) {
                // Bukkit reports load errors through its logger, but this stub prints them to
                // System.err.
                System.err.println("Cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader in = new BufferedReader(reader)) {
            config.loadFromString(in.lines().collect(Collectors.joining("\n")));
        } catch (IOException | UncheckedIOException | YAMLException e) {
            System.err.println("Cannot load configuration: " + e);
        }
        return config;
    }

    public void loadFromString(String contents) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        clear();
        // A top level that is not a map leaves the configuration empty, and a YAMLException
        // escapes unchecked, whereas Bukkit throws InvalidConfigurationException in both cases.
        if (data instanceof Map<?, ?> values) values.forEach((key, value) -> put(String.valueOf(key), value));
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults()) copyDefaults();
        StringBuilder out = new StringBuilder();
        if (options.header() != null && !options.header().isEmpty()) {
            for (String line : options.header().split("\n", -1)) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        Map<String, Object> values = toMap();
        if (!values.isEmpty()) {
            DumperOptions dump = new DumperOptions();
            dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            out.append(new Yaml(dump).dump(values));
        }
        return out.toString();
    }
}
