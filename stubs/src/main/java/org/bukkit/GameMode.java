// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit;

public enum GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }
