/*
 * Handles the death of an entity whose killing blow came from a player (the source of the damage
 * in its DeathComponent). The killer's kill passives fire first. A monster's death then closes the
 * breach when it is the breach boss, and, unless its role or type is blacklisted, pays the killer
 * kill XP: the formula for the two levels, or the entity override's XP, times the global rate, the
 * zone's rate and the elite factor, granted as ENTITY_KILL with an EntityKillContext. A monster in
 * the level range of the killer's class tier counts towards the next tier; the class data is saved
 * to the store, the holder and the database. A player's death pays PvP XP only with EnablePVPXp.
 * Worlds where RPG leveling is disabled pay nothing.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.EntityKillContext;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.XPSource;
import org.zalbevik.plugin.breach.BreachService;
import org.zalbevik.plugin.breach.BreachWorlds;
import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.classes.ClassTierKillProgress;
import org.zalbevik.plugin.classes.RpgClass;
import org.zalbevik.plugin.classes.passives.BuiltinPassiveEngine;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.BreachConfig;
import org.zalbevik.plugin.config.ClassesConfig;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.ZoneLevelConfig;
import org.zalbevik.plugin.debug.NearbyDebugFile;
import org.zalbevik.plugin.elite.EliteNpc;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.MobLevelHelper;
import org.zalbevik.plugin.utils.WorldPosition;

/**
 * Death system that pays kill XP, counts class-tier kills and closes breaches.
 */
public class EntityKillXPSystem extends DeathSystems.OnDeathSystem {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

    private final RPGLevelingPlugin plugin;
    private final BuiltinPassiveEngine passives;

    public EntityKillXPSystem(@Nonnull RPGLevelingPlugin plugin, @Nonnull BuiltinPassiveEngine passives) {
        this.plugin = plugin;
        this.passives = passives;
    }

    /** Any entity may die by a player's hand; the handler sorts monsters from players. */
    @Override
    public Query<EntityStore> getQuery() {
        return Query.any();
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> victim, @Nonnull DeathComponent death,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Damage killingBlow = death.getDeathInfo();
        Ref<EntityStore> killer = killingBlow != null ? killingBlow.getSource() : null;
        if (killer == null || !killer.isValid() || killer.getStore() != store || killer.equals(victim)
                || store.getComponent(killer, Player.getComponentType()) == null) {
            return;
        }
        PlayerRef killerPlayer = store.getComponent(killer, PlayerRef.getComponentType());
        if (killerPlayer == null || InstanceLevelConfig.isRPGLevelingDisabled(store)) {
            return;
        }
        BuiltinPassiveEngine.ActiveClass cls = passives.activeClass(store, killer);
        if (cls != null) {
            passives.onKill(store, commandBuffer, killer, killerPlayer, cls);
        }

        LevelingConfig cfg = plugin.getLevelingConfig();
        UUIDComponent victimUuid = store.getComponent(victim, UUIDComponent.getComponentType());
        PlayerLevelData killerData = store.getComponent(killer, plugin.getPlayerLevelDataType());
        int killerLevel = killerData != null ? killerData.getLevel() : 1;
        NPCComponent npc = store.getComponent(victim, NPCComponent.getComponentType());
        if (npc != null) {
            onMonsterKilled(store, commandBuffer, victim, npc, victimUuid, killer, killerPlayer, killerLevel, cfg);
        } else if (store.getComponent(victim, Player.getComponentType()) != null && cfg.isEnablePVPXp()
                && victimUuid != null) {
            PlayerLevelData victimData = store.getComponent(victim, plugin.getPlayerLevelDataType());
            int victimLevel = victimData != null ? victimData.getLevel() : 1;
            double xp = plugin.getLevelingService().calculateXPFromKill(killerLevel, victimLevel, cfg) * globalRate(cfg);
            award(killerPlayer, xp, new EntityKillContext(victimUuid.getUuid(), victimLevel));
        }
    }

    private void onMonsterKilled(@Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                 @Nonnull Ref<EntityStore> victim, @Nonnull NPCComponent npc,
                                 @Nullable UUIDComponent victimUuid, @Nonnull Ref<EntityStore> killer,
                                 @Nonnull PlayerRef killerPlayer, int killerLevel, @Nonnull LevelingConfig cfg) {
        World world = store.getExternalData().getWorld();
        String typeId = npc.getNPCTypeId();
        if (BreachWorlds.isBoss(typeId)) {
            BreachConfig.Rank rank = BreachWorlds.rankOf(world);
            if (rank != null) {
                BreachService.onBossKilled(world, rank);
            }
        }
        String role = MobLevelHelper.getRoleName(npc);
        if (cfg.isEntityRoleLevelingBlacklisted(role) || (typeId != null && cfg.isEntityBlacklisted(typeId))
                || victimUuid == null) {
            return;
        }
        int mobLevel = plugin.getMonsterLevel(store, victim);
        // An unlevelled monster pays as level 1.
        int xpLevel = Math.max(1, mobLevel);

        ZoneLevelConfig.EntityOverride override = typeId != null
                ? InstanceLevelConfig.resolveEntityOverride(InstanceLevelConfig.resolveInstanceId(world), typeId) : null;
        double baseXp = override != null && override.xp() != null
                ? override.xp()
                : plugin.getLevelingService().calculateXPFromKill(killerLevel, xpLevel, cfg);
        baseXp *= globalRate(cfg) * zoneRateExp(world, store.getComponent(victim, TransformComponent.getComponentType()));
        int eliteTier = plugin.peekEliteTier(victimUuid.getUuid(), store.getComponent(victim, plugin.getMobLevelDataType()));
        double xp = baseXp * EliteNpc.statMultiplier(eliteTier, cfg);

        NearbyDebugFile.noteKill(cfg, typeId, xpLevel, killerLevel, baseXp, xp, eliteTier);
        DEBUG.info(cfg, () -> String.format(">>> KILL XP: %s (L%d) killed %s L%d%s -> %.2f XP",
                killerPlayer.getUsername(), killerLevel, typeId, xpLevel, EliteNpc.stars(eliteTier), xp));
        award(killerPlayer, xp, new EntityKillContext(victimUuid.getUuid(), xpLevel));
        countClassKill(store, commandBuffer, killer, killerPlayer, mobLevel);
    }

    private static void award(@Nonnull PlayerRef playerRef, double xp, @Nonnull EntityKillContext context) {
        RPGLevelingAPI api = RPGLevelingAPI.get();
        if (api != null && xp > 0.0) {
            api.addXP(playerRef, xp, XPSource.ENTITY_KILL, context);
        }
    }

    /**
     * A kill of a monster in the level range of the player's tier in the selected class counts;
     * enough counted kills move the class up a tier.
     */
    private void countClassKill(@Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                @Nonnull Ref<EntityStore> killer, @Nonnull PlayerRef playerRef, int mobLevel) {
        ClassService classService = plugin.getClassService();
        if (classService == null || !ClassesConfig.isEnableClasses() || plugin.getPlayerClassDataType() == null) {
            return;
        }
        PlayerClassData classData = store.getComponent(killer, plugin.getPlayerClassDataType());
        String classId = classData != null ? classData.getSelectedClassId() : null;
        Optional<RpgClass> rpgClass = classService.getClassById(classId);
        if (rpgClass.isEmpty()) {
            return;
        }
        int tier = classData.getTier(classId);
        if (!classService.isMobLevelValidForTier(tier, mobLevel)) {
            return;
        }
        ClassTierKillProgress.Result result = ClassTierKillProgress.afterCountedKill(tier,
                classData.getKillsInCurrentTier(classId), classService.getKillsRequiredForTier(classId, tier));
        classData.setProgress(classId, result.newTier(), result.newKills());
        commandBuffer.putComponent(killer, plugin.getPlayerClassDataType(), classData);
        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder != null) {
            holder.putComponent(plugin.getPlayerClassDataType(), (PlayerClassData) classData.clone());
        }
        PlayerLevelData levelData = store.getComponent(killer, plugin.getPlayerLevelDataType());
        if (result.newTier() != tier && plugin.getStatsService() != null && levelData != null) {
            plugin.getStatsService().applyStatModifiers(killer, store, levelData, plugin.getStatsLevelConfig());
        }
        if (plugin.getDatabaseSyncService() != null && levelData != null) {
            plugin.getDatabaseSyncService().saveData(playerRef, levelData, classData);
        }
        if (plugin.getClassMiniHudManager() != null) {
            plugin.getClassMiniHudManager().refreshIfRegistered(playerRef, classData);
        }
    }

    /** RateExp as the global kill-XP rate; zero or less is left out rather than zeroing the kill. */
    private static double globalRate(@Nonnull LevelingConfig cfg) {
        return cfg.getRateExp() > 0.0 ? cfg.getRateExp() : 1.0;
    }

    /** The ZoneRateExp of the zone the monster died in, or 1 outside a known zone. */
    private static double zoneRateExp(@Nullable World world, @Nullable TransformComponent transform) {
        if (world == null || transform == null) {
            return 1.0;
        }
        WorldPosition pos = WorldPosition.from(transform);
        int zoneId = BlockBreakXPSystem.resolveZoneIdAt(world, pos.blockX(), pos.blockZ());
        ZoneLevelConfig.ZoneData zone = zoneId > 0 ? ZoneLevelConfig.getZoneById(zoneId) : null;
        return zone != null && zone.zoneRateExp() > 0.0 ? zone.zoneRateExp() : 1.0;
    }
}
