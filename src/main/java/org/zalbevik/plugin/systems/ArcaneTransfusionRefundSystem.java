/*
 * Turns mana into stamina for players whose selected class has the ArcaneTransfusion passive
 * unlocked at their current tier. Each tick it compares the player's stamina with the value stored
 * for that player on the previous tick. If stamina fell and the player is neither sprinting nor
 * running, mana is spent to restore the drop. The amount restored is capped by a percentage of
 * maximum mana taken from the passive's effect values. The map of previous stamina keyed by player
 * UUID is the only state kept between ticks, and a player's first qualifying tick only records
 * that baseline.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.classes.PassiveInfo;
import org.zalbevik.plugin.classes.RpgClass;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.ClassesConfig;
import org.zalbevik.plugin.services.ArcaneManaCache;
import org.zalbevik.plugin.services.StatsService;

public class ArcaneTransfusionRefundSystem extends BasePlayerTickingSystem {

    @Nullable
    private final ClassService classService;
    @Nullable
    private final ComponentType<EntityStore, PlayerClassData> playerClassDataType;
    @Nullable
    private final ArcaneManaCache arcaneManaCache;
    /**
     * Holds the stamina measured at the end of each player's last qualifying tick. Entries are
     * only written, never removed, by this class.
     */
    private final Map<UUID, Float> previousStaminaByPlayer = new ConcurrentHashMap<>();

    public ArcaneTransfusionRefundSystem(@Nonnull StatsService statsService,
                                        @Nullable ClassService classService,
                                        @Nullable ComponentType<EntityStore, PlayerClassData> playerClassDataType,
                                        @Nullable ArcaneManaCache arcaneManaCache) {
        super(statsService);
        this.classService = classService;
        this.playerClassDataType = playerClassDataType;
        this.arcaneManaCache = arcaneManaCache;
    }

    @Override
    protected void tickPlayer(float dt, int index,
                              @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                              @Nonnull Store<EntityStore> store,
                              @Nonnull CommandBuffer<EntityStore> commandBuffer,
                              @Nonnull Player player,
                              @Nonnull PlayerRef playerRef,
                              @Nonnull Ref<EntityStore> entityRef,
                              @Nonnull PlayerLevelData playerData) {
        // The passive does nothing when classes are switched off in config or either class
        // dependency was passed as null.
        if (!ClassesConfig.isEnableClasses() || classService == null || playerClassDataType == null) {
            return;
        }

        PlayerClassData classData = store.getComponent(entityRef, playerClassDataType);
        String selectedClassId = classData != null ? classData.getSelectedClassId() : null;
        if (selectedClassId == null) {
            return;
        }

        int classTier = classData != null ? classData.getTier(selectedClassId) : 0;
        RpgClass rpgClass = classService.getClassById(selectedClassId).orElse(null);
        // The tier is passed along because a passive can exist on the class without yet being
        // unlocked at the player's tier.
        if (rpgClass == null || !rpgClass.hasPassive("ArcaneTransfusion", classTier)) {
            return;
        }

        EntityStatMap statMap = store.getComponent(entityRef, EntityStatsModule.get().getEntityStatMapComponentType());
        if (statMap == null) {
            return;
        }

        UUID playerUuid = playerRef.getUuid();

        // Runs before the ManaPercent check below, so the peak mana percentage is recorded even
        // when no refund follows. A cached 80 with a current 50 keeps 80. A maximum of 0 stores 0
        // and avoids a division by zero.
        if (arcaneManaCache != null) {
            EntityStatValue manaStat = statMap.get(DefaultEntityStatTypes.getMana());
            if (manaStat != null) {
                float max = manaStat.getMax();
                double pct = max > 0 ? (manaStat.get() / max) * 100.0 : 0.0;
                Double prev = arcaneManaCache.getManaPercent(playerUuid);
                double toSet = (prev != null && prev > pct) ? prev : pct;
                arcaneManaCache.setManaPercent(playerUuid, toSet);
            }
        }

        double manaPercent = 0.0;
        // Uses the first ArcaneTransfusion entry unlocked at this tier. A missing ManaPercent
        // yields 0.0, which disables the refund.
        for (PassiveInfo p : rpgClass.getAllPassives()) {
            if ("ArcaneTransfusion".equals(p.getId()) && p.getUnlockTier() <= classTier) {
                manaPercent = p.getEffectValues(classTier).getOrDefault("ManaPercent", 0.0);
                break;
            }
        }
        if (manaPercent <= 0) {
            return;
        }

        int manaIdx = DefaultEntityStatTypes.getMana();
        int staminaIdx = DefaultEntityStatTypes.getStamina();

        EntityStatValue manaStat = statMap.get(manaIdx);
        EntityStatValue staminaStat = statMap.get(staminaIdx);
        if (manaStat == null || staminaStat == null) {
            return;
        }

        float currentStamina = staminaStat.get();
        Float previousStamina = previousStaminaByPlayer.get(playerUuid);

        // A player with no recorded stamina only gets a baseline here, so the first observed drop
        // can't be measured.
        if (previousStamina == null) {
            previousStaminaByPlayer.put(playerUuid, currentStamina);
            return;
        }

        // For example, a previous value of 50 and a current value of 40 gives a drop of 10. A rise
        // or no change gives no refund but still moves the baseline.
        float staminaDecrease = previousStamina - currentStamina;
        if (staminaDecrease <= 0) {
            previousStaminaByPlayer.put(playerUuid, currentStamina);
            return;
        }

        MovementStatesComponent movementComponent = store.getComponent(entityRef, MovementStatesComponent.getComponentType());
        boolean isSprinting = false;
        if (movementComponent != null && movementComponent.getMovementStates() != null) {
            isSprinting = movementComponent.getMovementStates().sprinting ||
                         movementComponent.getMovementStates().running;
        }

        // Stamina spent while sprinting or running is never refunded. The baseline still advances
        // so that the drain isn't counted on the next tick.
        if (isSprinting) {
            previousStaminaByPlayer.put(playerUuid, currentStamina);
            return;
        }

        float currentMana = manaStat.get();
        float maxMana = manaStat.getMax();
        // For example, with 30 of 100 mana and ManaPercent 20, the cap is min(30, 20) = 20. A drop
        // of 10 then refunds min(10, 20) = 10.
        float maxRefundFromMana = (float) Math.min(currentMana, maxMana * (manaPercent / 100.0));

        float refundAmount = Math.min(staminaDecrease, maxRefundFromMana);
        if (refundAmount <= 0) {
            previousStaminaByPlayer.put(playerUuid, currentStamina);
            return;
        }

        // Continuing the example, mana becomes 20 and stamina becomes 50, limited to the stamina
        // maximum.
        float newMana = Math.max(0, currentMana - refundAmount);
        float newStamina = Math.min(currentStamina + refundAmount, staminaStat.getMax());

        statMap.setStatValue(manaIdx, newMana);
        statMap.setStatValue(staminaIdx, newStamina);

        // Reads stamina back after the write so the next tick's baseline is the value the stat map
        // actually holds.
        float updatedStamina = statMap.get(staminaIdx).get();
        previousStaminaByPlayer.put(playerUuid, updatedStamina);
    }
}
