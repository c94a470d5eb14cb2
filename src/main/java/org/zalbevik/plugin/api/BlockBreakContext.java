/*
 * Carries an immutable snapshot of one broken block: its type ID, whether it counts as a mining or
 * woodcutting block, and the zone it lies in. The constructor rejects a null type ID, so every
 * later method can use blockTypeId without a null check. Equality and hashing cover all five
 * fields.
 */
package org.zalbevik.plugin.api;

import javax.annotation.Nonnull;

/**
 * Context for a block break.
 * Provides block and zone information.
 */
public final class BlockBreakContext {

    @Nonnull
    private final String blockTypeId;
    /**
     * The two flags are independent, and the constructor accepts true for both or false for both.
     */
    private final boolean isMiningBlock;
    private final boolean isWoodcuttingBlock;
    /**
     * Any int is accepted here; hasZoneInfo treats zero or below as no zone, so zoneId 0 gives
     * false and zoneId 3 gives true.
     */
    private final int zoneId;
    private final int zoneLevelMid;

    /**
     * Creates a new block break context.
     *
     * @param blockTypeId       The block type ID
     * @param isMiningBlock     True if this is a mining block
     * @param isWoodcuttingBlock True if this is a woodcutting block
     * @param zoneId            Zone ID
     * @param zoneLevelMid      Zone reference mid level
     */
    public BlockBreakContext(
            @Nonnull String blockTypeId,
            boolean isMiningBlock,
            boolean isWoodcuttingBlock,
            int zoneId,
            int zoneLevelMid) {
        // @Nonnull is only an annotation and does not stop a null at run time, so this explicit
        // check is needed; without it equals and hashCode would throw on the null later.
        if (blockTypeId == null) {
            throw new IllegalArgumentException("Block type ID cannot be null");
        }
        this.blockTypeId = blockTypeId;
        this.isMiningBlock = isMiningBlock;
        this.isWoodcuttingBlock = isWoodcuttingBlock;
        this.zoneId = zoneId;
        this.zoneLevelMid = zoneLevelMid;
    }

    @Nonnull
    public String getBlockTypeId() {
        return blockTypeId;
    }

    public boolean isMiningBlock() {
        return isMiningBlock;
    }

    public boolean isWoodcuttingBlock() {
        return isWoodcuttingBlock;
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
        // Comparing exact classes gives the same result as instanceof here because the class is
        // final.
        if (o == null || getClass() != o.getClass()) return false;

        BlockBreakContext that = (BlockBreakContext) o;

        if (isMiningBlock != that.isMiningBlock) return false;
        if (isWoodcuttingBlock != that.isWoodcuttingBlock) return false;
        if (zoneId != that.zoneId) return false;
        if (zoneLevelMid != that.zoneLevelMid) return false;
        return blockTypeId.equals(that.blockTypeId);
    }

    @Override
    public int hashCode() {
        // Starts from the type ID and folds in each field with the multiplier 31, using the same
        // field set that equals compares, so equal contexts always hash alike.
        int result = blockTypeId.hashCode();
        result = 31 * result + (isMiningBlock ? 1 : 0);
        result = 31 * result + (isWoodcuttingBlock ? 1 : 0);
        result = 31 * result + zoneId;
        result = 31 * result + zoneLevelMid;
        return result;
    }

    @Override
    public String toString() {
        return "BlockBreakContext{"
                + "blockTypeId='" + blockTypeId + '\''
                + ", isMiningBlock=" + isMiningBlock
                + ", isWoodcuttingBlock=" + isWoodcuttingBlock
                + ", zoneId=" + zoneId
                + ", zoneLevelMid=" + zoneLevelMid
                + '}';
    }
}
