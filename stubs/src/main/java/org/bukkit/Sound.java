// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit;

public enum Sound { BLOCK_BEACON_AMBIENT, BLOCK_NETHERITE_BLOCK_HIT, ENTITY_GENERIC_EXPLODE, BLOCK_BEACON_DEACTIVATE }
