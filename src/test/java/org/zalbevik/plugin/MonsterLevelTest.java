/*
 * Checks how the plugin levels NPCs. A zone area laid around the spawn makes each spawned NPC take
 * a level in that zone's range, which scales its health and appears on its nameplate, while the
 * guard role stays at level 0 and untouched. The setup paints the area and joins one player before
 * each test. Tests then read components from the world's entity store, polling where a value is
 * written later. Further tests cover a player's nameplate, spawn levels kept across unloading,
 * instance-world ranges, taming XP and the debug nearby report.
 */
package org.zalbevik.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneDiscoveryConfig;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;
import com.hypixel.hytale.server.npc.role.Role;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.api.ExperienceGainedEvent;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.XPSource;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.ZoneLevelConfig;

import standin.Npcs;

class MonsterLevelTest extends PluginTestBase {

    private World world;
    private LevelingConfig cfg;

    /**
     * The area spans -50 to 50 on both axes, so the origin and the spawn point used below fall
     * inside the zone, and the zone-2 range checked later applies.
     */
    @BeforeEach
    void zoneTwoAroundTheSpawn() {
        world = host.getWorld();
        cfg = plugin().getLevelingConfig();
        ((ChunkGenerator) world.getChunkStore().getGenerator()).addArea(-50, -50, 50, 50,
                new Zone("Zone2_Howling_Sands", new ZoneDiscoveryConfig("Zone2_Howling_Sands")), new Biome("Desert"));
        join("Alice");
    }

    /**
     * Spawns at (3, 0, 4) inside the zone with a base health of 100, so health assertions compare
     * against 100 times the computed multiplier.
     */
    private Ref<EntityStore> spawn(String type, String role) {
        return Npcs.spawn(world, type, role, 3, 0, 4, 100f);
    }

    /**
     * Zeroing the double-star chance means a chance of 1.0 gives every NPC exactly one star and
     * 0.0 gives none, which keeps a single elite multiplier in the expectations.
     */
    private void eliteStarChance(double chance) {
        cfg.setEliteStarChance(chance);
        cfg.setEliteDoubleStarChance(0.0);
    }

    private Store<EntityStore> store() {
        return world.getEntityStore().getStore();
    }

    private int level(Ref<EntityStore> npc) {
        return RPGLevelingAPI.get().getMonsterLevel(store(), npc);
    }

    /**
     * Tries up to 100 times with a 100 ms sleep between tries, about 10 seconds in all, and
     * returns the first non-null value or null on timeout; used for values another thread fills in
     * later.
     */
    private static <T> T poll(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T v = value.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Returns null when the entity has no Nameplate component, which the guard assertion relies
     * on.
     */
    private String plate(Ref<EntityStore> npc) {
        Nameplate plate = store().getComponent(npc, Nameplate.getComponentType());
        return plate != null ? plate.getText() : null;
    }

    private float maxHealth(Ref<EntityStore> npc) {
        return store().getComponent(npc, EntityStatMap.getComponentType()).get(DefaultEntityStatTypes.getHealth()).getMax();
    }

    @Test
    void npcInAZoneGetsAZoneLevelScaledHealthAndANameplateButABlacklistedRoleDoesNot() throws InterruptedException {
        eliteStarChance(1.0);
        I18nModule.get().putMessage("en-US", "npc.Trork_Brute.name", "Trork Brute");
        Ref<EntityStore> trork = spawn("Trork_Brute", "Trork_Brute");
        Ref<EntityStore> guard = spawn("Human_Guard", "Citizen_Guard");

        int level = level(trork);
        ZoneLevelConfig.ZoneData zone = ZoneLevelConfig.getZoneById(2);
        assertTrue(level >= zone.levelMin() && level <= zone.levelMax(), "level " + level);
        // With MonsterHPPercentPerLevel at 0.02 and level 20, for example, this is (1 + 0.4) times
        // the one-star elite multiplier forced above.
        double expected = (1 + level * cfg.getMonsterHPPercentPerLevel()) * cfg.getEliteStarMultiplier();
        assertEquals(expected, plugin().calculateMonsterHpMultiplier(level, 1), 1e-5);
        assertEquals(100 * expected, maxHealth(trork), 1e-3);
        // The name comes from the message registered for the type; the "*" marks the single star
        // forced by a chance of 1.0.
        assertEquals("Trork Brute* [Lvl. " + level + "]", poll(() -> plate(trork)));

        // The guard's role gets no level, its health stays at the spawned 100, and it gets no
        // nameplate.
        assertEquals(0, level(guard));
        assertEquals(100f, maxHealth(guard));
        assertNull(plate(guard));
    }

    @Test
    void aPlayerLookedAtShowsTheirLevelOnTheNameplate() throws InterruptedException {
        // Alice stands at the origin looking along +z; Bob steps in front of her.
        PlayerRef bob = join("Bob");
        onWorld(() -> store().getComponent(bob.getReference(), TransformComponent.getComponentType())
                .getPosition().set(0, 0, 10));
        // The nameplate appears only once the looking player's view is processed, so it is polled;
        // a fresh player shows level 1.
        assertEquals("Bob [Lvl. 1]", poll(() -> plate(bob.getReference())));
    }

    @Test
    void removalForgetsTheSpawnLevelButUnloadingKeepsIt() {
        Ref<EntityStore> unloaded = spawn("Skeleton", "Skeleton");
        Ref<EntityStore> killed = spawn("Skeleton", "Skeleton");
        // The UUIDs are read before removal, while both entities still exist, because the
        // spawn-level cache is keyed by UUID.
        UUID unloadedId = store().getComponent(unloaded, UUIDComponent.getComponentType()).getUuid();
        UUID killedId = store().getComponent(killed, UUIDComponent.getComponentType()).getUuid();
        int level = level(unloaded);

        // Unloading keeps the remembered level so the NPC can return at the same level, while a
        // plain removal drops it.
        Npcs.remove(world, unloaded, RemoveReason.UNLOAD);
        Npcs.remove(world, killed, RemoveReason.REMOVE);
        assertEquals(level, plugin().getSpawnLevelForEntity(unloadedId));
        assertNull(plugin().getSpawnLevelForEntity(killedId));
    }

    @Test
    void anInstanceWorldLevelsByItsOwnRangeAndEntityOverrides() {
        // The default InstanceLevelConfig.json has this dungeon at 55-75 with skeletons fixed at 60.
        World dungeon = host.getUniverse().addWorld("Yungs_HyDungeons_Skeleton_Dungeon", 7L);
        Ref<EntityStore> skeleton = Npcs.spawn(dungeon, "Skeleton_Soldier", "Skeleton_Soldier", 0, 0, 0, 100f);
        Ref<EntityStore> trork = Npcs.spawn(dungeon, "Trork_Brute", "Trork_Brute", 0, 0, 0, 215f);
        Store<EntityStore> store = dungeon.getEntityStore().getStore();
        // The per-entity override fixes skeleton soldiers at 60 regardless of the range roll,
        // while the brute rolls within the dungeon's own range.
        assertEquals(60, RPGLevelingAPI.get().getMonsterLevel(store, skeleton));
        int level = RPGLevelingAPI.get().getMonsterLevel(store, trork);
        assertTrue(level >= 55 && level <= 75, "level " + level);
    }

    @Test
    void npcTurningTamedPaysTheNearbyPlayerTamingXpOnce() {
        eliteStarChance(0.0);
        List<ExperienceGainedEvent> awards = new CopyOnWriteArrayList<>();
        RPGLevelingAPI.get().registerExperienceGainedListener(awards::add);
        Ref<EntityStore> wolf = spawn("Wolf_Grey", "Wolf");
        NPCComponent npc = store().getComponent(wolf, NPCComponent.getComponentType());
        // A first tick records the starting Wolf role, so the later switch to a tamed role is seen
        // as a change.
        world.tick(0.05f);
        // Tamed, untamed, tamed again: one award is expected, so taming the same NPC a second time
        // pays nothing.
        for (String role : new String[]{"Tamed_Wolf", "Wolf", "Tamed_Wolf"}) {
            npc.setRole(new Role(role));
            world.tick(0.05f);
        }

        assertEquals(1, awards.size());
        assertEquals(XPSource.TAME, awards.get(0).getSource());
        // The expected amount is the kill XP for a level-1 player against the wolf's level, times
        // the tame multiplier, times the global XP rate.
        double expected = plugin().getLevelingService().calculateXPFromKill(1, level(wolf), cfg)
                * cfg.getTameXpMultiplier() * cfg.getRateExp();
        assertEquals(expected, awards.get(0).getAmount(), 1e-9);
    }

    @Test
    void debugOnWritesTheNearbyReportWithTheLeveledNpc() throws Exception {
        eliteStarChance(0.0);
        Ref<EntityStore> trork = spawn("Trork_Brute", "Trork_Brute");
        int level = level(trork);
        Path report = plugin().getPluginDataDirectory().toPath().resolve("debug-nearby.txt");
        // The stale report is deleted so the poll below only accepts a file written after debug
        // was turned on.
        Files.deleteIfExists(report);
        cfg.setDebug(true);
        String text = poll(() -> {
            try {
                String t = Files.readString(report);
                // A report that does not yet list the NPC counts as not ready, so polling
                // continues.
                return t.contains("Trork_Brute") ? t : null;
            } catch (IOException e) {
                return null;
            }
        });
        assertNotNull(text);
        // The space after the level keeps, for example, L1 from matching a line for L12.
        assertTrue(text.contains("PASS Trork_Brute  L" + level + " "), text);
    }
}
