// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
