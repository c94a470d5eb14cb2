/*
 * Adds extra block damage while a player with Mining or Woodcutting points is actively breaking
 * the block they are aiming at. The player tick does only cheap checks: stat points, target block,
 * and a running Primary interaction chain on that exact block. It then queues a task on the
 * player's world carrying only UUIDs and coordinates. That task re-resolves the player, block,
 * stat level and block health, turns the matching stat level into a damage bonus, and subtracts it
 * from the block's health. The damage is capped so MIN_REMAINING_HEALTH always remains.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.InteractionChain;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.blockhealth.BlockHealthModule;
import com.hypixel.hytale.server.core.modules.blockhealth.BlockHealthSection;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.accessor.SectionReader;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;
import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.services.StatsService;
import org.zalbevik.plugin.utils.BlockTypeHelper;

/**
 * Mining / Woodcutting skill — while the player is actually breaking a block (running Primary
 * interaction on the target block), adds extra {@link BlockHealthModule} damage to that block only.
 *
 * <p>Block type detection (mining vs. woodcutting) uses {@link
 * org.zalbevik.plugin.utils.BlockTypeHelper}. Damage scales with the matching stat level via {@link
 * org.zalbevik.plugin.formulas.Formulas#blockDamagePerTickBonus}.
 */
public class MiningDetectionSystem extends BasePlayerTickingSystem {
  // Health always left on the block, so the bonus damage never finishes the break by itself.
  private static final float MIN_REMAINING_HEALTH = 0.05f;
  /**
   * Used on the world thread to classify the block, check the stat blacklist and feed the damage
   * formula.
   */
  private final StatsLevelConfig statsConfig;

  public MiningDetectionSystem(
      @Nonnull StatsService statsService, @Nonnull StatsLevelConfig statsConfig) {
    super(statsService);
    this.statsConfig = statsConfig;
  }

  @Override
  protected void tickPlayer(
      float dt,
      int index,
      @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
      @Nonnull Store<EntityStore> store,
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull Player player,
      @Nonnull PlayerRef playerRef,
      @Nonnull Ref<EntityStore> entityRef,
      @Nonnull PlayerLevelData playerData) {
    // Only a gate: the stat actually used is picked later from the block type, so Woodcutting
    // points alone give nothing on a block classified for Mining.
    if (playerData.getAllocatedPoints("Mining") <= 0
        && playerData.getAllocatedPoints("Woodcutting") <= 0) {
      return;
    }

    BlockHealthModule blockHealthModule = BlockHealthModule.get();
    if (blockHealthModule == null) {
      return;
    }

    // The block under the player's aim within the distance passed; null when nothing is targeted.
    Vector3i targetBlockVec = TargetUtil.getTargetBlock(entityRef, 5.0, commandBuffer);
    if (targetBlockVec == null) {
      return;
    }
    // Aiming at a block is not enough; some running Primary chain must carry this same block
    // position.
    if (!isBreakingTargetBlock(store, entityRef, targetBlockVec)) {
      return;
    }

    World world = resolveWorld(playerRef);
    if (world == null || !world.isAlive()) {
      return;
    }

    // Plain values are captured for the lambda because the store, refs and command buffer are not
    // used later; the world UUID lets the task drop the work if the player changed world
    // meanwhile.
    final UUID playerUuid = playerRef.getUuid();
    final UUID worldUuid = playerRef.getWorldUuid();
    final int tx = targetBlockVec.x();
    final int ty = targetBlockVec.y();
    final int tz = targetBlockVec.z();

    // The damage is deferred to the world's own thread; the task below runs without a
    // CommandBuffer.
    world.execute(
        () -> applyMiningDamageOnWorldThread(world, worldUuid, playerUuid, tx, ty, tz));
  }

  /** Runs on the world thread with no {@link CommandBuffer}. */
  private void applyMiningDamageOnWorldThread(
      @Nonnull World world,
      @Nullable UUID expectedWorldUuid,
      @Nonnull UUID playerUuid,
      int tx,
      int ty,
      int tz) {
    StatsLevelConfig statsConfig = RPGLevelingPlugin.liveStatsLevelConfig(this.statsConfig);
    // Everything is checked again because the world, player or block may have changed between
    // queuing and running.
    if (!world.isAlive()) {
      return;
    }
    if (InstanceLevelConfig.isRPGLevelingDisabled(world)) {
      return;
    }
    BlockHealthModule blockHealthModule = BlockHealthModule.get();
    if (blockHealthModule == null) {
      return;
    }
    Universe universe = Universe.get();
    if (universe == null) {
      return;
    }
    PlayerRef playerRef = universe.getPlayer(playerUuid);
    if (playerRef == null) {
      return;
    }
    // A null expected UUID skips this check; otherwise the coordinates would belong to a different
    // world than the one the player is now in.
    if (expectedWorldUuid != null && !Objects.equals(playerRef.getWorldUuid(), expectedWorldUuid)) {
      return;
    }

    Store<EntityStore> entityStore = world.getEntityStore().getStore();
    Ref<EntityStore> entityRef = playerRef.getReference();
    if (entityRef == null || !entityRef.isValid()) {
      return;
    }
    PlayerLevelData playerData =
        entityStore.getComponent(entityRef, statsService.getPlayerLevelDataType());
    if (playerData == null) {
      return;
    }

    ChunkStore chunkStore = world.getChunkStore();
    Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(tx, ty, tz);
    if (sectionRef == null || !sectionRef.isValid()) {
      return;
    }
    // Block id 0 is treated as nothing to break.
    int blockId = new SectionReader(chunkStore).getBlock(tx, ty, tz);
    BlockType blockType = BlockType.getAssetMap().getAsset(blockId);
    if (blockType == null || blockId == 0) {
      return;
    }
    // The classification decides which stat applies and how much each point of it is worth.
    BlockTypeHelper.BlockTypeResult blockResult =
        BlockTypeHelper.detectBlockType(blockType, statsConfig);
    if (blockResult == null || !blockResult.isSupportedBlock()) {
      return;
    }
    String statName = blockResult.getStatName();
    if (statsConfig.isStatBlacklisted(statName)) {
      return;
    }
    double statValuePerPoint = blockResult.getStatValuePerPoint();

    // A player can pass the tick gate with points in the other stat and still stop here at level
    // 0.
    int statLevel = statsService.getStatLevel(statName, playerData);
    if (statLevel <= 0) {
      return;
    }

    float speedBonus =
        Formulas.blockDamagePerTickBonus(statLevel, statValuePerPoint, statsConfig);
    // Bonuses of 0.001 or less are ignored as negligible.
    if (speedBonus <= 0.001f) {
      return;
    }

    Store<ChunkStore> sectionStore = sectionRef.getStore();
    BlockHealthSection healthSection =
        sectionStore.getComponent(sectionRef, blockHealthModule.getBlockHealthSectionComponentType());
    if (healthSection == null) {
      return;
    }

    // Example: health 0.30 gives room 0.25, so a bonus of 0.40 is cut to 0.25 and leaves 0.05 for
    // the normal break to finish. Health at or below 0.051 adds nothing.
    float currentHealth = healthSection.getHealth(tx, ty, tz);
    float room = currentHealth - MIN_REMAINING_HEALTH;
    if (room <= 0.001f) {
      return;
    }
    float applied = Math.min(speedBonus, room);
    // The game's TimeResource clock is preferred for the damage timestamp.
    Instant now = gameNow(entityStore);
    // Never fail the world task.
    try {
      healthSection.damage(tx, ty, tz, applied, now);
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Scans every interaction chain of the entity and returns true on the first running Primary
   * chain whose block position matches. It returns false when the module or manager is absent.
   */
  private static boolean isBreakingTargetBlock(
      @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef, @Nonnull Vector3i targetBlock) {
    InteractionModule module = InteractionModule.get();
    if (module == null) {
      return false;
    }
    InteractionManager manager =
        store.getComponent(entityRef, module.getInteractionManagerComponent());
    if (manager == null) {
      return false;
    }

    for (InteractionChain chain : manager.getChains().values()) {
      if (chain == null || chain.getType() != InteractionType.Primary || !isChainRunning(chain)) {
        continue;
      }
      InteractionChainData data = chain.getChainData();
      BlockPosition block = data != null ? data.blockPosition : null;
      if (block == null) {
        continue;
      }
      if (block.x == targetBlock.x && block.y == targetBlock.y && block.z == targetBlock.z) {
        return true;
      }
    }
    return false;
  }

  /**
   * A chain counts as running while either the client side or the server side has not finished.
   */
  private static boolean isChainRunning(@Nonnull InteractionChain chain) {
    return chain.getClientState() == InteractionState.NotFinished
        || chain.getServerState() == InteractionState.NotFinished;
  }

  /**
   * Null when the player has no world UUID; otherwise the universe lookup, which may itself return
   * null.
   */
  @Nullable
  private static World resolveWorld(@Nonnull PlayerRef playerRef) {
    UUID worldUuid = playerRef.getWorldUuid();
    if (worldUuid == null) {
      return null;
    }
    return Universe.get().getWorld(worldUuid);
  }

  /**
   * Falls back to the wall clock when the store has no TimeResource or it has no current time.
   */
  @Nonnull
  private static Instant gameNow(@Nonnull Store<EntityStore> store) {
    TimeResource tr = store.getResource(TimeResource.getResourceType());
    if (tr != null && tr.getNow() != null) {
      return tr.getNow();
    }
    return Instant.now();
  }
}
