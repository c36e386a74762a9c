// Stand-in for the server API: the data of a block, here only its material.
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block state as shown to a client. */
public final class BlockData {
    private final Material material;

    /** Data of the given material. */
    public BlockData(Material material) {
        this.material = material;
    }

    /** The material. */
    public Material getMaterial() {
        return material;
    }
}
