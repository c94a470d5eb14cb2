/*
 * Keeps an entity's timed passive buffs as a list with one entry per modifier key. addBuff keeps
 * that one-per-key rule, removeExpired prunes by wall-clock time and returns what it removed, and
 * clone makes an independent copy.
 */
package org.zalbevik.plugin.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ECS component storing all currently active passive ability buff modifiers
 * on an entity. Holds one entry per modifier key; adding a buff replaces any
 * existing entry with the same key.
 */
public class ActivePassiveBuffs implements Component<EntityStore> {

    /**
     * Immutable record of one buff: the passive that granted it, the modifier key it holds and the
     * wall-clock millisecond at which it ends.
     */
    public static final class ActiveBuff {
        private final String passiveId;
        private final String modifierKey;
        private final long expiresAtMillis;

        public ActiveBuff(@Nonnull String passiveId, @Nonnull String modifierKey, long expiresAtMillis) {
            this.passiveId = passiveId;
            this.modifierKey = modifierKey;
            this.expiresAtMillis = expiresAtMillis;
        }

        @Nonnull
        public String getPassiveId() { return passiveId; }

        @Nonnull
        public String getModifierKey() { return modifierKey; }

        public long getExpiresAtMillis() { return expiresAtMillis; }

        public boolean isExpired() {
            // A buff counts as expired from its exact expiry millisecond onward.
            return System.currentTimeMillis() >= expiresAtMillis;
        }
    }

    private final List<ActiveBuff> buffs = new ArrayList<>();

    @Nonnull
    public List<ActiveBuff> getBuffs() {
        // The live list is returned, so changes made through it skip the one-per-key rule in
        // addBuff.
        return buffs;
    }

    public void addBuff(@Nonnull ActiveBuff buff) {
        // Entries are matched by modifier key alone, so a buff from a different passive with the
        // same key replaces the older one. The new entry goes to the end.
        buffs.removeIf(b -> b.getModifierKey().equals(buff.getModifierKey()));
        buffs.add(buff);
    }

    /**
     * Removes expired buffs and returns the list of expired entries.
     */
    @Nonnull
    public List<ActiveBuff> removeExpired() {
        List<ActiveBuff> expired = new ArrayList<>();
        // Removing through the iterator drops entries during the pass without a
        // ConcurrentModificationException.
        Iterator<ActiveBuff> it = buffs.iterator();
        while (it.hasNext()) {
            ActiveBuff b = it.next();
            if (b.isExpired()) {
                expired.add(b);
                it.remove();
            }
        }
        return expired;
    }

    public boolean isEmpty() {
        return buffs.isEmpty();
    }

    @Override
    @Nullable
    public Component<EntityStore> clone() {
        ActivePassiveBuffs copy = new ActivePassiveBuffs();
        for (ActiveBuff b : buffs) {
            copy.buffs.add(new ActiveBuff(b.getPassiveId(), b.getModifierKey(), b.getExpiresAtMillis()));
        }
        return copy;
    }
}
