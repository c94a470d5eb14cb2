// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

/** A fixed amount added to, or a factor on, a stat's maximum. */
public class StaticModifier extends Modifier {
    public enum CalculationType { ADDITIVE, MULTIPLICATIVE }

    private final CalculationType calculationType;
    private final float amount;

    public StaticModifier(CalculationType calculationType, float amount) {
        this.calculationType = calculationType;
        this.amount = amount;
    }

    public CalculationType getCalculationType() {
        return calculationType;
    }

    public float getAmount() {
        return amount;
    }

    @Override
    public float apply(float max) {
        return calculationType == CalculationType.ADDITIVE ? max + amount : max * amount;
    }

    @Override
    public boolean isAdditive() {
        return calculationType == CalculationType.ADDITIVE;
    }
}
