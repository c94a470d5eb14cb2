/*
 * Checks that a joining player's head image is requested from the avatar service and sent to the
 * client as the Profile.png asset, then set as the avatar in the class mini HUD. The asset goes
 * out as an initialize, part and finalize packet sequence. Each stage happens asynchronously, so
 * the test polls with await until the condition holds or ten seconds pass.
 */
package org.zalbevik.plugin.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.packets.setup.AssetFinalize;
import com.hypixel.hytale.protocol.packets.setup.AssetInitialize;
import com.hypixel.hytale.protocol.packets.setup.AssetPart;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.PluginTestBase;
import org.zalbevik.plugin.hud.ClassMiniHudManager;

import standin.AvatarService;

class PortraitTest extends PluginTestBase {

    @Test
    void joiningPlayersHeadIsFetchedFromTheAvatarServiceSentToTheClientAndShownInTheClassHud() throws Exception {
        // The request list is taken before the join so the fetch that the join triggers is
        // recorded.
        List<String> requests = AvatarService.start().getRequests();
        PlayerRef portia = join("Portia");
        await(() -> requests.contains("/head/Portia"));

        List<ToClientPacket> sent = portia.getPacketHandler().getSentPackets();
        await(() -> sent.stream().anyMatch(p -> p instanceof AssetInitialize init
                && init.asset().name().equals("UI/Custom/Pages/RPG/Profile.png")));
        int start = 0;
        // This finds the first Profile.png initialize packet. The part and the finalize packets
        // are expected directly after it.
        while (!(sent.get(start) instanceof AssetInitialize init && init.asset().name().endsWith("/Profile.png"))) {
            start++;
        }
        byte[] png = ((AssetPart) sent.get(start + 1)).part();
        // The size declared in the initialize packet must equal this one part's length, so the
        // whole image is sent in a single part.
        assertEquals(((AssetInitialize) sent.get(start)).size(), png.length);
        // The part must begin with the four-byte PNG file signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertTrue(sent.get(start + 2) instanceof AssetFinalize);

        AtomicReference<Object> avatar = new AtomicReference<>();
        // Each poll reads the HUD value on the world thread and compares it outside, after onWorld
        // returns.
        await(() -> {
            onWorld(() -> {
                Ref<EntityStore> ref = portia.getReference();
                Player player = ref.getStore().getComponent(ref, Player.getComponentType());
                avatar.set(player.getHudManager().getCustomHud(ClassMiniHudManager.HUD_IDENTIFIER)
                        .getValues().get("#ClassMiniAvatar.AssetPath"));
            });
            return "UI/Custom/Pages/RPG/Profile.png".equals(avatar.get());
        });
    }

    /**
     * It polls every 50 ms and fails the test once 10 seconds have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }
}
