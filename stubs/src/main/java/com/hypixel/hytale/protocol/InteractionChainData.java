// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol;

/** What an interaction chain acts on: the block it targets, if any. */
public class InteractionChainData {
    public BlockPosition blockPosition;

    public InteractionChainData() {
    }

    public InteractionChainData(BlockPosition blockPosition) {
        this.blockPosition = blockPosition;
    }
}
