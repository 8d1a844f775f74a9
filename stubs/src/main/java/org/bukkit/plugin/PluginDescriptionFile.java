// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml: name, version, main and commands. */
public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    /**
     * Throws IllegalArgumentException only for a missing name; Bukkit throws
     * InvalidDescriptionException and also requires version and main, which here default to empty
     * and null.
     */
    public PluginDescriptionFile(Reader reader) {
        if (!(new Yaml(new SafeConstructor(new LoaderOptions())).load(reader) instanceof Map<?, ?> yaml) || yaml.get("name") == null) {
            throw new IllegalArgumentException("plugin.yml has no name");
        }
        name = String.valueOf(yaml.get("name"));
        version = yaml.get("version") == null ? "" : String.valueOf(yaml.get("version"));
        main = yaml.get("main") == null ? null : String.valueOf(yaml.get("main"));
        if (yaml.get("commands") instanceof Map<?, ?> entries) {
            entries.forEach((command, spec) -> {
                Map<String, Object> values = new LinkedHashMap<>();
                if (spec instanceof Map<?, ?> map) map.forEach((key, value) -> values.put(String.valueOf(key), value));
                commands.put(String.valueOf(command), values);
            });
        }
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
}
