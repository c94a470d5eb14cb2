/*
 * Checks by reflection whether four server API members exist, and records a single pass or fail
 * result named "u8 reflection" through NearbyDebugFile.noteStartup, which also logs a failure.
 * Lookups go by class and member name only, so signatures and types are not verified.
 */
package org.zalbevik.plugin.debug;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public final class Update8Probes {

    private Update8Probes() {
    }

    public static void noteReflection() {
        List<String> missing = new ArrayList<>();
        String damageClass =
                "com.hypixel.hytale.server.core.modules.entity.damage.Damage";
        if (!hasField(damageClass, "initialAmount")) {
            missing.add("Damage.initialAmount");
        }
        if (!hasMethod("com.hypixel.hytale.server.core.modules.entity.damage.DamageModule",
                "getFilterDamageGroup")) {
            missing.add("DamageModule.getFilterDamageGroup");
        }
        String blockCls =
                "com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent";
        // DamageBlockEvent passes if either accessor name exists, and it is reported as one
        // missing entry only when both are absent.
        if (!hasMethod(blockCls, "getAmount") && !hasMethod(blockCls, "getDamage")) {
            missing.add("DamageBlockEvent.getAmount/getDamage");
        }
        if (!hasMethod("com.hypixel.hytale.server.core.HytaleServer", "get")) {
            missing.add("HytaleServer.get");
        }
        // Because noteStartup replaces by name, calling this again overwrites the earlier result;
        // the pass text counts the four lookups made above.
        NearbyDebugFile.noteStartup(missing.isEmpty()
                ? NearbyDebugChecks.Check.pass("u8 reflection", "4 lookups found")
                : NearbyDebugChecks.Check.fail("u8 reflection",
                        "missing: " + String.join(", ", missing)));
    }

    /**
     * Matches on name alone among getMethods, which lists public methods including inherited ones,
     * so any overload counts; a missing class or any linkage error gives false rather than an
     * exception.
     */
    private static boolean hasMethod(@Nonnull String className, @Nonnull String name) {
        try {
            for (Method m : Class.forName(className).getMethods()) {
                if (m.getName().equals(name)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Unlike hasMethod, this sees fields of any visibility, climbing superclasses until
     * getSuperclass returns null after Object; interface fields are not searched, and any error
     * while loading the class gives false.
     */
    private static boolean hasField(@Nonnull String className, @Nonnull String name) {
        try {
            Class<?> c = Class.forName(className);
            // Walk up the hierarchy since getDeclaredField only sees the class itself.
            while (c != null) {
                try {
                    c.getDeclaredField(name);
                    return true;
                } catch (NoSuchFieldException ignored) {
                    c = c.getSuperclass();
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }
}
