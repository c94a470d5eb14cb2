/*
 * Forwards companion XP awards from another plugin to the owning player's leveling XP. tryRegister
 * checks that the plugin is loaded and claims the HOOKED flag. It then walks getInstance, getApi
 * and events by reflection, subscribes onCompanionXp to the award event class and keeps the
 * returned handle in subscription. shutdown clears the flag and closes that handle. Each award is
 * read by reflection, filtered through scalePlayerXp and credited through RPGLevelingAPI under the
 * SOURCE tag.
 */
package org.zalbevik.plugin.compat;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.XPSource;

/**
 * Optional bridge: when Tamework awards companion XP, forward it to the owning player via
 * {@link RPGLevelingAPI#addXP}. Subscribes only if Tamework is loaded; failures are silent.
 *
 * <p>Access is fully reflective so this build does not need Tamework on the compile classpath.</p>
 */
public final class TameworkCompanionXpBridge {

    private static final String TAMEWORK_ID = "Alechilles:Alec's Tamework!";
    private static final XPSource SOURCE = XPSource.create("TAMEWORK");

    private static final AtomicBoolean HOOKED = new AtomicBoolean(false);
    @Nullable
    private static AutoCloseable subscription;

    private TameworkCompanionXpBridge() {
    }

    public static void tryRegister() {
        // This plain read skips the plugin lookup once hooked; the compareAndSet below is what
        // lets only one concurrent caller through.
        if (HOOKED.get()) {
            return;
        }
        if (PluginManager.get().getPlugin(PluginIdentifier.fromString(TAMEWORK_ID)) == null) {
            return;
        }
        if (!HOOKED.compareAndSet(false, true)) {
            return;
        }
        try {
            Class<?> tameworkClass = Class.forName("com.alechilles.alecstamework.Tamework");
            Object tamework = tameworkClass.getMethod("getInstance").invoke(null);
            Object api = tamework == null ? null : tameworkClass.getMethod("getApi").invoke(tamework);
            if (api == null) {
                // The flag is reset when the API is missing or any step fails, so a later
                // tryRegister call can try again.
                HOOKED.set(false);
                return;
            }
            Object eventsApi = api.getClass().getMethod("events").invoke(api);
            Class<?> eventClass = Class.forName("com.alechilles.alecstamework.api.CompanionXpAwardedEvent");
            Consumer<Object> listener = TameworkCompanionXpBridge::onCompanionXp;
            subscription = (AutoCloseable) eventsApi.getClass()
                    .getMethod("subscribe", Class.class, Consumer.class)
                    .invoke(eventsApi, eventClass, listener);
        } catch (Throwable ignored) {
            HOOKED.set(false);
            subscription = null;
        }
    }

    public static void shutdown() {
        // The flag is cleared first so tryRegister can subscribe again later. The field is nulled
        // before closing, so a second shutdown finds no handle to close.
        HOOKED.set(false);
        AutoCloseable sub = subscription;
        subscription = null;
        if (sub != null) {
            try {
                sub.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void onCompanionXp(@Nullable Object event) {
        if (event == null) {
            return;
        }
        try {
            UUID ownerUuid = (UUID) event.getClass().getMethod("ownerUuid").invoke(event);
            if (ownerUuid == null) {
                return;
            }
            double companionXp =
                    ((Number) event.getClass().getMethod("awardedXp").invoke(event)).doubleValue();
            Object source = event.getClass().getMethod("source").invoke(event);
            // An enum source gives its constant name and anything else gives its string form, so a
            // null source becomes "null" and falls to the default case.
            String sourceName = source instanceof Enum<?> e ? e.name() : String.valueOf(source);
            double playerXp = scalePlayerXp(sourceName, companionXp);
            // scalePlayerXp returns zero for unlisted sources and for bad amounts, so nothing is
            // credited in those cases.
            if (playerXp <= 0.0) {
                return;
            }
            RPGLevelingAPI api = RPGLevelingAPI.get();
            if (api != null) {
                api.addXP(ownerUuid, playerXp, SOURCE);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Player XP forwarded for a Tamework award category: FEED, HARVEST and BREEDING pass
     * the companion amount through unchanged; every other category gives nothing.
     */
    static double scalePlayerXp(@Nonnull String sourceName, double companionXp) {
        // Non-positive, NaN and infinite amounts are turned into 0.0 before the source is checked,
        // so onCompanionXp never forwards them.
        if (companionXp <= 0.0 || Double.isNaN(companionXp) || Double.isInfinite(companionXp)) {
            return 0.0;
        }
        return switch (sourceName) {
            case "FEED", "HARVEST", "BREEDING" -> companionXp;
            default -> 0.0;
        };
    }
}
