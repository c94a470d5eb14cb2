/*
 * Shapes every hit before it comes off the target's health, in the damage module's filter group.
 * A player's hit first gains the class's weapon bonus when the item in hand is of one of its
 * weapon kinds, then goes through the attacker's passives. A hit on a player from a levelled
 * monster is then scaled by the monster's level and elite tier, raised by the level gap when the
 * monster is above the player and lowered by the player's gap defense; the debug report gets each
 * such hit. The victim's passives and the Zenith favors come last, and the amount they leave is
 * the one the hit applies. Nothing changes in worlds where RPG leveling is disabled.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.classes.WeaponBonusInfo;
import org.zalbevik.plugin.classes.passives.BuiltinPassiveEngine;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.ClassesConfig;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.debug.NearbyDebugFile;
import org.zalbevik.plugin.elite.EliteNpc;
import org.zalbevik.plugin.services.DifficultyScalingService;
import org.zalbevik.plugin.zenith.FavorLedger;

/**
 * Damage event system: monster scaling, level gap, class weapon bonus and passives, Zenith favors.
 */
public class CombatDamageSystem extends EntityEventSystem<EntityStore, Damage> {

    private final RPGLevelingPlugin plugin;
    private final BuiltinPassiveEngine passives;

    public CombatDamageSystem(@Nonnull RPGLevelingPlugin plugin, @Nonnull BuiltinPassiveEngine passives) {
        super(Damage.class);
        this.plugin = plugin;
        this.passives = passives;
    }

    /** Only entities with stats take damage. */
    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return EntityStatsModule.get().getEntityStatMapComponentType();
    }

    /** Runs where the amount may still change, before the damage applies. */
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        Ref<EntityStore> target = archetypeChunk.getReferenceTo(index);
        if (target == null || !target.isValid() || damage.isCancelled() || damage.getAmount() <= 0f
                || InstanceLevelConfig.isRPGLevelingDisabled(store)) {
            return;
        }
        // A source in another world, or one already gone, counts as no source.
        Ref<EntityStore> source = damage.getSource();
        if (source != null && (!source.isValid() || source.getStore() != store || source.equals(target))) {
            source = null;
        }
        float amount = damage.getAmount();

        PlayerRef attacker = source != null ? playerOf(store, source) : null;
        if (attacker != null) {
            BuiltinPassiveEngine.ActiveClass cls = passives.activeClass(store, source);
            if (cls != null) {
                amount = withWeaponBonus(store, source, cls, amount);
                amount = passives.onHit(store, commandBuffer, source, attacker, cls, target, amount);
            }
        }

        PlayerRef victim = playerOf(store, target);
        if (victim != null) {
            PlayerLevelData data = store.getComponent(target, plugin.getPlayerLevelDataType());
            NPCComponent npc = source != null ? store.getComponent(source, NPCComponent.getComponentType()) : null;
            if (npc != null) {
                amount = scaleMonsterHit(store, source, npc, data, amount);
            }
            BuiltinPassiveEngine.ActiveClass cls = passives.activeClass(store, target);
            BuiltinPassiveEngine.Hurt hurt = passives.onHurt(store, target, victim, cls, source, amount);
            if (data != null && plugin.getZenithService() != null) {
                plugin.getZenithService().onPlayerDamaged(store, target, victim, data, hurt.amount,
                        changed -> hurt.amount = changed);
            }
            passives.afterHurt(store, commandBuffer, target, victim, cls, hurt);
            amount = hurt.amount;
        }
        damage.setAmount(amount);
    }

    /**
     * A hit with the item in hand of one of the class's weapon kinds: amount × (1 + the kind's
     * percent per level at the class tier × the combat level / 100), as the Classes tab shows it.
     */
    private float withWeaponBonus(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef,
                                  @Nonnull BuiltinPassiveEngine.ActiveClass cls, float amount) {
        Inventory inventory = store.getComponent(playerRef, Player.getComponentType()).getInventory();
        ItemStack hand = inventory != null ? inventory.getItemInHand() : null;
        ClassesConfig.WeaponKindDefinition kind = !ItemStack.isEmpty(hand)
                ? ClassesConfig.getWeaponKindForItemId(hand.getItemId()) : null;
        if (kind == null) {
            return amount;
        }
        int level = FavorLedger.combatLevel(store.getComponent(playerRef, plugin.getPlayerLevelDataType()),
                plugin.getLevelingConfig().getMaxLevel());
        for (WeaponBonusInfo bonus : cls.rpgClass().getWeaponBonusEffectsForTier(cls.tier(), level)) {
            if (bonus.getKindId().equalsIgnoreCase(kind.getIncludedInId())) {
                NearbyDebugFile.count("class.weaponBonus", () -> hand.getItemId() + " +" + bonus.getTotalPercentAtLevel()
                        + "% (" + cls.rpgClass().getId() + " T" + cls.tier() + ", L" + level + ")");
                return amount * (float) (1 + bonus.getTotalPercentAtLevel() / 100);
            }
        }
        return amount;
    }

    /**
     * A monster's hit on a player: base × level scale × elite factor × gap bonus × (1 − gap
     * defense), the two gap factors judged from the player's level against the monster's.
     */
    private float scaleMonsterHit(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> npcRef,
                                  @Nonnull NPCComponent npc, @Nullable PlayerLevelData data, float base) {
        LevelingConfig cfg = plugin.getLevelingConfig();
        DifficultyScalingService difficulty = plugin.getDifficultyScalingService();
        int mobLevel = plugin.getMonsterLevel(store, npcRef);
        int playerLevel = data != null ? data.getLevel() : 1;
        UUIDComponent uuid = store.getComponent(npcRef, UUIDComponent.getComponentType());
        int eliteTier = uuid != null
                ? plugin.peekEliteTier(uuid.getUuid(), store.getComponent(npcRef, plugin.getMobLevelDataType()))
                : EliteNpc.NORMAL;

        float monster = difficulty.calculateMonsterDamageMultiplier(mobLevel) * (float) EliteNpc.statMultiplier(eliteTier, cfg);
        float gap = difficulty.calculateGapDamageBonus(playerLevel, mobLevel);
        float defense = difficulty.calculateGapDefenseBonus(playerLevel, mobLevel);
        float scaled = base * monster * gap * (1f - defense);

        difficulty.logDamageCalculation(mobLevel, base, scaled);
        if (gap != 1f) {
            difficulty.logGapDamageBonus(playerLevel, mobLevel, gap);
        }
        if (defense != 0f) {
            difficulty.logGapDefenseBonus(playerLevel, mobLevel, defense);
        }
        NearbyDebugFile.noteDamage(cfg, npc.getNPCTypeId(), mobLevel, playerLevel, base, monster, gap, defense, scaled,
                eliteTier);
        return scaled;
    }

    /** The entity's PlayerRef when it is a player, else null. */
    @Nullable
    private static PlayerRef playerOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return store.getComponent(ref, Player.getComponentType()) != null
                ? store.getComponent(ref, PlayerRef.getComponentType()) : null;
    }
}
