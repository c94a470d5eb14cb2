/*
 * Holds mutable per-player zenith values that FavorLedger reads and writes directly through public
 * fields.
 */
package org.zalbevik.plugin.zenith;

/** 道途状态快照。 */
public final class ZenithState {
    public int rank;
    public double xp;
    public String activeFavorId = "";
    public String pendingFavorId = "";
    public long cooldownUntilMs;
    public double lifetimeTotalXp;
    public int rerollTokens;

    /**
     * Loads values with clamping: negative numbers become 0 and null ids become empty strings,
     * matching the isEmpty checks in FavorLedger.
     */
    public void copyFrom(int rank, double xp, String activeFavorId, String pendingFavorId,
            long cooldownUntilMs, double lifetimeTotalXp, int rerollTokens) {
        this.rank = Math.max(0, rank);
        this.xp = Math.max(0.0, xp);
        this.activeFavorId = activeFavorId != null ? activeFavorId : "";
        this.pendingFavorId = pendingFavorId != null ? pendingFavorId : "";
        this.cooldownUntilMs = cooldownUntilMs < 0 ? 0L : cooldownUntilMs;
        this.lifetimeTotalXp = Math.max(0.0, lifetimeTotalXp);
        this.rerollTokens = Math.max(0, rerollTokens);
    }
}
