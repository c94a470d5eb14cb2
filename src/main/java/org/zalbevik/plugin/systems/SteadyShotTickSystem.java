/*
 * Tracks how long a player with the SteadyShot passive has stood still and flips SteadyShotState's
 * ready flag once the stand time is reached. Each tick resolves the selected class and tier, reads
 * the stand time from the passive's effect values and compares the current x/z position with the
 * stored one. State changes are written as clones through the command buffer, and any movement
 * clears readiness and restarts the timer.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.classes.PassiveInfo;
import org.zalbevik.plugin.classes.RpgClass;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.SteadyShotState;
import org.zalbevik.plugin.config.ClassesConfig;
import org.zalbevik.plugin.utils.WorldPosition;

/**
 * Tracks players that remain still for the SteadyShot passive and marks them ready
 * after a configurable delay.
 */
public class SteadyShotTickSystem extends EntityTickingSystem<EntityStore> {

    /**
     * Used when the SteadyShot passive has no StandSeconds value for the tier, or when the class
     * lists no passive with that id.
     */
    private static final double STAND_SECONDS_DEFAULT = 1.5;
    /**
     * Per-axis tolerance on x and z only; y is never compared, so jumping or falling in place does
     * not reset the timer.
     */
    private static final double POS_EPS = 1.0e-6;

    private final ComponentType<EntityStore, SteadyShotState> steadyShotStateType;
    private final ComponentType<EntityStore, PlayerClassData> playerClassDataType;
    @Nullable
    private final ClassService classService;

    public SteadyShotTickSystem(
            @Nonnull ComponentType<EntityStore, SteadyShotState> steadyShotStateType,
            @Nonnull ComponentType<EntityStore, PlayerClassData> playerClassDataType,
            @Nullable ClassService classService) {
        this.steadyShotStateType = steadyShotStateType;
        this.playerClassDataType = playerClassDataType;
        this.classService = classService;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(
                Player.getComponentType(),
                PlayerRef.getComponentType(),
                playerClassDataType
        );
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {

        // The system does nothing at all when classes are disabled or no ClassService was
        // supplied.
        if (classService == null || !ClassesConfig.isEnableClasses()) {
            return;
        }

        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
        if (entityRef == null || !entityRef.isValid()) {
            return;
        }

        PlayerClassData classData = store.getComponent(entityRef, playerClassDataType);
        if (classData == null) {
            return;
        }

        String selectedClassId = classData.getSelectedClassId();
        if (selectedClassId == null) {
            return;
        }

        int tier = classData.getTier(selectedClassId);
        RpgClass rpgClass = classService.getClassById(selectedClassId).orElse(null);
        // The passive is checked at the tier stored for the selected class.
        if (rpgClass == null || !rpgClass.hasPassive("SteadyShot", tier)) {
            return;
        }

        double standSeconds = getStandSeconds(rpgClass, tier);
        // A zero or negative stand time turns tracking off for this player; no state is created or
        // updated.
        if (standSeconds <= 0) {
            return;
        }

        TransformComponent transform =
                store.getComponent(entityRef, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }

        WorldPosition pos = WorldPosition.from(transform);
        double x = pos.x();
        double z = pos.z();
        // Timing uses wall-clock milliseconds rather than dt.
        long now = System.currentTimeMillis();

        SteadyShotState state =
                store.getComponent(entityRef, steadyShotStateType);
        // On the first qualifying tick the state is only created with the current position and
        // time, and readiness is counted from this point.
        if (state == null) {
            state = new SteadyShotState();
            state.setLastMoveTimeMillis(now);
            state.setLastX(x);
            state.setLastZ(z);
            commandBuffer.addComponent(entityRef, steadyShotStateType, state);
            return;
        }

        boolean moved =
                Math.abs(x - state.getLastX()) > POS_EPS ||
                        Math.abs(z - state.getLastZ()) > POS_EPS;

        // Movement stamps the time, clears ready and stores the new position; a clone is queued
        // with putComponent to replace the stored component.
        if (moved) {
            state.setLastMoveTimeMillis(now);
            state.setReady(false);
            state.setLastX(x);
            state.setLastZ(z);
            // Use clone and putComponent for state updates within tick systems
            commandBuffer.putComponent(entityRef, steadyShotStateType, (SteadyShotState) state.clone());
        } else if (!state.isReady() && now - state.getLastMoveTimeMillis() >= standSeconds * 1000.0) {
            // Ready is set once stillness reaches standSeconds, for example 1.5 s means 1500 ms
            // since the last move. While the player stays ready and still, no further writes
            // happen.
            state.setReady(true);
            // Use clone and putComponent for state updates within tick systems
            commandBuffer.putComponent(entityRef, steadyShotStateType, (SteadyShotState) state.clone());
        }
    }

    private double getStandSeconds(@Nonnull RpgClass rpgClass, int tier) {
        for (PassiveInfo p : rpgClass.getAllPassives()) {
            if ("SteadyShot".equals(p.getId())) {
                // The first passive with id SteadyShot decides the result: its StandSeconds value
                // for the tier.
                return p.getEffectValues(tier).getOrDefault("StandSeconds", STAND_SECONDS_DEFAULT);
            }
        }
        return STAND_SECONDS_DEFAULT;
    }
}
