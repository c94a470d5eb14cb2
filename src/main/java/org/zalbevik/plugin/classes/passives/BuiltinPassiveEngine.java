/*
 * Runs the built-in passives of BuiltinPassives for the combat systems, and the passives other
 * plugins register through the API at the same moments. A player takes part only while classes are
 * enabled and a known class is selected; each passive acts only once it is unlocked at the tier the
 * player holds in that class. The passives the class resolves itself (HighGuard, LifeSteal,
 * FullReserve, ArcaneTransfusion, Opening, ThickSkin, Stubborn, Overkill) come from
 * RpgClass.resolvePassives; the others are worked here from their values, their trackers and their
 * buff components. onHit scales a player's outgoing hit and heals the attacker; onHurt and
 * afterHurt reduce an incoming hit, start Last Stand and queue the deferred heal; onKill restores
 * stamina and starts timed buffs. Buff components are written through the command buffer; stats
 * are changed in place.
 */
package org.zalbevik.plugin.classes.passives;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.PassiveWhen;
import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.classes.PassiveContext;
import org.zalbevik.plugin.classes.PassiveEffect;
import org.zalbevik.plugin.classes.PassiveInfo;
import org.zalbevik.plugin.classes.PassiveTrigger;
import org.zalbevik.plugin.classes.RpgClass;
import org.zalbevik.plugin.components.ActivePassiveBuffs;
import org.zalbevik.plugin.components.HunterMarkBuff;
import org.zalbevik.plugin.components.ImpactBuff;
import org.zalbevik.plugin.components.LastStandBuff;
import org.zalbevik.plugin.components.PendingHealthRegen;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.components.SteadyShotState;
import org.zalbevik.plugin.config.ClassesConfig;
import org.zalbevik.plugin.services.ArcaneManaCache;
import org.zalbevik.plugin.services.ArcaneTransfusionSpellHitTracker;
import org.zalbevik.plugin.services.DuelFocusTracker;
import org.zalbevik.plugin.services.ExecutionerCooldownTracker;
import org.zalbevik.plugin.services.HunterMarkTracker;
import org.zalbevik.plugin.services.LastStandCooldownTracker;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.services.PlayerDamagedByTracker;
import org.zalbevik.plugin.services.RiposteTracker;
import org.zalbevik.plugin.utils.MovementSpeedHelper;
import org.zalbevik.plugin.utils.NotificationHelper;
import org.zalbevik.plugin.utils.NotificationPreferenceHelper;

/**
 * The engine behind the built-in passive ids, plus the API passives fired at HIT, HURT and KILL.
 */
public final class BuiltinPassiveEngine {

    /** Prefix of the stat-map modifier keys of timed buffs; PassiveBuffTickSystem strips it. */
    public static final String BUFF_KEY_PREFIX = "RPGLeveling_Passive_";

    /** A player's class as the passives see it: the class and the tier held in it. */
    public record ActiveClass(@Nonnull RpgClass rpgClass, int tier) {
    }

    /** An incoming hit while the passives work on it: what is left of it and what it heals. */
    public static final class Hurt {
        public float amount;
        public double heal;

        Hurt(float amount) {
            this.amount = amount;
        }
    }

    private final RPGLevelingPlugin plugin;
    @Nullable
    private final ClassService classService;
    private final ComponentType<EntityStore, PlayerClassData> classDataType;
    private final ArcaneManaCache arcaneManaCache;

    private final DuelFocusTracker duelFocus = new DuelFocusTracker();
    private final RiposteTracker riposte = new RiposteTracker();
    private final HunterMarkTracker hunterMark;
    private final ExecutionerCooldownTracker executioner = new ExecutionerCooldownTracker();
    private final LastStandCooldownTracker lastStand = new LastStandCooldownTracker();
    private final PlayerDamagedByTracker damagedBy = new PlayerDamagedByTracker();
    private final ArcaneTransfusionSpellHitTracker spellHits = new ArcaneTransfusionSpellHitTracker();

    public BuiltinPassiveEngine(@Nonnull RPGLevelingPlugin plugin) {
        this.plugin = plugin;
        this.classService = plugin.getClassService();
        this.classDataType = plugin.getPlayerClassDataType();
        this.arcaneManaCache = plugin.getArcaneManaCache();
        this.hunterMark = new HunterMarkTracker(classService);
    }

    /** The player's selected class and tier, or null while classes are off or none is selected. */
    @Nullable
    public ActiveClass activeClass(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef) {
        if (classService == null || classDataType == null || !ClassesConfig.isEnableClasses()) {
            return null;
        }
        PlayerClassData data = store.getComponent(playerRef, classDataType);
        String classId = data != null ? data.getSelectedClassId() : null;
        if (classId == null || classId.isBlank()) {
            return null;
        }
        RpgClass rpgClass = classService.getClassById(classId).orElse(null);
        return rpgClass != null ? new ActiveClass(rpgClass, data.getTier(classId)) : null;
    }

    // ------------------------------------------------------------------ hits

    /**
     * The attacker's side of a hit: every damage bonus multiplies the amount, API passives add
     * their percent on top, and the heals (LifeSteal, Last Stand, API) go to the attacker at once.
     */
    public float onHit(@Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Ref<EntityStore> attacker, @Nonnull PlayerRef player, @Nonnull ActiveClass cls,
                       @Nonnull Ref<EntityStore> target, float amount) {
        UUID playerId = player.getUuid();
        UUID targetId = uuidOf(store, target);
        double hpPct = healthPercent(store, attacker);
        double targetHpPct = healthPercent(store, target);
        long now = System.currentTimeMillis();
        double multiplier = 1.0;
        double heal = 0.0;

        PassiveContext context = PassiveContext.of(cls.tier(), hpPct, manaPercent(store, attacker, playerId), amount,
                targetHpPct);
        for (PassiveEffect effect : cls.rpgClass().resolvePassives(PassiveTrigger.DAMAGE_DEALT, context)) {
            switch (effect.getType()) {
                case DAMAGE_MULTIPLIER -> multiplier *= effect.getValue();
                case HEAL -> heal += effect.getValue();
                case TRANSFER_MANA_TO_STAMINA -> transferManaToStamina(store, attacker, playerId, effect.getValue());
                default -> {
                }
            }
        }

        Map<String, Double> v;
        // DuelFocus: the bonus needs earlier hits on this target and on no other within the window.
        if ((v = unlocked(cls, "DuelFocus")) != null && targetId != null) {
            if (duelFocus.isSingleTargetDuel(playerId, targetId, millis(v, "WindowSeconds"))) {
                multiplier *= bonus(v);
            }
            duelFocus.recordHit(playerId, targetId);
        }
        // Riposte: the window opened by the last hit taken is spent by this hit.
        if ((v = unlocked(cls, "Riposte")) != null && riposte.isActive(playerId)) {
            multiplier *= bonus(v);
            riposte.consume(playerId);
        }
        if ((v = unlocked(cls, "Unscathed")) != null && targetId != null
                && !damagedBy.hasDamagedPlayerRecently(playerId, targetId, millis(v, "WindowSeconds"))) {
            multiplier *= bonus(v);
        }
        if ((v = unlocked(cls, "Executioner")) != null && targetId != null
                && targetHpPct < v.getOrDefault("HpThresholdPercent", 0.0)
                && executioner.canProc(playerId, targetId, v.getOrDefault("CooldownSeconds", 0.0))) {
            multiplier *= bonus(v);
            executioner.recordProc(playerId, targetId);
            notifyProc(store, attacker, player, cls, "Executioner");
        }
        if ((v = unlocked(cls, "Backstab")) != null && isBehind(store, target, attacker)) {
            multiplier *= bonus(v);
        }
        // SteadyShot: a ready state is spent by the hit and the stand-still timer starts over.
        ComponentType<EntityStore, SteadyShotState> steadyType = plugin.getSteadyShotStateType();
        SteadyShotState steady = store.getComponent(attacker, steadyType);
        if ((v = unlocked(cls, "SteadyShot")) != null && steady != null && steady.isReady()) {
            multiplier *= bonus(v);
            SteadyShotState spent = (SteadyShotState) steady.clone();
            spent.setReady(false);
            spent.setLastMoveTimeMillis(now);
            commandBuffer.putComponent(attacker, steadyType, spent);
        }
        // Impact and Hunter's Mark buff the hits after the one that procs them.
        ImpactBuff impact = store.getComponent(attacker, plugin.getImpactBuffType());
        if (impact != null && !impact.isExpired()) {
            multiplier *= 1.0 + impact.getDamagePercent() / 100.0;
        }
        if ((v = unlocked(cls, "Impact")) != null && v.getOrDefault("DamagePercent", 0.0) > 0
                && millis(v, "DurationSeconds") > 0 && roll(v.getOrDefault("ChancePercent", 0.0))) {
            commandBuffer.putComponent(attacker, plugin.getImpactBuffType(),
                    new ImpactBuff(now + millis(v, "DurationSeconds"), v.get("DamagePercent")));
            notifyProc(store, attacker, player, cls, "Impact");
        }
        HunterMarkBuff mark = store.getComponent(attacker, plugin.getHunterMarkBuffType());
        if (mark != null && !mark.isExpired()) {
            multiplier *= 1.0 + mark.getDamagePercent() / 100.0;
        }
        if (unlocked(cls, "HuntersMark") != null && targetId != null) {
            HunterMarkTracker.ProcResult proc = hunterMark.recordHit(playerId, targetId, cls.rpgClass(), cls.tier());
            if (proc != null) {
                commandBuffer.putComponent(attacker, plugin.getHunterMarkBuffType(), new HunterMarkBuff(
                        now + (long) (proc.getDurationSeconds() * 1000), proc.getDamagePercent()));
                notifyProc(store, attacker, player, cls, "HuntersMark");
            }
        }

        float dealt = (float) (amount * multiplier);
        PassiveDispatchResult api = PassiveRuntime.get().dispatch(PassiveWhen.HIT, playerId, cls.tier(),
                cls.rpgClass().getAllPassives(), hpPct, targetHpPct, dealt);
        dealt = api.scaleDamage(dealt);
        heal += api.heal();
        LastStandBuff stand = store.getComponent(attacker, plugin.getLastStandBuffType());
        if (stand != null && !stand.isExpired()) {
            heal += dealt * stand.getLifestealPercent() / 100.0;
        }
        if (heal > 0) {
            EntityStatMap stats = stats(store, attacker);
            if (stats != null) {
                stats.addStatValue(DefaultEntityStatTypes.getHealth(), (float) heal);
            }
        }
        return dealt;
    }

    /**
     * The victim's side of a hit on a player: notes the attacker for Unscathed, then, with a class,
     * Last Stand's reduction, Mana Shield, the API passives and the heals of ThickSkin and Stubborn,
     * and opens the Riposte window.
     */
    @Nonnull
    public Hurt onHurt(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> victim, @Nonnull PlayerRef player,
                       @Nullable ActiveClass cls, @Nullable Ref<EntityStore> attacker, float amount) {
        Hurt hurt = new Hurt(amount);
        UUID playerId = player.getUuid();
        UUID attackerId = attacker != null ? uuidOf(store, attacker) : null;
        if (attackerId != null) {
            damagedBy.record(playerId, attackerId);
        }
        if (cls == null) {
            return hurt;
        }
        double hpPct = healthPercent(store, victim);
        double attackerHpPct = attacker != null ? healthPercent(store, attacker) : 0.0;

        LastStandBuff stand = store.getComponent(victim, plugin.getLastStandBuffType());
        if (stand != null && !stand.isExpired()) {
            hurt.amount *= (float) Math.max(0.0, 1.0 - stand.getReductionPercent() / 100.0);
        }
        Map<String, Double> v;
        // Mana Shield: the absorbed share comes off mana, as far as there is mana.
        EntityStatMap stats = stats(store, victim);
        EntityStatValue mana = stats != null ? stats.get(DefaultEntityStatTypes.getMana()) : null;
        if ((v = unlocked(cls, "ManaShield")) != null && mana != null) {
            float absorbed = (float) Math.min(hurt.amount * v.getOrDefault("AbsorbPercent", 0.0) / 100.0, mana.get());
            if (absorbed > 0f) {
                stats.setStatValue(DefaultEntityStatTypes.getMana(), mana.get() - absorbed);
                hurt.amount -= absorbed;
            }
        }
        PassiveDispatchResult api = PassiveRuntime.get().dispatch(PassiveWhen.HURT, playerId, cls.tier(),
                cls.rpgClass().getAllPassives(), hpPct, attackerHpPct, hurt.amount);
        hurt.amount = api.scaleDamage(hurt.amount);
        hurt.heal += api.heal();
        PassiveContext context = PassiveContext.of(cls.tier(), hpPct, hurt.amount, attackerHpPct);
        for (PassiveEffect effect : cls.rpgClass().resolvePassives(PassiveTrigger.DAMAGE_TAKEN, context)) {
            if (effect.getType() == PassiveEffect.Type.HEAL) {
                hurt.heal += effect.getValue();
                notifyProc(store, victim, player, cls, effect.getPassiveId());
            }
        }
        if (attacker != null && (v = unlocked(cls, "Riposte")) != null) {
            riposte.setWindow(playerId, System.currentTimeMillis() + millis(v, "WindowSeconds"));
        }
        return hurt;
    }

    /**
     * Once the hit's final amount is known: a hit that leaves the player alive below Last Stand's
     * threshold starts the buff (off cooldown, not while one runs), and the heals of the hit are
     * queued as a regeneration up to the health they lead to.
     */
    public void afterHurt(@Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                          @Nonnull Ref<EntityStore> victim, @Nonnull PlayerRef player, @Nullable ActiveClass cls,
                          @Nonnull Hurt hurt) {
        EntityStatMap stats = stats(store, victim);
        EntityStatValue health = stats != null ? stats.get(DefaultEntityStatTypes.getHealth()) : null;
        if (cls == null || health == null || health.getMax() <= 0f || hurt.amount <= 0f) {
            return;
        }
        float after = health.get() - hurt.amount;
        if (after <= 0f) {
            return;
        }
        Map<String, Double> v = unlocked(cls, "LastStand");
        LastStandBuff running = store.getComponent(victim, plugin.getLastStandBuffType());
        if (v != null && (running == null || running.isExpired())
                && after / health.getMax() * 100.0 < v.getOrDefault("HpThresholdPercent", 0.0)
                && lastStand.canProc(player.getUuid(), v.getOrDefault("CooldownSeconds", 0.0))) {
            commandBuffer.putComponent(victim, plugin.getLastStandBuffType(), new LastStandBuff(
                    System.currentTimeMillis() + millis(v, "DurationSeconds"),
                    v.getOrDefault("ReductionPercent", 0.0), v.getOrDefault("LifestealPercent", 0.0)));
            lastStand.recordProc(player.getUuid());
            notifyProc(store, victim, player, cls, "LastStand");
        }
        if (hurt.heal > 0) {
            // A regeneration already under way keeps its target and this hit's heal goes on top.
            PendingHealthRegen pending = store.getComponent(victim, plugin.getPendingHealthRegenType());
            float from = pending != null ? Math.max(pending.getTargetHp() - hurt.amount, after) : after;
            float target = (float) Math.min(health.getMax(), from + hurt.heal);
            if (target > after) {
                commandBuffer.putComponent(victim, plugin.getPendingHealthRegenType(), new PendingHealthRegen(target));
            }
        }
    }

    // ----------------------------------------------------------------- kills

    /** A kill by the player: Overkill's stamina and timed buff, then the API passives at KILL. */
    public void onKill(@Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Ref<EntityStore> killer, @Nonnull PlayerRef player, @Nonnull ActiveClass cls) {
        double hpPct = healthPercent(store, killer);
        PassiveContext context = PassiveContext.of(cls.tier(), hpPct, manaPercent(store, killer, player.getUuid()),
                0f, 0.0);
        EntityStatMap stats = stats(store, killer);
        String proc = null;
        for (PassiveEffect effect : cls.rpgClass().resolvePassives(PassiveTrigger.ON_KILL, context)) {
            if (effect.getType() == PassiveEffect.Type.RESTORE_STAMINA && stats != null) {
                EntityStatValue stamina = stats.get(DefaultEntityStatTypes.getStamina());
                if (stamina != null) {
                    stats.setStatValue(DefaultEntityStatTypes.getStamina(),
                            stamina.get() + (float) (stamina.getMax() * effect.getValue() / 100.0));
                }
            } else if (effect.getType() == PassiveEffect.Type.TIMED_BUFF && effect.getBuffStat() != null) {
                startTimedBuff(store, commandBuffer, killer, player, effect);
            }
            proc = effect.getPassiveId();
        }
        if (proc != null) {
            notifyProc(store, killer, player, cls, proc);
        }
        PassiveRuntime.get().dispatch(PassiveWhen.KILL, player.getUuid(), cls.tier(), cls.rpgClass().getAllPassives(),
                hpPct, 0.0, 0f);
    }

    /**
     * A timed stat buff kept in ActivePassiveBuffs until PassiveBuffTickSystem ends it. Movement
     * speed goes on the body speed over the level-derived one; any other stat gets a multiplying
     * modifier under the buff's key.
     */
    private void startTimedBuff(@Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull PassiveEffect effect) {
        String stat = effect.getBuffStat();
        String key = BUFF_KEY_PREFIX + stat;
        float factor = (float) (1.0 + effect.getValue() / 100.0);
        if (stat.contains("MovementSpeed")) {
            MovementManager movement = store.getComponent(ref, MovementManager.getComponentType());
            if (movement == null || player.getPacketHandler() == null) {
                return;
            }
            PlayerLevelData data = store.getComponent(ref, plugin.getPlayerLevelDataType());
            if (data != null) {
                MovementSpeedHelper.apply(ref, store, data, plugin.getStatsLevelConfig(), classService, classDataType,
                        plugin.getLevelingConfig());
            }
            movement.getSettings().baseSpeed *= factor;
            movement.update(player.getPacketHandler());
        } else {
            EntityStatMap stats = stats(store, ref);
            int index = plugin.getStatsService().getStatIndex(stat);
            if (stats == null || index < 0) {
                return;
            }
            stats.putModifier(index, key, new StaticModifier(StaticModifier.CalculationType.MULTIPLICATIVE, factor));
        }
        ActivePassiveBuffs buffs = store.getComponent(ref, plugin.getActivePassiveBuffsType());
        buffs = buffs != null ? buffs : new ActivePassiveBuffs();
        buffs.addBuff(new ActivePassiveBuffs.ActiveBuff(effect.getPassiveId(), key,
                System.currentTimeMillis() + (long) (effect.getDurationSeconds() * 1000)));
        commandBuffer.putComponent(ref, plugin.getActivePassiveBuffsType(), buffs);
    }

    // --------------------------------------------------------------- helpers

    /**
     * ArcaneTransfusion on a hit: mana refills missing stamina, at most the given percent of max
     * mana. One spell that hits several targets pays once: a transfer recorded in the last moments
     * blocks the next.
     */
    private void transferManaToStamina(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                       @Nonnull UUID playerId, double manaPercent) {
        EntityStatMap stats = stats(store, ref);
        EntityStatValue mana = stats != null ? stats.get(DefaultEntityStatTypes.getMana()) : null;
        EntityStatValue stamina = stats != null ? stats.get(DefaultEntityStatTypes.getStamina()) : null;
        if (mana == null || stamina == null || mana.getMax() <= 0f || spellHits.getPending(playerId) != null) {
            return;
        }
        float moved = (float) Math.min(Math.min(stamina.getMax() - stamina.get(), mana.get()),
                mana.getMax() * manaPercent / 100.0);
        if (moved <= 0f) {
            return;
        }
        spellHits.record(playerId, mana.get() / mana.getMax() * 100.0, stamina.get());
        stats.setStatValue(DefaultEntityStatTypes.getMana(), mana.get() - moved);
        stats.setStatValue(DefaultEntityStatTypes.getStamina(), stamina.get() + moved);
        spellHits.setCachedStamina(playerId, stamina.get());
    }

    /** The passive's values at the class tier, or null when the class lacks it or it is still locked. */
    @Nullable
    private static Map<String, Double> unlocked(@Nonnull ActiveClass cls, @Nonnull String passiveId) {
        for (PassiveInfo p : cls.rpgClass().getAllPassives()) {
            if (p.getId().equalsIgnoreCase(passiveId) && p.getUnlockTier() <= cls.tier()) {
                return p.getEffectValues(cls.tier());
            }
        }
        return null;
    }

    /** 1 + DamagePercent / 100. */
    private static double bonus(@Nonnull Map<String, Double> values) {
        return 1.0 + values.getOrDefault("DamagePercent", 0.0) / 100.0;
    }

    private static long millis(@Nonnull Map<String, Double> values, @Nonnull String secondsKey) {
        return (long) (values.getOrDefault(secondsKey, 0.0) * 1000);
    }

    /** A roll in [0, 100) below the chance; 100 always succeeds, 0 never. */
    private static boolean roll(double chancePercent) {
        return ThreadLocalRandom.current().nextDouble() * 100.0 < chancePercent;
    }

    /**
     * True when the attacker stands behind the target: on the far side of the way the target
     * faces, on the ground plane. A target without a facing has no back.
     */
    private static boolean isBehind(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> target,
                                    @Nonnull Ref<EntityStore> attacker) {
        HeadRotation facing = store.getComponent(target, HeadRotation.getComponentType());
        TransformComponent at = store.getComponent(target, TransformComponent.getComponentType());
        TransformComponent from = store.getComponent(attacker, TransformComponent.getComponentType());
        if (facing == null || at == null || from == null) {
            return false;
        }
        double dx = from.getPosition().x() - at.getPosition().x();
        double dz = from.getPosition().z() - at.getPosition().z();
        return dx * facing.getDirection().x() + dz * facing.getDirection().z() < 0.0;
    }

    @Nullable
    private static EntityStatMap stats(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return store.getComponent(ref, EntityStatsModule.get().getEntityStatMapComponentType());
    }

    @Nullable
    private static UUID uuidOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        UUIDComponent uuid = store.getComponent(ref, UUIDComponent.getComponentType());
        return uuid != null ? uuid.getUuid() : null;
    }

    /** Health as a percent of its maximum; an entity without health counts as unhurt. */
    private static double healthPercent(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        EntityStatMap stats = stats(store, ref);
        EntityStatValue health = stats != null ? stats.get(DefaultEntityStatTypes.getHealth()) : null;
        return health != null && health.getMax() > 0f ? health.get() / health.getMax() * 100.0 : 100.0;
    }

    /** Mana as a percent of its maximum, else the last percent the cache holds, else -1 (unknown). */
    private double manaPercent(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull UUID playerId) {
        EntityStatMap stats = stats(store, ref);
        EntityStatValue mana = stats != null ? stats.get(DefaultEntityStatTypes.getMana()) : null;
        if (mana != null && mana.getMax() > 0f) {
            return mana.get() / mana.getMax() * 100.0;
        }
        Double cached = arcaneManaCache != null ? arcaneManaCache.getManaPercent(playerId) : null;
        return cached != null ? cached : -1.0;
    }

    /** The passive's toast, as the player's settings for passive notifications allow. */
    private void notifyProc(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                            @Nonnull ActiveClass cls, @Nonnull String passiveId) {
        MessageService messages = plugin.getMessageService();
        PlayerLevelData data = store.getComponent(ref, plugin.getPlayerLevelDataType());
        if (messages == null || !NotificationPreferenceHelper.passiveEffectNotificationsForPlayer(
                plugin.getLevelingConfig(), data)) {
            return;
        }
        String name = passiveId;
        for (PassiveInfo p : cls.rpgClass().getAllPassives()) {
            if (p.getId().equalsIgnoreCase(passiveId)) {
                name = p.getName().isBlank() ? p.getId() : p.getName();
                break;
            }
        }
        NotificationHelper.sendNotification(player, "<color:aqua>"
                + messages.getNotificationFor(data, "passive_proc", messages.getPassiveNameFor(data, passiveId, name))
                + "</color>");
    }
}
