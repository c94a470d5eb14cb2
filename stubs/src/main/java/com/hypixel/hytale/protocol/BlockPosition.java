// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol;

/** A block's coordinates as sent over the wire. */
public class BlockPosition {
    public int x;
    public int y;
    public int z;

    public BlockPosition() {
    }

    public BlockPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
