/*
 * Checks how allocated stat points turn into effects on world ticks. It covers capped health and
 * stamina applied once on rejoin with a blacklisted stat skipped, movement speed kept and sent to
 * the client, sprint drain, stamina and mana regeneration, and extra wear on the aimed ore. Tests
 * allocate points on the world thread and advance time with the tick helper. Stats are read back
 * through a helper that also runs on the world thread. Expected values come from the Formulas
 * functions fed by the loaded StatsLevelConfig.
 */
package org.zalbevik.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.blockhealth.BlockHealthModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.formulas.Formulas;

/** Allocated stat points as the registered systems turn them into effects on world ticks. */
class StatEffectsTest extends PluginTestBase {

    /**
     * Each tick advances 0.1 s, so 40 ticks make 4 seconds.
     */
    private static final float DT = 0.1f;
    private static final int HEALTH = DefaultEntityStatTypes.getHealth();
    private static final int STAMINA = DefaultEntityStatTypes.getStamina();
    private static final int MANA = DefaultEntityStatTypes.getMana();

    @Test
    void joinAppliesCappedPointsOnceSkipsBlacklistedStatsAndKeepsTheSpeed() throws Exception {
        Path file = dataDir().resolve("StatsLevelConfig.json");
        String original = Files.readString(file);
        // Raises the health cap from 0 to 3 and blacklists Mana in the written defaults;
        // replaceFirst changes nothing if the text differs, and the assertions would then fail.
        Files.writeString(file, original.replaceFirst("\"HealthMaxPoints\"\\s*:\\s*0", "\"HealthMaxPoints\": 3")
                .replaceFirst("\"BlacklistedStats\"\\s*:\\s*\"\"", "\"BlacklistedStats\": \"Mana\""));
        try {
            // Restarting loads the edited file; the finally block writes the original back.
            restart();
            PlayerRef p = join("Brom");
            onWorld(() -> {
                data(p).allocatePoints("Health", 5);
                data(p).allocatePoints("Stamina", 2);
                data(p).allocatePoints("Mana", 4);
                data(p).allocatePoints("MovementSpeed", 10);
            });
            host.getUniverse().removePlayer(p);
            PlayerRef back = join("Brom"); // the points come back from the save file
            // Two ticks let the join-time stat application run.
            tick(2);

            StatsLevelConfig cfg = plugin().getStatsLevelConfig();
            EntityStatValue health = read(back, s -> s.get(HEALTH));
            // The base of 100 plus only 3 capped points' worth of health.
            assertEquals(100f + 3 * (float) cfg.getValuePerPoint("Health"), health.getMax(), 1e-4, "5 points, cap 3");
            assertEquals(health.getMax(), health.get(), 1e-4, "filled to the new maximum");
            // A stamina base of 10 plus 2 points.
            assertEquals(10f + 2 * (float) cfg.getValuePerPoint("Stamina"), read(back, s -> s.get(STAMINA)).getMax(), 1e-4);
            // The blacklisted stat gets no modifier at all, not even a zero one.
            assertTrue(read(back, s -> s.get(MANA)).getModifiers().isEmpty(), "blacklisted");

            // Applied once: a later tick does not refill lost health.
            onWorld(() -> stats(back).setStatValue(HEALTH, 40f));
            tick(1);
            assertEquals(40f, read(back, s -> s.get(HEALTH)).get(), 1e-4);

            // The speed expected from a base of 10 with 10 points.
            float speed = 10f * Formulas.movementSpeedMultiplier(10, cfg);
            MovementManager movement = get(() -> component(back, MovementManager.getComponentType()));
            assertEquals(speed, movement.getSettings().baseSpeed, 1e-4);
            // The newest MovementSettings packet is taken, so the client was told the boosted
            // speed.
            MovementSettings sent = (MovementSettings) back.getPacketHandler().getSentPackets().stream()
                    .filter(MovementSettings.class::isInstance).reduce((a, b) -> b).orElseThrow();
            assertEquals(speed, sent.baseSpeed, 1e-4);
            // Something else resets the speed: the next tick puts the points back.
            onWorld(() -> movement.getSettings().baseSpeed = 10f);
            tick(1);
            assertEquals(speed, movement.getSettings().baseSpeed, 1e-4);
        } finally {
            Files.writeString(file, original);
        }
    }

    @Test
    void pointsSlowTheSprintDrainAndSpeedUpStaminaAndManaRegeneration() {
        PlayerRef plain = join("Plain");
        PlayerRef trained = join("Trained");
        onWorld(() -> {
            data(trained).allocatePoints("StaminaConsumption", 10);
            data(trained).allocatePoints("StaminaRegenDelay", 10);
            data(trained).allocatePoints("ManaRegenSpeed", 10);
        });
        tick(2);
        StatsLevelConfig cfg = plugin().getStatsLevelConfig();

        // Both sprint for 4 s from full stamina; mana spent down to 50 comes back meanwhile.
        for (PlayerRef p : new PlayerRef[]{plain, trained}) {
            onWorld(() -> {
                component(p, MovementStatesComponent.getComponentType()).getMovementStates().sprinting = true;
                stats(p).setStatValue(MANA, 50f);
            });
        }
        // 40 ticks of 0.1 s make 4 seconds of sprinting and regeneration.
        tick(40);
        float plainStamina = read(plain, s -> s.get(STAMINA)).get();
        float trainedStamina = read(trained, s -> s.get(STAMINA)).get();
        // Plain sprinting costs 1 stamina per second here, so 10 − 4 = 6.
        assertEquals(10f - 4f, plainStamina, 1e-3);
        assertEquals(10f - 4f * Formulas.staminaConsumptionMultiplier(10, cfg), trainedStamina, 1e-3);
        // Mana comes back at 0.2 per tick, so 50 + 40 × 0.2 = 58.
        assertEquals(50f + 40 * 0.2f, read(plain, s -> s.get(MANA)).get(), 1e-3);
        // The first tick after the spend only records where mana stands.
        assertEquals(50f + 0.2f + 39 * 0.2f * Formulas.manaRegenSpeedMultiplier(10, cfg),
                read(trained, s -> s.get(MANA)).get(), 1e-3);

        // They stop: after the server's delay stamina comes back, faster with the points.
        for (PlayerRef p : new PlayerRef[]{plain, trained}) {
            onWorld(() -> component(p, MovementStatesComponent.getComponentType()).getMovementStates().sprinting = false);
        }
        // 18 ticks, 1.8 seconds, are expected to pass the server's regeneration delay.
        tick(18);
        float plainGain = read(plain, s -> s.get(STAMINA)).get() - plainStamina;
        float trainedGain = read(trained, s -> s.get(STAMINA)).get() - trainedStamina;
        assertTrue(plainGain > 1f, "natural regeneration ran: " + plainGain);
        // The trained gain is the plain gain scaled by the regeneration multiplier.
        assertEquals(plainGain * Formulas.staminaRegenSpeedMultiplier(10, cfg), trainedGain, 1e-3);
    }

    @Test
    void holdingPrimaryOnTheAimedOreWearsItDownFasterButNeverBreaksIt() {
        // The ore type must be registered before blocks of it can be placed.
        BlockType.getAssetMap().register(new BlockType("Ore_Iron_Stone"));
        ChunkStore chunks = host.getWorld().getChunkStore();
        chunks.setBlock(0, 0, 2, "Ore_Iron_Stone"); // two blocks ahead of where the player looks
        chunks.setBlock(0, 0, 4, "Ore_Iron_Stone");
        PlayerRef p = join("Miner");
        onWorld(() -> data(p).allocatePoints("Mining", 10));
        // A test-owned InteractionManager lets the test start Primary chains directly.
        InteractionManager interactions = new InteractionManager();
        onWorld(() -> p.getReference().getStore().addComponent(p.getReference(),
                InteractionModule.get().getInteractionManagerComponent(), interactions));

        // A Primary chain on a block the player does not aim at adds nothing.
        int elsewhere = interactions.startChain(InteractionType.Primary,
                new InteractionChainData(new BlockPosition(0, 0, 4))).getChainId();
        tick(1);
        // Health 1 means the block took no wear.
        assertEquals(1f, health(chunks, 0, 0, 4));
        // The chain is removed so only the aimed chain runs from here on.
        interactions.removeChain(elsewhere);

        interactions.startChain(InteractionType.Primary, new InteractionChainData(new BlockPosition(0, 0, 2)));
        tick(1);
        StatsLevelConfig cfg = plugin().getStatsLevelConfig();
        float bonus = Formulas.blockDamagePerTickBonus(10, cfg.getValuePerPoint("Mining"), cfg);
        assertTrue(bonus > 0.001f);
        // One tick with the aimed chain removes exactly one bonus step from full health.
        assertEquals(1f - bonus, health(chunks, 0, 0, 2), 1e-5);

        // The player's own hits break the block; the bonus stops just short of it.
        assertFalse(chunks.damageBlock(p.getReference(), 0, 0, 2, 0.9f - bonus));
        tick(20);
        // After 20 more ticks the wear is expected to stop at 0.05 instead of reaching zero.
        assertEquals(0.05f, health(chunks, 0, 0, 2), 1e-5);
    }

    // ------------------------------------------------------------------ helpers

    private void tick(int ticks) {
        // Each loop ticks once, then waits for the tasks queued on the world.
        for (int i = 0; i < ticks; i++) {
            host.getWorld().tick(DT);
            onWorld(() -> { }); // the tasks a tick queued on the world
        }
    }

    private static EntityStatMap stats(PlayerRef p) {
        // Reads directly with no thread switch; callers wrap it in onWorld or get.
        return component(p, EntityStatMap.getComponentType());
    }

    private static <T extends Component<EntityStore>> T component(PlayerRef p, ComponentType<EntityStore, T> type) {
        Ref<EntityStore> ref = p.getReference();
        return ref.getStore().getComponent(ref, type);
    }

    /** Reads on the world thread. */
    private <T> T get(Supplier<T> read) {
        // The non-null assertion makes a missing component fail here, at the read, instead of
        // later.
        AtomicReference<T> out = new AtomicReference<>();
        onWorld(() -> out.set(read.get()));
        assertNotNull(out.get());
        return out.get();
    }

    private <T> T read(PlayerRef p, Function<EntityStatMap, T> stat) {
        return get(() -> stat.apply(stats(p)));
    }

    private float health(ChunkStore chunks, int x, int y, int z) {
        return get(() -> {
            // Block health is stored on the chunk-section component, looked up by the block's
            // coordinates.
            Ref<ChunkStore> section = chunks.getChunkSectionReferenceAtBlock(x, y, z);
            return section.getStore().getComponent(section, BlockHealthModule.get().getBlockHealthSectionComponentType())
                    .getHealth(x, y, z);
        });
    }
}
