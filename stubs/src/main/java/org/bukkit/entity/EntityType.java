// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.entity;

public enum EntityType { PLAYER, ARMOR_STAND, BLOCK_DISPLAY, ITEM, SMALL_FIREBALL }
