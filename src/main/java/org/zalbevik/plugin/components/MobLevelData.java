/*
 * Caches the values a mob's level was last computed from, namely level, max HP, biome and
 * horizontal position, along with its elite tier. It also offers checks of new readings against
 * those cached values. update rewrites every cached field except the elite tier, which only
 * setEliteTier changes.
 */
package org.zalbevik.plugin.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.elite.EliteNpc;

public class MobLevelData implements Component<EntityStore> {
    /**
     * Zero means no level is cached yet; isValid becomes true only after a positive level is
     * stored.
     */
    private int cachedLevel = 0;
    private float lastMaxHp = 0f;
    private String lastBiomeId = "";
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative one; here it marks a
     * mob that has never been positioned.
     */
    private double lastPosX = Double.MIN_VALUE;
    private double lastPosZ = Double.MIN_VALUE;
    /** Sentinel -1 = not yet assigned an elite roll. */
    private int eliteTier = -1;

    public MobLevelData() {}

    public int getCachedLevel() { return cachedLevel; }
    public void setCachedLevel(int level) { this.cachedLevel = level; }

    public float getLastMaxHp() { return lastMaxHp; }
    public void setLastMaxHp(float maxHp) { this.lastMaxHp = maxHp; }

    @Nonnull
    public String getLastBiomeId() { return lastBiomeId; }
    public void setLastBiomeId(@Nonnull String biomeId) {
        this.lastBiomeId = biomeId != null ? biomeId : "";
    }

    public double getLastPosX() { return lastPosX; }
    public double getLastPosZ() { return lastPosZ; }
    public void setLastPosition(double x, double z) {
        this.lastPosX = x;
        this.lastPosZ = z;
    }

    /** @return true if never positioned or distance from last position exceeds threshold */
    public boolean hasMovedSignificantly(double currentX, double currentZ, double threshold) {
        if (lastPosX == Double.MIN_VALUE) return true;
        double dx = currentX - lastPosX;
        double dz = currentZ - lastPosZ;
        // Squared distances are compared, so no square root is needed. For example, a move of (3,
        // 4) with threshold 5 gives 25 > 25, which is false.
        return (dx * dx + dz * dz) > (threshold * threshold);
    }

    public boolean hasMaxHpChanged(float currentMaxHp) {
        // Only a max-HP difference above 0.1 counts as a change; smaller float drift is ignored.
        return Math.abs(currentMaxHp - lastMaxHp) > 0.1f;
    }

    public boolean isValid() {
        return cachedLevel > 0;
    }

    /**
     * @return true once this mob has rolled an elite tier (including tier 0).
     */
    public boolean isEliteAssigned() {
        return eliteTier >= 0;
    }

    /** @return elite tier 0-2, or 0 if not yet assigned */
    public int getEliteTier() {
        // Unassigned and tier 0 both read as 0 here, so isEliteAssigned is needed to tell them
        // apart.
        return eliteTier < 0 ? 0 : eliteTier;
    }

    public void setEliteTier(int eliteTier) {
        // Any negative input resets the tier to unassigned, and values above 2 are clamped to 2,
        // so 5 becomes 2.
        if (eliteTier < 0) {
            this.eliteTier = -1;
            return;
        }
        this.eliteTier = eliteTier > EliteNpc.DOUBLE_STAR ? EliteNpc.DOUBLE_STAR : eliteTier;
    }

    public void update(int level, float maxHp, @Nonnull String biomeId, double posX, double posZ) {
        this.cachedLevel = level;
        this.lastMaxHp = maxHp;
        // A null biome still maps to "", as it does in setLastBiomeId.
        this.lastBiomeId = biomeId != null ? biomeId : "";
        this.lastPosX = posX;
        this.lastPosZ = posZ;
    }

    @Override
    @Nullable
    public Component<EntityStore> clone() {
        MobLevelData copy = new MobLevelData();
        copy.cachedLevel = this.cachedLevel;
        copy.lastMaxHp = this.lastMaxHp;
        copy.lastBiomeId = this.lastBiomeId;
        copy.lastPosX = this.lastPosX;
        copy.lastPosZ = this.lastPosZ;
        // The elite tier is copied too, so a clone keeps its assigned roll.
        copy.eliteTier = this.eliteTier;
        return copy;
    }
}
