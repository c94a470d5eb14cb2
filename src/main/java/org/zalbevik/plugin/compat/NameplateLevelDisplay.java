/*
 * Writes, replaces or removes the level text on an entity's Nameplate component. apply formats the
 * text through NameplateText and passes it to setVanilla, which edits an existing nameplate in
 * place or adds a new one. clear removes the component. restore puts back a saved name, or clears
 * the nameplate when that name is blank or is itself level text. Every public entry point does
 * nothing on a null store, a null ref or an invalid ref.
 */
package org.zalbevik.plugin.compat;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.elite.EliteNpc;

public final class NameplateLevelDisplay {

    private NameplateLevelDisplay() {
    }

    public static void apply(@Nullable Store<EntityStore> store,
                             @Nullable Ref<EntityStore> ref,
                             @Nullable String displayName,
                             int level,
                             @Nullable LevelingConfig config) {
        // Tier 0 is passed, so the text is built as the six-argument form builds it for a
        // non-elite entity.
        apply(store, ref, displayName, level, EliteNpc.NORMAL, config);
    }

    public static void apply(@Nullable Store<EntityStore> store,
                             @Nullable Ref<EntityStore> ref,
                             @Nullable String displayName,
                             int level,
                             int eliteTier,
                             @Nullable LevelingConfig config) {
        if (store == null || ref == null || !ref.isValid()) {
            return;
        }
        setVanilla(store, ref, NameplateText.withLevel(displayName, level, eliteTier));
    }

    public static void clear(@Nullable Store<EntityStore> store,
                             @Nullable Ref<EntityStore> ref,
                             @Nullable LevelingConfig config) {
        if (store == null || ref == null || !ref.isValid()) {
            return;
        }
        store.tryRemoveComponent(ref, Nameplate.getComponentType());
    }

    public static void restore(@Nullable Store<EntityStore> store,
                               @Nullable Ref<EntityStore> ref,
                               @Nullable String original,
                               @Nullable LevelingConfig config) {
        if (store == null || ref == null || !ref.isValid()) {
            return;
        }

        // A saved name that already matches the managed level pattern would only re-apply a stale
        // tag, so the component is removed instead.
        if (original == null || original.isBlank() || NameplateText.isManaged(original)) {
            clear(store, ref, config);
            return;
        }

        setVanilla(store, ref, original);
    }

    private static void setVanilla(Store<EntityStore> store, Ref<EntityStore> ref, String text) {
        ComponentType<EntityStore, Nameplate> type = Nameplate.getComponentType();
        // An existing component is edited in place, which keeps its other state; a new one is
        // added only when none exists.
        Nameplate existing = store.getComponent(ref, type);
        if (existing != null) {
            existing.setText(text);
            return;
        }

        Nameplate created = new Nameplate(text);
        try {
            store.addComponent(ref, type, created);
        } catch (RuntimeException e) {
            Nameplate again = store.getComponent(ref, type);
            if (again != null) {
                again.setText(text);
            }
        }
    }
}
