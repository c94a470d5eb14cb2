/*
 * Tests the plugin's combat hooks end to end by dealing damage through the host's damage module
 * and checking the amount that applied, the stats, the components and the debug report. Covered
 * here are monster level, elite and level-gap scaling, class weapon bonuses, a favor, each class's
 * passives and passives registered through the API. Setup rewrites the passive tiers so that every
 * chance procs and every buff lasts about one second, then reloads the classes and joins Alice.
 * Expected numbers are built from the loaded class data through factor(), so a test does not
 * depend on the shipped percentages. Teardown removes every edited class file.
 */
package org.zalbevik.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneDiscoveryConfig;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.ui.Notification;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.api.PassiveWhen;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.classes.PassiveInfo;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.config.ClassesConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.services.DifficultyScalingService;

import standin.Npcs;

class CombatTest extends PluginTestBase {

    /**
     * Stat indices for EntityStatMap.get and setStatValue.
     */
    private static final int HEALTH = DefaultEntityStatTypes.getHealth();
    private static final int MANA = DefaultEntityStatTypes.getMana();
    private static final int STAMINA = DefaultEntityStatTypes.getStamina();

    /**
     * Set anew in setup for each test.
     */
    private World world;
    private PlayerRef alice;
    private Ref<EntityStore> me;

    /** Chances of 100%, buffs of 1 s and a 0.2 s stand for SteadyShot, so every effect shows at once. */
    @BeforeEach
    void sureProcsAndShortBuffs() throws IOException {
        world = host.getWorld();
        Path file = classesDir().resolve("PassivesConfig.json");
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        for (JsonElement passive : json.getAsJsonArray("Passives")) {
            for (var tier : passive.getAsJsonObject().getAsJsonObject("T").entrySet()) {
                JsonObject v = tier.getValue().getAsJsonObject();
                // Only keys a tier already has are overwritten: ChancePercent becomes 100,
                // StandSeconds 0.2 and any DurationSeconds 1.0. A tier without a key is left
                // without it.
                List.of("ChancePercent", "DurationSeconds", "StandSeconds").forEach(k -> {
                    if (v.has(k)) {
                        v.addProperty(k, k.equals("ChancePercent") ? 100.0 : k.equals("StandSeconds") ? 0.2 : 1.0);
                    }
                });
            }
        }
        // The file is written before the reload so the reload sees it, and Alice joins only
        // afterwards.
        Files.writeString(file, json.toString());
        reloadClasses();
        alice = join("Alice");
        me = alice.getReference();
    }

    @AfterEach
    void reseed() throws IOException {
        // Deleting the whole Classes folder also drops the Edge and Fang files that single tests
        // edit. The reload then runs without them.
        delete(classesDir());
        reloadClasses();
    }

    private static Path classesDir() {
        return dataDir().resolve("Classes");
    }

    /** What /lvl reload does for classes, on the world thread that reads them. */
    private void reloadClasses() {
        // Both the config and the class service are reloaded, in that order, on the world thread
        // as the existing comment says.
        onWorld(() -> {
            ClassesConfig.reload();
            plugin().getClassService().reload();
        });
    }

    private Store<EntityStore> store() {
        return world.getEntityStore().getStore();
    }

    /** A training dummy: a blacklisted role, so it has no level and its health stays as given. */
    private Ref<EntityStore> dummy(float health) {
        return Npcs.spawn(world, "Training_Dummy", "Citizen_Dummy", 0, 0, 5, health);
    }

    /** The host deals the damage; returns the amount that applied. */
    private static float hit(Ref<EntityStore> target, Ref<EntityStore> by, float amount) {
        // The target comes first and the attacker goes inside Damage, so swapping the two refs
        // turns an outgoing hit into an incoming one. The tests rely on this for the hurt-side
        // passives.
        return DamageModule.get().dealDamage(target, new Damage(by, amount)).getAmount();
    }

    private EntityStatValue stat(Ref<EntityStore> ref, int index) {
        return store().getComponent(ref, EntityStatMap.getComponentType()).get(index);
    }

    private void setStat(Ref<EntityStore> ref, int index, float fractionOfMax) {
        // The value is a fraction of the stat's max: 0.2 of a max of 100 sets 20.
        onWorld(() -> store().getComponent(ref, EntityStatMap.getComponentType())
                .setStatValue(index, stat(ref, index).getMax() * fractionOfMax));
    }

    private <T extends Component<EntityStore>> T get(Ref<EntityStore> ref, ComponentType<EntityStore, T> type) {
        return store().getComponent(ref, type);
    }

    private void setClass(Ref<EntityStore> ref, String classId, int tier) {
        onWorld(() -> {
            // The class data is changed and then put back, so the store holds the new class and
            // tier.
            PlayerClassData d = get(ref, plugin().getPlayerClassDataType());
            d.setSelectedClassId(classId);
            d.setProgress(classId, tier, 0);
            store().putComponent(ref, plugin().getPlayerClassDataType(), d);
        });
    }

    /** The player takes one of the item in hand. */
    private void hold(Ref<EntityStore> ref, String itemId) {
        get(ref, Player.getComponentType()).getInventory().setItemInHand(new ItemStack(itemId, 1));
    }

    /** 1 + the passive's percent at the top tier, as its class data gives it. */
    private float factor(String passiveId, String key) {
        for (var c : plugin().getClassService().getAllClasses()) {
            for (PassiveInfo p : c.getAllPassives()) {
                if (p.getId().equals(passiveId)) {
                    // The values come from tier 4, the top tier these tests select. A
                    // DamagePercent of 15 gives 1.15.
                    return (float) (1 + p.getEffectValues(4).get(key) / 100.0);
                }
            }
        }
        // An unknown id fails the test instead of yielding a factor of 1.
        throw new AssertionError(passiveId);
    }

    private float bonus(String passiveId) {
        return factor(passiveId, "DamagePercent");
    }

    private static void waitOut() throws InterruptedException {
        // 1100 ms is just past the 1 s durations set in setup.
        Thread.sleep(1100);
    }

    @Test
    void aLevelledNpcHitOnALowerPlayerIsScaledByItsLevelEliteAndTheLevelGapAndNoted() throws Exception {
        ((ChunkGenerator) world.getChunkStore().getGenerator()).addArea(-50, -50, 50, 50,
                new Zone("Zone2_Howling_Sands", new ZoneDiscoveryConfig("Zone2_Howling_Sands")), new Biome("Desert"));
        LevelingConfig cfg = plugin().getLevelingConfig();
        // A star chance of 1 and a double-star chance of 0 make the wolf exactly a one-star elite.
        cfg.setEliteStarChance(1.0);
        cfg.setEliteDoubleStarChance(0.0);
        Ref<EntityStore> wolf = Npcs.spawn(world, "Wolf_Grey", "Wolf", 2, 0, 2, 50f);
        int level = RPGLevelingAPI.get().getMonsterLevel(store(), wolf);
        DifficultyScalingService scaling = plugin().getDifficultyScalingService();
        float gap = scaling.calculateGapDamageBonus(1, level);
        float defense = scaling.calculateGapDefenseBonus(1, level);
        assertTrue(gap > 1f && defense > 0f, "a level " + level + " wolf is far above Alice");
        cfg.setDebug(true);
        try {
            float dealt = hit(me, wolf, 10f);
            // The expected amount is 10 times the level multiplier, the star multiplier and the
            // gap bonus, with the gap defense then taken off as a fraction.
            assertEquals(10f * scaling.calculateMonsterDamageMultiplier(level) * (float) cfg.getEliteStarMultiplier()
                    * gap * (1f - defense), dealt, 1e-4);
            // Alice's health is expected to start at 100.
            assertEquals(100f - dealt, stat(me, HEALTH).get(), 1e-4);
            Path report = dataDir().resolve("debug-nearby.txt");
            // The report is written while Debug is on. It is polled up to 150 times at 100 ms,
            // about 15 s, until it has counted the one monster hit.
            for (int i = 0; i < 150 && !(Files.exists(report) && Files.readString(report).contains("Recent monster damage: 1")); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(report).contains("PASS Wolf_Grey*  mob L" + level + "  you L1"));
        } finally {
            // The leveling config is shared with the other tests, so Debug is switched back off
            // even when an assertion fails.
            cfg.setDebug(false);
        }
    }

    @Test
    void aClassWeaponInHandGainsItsPercentPerLevelTimesTheCombatLevelAndIsCounted() throws Exception {
        // Edge's tier 0 also gets a Longsword bonus, a kind that Edge does not list.
        Path edge = classesDir().resolve("ClassEdge.json");
        JsonObject json = JsonParser.parseString(Files.readString(edge)).getAsJsonObject();
        JsonObject dmg = json.getAsJsonArray("Tiers").get(0).getAsJsonObject().getAsJsonObject("Dmg");
        // Edge's tier 0 gains a Longsword entry; the test expects it to give no bonus.
        dmg.addProperty("Longsword", 1.0);
        Files.writeString(edge, json.toString());
        reloadClasses();
        Ref<EntityStore> bob = join("Bob").getReference();
        Ref<EntityStore> foe = dummy(1000f);
        onWorld(() -> get(me, plugin().getPlayerLevelDataType()).setLevel(30));
        setClass(me, "Edge", 0);
        LevelingConfig cfg = plugin().getLevelingConfig();
        cfg.setDebug(true);
        try {
            hold(me, "Weapon_Sword_Iron");
            // The percent is per level, scaled by level 30. A Sword value of 1.0 gives 10 × 1.3 =
            // 13.
            assertEquals(10f * (float) (1 + dmg.get("Sword").getAsDouble() * 30 / 100), hit(foe, me, 10f), 1e-4);
            hold(me, "Weapon_Longsword_Iron");
            assertEquals(10f, hit(foe, me, 10f), "Heavy's kind, though its id holds Sword");
            hold(me, "Tool_Pickaxe_Iron");
            assertEquals(10f, hit(foe, me, 10f), "no weapon");
            hold(bob, "Weapon_Sword_Iron");
            assertEquals(10f, hit(foe, bob, 10f), "no class");
            Path report = dataDir().resolve("debug-nearby.txt");
            // Only the sword hit earns a bonus, so the report must count exactly 1 hit.
            String counted = "PASS  0.4.3 class weapon bonus  1 hits with a class weapon bonus";
            for (int i = 0; i < 150 && !(Files.exists(report) && Files.readString(report).contains(counted)); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(report).contains(counted));
        } finally {
            cfg.setDebug(false);
        }
    }

    @Test
    void aLastBreathHolderSurvivesALethalHitAtFullHealth() {
        plugin().getLevelingService().editOnlineLevelData(alice, d -> d.setActiveFavorId("last_breath"));
        setStat(me, HEALTH, 0.2f);
        // A hit of 50 on 20% health would kill Alice. Instead it applies 0 and her health is set
        // back to max.
        assertEquals(0f, hit(me, dummy(10f), 50f));
        assertEquals(stat(me, HEALTH).getMax(), stat(me, HEALTH).get());
    }

    @Test
    void heavyPassivesWaitForTheirTierThenGuardHealAndMakeALastStandThatRunsOut() throws Exception {
        Ref<EntityStore> target = dummy(1000f);
        Ref<EntityStore> bob = join("Bob").getReference();
        setClass(me, "Heavy", 0);
        // Tier 0 gives no bonus. At tier 4 HighGuard multiplies Alice's own hit.
        assertEquals(10f, hit(target, me, 10f), "HighGuard unlocks at tier 1");
        setClass(me, "Heavy", 4);
        assertEquals(10f * bonus("HighGuard"), hit(target, me, 10f), 1e-4);

        // From 32% a hit of 10 leaves Alice below Last Stand's 25%: the buff starts; ThickSkin heals.
        setStat(me, HEALTH, 0.32f);
        float hp = stat(me, HEALTH).get();
        assertEquals(10f, hit(me, bob, 10f));
        assertNotNull(get(me, plugin().getLastStandBuffType()));
        float thick = factor("ThickSkin", "HealPercent") - 1;
        // The ThickSkin heal goes into the pending regen target rather than straight into health.
        assertEquals(hp - 10f + 10f * thick, get(me, plugin().getPendingHealthRegenType()).getTargetHp(), 1e-4);
        // Now below 30%: Last Stand takes its share off, ThickSkin and Stubborn both heal.
        float reduced = 10f * (2 - factor("LastStand", "ReductionPercent"));
        assertEquals(reduced, hit(me, bob, 10f), 1e-4);
        // Both heals are fractions of the reduced amount and add up.
        float healed = reduced * (thick + factor("Stubborn", "HealPercent") - 1);
        assertEquals(hp - 10f + 10f * thick - reduced + healed, get(me, plugin().getPendingHealthRegenType()).getTargetHp(), 1e-4);
        // Last Stand's lifesteal on Alice's own hit.
        float before = stat(me, HEALTH).get();
        hit(target, me, 10f);
        // Unlike the other heals, the lifesteal lands in health at once.
        assertEquals(before + 10f * (factor("LastStand", "LifestealPercent") - 1), stat(me, HEALTH).get(), 1e-4);
        assertTrue(alice.getPacketHandler().getSentPackets().stream().anyMatch(p -> p instanceof Notification n
                && new Message(n.message()).toString().equals("Last Stand activated")));

        // After the 1 s buff has run out, a tick lets the plugin remove the buff component.
        waitOut();
        world.tick(0.05f);
        assertNull(get(me, plugin().getLastStandBuffType()));
        assertEquals(10f, hit(me, bob, 10f), "the stand is over");
    }

    @Test
    void edgeFangAndArcanePassivesBonusTheRightHits() {
        Ref<EntityStore> foe = dummy(1000f);
        setClass(me, "Edge", 4);
        float duel = bonus("DuelFocus");
        // The first hit gets only Unscathed; the second hit on the same foe adds DuelFocus.
        assertEquals(10f * bonus("Unscathed"), hit(foe, me, 10f), 1e-4);
        assertEquals(10f * bonus("Unscathed") * duel, hit(foe, me, 10f), 1e-4);
        // The foe hits Alice, which arms Riposte and ends Unscathed for the following hits.
        hit(me, foe, 1f);
        assertEquals(10f * duel * bonus("Riposte"), hit(foe, me, 10f), 1e-4, "the foe struck back: riposte");
        assertEquals(10f * duel, hit(foe, me, 10f), 1e-4, "riposte is spent");
        setStat(foe, HEALTH, 0.1f);
        // At 10% health Executioner applies once; the next hit finds it on cooldown.
        assertEquals(10f * duel * bonus("Executioner"), hit(foe, me, 10f), 1e-4);
        assertEquals(10f * duel, hit(foe, me, 10f), 1e-4, "executioner is on cooldown");

        // Alice stands behind a dummy that looks away from her, then in front of it.
        setClass(me, "Fang", 4);
        Ref<EntityStore> back = dummy(1000f);
        // Facing +z, the dummy looks away from Alice, so her hit is a backstab. Facing -z, it
        // looks at her and the hit gets no bonus.
        onWorld(() -> store().putComponent(back, HeadRotation.getComponentType(), new HeadRotation(new Vector3d(0, 0, 1))));
        setStat(me, HEALTH, 0.5f);
        float hp = stat(me, HEALTH).get();
        assertEquals(10f * bonus("Backstab"), hit(back, me, 10f), 1e-4);
        // Health was set to half so the LifeSteal heal fits under the max.
        assertEquals(hp + 10f * (factor("LifeSteal", "HealPercent") - 1), stat(me, HEALTH).get(), 1e-4);
        onWorld(() -> store().putComponent(back, HeadRotation.getComponentType(), new HeadRotation(new Vector3d(0, 0, -1))));
        assertEquals(10f, hit(back, me, 10f), 1e-4);

        setClass(me, "Arcane", 4);
        setStat(me, STAMINA, 0f);
        assertEquals(10f * bonus("FullReserve"), hit(foe, me, 10f), 1e-4, "full mana");
        float moved = stat(me, MANA).getMax() * (factor("ArcaneTransfusion", "ManaPercent") - 1);
        // The mana moved is a percent of the mana max, and stamina can hold no more than its own
        // max.
        assertEquals(Math.min(moved, stat(me, STAMINA).getMax()), stat(me, STAMINA).get(), 1e-4);
        setStat(me, MANA, 0.5f);
        assertEquals(10f, hit(foe, me, 10f), 1e-4, "half mana");
        float absorbed = 8f * (factor("ManaShield", "AbsorbPercent") - 1);
        // The absorbed part comes off the 8 damage and is taken from the mana set at half.
        assertEquals(8f - absorbed, hit(me, foe, 8f), 1e-4);
        assertEquals(stat(me, MANA).getMax() * 0.5f - absorbed, stat(me, MANA).get(), 1e-4);
    }

    @Test
    void bluntAndArcheryBuffsComeFromHitsAndKillsAndRunOutOnTime() throws Exception {
        PlayerRef bob = join("Bob");
        Ref<EntityStore> archer = bob.getReference();
        Ref<EntityStore> target = dummy(1000f);
        setClass(me, "Blunt", 4);
        setClass(archer, "Archery", 4);

        // Impact procs on this hit and raises the next one.
        assertEquals(10f, hit(target, me, 10f), "this hit procs Impact");
        assertEquals(10f * bonus("Impact"), hit(target, me, 10f), 1e-4);
        setStat(me, STAMINA, 0f);
        MovementManager movement = get(me, MovementManager.getComponentType());
        float speed = movement.getSettings().baseSpeed;
        // A 10 damage hit kills the 5 health dummy and triggers Overkill. Stamina was set to 0, so
        // it then equals Overkill's share of its max, and the base speed is scaled up.
        hit(dummy(5f), me, 10f);
        assertEquals(stat(me, STAMINA).getMax() * (factor("Overkill", "StaminaPercent") - 1), stat(me, STAMINA).get(), 1e-4);
        assertEquals(speed * factor("Overkill", "SpeedPercent"), movement.getSettings().baseSpeed, 1e-4);

        world.tick(0.05f);
        // Two ticks 250 ms apart exceed the 0.2 s stand that SteadyShot needs.
        Thread.sleep(250);
        world.tick(0.05f);
        float opening = bonus("Opening");
        // Opening applies while the target is at or above 90% health. SteadyShot is used up by the
        // first hit.
        assertEquals(10f * opening * bonus("SteadyShot"), hit(target, archer, 10f), 1e-4, "stood still");
        assertEquals(10f * opening, hit(target, archer, 10f), 1e-4);
        assertEquals(10f * opening, hit(target, archer, 10f), 1e-4, "the third hit marks");
        // The mark set by the third hit raises the fourth hit.
        assertEquals(10f * opening * bonus("HuntersMark"), hit(target, archer, 10f), 1e-4);
        setStat(target, HEALTH, 0.5f);
        assertEquals(10f * bonus("HuntersMark"), hit(target, archer, 10f), 1e-4, "no opening below 90%");

        waitOut();
        world.tick(0.05f);
        // After waitOut and a tick, Impact, the speed change and the mark have all run out.
        assertEquals(10f, hit(target, me, 10f), 1e-4, "impact ran out");
        assertEquals(speed, movement.getSettings().baseSpeed, 1e-4);
        assertNull(get(archer, plugin().getHunterMarkBuffType()), "the mark ran out");
    }

    @Test
    void anApiPassiveChangesHitsAndHurtsAndHearsKills() throws IOException {
        Path fang = classesDir().resolve("ClassFang.json");
        JsonObject json = JsonParser.parseString(Files.readString(fang)).getAsJsonObject();
        // Zeal is added to Fang unlocked at tier 0 with a DamagePercent of 20. The API handlers
        // read that value through proc.get.
        json.getAsJsonArray("Passives").add(JsonParser.parseString("{\"Id\":\"Zeal\",\"Unlock\":0,\"T\":{\"0\":{\"DamagePercent\":20}}}"));
        Files.writeString(fang, json.toString());
        reloadClasses();
        setClass(me, "Fang", 0);
        AtomicInteger kills = new AtomicInteger();
        RPGLevelingAPI api = RPGLevelingAPI.get();
        api.registerPassive("Zeal", PassiveWhen.HIT, proc -> proc.addDamagePercent(proc.get("DamagePercent")));
        api.registerPassive("Zeal", PassiveWhen.HURT, proc -> proc.addDamagePercent(-50));
        api.registerPassive("Zeal", PassiveWhen.KILL, proc -> kills.incrementAndGet());
        try {
            Ref<EntityStore> target = dummy(1000f);
            // 10 plus 20% gives 12; the hurt handler takes 50% off 10, giving 5.
            assertEquals(12f, hit(target, me, 10f), 1e-4);
            assertEquals(5f, hit(me, target, 10f), 1e-4);
            hit(dummy(5f), me, 10f);
            assertEquals(1, kills.get());
        } finally {
            // The handlers are removed even on failure so they do not reach other tests.
            api.unregisterPassive("Zeal");
        }
    }
}
