package org.zalbevik.plugin;

import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.zalbevik.plugin.components.PlayerLevelData;

import standin.HostMain;

/**
 * Starts the stand-in host with the plugin before each test and stops it after. All tests of one
 * run share a temporary working directory (user.dir); saved players are cleared between tests.
 */
public abstract class PluginTestBase {
    private static Path root;

    protected HostMain host;

    @BeforeEach
    void startHost() throws IOException {
        if (root == null) {
            root = Files.createTempDirectory("rpgleveling-test");
            System.setProperty("user.dir", root.toString());
        }
        delete(root.resolve("universe"));
        host = HostMain.start();
    }

    @AfterEach
    void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    protected static Path root() {
        return root;
    }

    /** The plugin's data folder, mods/Zalbevik_RPGLeveling. */
    protected static Path dataDir() {
        return root.resolve("mods").resolve("Zalbevik_RPGLeveling");
    }

    protected RPGLevelingPlugin plugin() {
        return (RPGLevelingPlugin) host.getPlugin();
    }

    /** Stops the host and starts it again; saved players and config files stay. */
    protected void restart() throws IOException {
        host.stop();
        host = HostMain.start();
    }

    protected PlayerRef join(String name) {
        return host.join(name);
    }

    /** The player's level data, read on the thread of the player's world. */
    protected PlayerLevelData data(PlayerRef player) {
        PlayerLevelData[] data = new PlayerLevelData[1];
        player.getReference().getStore().getExternalData().getWorld().runAndWait(() ->
                data[0] = plugin().getLevelingService().getPlayerData(player, player.getReference().getStore()));
        return data[0];
    }

    /** The player's maximum health, read on the world thread. */
    protected float maxHealth(PlayerRef player) {
        float[] max = new float[1];
        onWorld(() -> max[0] = player.getReference().getStore().getComponent(player.getReference(),
                EntityStatMap.getComponentType()).get(DefaultEntityStatTypes.getHealth()).getMax());
        return max[0];
    }

    /** Runs a task on the world thread and waits for it. */
    protected void onWorld(Runnable task) {
        host.getWorld().runAndWait(task);
    }

    protected static void delete(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }
}
