// Stand-in for the Hytale server API: the server's own stamina and mana regeneration.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each tick: a sprinting entity spends stamina; stamina comes back once nothing has spent any for
 * a short delay; mana always comes back. Registered before any plugin, so plugin systems see the
 * change in the same tick.
 */
public final class NaturalStatRegeneration extends EntityTickingSystem<EntityStore> {
    public static final float SPRINT_STAMINA_PER_SECOND = 1f;
    public static final float STAMINA_PER_SECOND = 2f;
    public static final float STAMINA_DELAY_SECONDS = 1f;
    public static final float MANA_PER_SECOND = 2f;

    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    /** Per entity: stamina after this system's last tick and seconds since stamina last fell. */
    private final Map<Ref<EntityStore>, float[]> recovery = Collections.synchronizedMap(new WeakHashMap<>());

    private NaturalStatRegeneration() {
    }

    /** Registers the one instance in the entity registry; later calls do nothing. */
    public static void register() {
        if (REGISTERED.compareAndSet(false, true)) {
            EntityStore.REGISTRY.registerSystem(new NaturalStatRegeneration());
        }
    }

    @Override
    public Query<EntityStore> getQuery() {
        return EntityStatMap.getComponentType();
    }

    @Override
    public void tick(float dt, int index, ArchetypeChunk<EntityStore> archetypeChunk,
                     Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
        EntityStatMap stats = archetypeChunk.getComponent(index, EntityStatMap.getComponentType());
        if (stats == null) {
            return;
        }
        int staminaIndex = DefaultEntityStatTypes.getStamina();
        EntityStatValue stamina = stats.get(staminaIndex);
        if (stamina != null) {
            float[] state = recovery.computeIfAbsent(archetypeChunk.getReferenceTo(index), r -> new float[]{stamina.get(), 0f});
            // Anything that lowered stamina since the last tick restarts the delay.
            if (stamina.get() < state[0]) {
                state[1] = 0f;
            }
            MovementStatesComponent movement = archetypeChunk.getComponent(index, MovementStatesComponent.getComponentType());
            if (movement != null && movement.getMovementStates().sprinting) {
                stats.addStatValue(staminaIndex, -SPRINT_STAMINA_PER_SECOND * dt);
                state[1] = 0f;
            } else {
                state[1] += dt;
                if (state[1] >= STAMINA_DELAY_SECONDS) {
                    stats.addStatValue(staminaIndex, STAMINA_PER_SECOND * dt);
                }
            }
            state[0] = stamina.get();
        }
        stats.addStatValue(DefaultEntityStatTypes.getMana(), MANA_PER_SECOND * dt);
    }
}
