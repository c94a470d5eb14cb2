// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/** A block type's gathering data: its harvest drop, its soft drop and whether it is harvestable. */
public class BlockGathering {
    private final HarvestingDropType harvest;
    private final SoftBlockDropType soft;
    private final boolean harvestable;

    public BlockGathering(HarvestingDropType harvest, SoftBlockDropType soft, boolean harvestable) {
        this.harvest = harvest;
        this.soft = soft;
        this.harvestable = harvestable;
    }

    /** The drop of a harvest (using the block), or null. */
    public HarvestingDropType getHarvest() {
        return harvest;
    }

    /** The drop of a soft block broken by hand, or null. */
    public SoftBlockDropType getSoft() {
        return soft;
    }

    public boolean isHarvestable() {
        return harvestable;
    }
}
