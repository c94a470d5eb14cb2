/*
 * Sets level-scaled max HP on non-player entities as they are added, and forgets the remembered
 * level when they are removed. Every add first skips players, entities without a health stat,
 * disabled monster scaling and blacklisted roles. The level then comes from the first source that
 * has one: a spawn level the plugin remembers for the entity UUID, a valid MobLevelData already on
 * the entity, or a fresh computation from the world generator's zone and biome, entity overrides
 * and the MobLevelCalculator. Level plus elite tier gives an HP multiplier applied to the stat
 * map. The level is stored back in the plugin map and/or MobLevelData. Removal for any reason
 * except UNLOAD drops the remembered level, so a mob keeps its level across chunk reloads.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.chunk.ZoneBiomeResult;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneDiscoveryConfig;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;

import java.util.UUID;

import javax.annotation.Nonnull;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.breach.BreachWorlds;
import org.zalbevik.plugin.components.MobLevelData;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.ZoneLevelConfig;
import org.zalbevik.plugin.debug.NearbyDebugFile;
import org.zalbevik.plugin.services.MobLevelCalculator;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.MobLevelHelper;
import org.zalbevik.plugin.utils.WorldPosition;

/**
 * ECS system that applies level-scaled max HP to non-player entities with an {@link EntityStatMap}.
 *
 * <ul>
 *   <li>Spawn level already remembered for the entity → restore it and apply the HP multiplier.
 *   <li>Valid {@link MobLevelData} cache → apply the multiplier from the cached level.
 *   <li>Otherwise → zone/biome lookup → level → HP multiplier → cache in {@link MobLevelData}.
 * </ul>
 */
public class MonsterHPBootstrapSystem extends HolderSystem<EntityStore>
{
	private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

	private final RPGLevelingPlugin plugin;

	public MonsterHPBootstrapSystem(@Nonnull RPGLevelingPlugin plugin)
	{
		this.plugin = plugin;
	}

	@Override
	public Query<EntityStore> getQuery()
	{
		// Every entity reaches onEntityAdd; all filtering happens there.
		return Query.any();
	}

	@Override
	public void onEntityAdd(@Nonnull Holder<EntityStore> holder, @Nonnull AddReason reason,
							@Nonnull Store<EntityStore> store)
	{
		// Runs for every added entity, before the player and stat checks.
		World rankWorld = store.getExternalData() != null ? store.getExternalData().getWorld() : null;
		org.zalbevik.plugin.breach.BreachWorlds.noteTopPlayerLevel(rankWorld);
		// Resolved from the same world as above and passed to resolveEliteTier in all three level
		// branches; null when the store has no world.
		String eliteInstanceId = rankWorld != null ? InstanceLevelConfig.resolveInstanceId(rankWorld) : null;

		ComponentType<EntityStore, Player> playerType = Player.getComponentType();
		if (playerType != null && holder.getComponent(playerType) != null)
		{
			return; // not applicable for players
		}
		ComponentType<EntityStore, EntityStatMap> statType = EntityStatMap.getComponentType();
		if (statType == null)
		{
			return;
		}
		EntityStatMap statMap = holder.getComponent(statType);
		if (statMap == null)
		{
			return;
		}
		// Monster level scaling disabled → authored HP stays untouched.
		LevelingConfig config = plugin.getLevelingConfig();
		// A null config does not stop scaling; only an explicit disabled flag does. The later
		// config-based checks are likewise skipped when config is null.
		if (config != null && !config.isEnableMonsterLevelScale())
		{
			return;
		}
		int healthStat = DefaultEntityStatTypes.getHealth();
		EntityStatValue hpStat = statMap.get(healthStat);
		if (hpStat == null)
		{
			return;
		}
		// The max HP as it stands when the entity is added. It is stored in MobLevelData and
		// passed to the level calculator.
		float baseMaxHp = hpStat.getMax();

		// Identity for the spawn-level lookup; a random one when the entity has none.
		ComponentType<EntityStore, UUIDComponent> uuidType = UUIDComponent.getComponentType();
		UUID entityUuid = null;
		if (uuidType != null)
		{
			UUIDComponent uuidComp = holder.getComponent(uuidType);
			if (uuidComp != null)
			{
				entityUuid = uuidComp.getUuid();
			}
		}
		if (entityUuid == null)
		{
			// A freshly generated UUID cannot match an earlier remembered level, so such an entity
			// always falls through to the cache or to a fresh computation.
			entityUuid = UUID.randomUUID();
		}

		// Blacklisted roles are never level-scaled.
		ComponentType<EntityStore, NPCComponent> npcType = NPCComponent.getComponentType();
		NPCComponent npcEntity = npcType == null ? null : holder.getComponent(npcType);
		if (config != null && MobLevelHelper.isEntityRoleLevelingBlacklisted(npcEntity, config))
		{
			return;
		}
		String npcTypeId = npcEntity != null ? npcEntity.getNPCTypeId() : null;
		if (npcEntity != null)
		{
			// Diagnostic counters only; the result does not depend on them.
			org.zalbevik.plugin.debug.NearbyDebugFile.count("npc.seen");
			if (npcTypeId == null)
			{
				org.zalbevik.plugin.debug.NearbyDebugFile
					.countFailure("npc.typeId.null", "NPCComponent without type id");
			}
		}

		// A remembered level wins over the cache, entity overrides and zone lookup. Only positive
		// values count.
		Integer spawnLockedLevel = plugin.getSpawnLevelForEntity(entityUuid);
		if (spawnLockedLevel != null && spawnLockedLevel > 0)
		{
			// Reloaded mob with a remembered spawn level: restore that level.
			int resolvedLevel = spawnLockedLevel;
			ComponentType<EntityStore, MobLevelData> mobLevelDataType = plugin.getMobLevelDataType();
			MobLevelData mobLevelData = null;
			if (mobLevelDataType != null)
			{
				var transform = TransformComponent.getComponentType() == null ? null
					: holder.getComponent(TransformComponent.getComponentType());
				WorldPosition mobPos = WorldPosition.from(transform);
				mobLevelData = holder.getComponent(mobLevelDataType);
				if (mobLevelData == null)
				{
					mobLevelData = new MobLevelData();
				}
				// No biome lookup happens on this path, so the biome is stored as an empty string.
				mobLevelData.update(resolvedLevel, baseMaxHp, "", mobPos.x(), mobPos.z());
			}
			// Resolved after MobLevelData is updated so the tier can use the restored level data.
			int eliteTier = plugin.resolveEliteTier(
				entityUuid, mobLevelData, config, eliteInstanceId, npcTypeId);
			float mobHpMultiplier = plugin.calculateMonsterHpMultiplier(resolvedLevel, eliteTier);
			DEBUG.info(config,
				() -> String.format(">>> MONSTER HP BOOTSTRAP: Restored spawn-locked level %d elite %d → %.2fx HP",
					resolvedLevel, eliteTier, mobHpMultiplier));
			plugin.applyHealthModifier(statMap, mobHpMultiplier);
			org.zalbevik.plugin.debug.NearbyDebugFile
				.count("mob.reload.kept", "L" + resolvedLevel + (eliteTier > 0 ? " elite " + eliteTier : "")
					+ (npcTypeId != null ? " " + npcTypeId : ""));
			// Persist the restored level data.
			if (mobLevelDataType != null && mobLevelData != null)
			{
				holder.putComponent(mobLevelDataType, mobLevelData);
			}
			return;
		}

		// Valid MobLevelData cache: remember its level and apply the multiplier from it.
		ComponentType<EntityStore, MobLevelData> mobLevelDataType = plugin.getMobLevelDataType();
		if (mobLevelDataType != null)
		{
			MobLevelData existing = holder.getComponent(mobLevelDataType);
			// Only a valid cache is used; an invalid one falls through to a full recomputation.
			// This branch re-remembers the level but leaves MobLevelData as is.
			if (existing != null && existing.isValid())
			{
				int existingLevel = existing.getCachedLevel();
				plugin.putSpawnLevelForEntity(entityUuid, existingLevel);
				int eliteTier = plugin.resolveEliteTier(
					entityUuid, existing, config, eliteInstanceId, npcTypeId);
				float mobHpMultiplier = plugin.calculateMonsterHpMultiplier(existingLevel, eliteTier);
				plugin.applyHealthModifier(statMap, mobHpMultiplier);
				return;
			}
		}

		var transform = TransformComponent.getComponentType() == null ? null
			: holder.getComponent(TransformComponent.getComponentType());
		// Without a position there is no zone or biome to look up, so HP stays unscaled.
		if (transform == null)
		{
			return;
		}
		WorldPosition mobPos = WorldPosition.from(transform);

		// No scaling where RPG leveling is disabled.
		if (InstanceLevelConfig.isRPGLevelingDisabled(store))
		{
			return;
		}
		World world = store.getExternalData() != null ? store.getExternalData().getWorld() : null;
		Integer zoneNumber = null;
		String biomeName = null;
		String instanceId = world != null ? InstanceLevelConfig.resolveInstanceId(world) : null;

		if (world != null)
		{
			// The world seed is narrowed to int for the generator lookup.
			int seed = (int) world.getWorldConfig().getSeed();
			Object chunkGenerator = world.getChunkStore().getGenerator();
			// Only a ChunkGenerator can answer zone and biome queries; with any other generator
			// both stay null and the calculator gets no zone or biome.
			ChunkGenerator generator = chunkGenerator instanceof ChunkGenerator cg ? cg : null;
			if (generator == null)
			{
				org.zalbevik.plugin.debug.NearbyDebugFile.count("zone.noGenerator");
			}
			else
			{
				ZoneBiomeResult biomeResult = generator.getZoneBiomeResultAt(seed, mobPos.blockX(), mobPos.blockZ());
				if (biomeResult == null)
				{
					org.zalbevik.plugin.debug.NearbyDebugFile.countFailure(
						"zone.lookup.error", "no zone at " + mobPos.blockX() + "," + mobPos.blockZ());
				}
				else
				{
				Biome biome = biomeResult.getBiome();
				biomeName = biome != null ? biome.getName() : null;

				if (biomeResult.getZoneResult() != null)
				{
					Zone zone = biomeResult.getZoneResult().getZone();
					if (zone != null)
					{
						ZoneDiscoveryConfig discoveryConfig = zone.discoveryConfig();
						if (discoveryConfig != null)
						{
							String zoneName = discoveryConfig.zone();
							if (zoneName != null && !zoneName.isEmpty())
							{
								// The discovery config's zone name is tried first. The zone's own
								// name is tried only when that gives null or 0.
								zoneNumber = extractZoneNumber(zoneName);
							}
						}
						if ((zoneNumber == null || zoneNumber == 0) && zone.name() != null && !zone.name().isEmpty())
						{
							zoneNumber = extractZoneNumber(zone.name());
						}
					}
				}

				// Biome-based zone remap.
				if (biomeName != null && !biomeName.isEmpty())
				{
					// A zone of 0 is passed as null. When the biome remap returns null the
					// extracted zone is kept.
					Integer remapped = ZoneLevelConfig.remapZoneIdForBiome(
						biomeName, (zoneNumber != null && zoneNumber != 0) ? zoneNumber : null);
					zoneNumber = remapped != null ? remapped : zoneNumber;
				}
				}
			}
		}

		// Per-entity override: may disable scaling or fix the level.
		ZoneLevelConfig.EntityOverride override = npcTypeId != null
			? InstanceLevelConfig.resolveEntityOverride(instanceId, npcTypeId) : null;
		if (override != null && override.disableLevelScaling())
		{
			return;
		}
		int mobLevel;
		// A positive override level replaces the calculator entirely. A missing calculator leaves
		// HP unscaled.
		if (override != null && override.level() > 0)
		{
			mobLevel = override.level();
		}
		else
		{
			MobLevelCalculator calculator = plugin.getMobLevelCalculator();
			if (calculator == null)
			{
				return;
			}
			mobLevel = calculator.computeLevel(entityUuid, baseMaxHp, zoneNumber, biomeName, instanceId);
		}
		// A non-positive level means no scaling and nothing remembered.
		if (mobLevel <= 0)
		{
			return;
		}
		final int resolvedLevel = mobLevel;
		final Integer finalZoneNumber = zoneNumber;
		final String finalBiomeName = biomeName;
		// Remembered before HP is applied, so a later reload of this entity takes the first
		// branch.
		plugin.putSpawnLevelForEntity(entityUuid, resolvedLevel);

		// A component already on the entity here was invalid or absent earlier; it is refreshed
		// with the new level, position and biome.
		MobLevelData mobLevelData = null;
		if (mobLevelDataType != null)
		{
			mobLevelData = holder.getComponent(mobLevelDataType);
			if (mobLevelData == null)
			{
				mobLevelData = new MobLevelData();
			}
			mobLevelData.update(resolvedLevel, baseMaxHp, finalBiomeName != null ? finalBiomeName : "",
				mobPos.x(), mobPos.z());
		}

		int eliteTier = plugin.resolveEliteTier(
			entityUuid, mobLevelData, config, eliteInstanceId, npcTypeId);
		float mobHpMultiplier = plugin.calculateMonsterHpMultiplier(resolvedLevel, eliteTier);
		DEBUG.info(config,
			() -> String.format(">>> MONSTER HP BOOTSTRAP: Mob L%d elite %d → %.2fx HP",
				resolvedLevel, eliteTier, mobHpMultiplier));
		plugin.applyHealthModifier(statMap, mobHpMultiplier);

		if (mobLevelDataType != null && mobLevelData != null)
		{
			holder.putComponent(mobLevelDataType, mobLevelData);
			DEBUG.info(config,
				() -> String.format(">>> CACHED MOB LEVEL: Stored level %d elite %d in MobLevelData (zone=%s, biome=%s)",
					resolvedLevel, eliteTier, finalZoneNumber, finalBiomeName));
		}
	}

	@Override
	public void onEntityRemoved(@Nonnull Holder<EntityStore> holder, @Nonnull RemoveReason reason,
								@Nonnull Store<EntityStore> store)
	{
		// Chunk unload keeps the remembered spawn level for when the entity is added again.
		if (reason == RemoveReason.UNLOAD)
		{
			return;
		}
		// Entities without a UUIDComponent never had a lookup-able remembered level, so there is
		// nothing to drop.
		ComponentType<EntityStore, UUIDComponent> uuidType = UUIDComponent.getComponentType();
		if (uuidType == null)
		{
			return;
		}
		UUIDComponent uuidComp = holder.getComponent(uuidType);
		if (uuidComp == null)
		{
			return;
		}
		UUID entityUuid = uuidComp.getUuid();
		if (entityUuid != null)
		{
			plugin.removeSpawnLevelForEntity(entityUuid);
		}
	}

	/**
	 * Reads the digits directly after the first "Zone" in the name. "Zone12_Forest" gives 12,
	 * "Zone_3" gives null because '_' follows, and "MyZone" gives null because nothing follows. A
	 * digit run too large for int also yields null.
	 */
	private Integer extractZoneNumber(@Nonnull String zoneName)
	{
		if (zoneName == null || zoneName.isEmpty())
		{
			return null;
		}
		int index = zoneName.indexOf("Zone");
		if (index == -1)
		{
			return null;
		}
		int start = index + 4;
		if (start >= zoneName.length())
		{
			return null;
		}
		int end = start;
		while (end < zoneName.length() && Character.isDigit(zoneName.charAt(end)))
		{
			end++;
		}
		if (start == end)
		{
			return null;
		}
		try
		{
			return Integer.parseInt(zoneName.substring(start, end));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
