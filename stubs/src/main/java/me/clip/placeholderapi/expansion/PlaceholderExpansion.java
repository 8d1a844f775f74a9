// Stand-in for PlaceholderAPI (stubs/): only the members Comparator calls.
package me.clip.placeholderapi.expansion;

import com.nortanix.standin.StandInPlaceholderApi;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** Registers with the stand-in server's built-in "PlaceholderAPI" plug-in; a later one with the same identifier replaces it. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof StandInPlaceholderApi api && api.register(this);
    }

    public void unregister() {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof StandInPlaceholderApi api) api.unregister(this);
    }
}
