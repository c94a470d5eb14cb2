/*
 * Kills NPCs through the damage module and checks what follows: kill XP against the level formula
 * and the elite factor, the role blacklist, class tier progression and its held copy, breach
 * closing when the boss dies, and the level reset when a player dies. Setup caches the host world
 * and the config, joins Alice, and registers a listener that collects awards. kill() deals a fatal
 * blow and then waits on the victim's own world, so queued XP is applied before assertions.
 * Expected XP comes from the plugin's own leveling service at Alice's current level.
 */
package org.zalbevik.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.ui.Notification;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.builtin.portals.resources.PortalWorld;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.api.EntityKillContext;
import org.zalbevik.plugin.api.ExperienceGainedEvent;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.XPSource;
import org.zalbevik.plugin.breach.BreachService;
import org.zalbevik.plugin.breach.BreachWorlds;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;

import standin.Npcs;

class KillXpTest extends PluginTestBase {

    private World world;
    private LevelingConfig cfg;
    private PlayerRef alice;
    /**
     * A thread-safe list, because awards may be added from a world thread while the test thread
     * reads them.
     */
    private final List<ExperienceGainedEvent> awards = new CopyOnWriteArrayList<>();

    @BeforeEach
    void aliceIsIn() {
        world = host.getWorld();
        cfg = plugin().getLevelingConfig();
        alice = join("Alice");
        RPGLevelingAPI.get().registerExperienceGainedListener(awards::add);
    }

    private Store<EntityStore> store() {
        return world.getEntityStore().getStore();
    }

    private Ref<EntityStore> spawn(World in, String type, String role, double eliteChance) {
        // A chance of 0.0 never makes the NPC an elite and 1.0 always does. The double-star chance
        // is forced to 0 so an elite always has exactly one star.
        cfg.setEliteStarChance(eliteChance);
        cfg.setEliteDoubleStarChance(0.0);
        return Npcs.spawn(in, type, role, 2, 0, 2, 50f);
    }

    /** The host deals a blow big enough to kill, then lets the queued XP land. */
    private void kill(Ref<EntityStore> victim, Ref<EntityStore> by) {
        // Waits on the victim's own world, so kills inside a breach world are also settled before
        // the test goes on.
        World in = victim.getStore().getExternalData().getWorld();
        DamageModule.get().dealDamage(victim, new Damage(by, 1_000_000f));
        in.runAndWait(() -> { });
    }

    /** Kill XP for the mob level at Alice's level now: the formula times the global rate. */
    private double killXp(int mobLevel) {
        int level = store().getComponent(alice.getReference(), plugin().getPlayerLevelDataType()).getLevel();
        // Uses Alice's level at the moment of the call, so the expected XP has to be taken before
        // each kill, because a kill can raise her level.
        return plugin().getLevelingService().calculateXPFromKill(level, mobLevel, cfg) * cfg.getRateExp();
    }

    @Test
    void killingALevelledNpcPaysKillXpTimesTheEliteFactorAndABlacklistedRolePaysNothing() throws Exception {
        Ref<EntityStore> wolf = spawn(world, "Wolf_Grey", "Wolf", 0.0);
        Ref<EntityStore> elite = spawn(world, "Wolf_Grey", "Wolf", 1.0);
        Ref<EntityStore> guard = spawn(world, "Human_Guard", "Citizen_Guard", 0.0);
        // Mob levels are read before the kills, while the NPCs still exist.
        int wolfLevel = RPGLevelingAPI.get().getMonsterLevel(store(), wolf);
        int eliteLevel = RPGLevelingAPI.get().getMonsterLevel(store(), elite);
        var wolfId = store().getComponent(wolf, UUIDComponent.getComponentType()).getUuid();
        // Debug mode makes the plugin write the debug-nearby.txt report checked below; the finally
        // block turns it off again.
        cfg.setDebug(true);
        try {
            double wolfXp = killXp(wolfLevel);
            kill(wolf, alice.getReference());
            double eliteXp = killXp(eliteLevel) * cfg.getEliteStarMultiplier();
            kill(elite, alice.getReference());
            kill(guard, alice.getReference());

            // The Citizen_Guard role is on the blacklist, so only the two wolves produce awards.
            assertEquals(2, awards.size(), "the blacklisted guard pays nothing");
            assertEquals(XPSource.ENTITY_KILL, awards.get(0).getSource());
            assertEquals(new EntityKillContext(wolfId, wolfLevel), awards.get(0).getSourceContext());
            assertEquals(wolfXp, awards.get(0).getAmount(), 1e-9);
            assertEquals(eliteXp, awards.get(1).getAmount(), 1e-9);
            assertTrue(cfg.getEliteStarMultiplier() > 1.0);
            List<String> toasts = alice.getPacketHandler().getSentPackets().stream()
                    .filter(p -> p instanceof Notification).map(p -> new Message(((Notification) p).message()).toString())
                    .toList();
            for (ExperienceGainedEvent award : awards) {
                double xp = award.getAmount();
                // Builds the toast text the way the test expects it: whole amounts have no
                // decimals and others have one. For example, 12.0 shows as "+12 XP" and 12.34 as
                // "+12.3 XP".
                String shown = xp == Math.rint(xp) ? Long.toString((long) xp) : String.format("%.1f", xp);
                assertTrue(toasts.contains("+" + shown + " XP"), shown + " in " + toasts);
            }
            // The debug report judges both kills against the elite rule.
            Path report = dataDir().resolve("debug-nearby.txt");
            // Polls every 100 ms for up to 15 s until the report exists and mentions both kills.
            for (int i = 0; i < 150 && !(Files.exists(report) && Files.readString(report).contains("Recent kill XP: 2")); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(report).contains("Recent kill XP: 2  all ok"));
        } finally {
            cfg.setDebug(false);
        }
    }

    @Test
    void aCountedKillInTheTierRangeMovesTheClassUpATierAndIsSaved() {
        Ref<EntityStore> wolf = spawn(world, "Wolf_Grey", "Wolf", 0.0);
        int level = RPGLevelingAPI.get().getMonsterLevel(store(), wolf);
        int tier = 0;
        // Finds the lowest tier whose mob-level range includes the wolf's level, so the kill
        // counts toward that tier.
        while (!plugin().getClassService().isMobLevelValidForTier(tier, level)) {
            tier++;
        }
        int required = plugin().getClassService().getKillsRequiredForTier("Heavy", tier);
        int fromTier = tier;
        onWorld(() -> {
            Ref<EntityStore> ref = alice.getReference();
            PlayerClassData d = store().getComponent(ref, plugin().getPlayerClassDataType());
            d.setSelectedClassId("Heavy");
            // Puts Heavy one kill short of finishing the tier, then sets Alice to level 30 from
            // the world thread.
            d.setProgress("Heavy", fromTier, required - 1);
            store().putComponent(ref, plugin().getPlayerClassDataType(), d);
            plugin().getLevelingService().setPlayerLevelFromWorldThread(ref, store(), alice, 30, cfg);
        });

        float before = maxHealth(alice);
        kill(wolf, alice.getReference());
        assertEquals(30, store().getComponent(alice.getReference(), plugin().getPlayerLevelDataType()).getLevel());
        // Moving up one tier adds 0.2 health a level, which at level 30 is 30 × 0.2 = 6 more max
        // health. Her level stays at 30.
        assertEquals(before + 30 * 0.2f, maxHealth(alice), 1e-4, "Heavy's innate Health grows 0.2 a level a tier");

        PlayerClassData live = store().getComponent(alice.getReference(), plugin().getPlayerClassDataType());
        PlayerClassData held = alice.getHolder().getComponent(plugin().getPlayerClassDataType());
        // The tier-up has to show both in the live store and in the player's held copy, with the
        // kill count reset to 0 for the new tier.
        for (PlayerClassData d : List.of(live, held)) {
            assertEquals(fromTier + 1, d.getTier("Heavy"));
            assertEquals(0, d.getKillsInCurrentTier("Heavy"));
        }
    }

    @Test
    void killingTheBreachBossClosesTheBreach() {
        World breach = host.getUniverse().addWorld("Goblin_Breach_3", 5L);
        // Tags the new world's portal resource with the Goblin_Breach type before Alice is moved
        // there and the boss is spawned.
        breach.runAndWait(() -> breach.getEntityStore().getStore().getResource(PortalWorld.getResourceType())
                .setPortalType(new PortalWorld.PortalType("Goblin_Breach")));
        host.getUniverse().movePlayer(alice, breach);
        Ref<EntityStore> boss = spawn(breach, BreachWorlds.BOSS_NPC, BreachWorlds.BOSS_NPC, 0.0);
        // The breach is looked up by the instance id resolved from its world, and it is open
        // before the boss dies.
        assertFalse(BreachService.isClosed(InstanceLevelConfig.resolveInstanceId(breach)));

        kill(boss, alice.getReference());

        assertTrue(BreachService.isClosed(InstanceLevelConfig.resolveInstanceId(breach)));
    }

    @Test
    void withResetLevelOnDeathAPlayerKilledByAnNpcStartsOverAtLevelOne() {
        // Gives Alice level 12 with 40 XP, so the reset back to level 1 and 0 XP is visible.
        plugin().getLevelingService().editOnlineLevelData(alice, d -> {
            d.setLevel(12);
            d.setExperience(40);
        });
        // The reset rule is on only around this one death, and the finally block turns it off
        // again.
        cfg.setResetLevelOnDeath(true);
        try {
            Ref<EntityStore> wolf = spawn(world, "Wolf_Grey", "Wolf", 0.0);
            // Here Alice is the victim and the wolf is the killer.
            kill(alice.getReference(), wolf);
        } finally {
            cfg.setResetLevelOnDeath(false);
        }
        PlayerLevelData data = store().getComponent(alice.getReference(), plugin().getPlayerLevelDataType());
        assertEquals(1, data.getLevel());
        assertEquals(0.0, data.getExperience());
        assertEquals(0, data.getAvailableStatPoints());
        // The held copy has to show level 1 too, not just the live component.
        assertEquals(1, alice.getHolder().getComponent(plugin().getPlayerLevelDataType()).getLevel());
    }
}
