/*
 * Exercises class loading from the Classes folder in the data directory. It also covers how a
 * saved class comes back through the API, passives supplied by other plugins, and the classes
 * command when classes are disabled. Class files are edited on disk and then reloaded. After each
 * test the folder is deleted and reloaded, so the bundled files are written out again for the next
 * test.
 */
package org.zalbevik.plugin.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.PluginTestBase;
import org.zalbevik.plugin.api.PassiveWhen;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.classes.passives.BuiltinPassives;
import org.zalbevik.plugin.classes.passives.PassiveRuntime;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.config.ClassesConfig;

class ClassesTest extends PluginTestBase {

    private Path classesDir() {
        return dataDir().resolve("Classes");
    }

    /** What /lvl reload does for classes: re-read the files, rebuild the classes. */
    private void reloadClasses() {
        // Order matters here: the files are read first, then the class service rebuilds its
        // classes from them.
        ClassesConfig.reload();
        plugin().getClassService().reload();
    }

    /** Back to the bundled files for whoever runs next. */
    @AfterEach
    void reseed() throws IOException {
        // Deleting the folder and then reloading makes the bundled files be written again, as the
        // first test checks.
        delete(classesDir());
        reloadClasses();
    }

    /** The player chose a class earlier: saved with it on leaving, then joins again. */
    private PlayerRef joinWithClass(String name, String classId, int tier) {
        PlayerRef p = join(name);
        // The class data is changed on the world thread and stored back with putComponent. Leaving
        // then saves it and the second join loads it, so the API reads the saved copy. The third
        // argument of setProgress is the kill count, 7 here, and a Heavy tier of 1 is added beside
        // the chosen class.
        onWorld(() -> {
            Ref<EntityStore> ref = p.getReference();
            PlayerClassData d = ref.getStore().getComponent(ref, plugin().getPlayerClassDataType());
            d.setSelectedClassId(classId);
            d.setProgress(classId, tier, 7);
            d.setProgress("Heavy", 1, 0);
            ref.getStore().putComponent(ref, plugin().getPlayerClassDataType(), d);
        });
        host.getUniverse().removePlayer(p);
        return join(name);
    }

    @Test
    void sixClassesLoadFromTheBundledFilesWithEveryBuiltinPassive() throws IOException {
        // Without a Classes folder, reloading writes out the eight bundled files.
        delete(classesDir());
        reloadClasses();
        for (String f : List.of("ClassesGlobalConfig.json", "PassivesConfig.json", "ClassHeavy.json", "ClassBlunt.json",
                "ClassEdge.json", "ClassFang.json", "ClassArchery.json", "ClassArcane.json")) {
            assertTrue(Files.isRegularFile(classesDir().resolve(f)), f);
        }
        List<RpgClass> classes = plugin().getClassService().getAllClasses();
        // The ids are sorted so the check does not depend on the order in which classes are
        // returned.
        assertEquals(List.of("Arcane", "Archery", "Blunt", "Edge", "Fang", "Heavy"),
                classes.stream().map(RpgClass::getId).sorted().toList());

        // The keys the effect code in the tree reads, under the ids it looks for (some match case).
        Map<String, Set<String>> read = Map.of(
                "HighGuard", Set.of("HpThresholdPercent", "DamagePercent"),
                "ThickSkin", Set.of("HpThresholdPercent", "ChancePercent", "HealPercent"),
                "Stubborn", Set.of("HpThresholdPercent", "ChancePercent", "HealPercent"),
                "Overkill", Set.of("StaminaPercent", "SpeedPercent", "DurationSeconds"),
                "LifeSteal", Set.of("HealPercent"),
                "FullReserve", Set.of("ManaThresholdPercent", "DamagePercent"),
                "ArcaneTransfusion", Set.of("ManaPercent"),
                "Opening", Set.of("HpThresholdPercent", "DamagePercent"),
                "SteadyShot", Set.of("StandSeconds"),
                "HuntersMark", Set.of("HitsRequired", "WindowSeconds", "DamagePercent", "DurationSeconds"));
        // Collects passive ids across all classes; add returns false on a repeat, so a passive
        // that appears in two classes fails the test.
        Set<String> seen = new HashSet<>();
        for (RpgClass c : classes) {
            for (PassiveInfo p : c.getAllPassives()) {
                assertTrue(BuiltinPassives.isBuiltin(p.getId()) && seen.add(p.getId()), p.getId());
                // Below its unlock tier a passive has no effect values. At its unlock tier it has
                // some, including every key listed for it in the map above.
                assertTrue(p.getEffectValues(p.getUnlockTier() - 1).isEmpty(), p.getId());
                Set<String> keys = p.getEffectValues(p.getUnlockTier()).keySet();
                assertTrue(!keys.isEmpty() && keys.containsAll(read.getOrDefault(p.getId(), Set.of())), p.getId());
            }
            // Every weapon kind a class names must exist in the config and give a positive damage
            // percent at level 0.
            for (String kind : c.getWeaponKindIds()) {
                assertNotNull(ClassesConfig.getWeaponKind(kind), kind);
                assertTrue(c.getWeaponDamagePercentPerLevel(kind, 0) > 0, kind);
            }
        }
        // There are 18 distinct built-in passives across the six classes, and they cover all ten
        // listed above.
        assertEquals(18, seen.size());
        assertTrue(seen.containsAll(read.keySet()));
        // The flame longsword item resolves to a weapon kind whose included id is Longsword.
        assertEquals("Longsword", ClassesConfig.getWeaponKindForItemId("Weapon_Longsword_Flame").getIncludedInId());
    }

    @Test
    void aSavedClassComesBackThroughTheApiWithPassivesLockedUntilTheirTier() {
        UUID ann = joinWithClass("Ann", "Archery", 2).getUuid();
        RPGLevelingAPI api = RPGLevelingAPI.get();
        assertEquals("Archery", api.getPlayerClassId(ann));
        assertEquals(2, api.getPlayerClassTier(ann));
        // The kill count of 7 set in joinWithClass came back through the save.
        assertEquals(7, api.getPlayerClassInfo(ann).getKillsInCurrentTier());
        assertEquals(Map.of("Archery", 2, "Heavy", 1), api.getPlayerAllClassTiers(ann));
        assertTrue(api.hasPassive(ann, "SteadyShot"));
        // The lower-case id still matches, so passive lookup ignores case.
        assertTrue(api.hasPassive(ann, "huntersmark"));
        assertFalse(api.hasPassive(ann, "Opening"), "unlocks at tier 3");
        assertFalse(api.hasPassive(ann, "HighGuard"), "another class's passive");
    }

    @Test
    void anApiPassiveFiresWithTheClassValuesUntilUnregisteredAndABuiltinNever() throws IOException {
        // A server owner gives Fang two passives that another plugin implements.
        Path fang = classesDir().resolve("ClassFang.json");
        JsonObject json = JsonParser.parseString(Files.readString(fang)).getAsJsonObject();
        // Frenzy unlocks at tier 2 with DamagePercent 12, and Rampage unlocks at tier 3 with 40;
        // both are set in the T map, which is keyed by tier.
        json.getAsJsonArray("Passives").add(JsonParser.parseString("{\"Id\":\"Frenzy\",\"Unlock\":2,\"T\":{\"2\":{\"DamagePercent\":12}}}"));
        json.getAsJsonArray("Passives").add(JsonParser.parseString("{\"Id\":\"Rampage\",\"Unlock\":3,\"T\":{\"3\":{\"DamagePercent\":40}}}"));
        Files.writeString(fang, json.toString());
        host.run(ConsoleSender.INSTANCE, "lvl reload"); // each reload writes the file back
        host.run(ConsoleSender.INSTANCE, "lvl reload");
        // Bo is at Fang tier 2, so Frenzy is unlocked and Rampage is not.
        UUID bo = joinWithClass("Bo", "Fang", 2).getUuid();
        RPGLevelingAPI api = RPGLevelingAPI.get();
        List<String> fired = new ArrayList<>();
        for (String id : List.of("Frenzy", "Rampage", "LifeSteal")) {
            // Each id gets two handlers: one for triggers that records the id, tier and
            // DamagePercent, and one for HIT that adds DamagePercent to the hit.
            api.registerPassive(id, proc -> fired.add(proc.passiveId() + "@" + proc.tier() + "=" + proc.get("DamagePercent")));
            api.registerPassive(id, PassiveWhen.HIT, proc -> proc.addDamagePercent(proc.get("DamagePercent")));
        }
        // LifeSteal is registered too, to show that a built-in passive ignores API handlers.
        List<PassiveInfo> passives = plugin().getClassService().getAllPassives("Fang");
        try {
            for (String id : List.of("Frenzy", "Rampage", "LifeSteal")) {
                api.triggerPassive(bo, id);
            }
            assertEquals(List.of("Frenzy@2=12.0"), fired, "Rampage is locked, LifeSteal built in");
            // A HIT dispatch at tier 2 adds Frenzy's 12, while Rampage's 40 stays locked.
            assertEquals(12.0, PassiveRuntime.get().dispatch(PassiveWhen.HIT, bo, 2, passives, 100, 100, 10f).damagePercent());

            // The lower-case id still removes both Frenzy handlers, so afterwards neither the
            // trigger nor the HIT adds anything.
            api.unregisterPassive("frenzy");
            api.triggerPassive(bo, "Frenzy");
            assertEquals(1, fired.size());
            assertEquals(0.0, PassiveRuntime.get().dispatch(PassiveWhen.HIT, bo, 2, passives, 100, 100, 10f).damagePercent());
        } finally {
            // The handlers are removed even on failure, so later tests do not see them.
            List.of("Frenzy", "Rampage", "LifeSteal").forEach(api::unregisterPassive);
        }
    }

    @Test
    void classesCommandSaysClassesAreDisabledWhenTheyAreOff() throws IOException {
        Path global = classesDir().resolve("ClassesGlobalConfig.json");
        JsonObject json = JsonParser.parseString(Files.readString(global)).getAsJsonObject();
        json.addProperty("EnableClasses", false);
        Files.writeString(global, json.toString());
        reloadClasses();
        PlayerRef cy = join("Cy");
        // The permission is granted so that the reply is the disabled message rather than a
        // permission refusal.
        PermissionsModule.get().addUserPermission(cy.getUuid(), "rpgleveling.command.classes");
        host.run(cy, "classes");
        assertEquals("Classes are disabled on this server.", cy.getReceivedMessages().getLast().toString());
    }
}
