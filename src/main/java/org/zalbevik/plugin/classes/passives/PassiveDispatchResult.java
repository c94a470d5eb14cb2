/*
 * Accumulator that PassiveRuntime.invoke fills from each proc and then returns for the caller to
 * apply. The adders are package-private, so only code in this package can change the totals.
 */
package org.zalbevik.plugin.classes.passives;

/**
 * The summed damage modifier and heal written back by the passive handlers that ran.
 */
public final class PassiveDispatchResult {

    private double damagePercent;
    private double heal;

    void addDamagePercent(double percent) {
        // The sum is unbounded and may go negative: +20 and -50 give -30.
        this.damagePercent += percent;
    }

    void addHeal(double amount) {
        // Zero or negative heals are dropped rather than subtracted from the total.
        if (amount > 0) {
            this.heal += amount;
        }
    }

    /**
     * @return the summed damage modifier in percentage points.
     */
    public double damagePercent() {
        return damagePercent;
    }

    /**
     * @return the summed heal.
     */
    public double heal() {
        return heal;
    }

    /**
     * @param amount the pre-modifier damage.
     * @return {@code amount} scaled by {@link #damagePercent()} percentage points,
     *         clamped at zero.
     */
    public float scaleDamage(float amount) {
        // With no modifier the input is returned exactly, avoiding float rounding from the
        // multiply.
        if (damagePercent == 0.0) {
            return amount;
        }
        // Example: 100 at +25 gives 125, while at -150 it gives -50, which is clamped to 0.
        float scaled = amount * (float) (1.0 + damagePercent / 100.0);
        return scaled < 0f ? 0f : scaled;
    }
}
