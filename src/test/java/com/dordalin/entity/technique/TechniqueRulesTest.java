package com.dordalin.entity.technique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.event.key.TechniqueSlotStorage;
import com.dordalin.mixin.entity.ct.StartCursedTechniqueProcedureMixin;
import com.dordalin.mixin.event.key.KeyStartTechniqueOnKeyReleasedProcedureMixin;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.HotkeyType;
import com.dordalin.network.ServerHotkeyButtonsPacket;
import com.dordalin.network.SlotKeyStatePacket;
import com.dordalin.system.init.DordaLinModMobEffects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules of the technique services: Gojo's charged teleport and the role checks of the technique slots. */
class TechniqueRulesTest {
    private static final String CHARGING = "JJA_GOJO_TELEPORT_CHARGING";

    @AfterEach
    void unbind() { Minecraft.standInUnbind(); }

    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    private static JujutsucraftModVariables.PlayerVariables vars(ServerPlayer p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /** A Gojo with the teleport mastered and selected, alone at (x, 64, 7000.5), facing +z. */
    private static ServerPlayer gojo(double x) {
        ServerPlayer p = TestSupport.player("teleport");
        p.m_7678_(x, 64, 7000.5, 0F, 0F);
        vars(p).PlayerCurseTechnique = 2;
        vars(p).PlayerSelectCurseTechnique = 12;
        var adv = TestSupport.server().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath("dordalin", "gojo_teleport"));
        for (String c : p.m_8960_().m_135996_(adv).m_8219_()) p.m_8960_().m_135988_(adv, c);
        return p;
    }

    /** The technique key: the start procedure's hook on press, the release procedure's hook on release. */
    private static boolean press(ServerPlayer p) {
        TestSupport.inject(StartCursedTechniqueProcedureMixin.class, "jjaddon$handleAddonPassiveTechniques", level(),
                p.m_20185_(), p.m_20186_(), p.m_20189_(), p);
        return p.getPersistentData().m_128471_(CHARGING);
    }

    private static void release(ServerPlayer p) {
        TestSupport.inject(KeyStartTechniqueOnKeyReleasedProcedureMixin.class, "jja$onKeyReleased", p);
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) TestSupport.server().standInTick();
    }

    // Gojo teleport path: a charge held n ticks carries Gojo 20 blocks a tick along his look, or to 2 blocks short of
    // a wall in the way, also under a low ceiling, and leaves a cooldown of n + 20 ticks that refuses a new charge.
    @Test
    void chargedTeleportTravelsWithTheChargeAndStopsShortOfAWall() {
        MobEffect cooldown = DordaLinModMobEffects.COOLDOWN_TIME_TELEPORT.get();
        ServerPlayer gojo = gojo(-7000.5);
        assertTrue(press(gojo));
        ticks(5);
        release(gojo);
        assertEquals(7100.5, gojo.m_20189_(), 1e-6);
        assertEquals(-7000.5, gojo.m_20185_(), 1e-6);
        assertEquals(64.0, gojo.m_20186_(), 1e-6);
        assertEquals(25, gojo.m_21124_(cooldown).m_19557_());
        assertFalse(press(gojo), "on cooldown");

        ServerPlayer walled = gojo(-7100.5);
        level().m_46597_(new BlockPos(-7101, 64, 7030), Blocks.f_50440_.m_49966_());
        level().m_46597_(new BlockPos(-7101, 65, 7030), Blocks.f_50440_.m_49966_());
        assertTrue(press(walled));
        ticks(5);
        release(walled);
        assertEquals(7028.0, walled.m_20189_(), 0.5);
        assertEquals(64.0, walled.m_20186_(), 1e-6);

        ServerPlayer tunnel = gojo(-7200.5);
        for (int z = 7080; z <= 7110; z++) level().m_46597_(new BlockPos(-7201, 66, z), Blocks.f_50440_.m_49966_());
        assertTrue(press(tunnel));
        ticks(5);
        release(tunnel);
        assertEquals(7100.5, tunnel.m_20189_(), 1e-6, "a two-block-high tunnel fits Gojo");
        assertEquals(64.0, tunnel.m_20186_(), 1e-6);
    }

    private static void send(Object msg) { DordaLinNetworking.PACKETHANDLER.sendToServer(msg); }

    private static void pressSlot(int slot) {
        send(new SlotKeyStatePacket(slot, true));
        send(new SlotKeyStatePacket(slot, false));
    }

    private static void select(ServerPlayer p, String name) {
        vars(p).PlayerSelectCurseTechnique = 12;
        vars(p).PlayerSelectCurseTechniqueName = name;
    }

    // Technique role check: Geto's slot holds one cursed spirit by name: another spirit re-registers the slot, the
    // same one (whatever its count) clears it, and pressing the slot names the spirit to release; for any other
    // technique the selection id alone decides.
    @Test
    void getoSlotsTellSpiritsApartByName() {
        ServerPlayer geto = TestSupport.player("getoslot");
        Minecraft.standInBind(geto);
        vars(geto).PlayerCurseTechnique = 18;
        send(new ServerHotkeyButtonsPacket(HotkeyType.SKILL_SLOT_REGISTER_TOGGLE, true));
        select(geto, "Fly Head \u00d72");
        pressSlot(4);
        select(geto, "Rainbow Dragon");
        pressSlot(4);
        assertEquals("Rainbow Dragon", TechniqueSlotStorage.getStoredTechniqueName(geto, 4));
        select(geto, "Rainbow Dragon \u00d73");
        pressSlot(4);
        assertEquals(0, TechniqueSlotStorage.getStoredTechnique(geto, 4));

        select(geto, "Fly Head \u00d72");
        pressSlot(4);
        send(new ServerHotkeyButtonsPacket(HotkeyType.SKILL_SLOT_REGISTER_TOGGLE, true));
        send(new SlotKeyStatePacket(4, true));
        assertEquals("Fly Head", geto.getPersistentData().m_128461_("JJA_GETO_SUMMON_NAME_OVERRIDE"));
        send(new SlotKeyStatePacket(4, false));

        vars(geto).PlayerCurseTechnique = 1;
        send(new ServerHotkeyButtonsPacket(HotkeyType.SKILL_SLOT_REGISTER_TOGGLE, true));
        pressSlot(4);
        send(new ServerHotkeyButtonsPacket(HotkeyType.SKILL_SLOT_REGISTER_TOGGLE, true));
        send(new SlotKeyStatePacket(4, true));
        assertFalse(geto.getPersistentData().m_128441_("JJA_GETO_SUMMON_NAME_OVERRIDE"), "not Geto: no spirit named");
        send(new SlotKeyStatePacket(4, false));
        send(new ServerHotkeyButtonsPacket(HotkeyType.SKILL_SLOT_REGISTER_TOGGLE, true));
        select(geto, "Rainbow Dragon");
        pressSlot(4);
        assertEquals(0, TechniqueSlotStorage.getStoredTechnique(geto, 4), "same id: cleared");
    }
}
