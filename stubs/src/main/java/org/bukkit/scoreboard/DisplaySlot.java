// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.scoreboard;

public enum DisplaySlot { SIDEBAR }
