// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit;

public enum Particle { CRIT, EXPLOSION_EMITTER, CLOUD }
