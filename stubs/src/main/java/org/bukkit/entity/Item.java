// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.entity;

public interface Item extends Entity {
}
