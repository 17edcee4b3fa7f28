/*
 * Each test turns the revive game rule on, downs a player with one heavy hit, and advances server
 * and client ticks in pairs. It then checks the client-side downed and rescue state, the choice
 * screen, the forced pose and the text and gradients of a rendered frame. Button clicks and held
 * keys reach the server, and its resyncs change what the client shows. After each test the rule is
 * switched off, the use key released and the client unbound.
 */
package com.dordalin.client.revive;

import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.dordalin.client.gui.revive.DownedChoiceScreen;
import com.dordalin.entity.revive.ReviveService;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.RescueProgressPacket;
import com.dordalin.system.init.DordaLinGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The downed screen, pose and the rescue overlay state, on the stand-in client bound to a server player. */
class DownedClientTest {
    private final Minecraft mc = Minecraft.m_91087_();

    @BeforeEach
    void enableRevive() {
        // Revive is switched on per test and back off in restore, so other test classes run with
        // the rule off.
        server().m_129900_().m_46170_(DordaLinGameRules.ENABLE_REVIVE).m_46246_(true, server());
    }

    @AfterEach
    void restore() {
        server().m_129900_().m_46170_(DordaLinGameRules.ENABLE_REVIVE).m_46246_(false, server());
        // The rescue test holds the use key down; releasing it here keeps that held state out of
        // later tests.
        mc.f_91066_.f_92095_.m_7249_(false);
        Minecraft.standInUnbind();
    }

    private static void down(ServerPlayer victim) {
        ServerPlayer hitter = player("hitter");
        // A new hitter logs in on each call; 1000 damage from its player-attack source is meant to
        // down the victim, which the tests then check.
        victim.m_6469_(hitter.m_269291_().m_269075_(hitter), 1000.0F);
    }

    /** Game ticks: the server's, then the client's. */
    private void ticks(int n) {
        for (int i = 0; i < n; i++) {
            server().standInTick();
            mc.tick();
        }
    }

    // The downed state arrives, the choice screen opens on the next client tick, and "give up" kills the server player.
    @Test
    void downedStateOpensTheScreenAndGiveUpDies() {
        ServerPlayer p = player("downcl");
        LocalPlayer client = Minecraft.standInBind(p);
        down(p);
        assertTrue(DownedClientState.isDowned());
        // The timeout in ticks divided by 20 ticks a second; the frame text "Time left: 120 s"
        // shows this is 120.
        assertEquals(ReviveService.DOWNED_TIMEOUT_TICKS / 20, DownedClientState.getSecondsLeft());
        assertEquals(3, DownedClientState.getReviveRemaining());
        // The screen is not opened when the state arrives but on the following client tick.
        ticks(1);
        DownedChoiceScreen screen = assertInstanceOf(DownedChoiceScreen.class, mc.f_91080_);
        assertEquals(Pose.FALL_FLYING, client.getForcedPose(), "the downed pose");
        GuiGraphics frame = mc.standInRenderFrame();
        assertEquals(List.of("Time left: 120 s", "Revives remaining: 3"), frame.standInTexts());
        assertEquals(1, frame.standInGradients().size(), "the red downed overlay, once a frame");
        List<Button> buttons = screen.m_6702_();
        assertEquals(1, buttons.size());
        assertEquals("Give up", buttons.get(0).m_6035_().getString());

        buttons.get(0).m_5691_();
        assertFalse(p.m_6084_(), "giving up ends in death");
        assertFalse(DownedClientState.isDowned(), "the server's resync clears the client state");
        assertNull(mc.f_91080_, "and closes the screen");
        // The forced pose is released one tick after the resync, not at once.
        ticks(1);
        assertNull(client.getForcedPose(), "the pose is released");
    }

    // The screen opens once per downing; the inventory key brings it back; while another screen is open it waits.
    @Test
    void screenOpensOnceAndReplacesTheInventory() {
        ServerPlayer p = player("downinv");
        LocalPlayer client = Minecraft.standInBind(p);
        mc.m_91152_(new InventoryScreen(client));
        down(p);
        // Two ticks with the inventory open show that the choice screen waits instead of replacing
        // it.
        ticks(2);
        assertInstanceOf(InventoryScreen.class, mc.f_91080_, "an open screen is not replaced");
        mc.m_91152_(null);
        ticks(1);
        assertInstanceOf(DownedChoiceScreen.class, mc.f_91080_);
        mc.m_91152_(null);
        // After the player closes the choice screen, two more ticks must not reopen it: it opens
        // once per downing.
        ticks(2);
        assertNull(mc.f_91080_, "closing it does not bring it back");
        mc.m_91152_(new InventoryScreen(client));
        assertInstanceOf(DownedChoiceScreen.class, mc.f_91080_, "the inventory opens the choice screen instead");
    }

    // In core mode the only button wakes after 6 s of client ticks; the awaken cue goes once; the button activates the core.
    @Test
    void coreModeButtonWakesAfterSixSecondsAndActivates() {
        ServerPlayer p = player("corecl");
        p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> v.FlagSixEyes = true);
        Minecraft.standInBind(p);
        // Core mode is a random draw, so the player is revived, healed to full and downed again
        // until it hits, up to 80 times. The player's random is seeded from its name prefix, so
        // the same attempt wins on every run.
        for (int i = 0; i < 80 && !ReviveService.isCoreMode(p); i++) {
            if (ReviveService.isDowned(p)) ReviveService.setDowned(p, false);
            p.m_21153_(p.m_21233_());
            down(p);
        }
        assertTrue(DownedClientState.isCoreMode(), "six eyes enter core mode half the time");
        ticks(1);
        DownedChoiceScreen screen = assertInstanceOf(DownedChoiceScreen.class, mc.f_91080_);
        Button core = screen.m_6702_().get(0);
        assertEquals(1, screen.m_6702_().size());
        // The button starts inactive, and the click below must have no effect on the server.
        assertFalse(core.f_93623_);
        core.m_5691_();
        assertFalse(p.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()), "not clickable yet");

        var rct = server().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_1"));
        // Counting the tick at 491, 1 + 60 + 58 = 119 ticks have passed by the check at 504, one
        // short of 6 s at 20 ticks a second; the tick at 505 makes 120.
        ticks(60);
        assertEquals(List.of("Something stirs at your core..."), mc.standInRenderFrame().standInTexts().subList(0, 1));
        ticks(58);
        assertEquals(List.of("Your core is awakening..."), mc.standInRenderFrame().standInTexts());
        assertFalse(p.m_8960_().m_135996_(rct).m_8193_(), "no cue before 6 s");
        ticks(1);
        mc.standInRenderFrame();
        assertTrue(core.f_93623_ && core.f_93624_);
        assertTrue(p.m_8960_().m_135996_(rct).m_8193_(), "the awaken cue teaches RCT");
        // The flag is polled by the client; once the awaken packet has gone it stays false.
        assertFalse(DownedClientState.shouldSendCoreAwakenPacketNow(), "sent once");
        core.m_5691_();
        assertTrue(p.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()), "the core is activated");
        // Activating the core makes the button inactive again.
        assertFalse(core.f_93623_);
    }

    // Holding use on a downed player sends the hold every tick, the rescue overlay counts down; without updates it lapses.
    @Test
    void holdingUseRescuesWithTheOverlayCountdown() {
        ServerPlayer target = player("resc");
        ServerPlayer other = player("resc");
        ServerPlayer rescuer = player("rescuer");
        down(target);
        down(other);
        Minecraft.standInBind(rescuer);
        // Points the client's crosshair hit at the target, so holding use counts as rescuing it.
        mc.f_91077_ = new EntityHitResult(target);
        mc.f_91066_.f_92095_.m_7249_(true);
        ticks(1);
        assertEquals(List.of("Rescuing... 3 s left"), mc.standInRenderFrame().standInTexts());
        // After 1 + (HOLD_TICKS_REQUIRED - 2) ticks the hold is one tick short of the requirement;
        // the next tick completes it.
        ticks(ReviveService.HOLD_TICKS_REQUIRED - 2);
        assertTrue(ReviveService.isDowned(target), "one tick short");
        ticks(1);
        assertFalse(ReviveService.isDowned(target), "rescued");
        assertFalse(RescueClientState.isActive(), "the overlay ends with the rescue");

        // Use is still held, so retargeting the crosshair starts a rescue of the second downed
        // player.
        mc.f_91077_ = new EntityHitResult(other);
        ticks(5);
        assertTrue(RescueClientState.isActive());
        mc.f_91066_.f_92095_.m_7249_(false);
        ticks(1);
        assertFalse(RescueClientState.isActive(), "releasing cancels the rescue and its overlay");

        // A progress packet sent straight to the rescuer's client, with no held key behind it,
        // shows the overlay stays for 9 ticks and lapses on the 10th. The second player stays
        // downed, so the packet alone rescues no one.
        DordaLinNetworking.PACKETHANDLER.send(PacketDistributor.PLAYER.with(() -> rescuer), new RescueProgressPacket(true, 2));
        ticks(9);
        assertTrue(RescueClientState.isActive());
        ticks(1);
        assertFalse(RescueClientState.isActive(), "without updates the overlay lapses after 10 ticks");
        assertTrue(mc.standInRenderFrame().standInTexts().isEmpty());
        assertTrue(ReviveService.isDowned(other));
    }
}
