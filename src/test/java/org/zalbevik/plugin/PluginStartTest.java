/*
 * Checks startup inside the host. The plugin registers itself as the singleton, writes its six
 * config files into the data folder, and exposes the API only until shutdown begins. On restart it
 * migrates an older config file, leaving a backup, while a malformed file does not stop the
 * restart.
 */
package org.zalbevik.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.api.RPGLevelingAPI;

class PluginStartTest extends PluginTestBase {

    @Test
    void startsInTheHostAndWritesItsConfigFiles() {
        assertSame(plugin(), RPGLevelingPlugin.get());
        for (String file : new String[]{"RPGLevelingConfig.json", "StatsLevelConfig.json", "ZoneLevelConfig.json",
                "InstanceLevelConfig.json", "XPCurveOverridesConfig.json", "HarvestingConfig.json"}) {
            assertTrue(Files.isRegularFile(dataDir().resolve(file)), file);
        }
        // 100 is the max level read from the freshly written default config.
        assertEquals(100, plugin().getLevelingConfig().getMaxLevel());
    }

    @Test
    void theApiIsGoneOnceShutdownBegins() {
        assertTrue(RPGLevelingAPI.isAvailable());
        host.stop();
        // Clearing the host keeps the base class's after-each hook from stopping it a second time.
        host = null;
        assertFalse(RPGLevelingAPI.isAvailable());
        assertNull(RPGLevelingAPI.get());
    }

    @Test
    void migratesAnOlderConfigFileOnStart() throws IOException {
        Path probe = dataDir().resolve("MigrationProbe.json");
        // The old "Version" marks the file for migration; the assertions below expect a replaced
        // default, a kept custom value, a dropped key, an added list and a raised version.
        Files.writeString(probe, "{\"Version\":\"0.1.0\",\"Greeting\":\"hi\",\"Kept\":\"mine\",\"Obsolete\":true}");
        Path broken = dataDir().resolve("BrokenProbe.json");
        Files.writeString(broken, "{\"Version\":");
        restart();
        JsonObject migrated = JsonParser.parseString(Files.readString(probe)).getAsJsonObject();
        assertEquals("hello", migrated.get("Greeting").getAsString());
        assertEquals("mine", migrated.get("Kept").getAsString(), "a value that no longer matches stays");
        assertFalse(migrated.has("Obsolete"));
        assertEquals("[\"a\",\"b\"]", migrated.get("Tags").toString(), "a list value stays a JSON array");
        assertEquals("9.0.0", migrated.get("Version").getAsString());
        // The pre-migration backup must exist next to the migrated file.
        assertNotNull(Files.readString(dataDir().resolve("MigrationProbe.json.pre-migration")));
        // The probe files are removed so later restarts in the same run do not migrate them again.
        Files.delete(probe);
        Files.delete(broken);
    }
}
