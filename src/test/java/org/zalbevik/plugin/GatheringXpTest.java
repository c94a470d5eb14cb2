/*
 * Checks which gathering actions pay XP and how much: ore breaks weighed by the zone they lie in,
 * a chopped tree paid once after it falls, crop harvests with their double-harvest proc, and the
 * word-based classification of block ids. Tests register block and item assets, place blocks in
 * the world's chunk store and act as a joined player. A listener collects each
 * ExperienceGainedEvent into awards. Expected amounts come from the same Formulas methods the
 * plugin uses, fed the test's inputs. Empty world tasks after each action let queued awards land
 * before they are counted.
 */
package org.zalbevik.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneDiscoveryConfig;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.packets.ui.Notification;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.HarvestingDropType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.InteractivelyPickupItemEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.api.BlockBreakContext;
import org.zalbevik.plugin.api.ExperienceGainedEvent;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.config.ZoneLevelConfig;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.utils.BlockTypeHelper;

class GatheringXpTest extends PluginTestBase {

    /**
     * A thread-safe list, because events may be added from a world thread while the test thread
     * reads and counts them.
     */
    private final List<ExperienceGainedEvent> awards = new CopyOnWriteArrayList<>();

    private PlayerRef joinAndListen(String name) {
        // Each call registers another listener, so a test that called this twice would record
        // every award twice. Each test here calls it once.
        RPGLevelingAPI.get().registerExperienceGainedListener(awards::add);
        return join(name);
    }

    /**
     * Changes the player's level component in place on the world thread, without writing it back
     * with putComponent.
     */
    private void edit(PlayerRef player, Consumer<PlayerLevelData> change) {
        onWorld(() -> {
            Ref<EntityStore> ref = player.getReference();
            change.accept(ref.getStore().getComponent(ref, plugin().getPlayerLevelDataType()));
        });
    }

    /**
     * Registers a bare block type under each id, with no gathering data, in the global block asset
     * map.
     */
    private static void register(String... blockIds) {
        for (String id : blockIds) {
            BlockType.getAssetMap().register(new BlockType(id));
        }
    }

    @Test
    void oreBreakPaysTheZoneFormulaAndNothingElseDoes() {
        register("Ore_Iron_Stone", "Ore_Gold_Stone", "Rock_Stone");
        // Marks the area from 0,0 to 50,50 as the Zone2_Tundra zone, so the blocks placed at x 10
        // to 12 and z 10 count as zone 2.
        ChunkStore chunks = host.getWorld().getChunkStore();
        ((ChunkGenerator) chunks.getGenerator()).addArea(0, 0, 50, 50, new Zone("Zone2_Tundra",
                new ZoneDiscoveryConfig("Zone2")), null);
        PlayerRef alice = joinAndListen("Alice");
        edit(alice, d -> d.setLevel(7));
        LevelingConfig cfg = plugin().getLevelingConfig();
        // The gold ore is blacklisted and Rock_Stone is not an ore, which leaves the iron ore as
        // the only break that should pay.
        cfg.setBlacklistedXPBlocks(List.of("Ore_Gold_Stone"));
        chunks.setBlock(10, 60, 10, "Ore_Iron_Stone");
        chunks.setBlock(11, 60, 10, "Ore_Gold_Stone");
        chunks.setBlock(12, 60, 10, "Rock_Stone");
        for (int x = 10; x <= 12; x++) {
            assertTrue(chunks.breakBlock(alice.getReference(), x, 60, 10));
        }
        onWorld(() -> { });

        ZoneLevelConfig.ZoneData zone = ZoneLevelConfig.getZoneById(2);
        // The zone's level is taken as the integer midpoint of its range. For example, a range of
        // 10 to 15 gives 25 / 2 = 12. Alice's level 7 and the zone's own factor and rate go into
        // the same formula.
        double expected = Formulas.xpFromBlockBreakWithZone(true, 7, (zone.levelMin() + zone.levelMax()) / 2,
                zone.blockXPZoneLevelFactor(), zone.zoneRateExp(), cfg);
        assertEquals(1, awards.size(), "only the ore pays");
        assertEquals(expected, awards.get(0).getAmount(), 1e-9);
        // The award's context records which block paid and which zone it was in, so it can be
        // checked as well as the amount.
        BlockBreakContext context = (BlockBreakContext) awards.get(0).getSourceContext();
        assertEquals("Ore_Iron_Stone", context.getBlockTypeId());
        assertEquals(2, context.getZoneId());

        // An ore on another block grid (a boat) and any ore once block XP is off pay nothing.
        ChunkStore boat = new ChunkStore(host.getWorld());
        onWorld(() -> boat.setBlock(1, 1, 1, "Ore_Iron_Stone"));
        // The separate chunk store stands for a grid that is not the world's own terrain. Breaking
        // ore there adds no award.
        assertTrue(boat.breakBlock(alice.getReference(), 1, 1, 1));
        // With block XP turned off, even the iron ore placed again pays nothing, so the count
        // stays at 1.
        cfg.setEnableBlockXP(false);
        chunks.setBlock(10, 60, 10, "Ore_Iron_Stone");
        assertTrue(chunks.breakBlock(alice.getReference(), 10, 60, 10));
        onWorld(() -> { });
        assertEquals(1, awards.size());
    }

    @Test
    void choppingALogPaysTheFallenTreeOnceInOneAward() throws InterruptedException {
        register("Wood_Oak_Trunk");
        ChunkStore chunks = host.getWorld().getChunkStore();
        // A column of four oak trunks at y 60 to 63.
        for (int y = 60; y < 64; y++) {
            chunks.setBlock(20, y, 20, "Wood_Oak_Trunk");
        }
        PlayerRef alice = joinAndListen("Alice");
        assertTrue(chunks.breakBlock(alice.getReference(), 20, 60, 20));
        onWorld(() -> { });
        // Breaking the bottom log alone pays nothing yet, because the payout waits until the tree
        // has fallen.
        assertTrue(awards.isEmpty(), "the chop itself waits for the tree to fall");
        for (int y = 61; y < 64; y++) {
            // Removing the three remaining logs stands for the fall.
            chunks.removeBlock(20, y, 20);
        }
        // Thirty ticks of 0.05 s, each followed by a 50 ms sleep, give the plugin about 1.5 s to
        // notice the tree is gone and pay for it.
        for (int i = 0; i < 30; i++) {
            host.getWorld().tick(0.05f);
            Thread.sleep(50);
        }
        onWorld(() -> { });

        // The per-log amount is computed with level 1, zone level 0, factor 0.005 and rate 1.0.
        // Four logs paid in a single award give 4 × perLog.
        double perLog = Formulas.xpFromBlockBreakWithZone(false, 1, 0, 0.005, 1.0, plugin().getLevelingConfig());
        assertEquals(1, awards.size());
        assertEquals(4 * perLog, awards.get(0).getAmount(), 1e-9);
        assertTrue(((BlockBreakContext) awards.get(0).getSourceContext()).isWoodcuttingBlock());
    }

    @Test
    void ripeCropPaysHarvestXpOnceAndAProcFillsTheInventory() throws IOException {
        // 50 Harvest points at 2 per point is a sure double harvest.
        Path statsFile = dataDir().resolve("StatsLevelConfig.json");
        String original = Files.readString(statsFile);
        // Replaces the first numeric HarvestPerPoint value in the stats file with 2.0. The restart
        // then reloads the edited file, and the finally block puts back the original text.
        Files.writeString(statsFile, original.replaceFirst("\"HarvestPerPoint\"\\s*:\\s*[0-9.]+", "\"HarvestPerPoint\": 2.0"));
        try {
            restart();
            // Assets loaded after the plugin started are seen once the server says so.
            Item.getAssetMap().register(new Item("Plant_Seeds_Wheat"));
            Item.getAssetMap().register(new Item("Plant_Crop_Wheat_Item"));
            BlockType.getAssetMap().register(new BlockType("Plant_Crop_Wheat_Block",
                    new BlockGathering(new HarvestingDropType("Plant_Crop_Wheat_Item", null), null, true), null));
            EventRegistry.dispatch(new LoadedAssetsEvent());
            PlayerRef alice = joinAndListen("Alice");
            // With HarvestPerPoint at 2.0, 50 Harvest points give 100, which is the sure proc
            // described above.
            edit(alice, d -> d.allocatePoints("Harvest", 50));
            Ref<EntityStore> ref = alice.getReference();

            // A crop item picked up on its own pays; a ripe crop used right after pays once more,
            // not again for the item its harvest hands over.
            onWorld(() -> ref.getStore().invoke(ref, new InteractivelyPickupItemEvent(new ItemStack("Plant_Crop_Wheat_Item", 1))));
            ChunkStore chunks = host.getWorld().getChunkStore();
            chunks.setBlock(5, 60, 5, "Plant_Crop_Wheat_Block");
            // Using the ripe crop block is the harvest that should pay once and may proc.
            assertTrue(chunks.useBlock(ref, 5, 60, 5));
            onWorld(() -> { });

            // Both awards, the pickup and the harvest, equal the harvest formula at player level 1
            // and zone level 0 with factor 0.005 and rate 1.0.
            double expected = Formulas.xpFromHarvestWithZone(1, 1, 0, 0.005, 1.0, plugin().getLevelingConfig());
            assertEquals(2, awards.size());
            awards.forEach(a -> assertEquals(expected, a.getAmount(), 1e-9));
            // One item from the use-block harvest plus one extra copy per proc.
            ItemContainer storage = ref.getStore().getComponent(ref, Player.getComponentType()).getInventory().getStorage();
            assertEquals(3, storage.getItemStack(0).getQuantity());
            // Keeps only the notification toasts that use the wheat item as their icon. The second
            // of these carries the proc message.
            List<Notification> toasts = alice.getPacketHandler().getSentPackets().stream()
                    .filter(p -> p instanceof Notification n && "Plant_Crop_Wheat_Item".equals(n.icon()))
                    .map(Notification.class::cast).toList();
            assertEquals(2, toasts.size());
            assertEquals("Double harvest! +1 extra", text(toasts.get(1).message()));
        } finally {
            Files.writeString(statsFile, original);
        }
    }

    @Test
    void blockIdsClassifyByWholeWords() {
        StatsLevelConfig stats = new StatsLevelConfig();
        // Rock_Gem_Ruby is classed as Mining, and its per-point value comes from the stats config.
        BlockTypeHelper.BlockTypeResult ore = BlockTypeHelper.detectBlockType(new BlockType("Rock_Gem_Ruby"), stats);
        assertEquals("Mining", ore.getStatName());
        assertEquals(stats.getValuePerPoint("Mining"), ore.getStatValuePerPoint());
        assertEquals("Woodcutting", BlockTypeHelper.detectBlockTypeForXP(new BlockType("Wood_Birch_Log"), stats).getStatName());
        // Ids that share a word with a supported block, such as Wood in Wood_Oak_Planks or Rock in
        // Rock_Stone, are still not supported for XP.
        for (String none : new String[]{"Plant_Forest_Grass", "Wood_Oak_Planks", "Plant_Leaves_Tree", "Rock_Stone"}) {
            assertFalse(BlockTypeHelper.detectBlockTypeForXP(new BlockType(none), stats).isSupportedBlock(), none);
        }
        // A null block type gives a null result instead of an unsupported one.
        assertNull(BlockTypeHelper.detectBlockType(null, stats));
    }

    private static String text(FormattedMessage m) {
        // Flattens a formatted message depth-first: its own raw text first, or nothing when that
        // is null, then the text of each child in order.
        StringBuilder out = new StringBuilder(m.rawText != null ? m.rawText : "");
        if (m.children != null) {
            for (FormattedMessage child : m.children) {
                out.append(text(child));
            }
        }
        return out.toString();
    }
}
