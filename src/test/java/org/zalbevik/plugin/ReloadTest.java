/*
 * Checks that a reload reaches parts built at startup: damage scaling in combat, the language
 * file, debug reporting, health per point and XP curve overrides. Setup saves the text of three
 * config files. Tests edit them as JSON and reload, and teardown writes the saved text back,
 * deletes files the tests create and reloads once more. The last test reloads repeatedly while
 * another thread adds XP, to check that no award misses the override.
 */
package org.zalbevik.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneDiscoveryConfig;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.XPSource;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.services.DifficultyScalingService;

import standin.Npcs;

/** /lvl reload reaches the parts built at start. Each test edits the files, reloads, and puts them back. */
class ReloadTest extends PluginTestBase {

    /**
     * Only the files the tests edit are saved and restored; the language and report files are
     * deleted instead.
     */
    private static final List<String> FILES = List.of("RPGLevelingConfig.json", "StatsLevelConfig.json",
            "XPCurveOverridesConfig.json");

    private final Map<String, String> originals = new HashMap<>();

    @BeforeEach
    void keepFiles() throws IOException {
        for (String name : FILES) {
            originals.put(name, Files.readString(dataDir().resolve(name)));
        }
    }

    @AfterEach
    void restoreFiles() throws IOException {
        for (String name : FILES) {
            Files.writeString(dataDir().resolve(name), originals.get(name));
        }
        Files.deleteIfExists(dataDir().resolve("Languages").resolve("MessagesLanguageMapping_pirate.json"));
        Files.deleteIfExists(dataDir().resolve("debug-nearby.txt"));
        reload(); // the static configs outlive the host
    }

    private void reload() {
        host.run(ConsoleSender.INSTANCE, "lvl reload");
    }

    /**
     * Parsing and rewriting loses the file's layout; teardown restores the original text.
     */
    private static void edit(String name, Consumer<JsonObject> change) throws IOException {
        Path file = dataDir().resolve(name);
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        change.accept(json);
        Files.writeString(file, json.toString());
    }

    /**
     * Returns the amount left after the plugin's damage systems adjust a base hit of 10.
     */
    private static float hit(Ref<EntityStore> target, Ref<EntityStore> by) {
        return DamageModule.get().dealDamage(target, new Damage(by, 10f)).getAmount();
    }

    /**
     * Multiplies 10 by the monster damage multiplier and the gap bonus for a level-1 player, then
     * by one minus the gap defense bonus; for example 10 × 1.5 × 1.2 × 0.9 = 16.2.
     */
    private static float expected(DifficultyScalingService s, int level) {
        return 10f * s.calculateMonsterDamageMultiplier(level) * s.calculateGapDamageBonus(1, level)
                * (1f - s.calculateGapDefenseBonus(1, level));
    }

    @Test
    void combatFollowsTheReloadedPresetAndMonsterScaleSwitch() throws IOException {
        var world = host.getWorld();
        ((ChunkGenerator) world.getChunkStore().getGenerator()).addArea(-50, -50, 50, 50,
                new Zone("Zone2_Howling_Sands", new ZoneDiscoveryConfig("Zone2_Howling_Sands")), new Biome("Desert"));
        Ref<EntityStore> me = join("Alice").getReference();
        edit("RPGLevelingConfig.json", json -> {
            json.addProperty("DifficultyPreset", "hard");
            // Elites are turned off so no star multiplier changes the wolf's damage.
            json.addProperty("EnableEliteNpc", false);
        });
        reload();
        Ref<EntityStore> wolf = Npcs.spawn(world, "Wolf_Grey", "Wolf", 2, 0, 2, 50f);
        int level = RPGLevelingAPI.get().getMonsterLevel(world.getEntityStore().getStore(), wolf);
        float hard = expected(new DifficultyScalingService(plugin().getLevelingConfig()), level);
        // Makes sure the hard preset really differs from the defaults; otherwise the next
        // assertion would pass even if the reload had no effect.
        assertNotEquals(expected(new DifficultyScalingService(new LevelingConfig()), level), hard, 1e-3);
        assertEquals(hard, hit(me, wolf), 1e-4);

        edit("RPGLevelingConfig.json", json -> json.addProperty("EnableMonsterLevelScale", false));
        reload();
        // With monster scaling off, the hit of 10 comes through unchanged.
        assertEquals(10f, hit(me, wolf), 1e-4);
    }

    @Test
    void reloadedLanguageDebugAndHealthPerPointTakeEffect() throws Exception {
        PlayerRef ann = join("Ann");
        // Operator rights let this player run the reload command.
        PermissionsModule.get().addUserToGroup(ann.getUuid(), "OP");
        onWorld(() -> data(ann).allocatePoints("Health", 5));
        Files.writeString(plugin().getConfigManager().getLanguageFile("pirate").toPath(),
                "{\"command\":{\"lvl\":{\"reload_success\":\"Arr, reloaded.\"}}}");
        edit("RPGLevelingConfig.json", json -> {
            json.addProperty("DefaultLanguage", "pirate");
            json.addProperty("Debug", true);
        });
        edit("StatsLevelConfig.json", json -> json.addProperty("HealthPerPoint", 7.0));

        host.run(ann, "lvl reload");
        var messages = ann.getReceivedMessages();
        // The reply arrives in the new default language, so the language was loaded before the
        // reply was sent.
        assertEquals("Arr, reloaded.", messages.get(messages.size() - 1).toString());

        host.getUniverse().removePlayer(ann);
        PlayerRef back = join("Ann"); // the next stat application
        // A tick followed by an empty task drains the work the join queued on the world thread.
        host.getWorld().tick(0.1f);
        onWorld(() -> { });
        // 5 points at 7 per point on a base of 100 gives 135.
        assertEquals(100f + 5 * 7f, maxHealth(back), 1e-4);

        Path report = dataDir().resolve("debug-nearby.txt");
        // Waits up to about 5 seconds for the report that debug mode writes.
        for (int i = 0; i < 50 && !Files.exists(report); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(report), "Debug on writes the nearby report");
    }

    @Test
    void curveOverridesSurviveReloadsWhileXpIsGainedOnTheWorldThread() throws Exception {
        // A single override doubles XP for levels 1 to 1000.
        Files.writeString(dataDir().resolve("XPCurveOverridesConfig.json"),
                "{\"Overrides\":[{\"From\":1,\"To\":1000,\"XpRateMultiplier\":2.0}]}");
        reload();
        PlayerRef ann = join("Ann");
        int awards = 2000;
        Thread gains = new Thread(() -> {
            for (int i = 0; i < awards; i++) {
                RPGLevelingAPI.get().addXP(ann, 1, XPSource.BLOCK_BREAK); // queued on the world thread
            }
        });
        gains.start();
        // 100 reloads race the award thread to check that overrides are never missing while a
        // reload runs.
        for (int i = 0; i < 100; i++) {
            reload();
        }
        gains.join();
        // 2000 awards of 1 XP must total 4000, which holds only if every award saw the doubling.
        assertEquals(2.0 * awards, data(ann).getLifetimeTotalXp(), 1e-6, "every award was doubled");
    }
}
