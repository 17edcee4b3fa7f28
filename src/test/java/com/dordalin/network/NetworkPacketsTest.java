/*
 * Sends packets through DordaLinNetworking.PACKETHANDLER with a server player bound to a client
 * LocalPlayer, then checks what changed on each side. Each test makes its own player with
 * TestSupport.player and binds it with Minecraft.standInBind. It then sends messages with
 * sendToServer and reads back the player's persistent data, capability variables, chat lines and
 * the client player's copies. The AfterEach hook undoes the binding. The helpers read the newest
 * chat line and award an advancement's criteria, so gated hotkeys can be tested both before and
 * after.
 */
package com.dordalin.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.dordalin.TestSupport;
import com.dordalin.client.revive.DownedClientState;
import com.dordalin.entity.advancement.AdvancementService;
import com.dordalin.entity.revive.ReviveService;
import com.dordalin.event.ShikigamiStatusOverlayHandler;
import com.dordalin.event.key.TechniqueHotkeyService;
import com.dordalin.event.key.TechniqueSlotStorage;
import com.dordalin.mixin.world.de.DomainExpansionEffectExpiresProcedureMixin;
import com.dordalin.mixin.world.de.DomainExpansionOnEffectActiveTickProcedureMixin;
import com.dordalin.system.util.PlayerPersistentData;
import com.dordalin.world.de.DomainExpansionAnnouncementService;
import com.dordalin.world.sd.HollowWickerBasketService;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Packets through DordaLinNetworking's channel, client to server and server to client. */
class NetworkPacketsTest {
    /**
     * Advancement id that DownedCoreAwakenPacket should grant only when the sender is downed and
     * in core mode.
     */
    private static final ResourceLocation RCT = ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_1");

    /**
     * Runs after every test, pass or fail, so the client binding made in one test does not carry
     * into the next.
     */
    @AfterEach
    void unbind() { Minecraft.standInUnbind(); }

    /**
     * Every packet in this class travels client to server; the assertions then read effects on the
     * player bound by standInBind.
     */
    private static void send(Object msg) { DordaLinNetworking.PACKETHANDLER.sendToServer(msg); }

    private static void hotkey(HotkeyType type, boolean pressed) { send(new ServerHotkeyButtonsPacket(type, pressed)); }

    /**
     * orElse(null) yields null for a player without the capability, and the field writes below
     * would then throw.
     */
    private static JujutsucraftModVariables.PlayerVariables vars(ServerPlayer p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /**
     * Throws on an empty message list, since the index would be -1; callers use it only after a
     * packet that replies in chat.
     */
    private static String last(ServerPlayer p) {
        List<Component> m = p.standInMessages();
        return m.get(m.size() - 1).getString();
    }

    /**
     * Looks the advancement up on the player's server and passes each criterion name from the
     * player's progress to m_135988_; the Hollow Wicker Basket check below relies on this
     * completing the advancement.
     */
    private static void award(ServerPlayer p, String ns, String path) {
        var adv = p.f_8924_.m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath(ns, path));
        for (String c : p.m_8960_().m_135996_(adv).m_8219_()) p.m_8960_().m_135988_(adv, c);
    }

    @Test
    void eachHotkeyTypeActsOnTheSender() {
        ServerPlayer p = TestSupport.player("hotkey");
        LocalPlayer client = Minecraft.standInBind(p);
        CompoundTag data = p.getPersistentData();

        // One press turns register mode on for both the server player and its client copy, and
        // confirms it in chat.
        hotkey(HotkeyType.SKILL_SLOT_REGISTER_TOGGLE, true);
        assertTrue(TechniqueHotkeyService.isRegisterMode(p));
        assertTrue(TechniqueHotkeyService.isRegisterMode(client));
        assertEquals("Technique slot register mode: ON", last(p));

        // Hold keys differ from toggles: the flag follows the key, true on press and false on
        // release.
        hotkey(HotkeyType.BRAIN_DESTRUCTION, true);
        assertTrue(data.m_128471_("PRESS_BRAIN_DESTRUCTION"));
        hotkey(HotkeyType.BRAIN_DESTRUCTION, false);
        assertFalse(data.m_128471_("PRESS_BRAIN_DESTRUCTION"));
        hotkey(HotkeyType.CURTAIN, true);
        assertTrue(data.m_128471_("jja.curtain_press"));
        hotkey(HotkeyType.CURTAIN, false);
        assertFalse(data.m_128471_("jja.curtain_press"));

        // Toggles act on the press only; a release changes nothing.
        hotkey(HotkeyType.BRAIN_REGENERATION_TOGGLE, true);
        // Ending off after a single press means brain regeneration starts on and the press flipped
        // it; the release leaves it off.
        hotkey(HotkeyType.BRAIN_REGENERATION_TOGGLE, false);
        assertFalse(PlayerPersistentData.getBrainRegenerationEnabled(p));
        // Auto RCT and RCT output start off, so one press each turns them on.
        hotkey(HotkeyType.AUTO_RCT_TOGGLE, true);
        assertTrue(PlayerPersistentData.getAutoRCT(p));
        hotkey(HotkeyType.RCT_OUTPUT_TOGGLE, true);
        assertTrue(PlayerPersistentData.getRctOutputEnabled(p));

        // Summon enhancement only for a technique with summons (6: Ten Shadows).
        hotkey(HotkeyType.SUMMON_ENHANCEMENT_TOGGLE, true);
        // With the default technique the press is refused and the setting stays off.
        assertFalse(PlayerPersistentData.getSummonEnhancementEnabled(p));
        vars(p).PlayerCurseTechnique = 6;
        hotkey(HotkeyType.SUMMON_ENHANCEMENT_TOGGLE, true);
        assertTrue(PlayerPersistentData.getSummonEnhancementEnabled(p));
        assertEquals("Shikigami enhancement: ON", last(p));

        // Hollow Wicker Basket needs both masteries.
        hotkey(HotkeyType.HOLLOW_WICKER_BASKET, true);
        // Refused without the masteries, so the selection stays unset until both advancements are
        // awarded below.
        assertFalse(HollowWickerBasketService.isSimpleDomainKeyHwbSelected(p));
        award(p, "jujutsucraft", "mastery_simple_domain");
        award(p, "dordalin", "mastery_hollow_wicker_basket");
        hotkey(HotkeyType.HOLLOW_WICKER_BASKET, true);
        assertTrue(HollowWickerBasketService.isSimpleDomainKeyHwbSelected(p));
    }

    @Test
    void slotKeyInRegisterModeRegistersThenUnregistersOncePerPressAndSyncsTheClient() {
        ServerPlayer p = TestSupport.player("slots");
        LocalPlayer client = Minecraft.standInBind(p);
        // Technique 1 with selected technique 5 named Dismantle is what the slot key will capture.
        vars(p).PlayerCurseTechnique = 1;
        vars(p).PlayerSelectCurseTechnique = 5;
        vars(p).PlayerSelectCurseTechniqueName = "Dismantle";
        hotkey(HotkeyType.SKILL_SLOT_REGISTER_TOGGLE, true);

        // ClientKeyHandler in register mode: SlotKeyState and TechniqueSlotAssign on press, both again on release.
        Runnable pressRelease = () -> {
            send(new SlotKeyStatePacket(3, true));
            send(new TechniqueSlotAssignPacket(3));
            send(new SlotKeyStatePacket(3, false));
            send(new TechniqueSlotAssignPacket(3));
        };
        // Two assign packets per press-release still register once: slot 3 takes 5 and Dismantle
        // on the server and the client alike.
        pressRelease.run();
        assertEquals(5, TechniqueSlotStorage.getStoredTechnique(p, 3));
        assertEquals("Dismantle", TechniqueSlotStorage.getStoredTechniqueName(p, 3));
        assertEquals(5, TechniqueSlotStorage.getStoredTechnique(client, 3));
        assertEquals("Dismantle", TechniqueSlotStorage.getStoredTechniqueName(client, 3));
        assertTrue(p.standInMessages().stream().anyMatch(c -> c.getString().equals("Slot 3: registered Dismantle")));

        // Running the same press-release on a filled slot clears it to 0 instead of registering
        // again.
        pressRelease.run();
        assertEquals(0, TechniqueSlotStorage.getStoredTechnique(p, 3));
        assertEquals(0, TechniqueSlotStorage.getStoredTechnique(client, 3));
        assertEquals("Slot 3: cleared", last(p));

        // Register mode off: the client is told, and a slot press no longer registers.
        hotkey(HotkeyType.SKILL_SLOT_REGISTER_TOGGLE, true);
        // Toggling off reaches the client, and the slot press that follows leaves the slot at 0.
        assertFalse(TechniqueHotkeyService.isRegisterMode(client));
        send(new SlotKeyStatePacket(3, true));
        send(new SlotKeyStatePacket(3, false));
        assertEquals(0, TechniqueSlotStorage.getStoredTechnique(p, 3));

        // A slot that no key sends leaves no saved entry behind.
        send(new SlotKeyStatePacket(1000, true));
        // Slot 1000 is pressed but no PRESS_SLOT_1000 entry appears under the dordalin compound.
        assertFalse(p.getPersistentData().m_128469_("dordalin").m_128441_("PRESS_SLOT_1000"));
    }

    // The downed state and rescue progress arrive in client/revive/DownedClientTest
    @Test
    void serverStateArrivesOnTheClientPlayer() {
        ServerPlayer p = TestSupport.player("state");
        LocalPlayer client = Minecraft.standInBind(p);

        // Domain fog: the active-tick hook sends skill_domain, the expiry hook clears it.
        p.getPersistentData().m_128347_("skill_domain", 2);
        // TestSupport.inject calls the named mixin hook directly with the level, a zero position
        // and the player, standing in for the procedure's tick.
        TestSupport.inject(DomainExpansionOnEffectActiveTickProcedureMixin.class, "jja$syncDomainFogState", p.m_9236_(), 0.0, 0.0, 0.0, p);
        // The server's skill_domain value of 2 reaches the client as 2.0.
        assertEquals(2.0, client.getPersistentData().m_128459_("skill_domain"));
        TestSupport.inject(DomainExpansionEffectExpiresProcedureMixin.class, "jja$clearDomainFogSync", p.m_9236_(), 0.0, 0.0, 0.0, p);
        // After the expiry hook the key is absent on the client, not just zero.
        assertFalse(client.getPersistentData().m_128441_("skill_domain"));

        // Domain announcement: the charge start reaches the players nearby, in their chat.
        p.getPersistentData().m_128347_("select", 2);
        // With select set to 2, the barrier tick announces the charge; the client's newest line
        // starts with the player's name in angle brackets, like a chat message.
        DomainExpansionAnnouncementService.onCreateBarrierTick(p);
        String line = client.standInMessages().get(client.standInMessages().size() - 1).getString();
        assertTrue(line.startsWith("<" + p.m_36316_().getName() + "> "), line);

        // Shikigami overlay: an owned shikigami in front of the player shows its status.
        Mob dagon = JujutsucraftModEntities.DAGON.get().m_20615_(p.m_9236_());
        // Places the Dagon three blocks along +Z from the player, at the player's height.
        dagon.m_7678_(p.m_20185_(), p.m_20186_(), p.m_20189_() + 3, 0, 0);
        // The Shikigami flag and OWNER_UUID tie the mob to this player, which the overlay needs
        // before showing it.
        dagon.getPersistentData().m_128379_("Shikigami", true);
        dagon.getPersistentData().m_128362_("OWNER_UUID", p.m_20148_());
        p.m_9236_().m_7967_(dagon);
        try {
            // One server tick runs the overlay handler, which writes TAG_SHOW and a line starting
            // "Health: " into the client's persistent data.
            TestSupport.server().standInTick();
            assertTrue(client.getPersistentData().m_128471_(ShikigamiStatusOverlayHandler.TAG_SHOW));
            assertTrue(client.getPersistentData().m_128461_("DataSixEyes2").startsWith("Health: "));
        } finally {
            // Removes the mob even if an assertion fails, so it does not stay in the level.
            dagon.m_146870_();
        }

        // CE efficiency: a change on the server is mirrored on the client.
        PlayerPersistentData.setCeEfficiency(p, 1.25);
        // No packet is sent here: the setter alone carries 1.25 to the client.
        assertEquals(1.25, PlayerPersistentData.getCeEfficiency(client));
    }

    // The downed handlers refuse a sender who is not downed.
    @Test
    void downedPacketsFromAPlayerWhoIsNotDownedAreRefused() {
        ServerPlayer p = TestSupport.player("notdowned");
        Minecraft.standInBind(p);
        // Only the client is marked downed; the server player is not, so each refusal below comes
        // from the server's check.
        DownedClientState.set(true, 30);

        send(new DownedCoreAwakenPacket());
        send(new DownedCoreActivatePacket());
        // Neither the awaken nor the activate packet grants RCT or sets the core-activated flag.
        assertFalse(AdvancementService.isAdvancementDone(p, RCT));
        assertFalse(p.getPersistentData().m_128471_("JJA_REVIVE_CORE_ACTIVATED"));
        send(new DownedGiveUpPacket());
        // Giving up while not downed leaves the player passing m_6084_, and the client's downed
        // flag ends cleared.
        assertTrue(p.m_6084_());
        assertFalse(DownedClientState.isDowned());

        // Downed in core mode, the same awaken signal grants RCT.
        ReviveService.setDowned(p, true);
        p.getPersistentData().m_128379_("JJA_REVIVE_CORE_MODE", true);
        // Once downed and flagged for core mode, the same packet now grants the RCT advancement.
        send(new DownedCoreAwakenPacket());
        assertTrue(AdvancementService.isAdvancementDone(p, RCT));
    }
}
