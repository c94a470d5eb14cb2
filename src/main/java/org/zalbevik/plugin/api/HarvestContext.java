/*
 * Records one harvest as an immutable value: the farming block, the seed, the tool tier with its
 * multiplier, and the zone. Both string IDs are null-checked up front, which lets equals and
 * hashCode dereference them freely. All six fields take part in equality.
 */
package org.zalbevik.plugin.api;

import javax.annotation.Nonnull;

/**
 * Context for a harvest.
 * Provides block, seed, tier and zone information.
 */
public final class HarvestContext {

    @Nonnull
    private final String blockTypeId;
    @Nonnull
    private final String seedId;
    /**
     * Tier and its multiplier are stored separately and not checked against each other, so any
     * pairing the caller passes is kept.
     */
    private final int tier;
    private final double tierMultiplier;
    /**
     * A zoneId of zero or less makes hasZoneInfo return false.
     */
    private final int zoneId;
    private final int zoneLevelMid;

    /**
     * Creates a new harvest context.
     *
     * @param blockTypeId    The farming block type ID
     * @param seedId         The seed item ID
     * @param tier           Tool tier
     * @param tierMultiplier Tool tier multiplier
     * @param zoneId         Zone ID
     * @param zoneLevelMid   Zone reference mid level
     */
    public HarvestContext(
            @Nonnull String blockTypeId,
            @Nonnull String seedId,
            int tier,
            double tierMultiplier,
            int zoneId,
            int zoneLevelMid) {
        if (blockTypeId == null) {
            throw new IllegalArgumentException("Block type ID cannot be null");
        }
        // This check is separate from the block ID check so the exception message names which
        // argument was null.
        if (seedId == null) {
            throw new IllegalArgumentException("Seed ID cannot be null");
        }
        this.blockTypeId = blockTypeId;
        this.seedId = seedId;
        this.tier = tier;
        this.tierMultiplier = tierMultiplier;
        this.zoneId = zoneId;
        this.zoneLevelMid = zoneLevelMid;
    }

    @Nonnull
    public String getBlockTypeId() {
        return blockTypeId;
    }

    @Nonnull
    public String getSeedId() {
        return seedId;
    }

    public int getTier() {
        return tier;
    }

    public double getTierMultiplier() {
        return tierMultiplier;
    }

    public int getZoneId() {
        return zoneId;
    }

    public int getZoneLevelMid() {
        return zoneLevelMid;
    }

    /**
     * Returns true if zone info is available (zone ID greater than 0).
     */
    public boolean hasZoneInfo() {
        return zoneId > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HarvestContext that = (HarvestContext) o;

        if (tier != that.tier) return false;
        // Double.compare is used instead of == so that two NaN multipliers count as equal and 0.0
        // and -0.0 do not, which matches the bit-based hash below.
        if (Double.compare(that.tierMultiplier, tierMultiplier) != 0) return false;
        if (zoneId != that.zoneId) return false;
        if (zoneLevelMid != that.zoneLevelMid) return false;
        if (!blockTypeId.equals(that.blockTypeId)) return false;
        return seedId.equals(that.seedId);
    }

    @Override
    public int hashCode() {
        int result = blockTypeId.hashCode();
        result = 31 * result + seedId.hashCode();
        result = 31 * result + tier;
        // Folds the multiplier's 64 bits into 32 by XORing the high and low halves, the same
        // scheme Double.hashCode uses, so values equal under Double.compare hash alike.
        long temp = Double.doubleToLongBits(tierMultiplier);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + zoneId;
        result = 31 * result + zoneLevelMid;
        return result;
    }

    @Override
    public String toString() {
        return "HarvestContext{"
                + "blockTypeId='" + blockTypeId + '\''
                + ", seedId='" + seedId + '\''
                + ", tier=" + tier
                + ", tierMultiplier=" + tierMultiplier
                + ", zoneId=" + zoneId
                + ", zoneLevelMid=" + zoneLevelMid
                + '}';
    }
}
