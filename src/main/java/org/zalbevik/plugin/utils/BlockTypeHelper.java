/*
 * Classifies a block type as a mining block (ore, mineral or gem) or a woodcutting block (log,
 * tree or trunk) from the words of its id. The result names the stat that applies and what one
 * point of it is worth in StatsLevelConfig. Built wood (floors, planks) and leaves are not
 * woodcutting blocks, matching the tree parts that TreeFellingCredits pays for.
 */
package org.zalbevik.plugin.utils;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.config.StatsLevelConfig;

public final class BlockTypeHelper {

    private static final String MINING_STAT = "Mining";
    private static final String WOODCUTTING_STAT = "Woodcutting";

    /** Id words (and their plurals) that make a block a mining block. */
    private static final Set<String> MINING_WORDS = Set.of("ore", "mineral", "gem");
    /** Id words (and their plurals) that make a block a woodcutting block. */
    private static final Set<String> WOODCUTTING_WORDS = Set.of("log", "tree", "trunk");
    /** Id words that rule out woodcutting: built wood and foliage. */
    private static final Set<String> NOT_WOOD_WORDS = Set.of("floor", "plank", "leaf", "leaves");

    private BlockTypeHelper() {}

    /**
     * Classification used for the mining and woodcutting speed bonus: which stat applies and what
     * a point of it is worth. Null when the block has no id.
     */
    @Nullable
    public static BlockTypeResult detectBlockType(@Nullable BlockType blockType, @Nonnull StatsLevelConfig statsConfig) {
        if (blockType == null) {
            return null;
        }
        String id = blockType.getId();
        if (id == null || id.isEmpty()) {
            return null;
        }
        String[] words = id.toLowerCase(Locale.ROOT).split("[^a-z0-9]+");
        boolean mining = hasWord(words, MINING_WORDS);
        // Woodcutting needs a wood word and none of the built-wood or foliage words.
        boolean woodcutting = hasWord(words, WOODCUTTING_WORDS) && !hasWord(words, NOT_WOOD_WORDS);
        // Mining wins the stat when an id names both, as in the XP system.
        String statName = mining ? MINING_STAT : woodcutting ? WOODCUTTING_STAT : null;
        double valuePerPoint = statName != null ? statsConfig.getValuePerPoint(statName) : 0.0;
        return new BlockTypeResult(mining, woodcutting, statName, valuePerPoint);
    }

    /**
     * Classification used for block-break XP: mining (ore/mineral/gem) or woodcutting
     * (log/tree/trunk); anything else is not supported and earns no XP.
     */
    @Nullable
    public static BlockTypeResult detectBlockTypeForXP(@Nullable BlockType blockType, @Nonnull StatsLevelConfig statsConfig) {
        return detectBlockType(blockType, statsConfig);
    }

    /** Matches a word exactly or with a plural "s", so "Ore_Iron" and "Gems" match but "Forest" does not. */
    private static boolean hasWord(@Nonnull String[] words, @Nonnull Set<String> wanted) {
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (wanted.contains(word)
                    || (word.endsWith("s") && wanted.contains(word.substring(0, word.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * What a block is for the gathering stats. A block may be both mining and woodcutting; the
     * stat name is then Mining.
     */
    public static final class BlockTypeResult {
        private final boolean miningBlock;
        private final boolean woodcuttingBlock;
        @Nullable
        private final String statName;
        private final double statValuePerPoint;

        BlockTypeResult(boolean miningBlock, boolean woodcuttingBlock, @Nullable String statName, double statValuePerPoint) {
            this.miningBlock = miningBlock;
            this.woodcuttingBlock = woodcuttingBlock;
            this.statName = statName;
            this.statValuePerPoint = statValuePerPoint;
        }

        public boolean isSupportedBlock() {
            return miningBlock || woodcuttingBlock;
        }

        public boolean isMiningBlock() {
            return miningBlock;
        }

        public boolean isWoodcuttingBlock() {
            return woodcuttingBlock;
        }

        /** "Mining", "Woodcutting", or null for an unsupported block. */
        @Nullable
        public String getStatName() {
            return statName;
        }

        /** StatsLevelConfig's value per point of the stat, 0 for an unsupported block. */
        public double getStatValuePerPoint() {
            return statValuePerPoint;
        }
    }
}
