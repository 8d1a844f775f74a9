// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}
