package com.dordalin.mixin.event.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.mixin.DomainTestSupport;
import com.dordalin.event.key.TechniqueSlotStorage;
import com.dordalin.mixin.entity.effect.InstantSpiritBodyofDistortedKillingEffectEffectExpiresProcedureMixin;
import com.dordalin.mixin.entity.effect.InstantSpiritBodyofDistortedKillingProcedureMixin;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** The technique keys (change, start released, use main skill) and the slot sync of the instant spirit body. */
class TechniqueKeyMixinsTest {
    private static final Class<?> CHANGE = KeyChangeTechniqueOnKeyPressedProcedureMixin.class;
    private static final String ADDON = "dordalin$injectAddonSelections";

    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    private static JujutsucraftModVariables.PlayerVariables vars(Player p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    private static ServerPlayer player(String prefix, double technique, double select) {
        ServerPlayer p = TestSupport.player(prefix);
        vars(p).PlayerCurseTechnique = technique;
        vars(p).PlayerSelectCurseTechnique = select;
        return p;
    }

    /** The key 3/4 procedures' HEAD with the technique and selection the host passes. */
    private static boolean nextAddon(Class<?> mixin, ServerPlayer p, double technique, double select) {
        return TestSupport.inject(mixin, ADDON, level(), 0.0, 0.0, 0.0, p, technique, select).isCancelled();
    }

    // Key change, covers KeyChangeTechniqueOnKeyPressed, ...3 and ...4: when the next selection (back while
    // sneaking) is an addon one, it is decided with its name, no cost and passive, and the host's step is cancelled;
    // after a host step the client gets the technique slots.
    @Test
    void changeKeyStopsOnAddonSelections() {
        ServerPlayer nobara = player("mx4change", 34, 4);
        assertTrue(TestSupport.inject(CHANGE, ADDON, level(), 0.0, 0.0, 0.0, nobara).isCancelled());
        assertEquals(5, vars(nobara).PlayerSelectCurseTechnique);
        assertEquals("jja.ct.nobara_nail_refill", vars(nobara).PlayerSelectCurseTechniqueName);
        assertEquals(0, vars(nobara).PlayerSelectCurseTechniqueCost);
        assertTrue(vars(nobara).PassiveTechnique);
        vars(nobara).PlayerSelectCurseTechnique = 6;
        nobara.m_20260_(true);
        assertTrue(TestSupport.inject(CHANGE, ADDON, level(), 0.0, 0.0, 0.0, nobara).isCancelled());
        assertEquals(5, vars(nobara).PlayerSelectCurseTechnique);
        nobara.m_20260_(false);
        assertFalse(TestSupport.inject(CHANGE, ADDON, level(), 0.0, 0.0, 0.0, nobara).isCancelled(), "6 is the host's");

        ServerPlayer kashimo = player("mx4change3", 7, 0);
        assertTrue(nextAddon(KeyChangeTechniqueOnKeyPressed3ProcedureMixin.class, kashimo, 7, 11));
        assertEquals("jja.ct.kashimo_nyoi_recall", vars(kashimo).PlayerSelectCurseTechniqueName);
        assertTrue(nextAddon(KeyChangeTechniqueOnKeyPressed4ProcedureMixin.class, kashimo, 7, 11));
        assertFalse(nextAddon(KeyChangeTechniqueOnKeyPressed4ProcedureMixin.class, kashimo, 7, 12), "15 is the host's");

        LocalPlayer client = Minecraft.standInBind(nobara);
        try {
            TechniqueSlotStorage.setStoredTechnique(nobara, 2, 3405, "Nails");
            TestSupport.inject(CHANGE, "dordalin$syncTechniqueScopedSlots", level(), 0.0, 0.0, 0.0, nobara);
            assertEquals(3405, TechniqueSlotStorage.getStoredTechnique(client, 2));
        } finally {
            Minecraft.standInUnbind();
        }
    }

    // Rules (addon selection walk): the walk passes slots that are neither shared nor the host's and stops empty on
    // the host's; Gojo's teleport needs Six Eyes and its advancement (or creative); Geto's 11-13 are the host's only
    // where a stored spirit sits (13: the one after the current one).
    @Test
    void addonSelectionWalkRules() {
        Class<?> key = KeyChangeTechniqueOnKeyPressed3ProcedureMixin.class;
        ServerPlayer gojo = player("mx4walk", 2, 0);
        assertFalse(nextAddon(key, gojo, 2, 9), "10-14 are passed, 15 is the host's");
        vars(gojo).FlagSixEyes = true;
        assertFalse(nextAddon(key, gojo, 2, 9), "teleport not mastered");
        DomainTestSupport.grant(gojo, "dordalin", "gojo_teleport");
        assertTrue(nextAddon(key, gojo, 2, 9));
        assertEquals("jja.ct.gojo_teleport", vars(gojo).PlayerSelectCurseTechniqueName);
        ServerPlayer creative = player("mx4walkc", 2, 0);
        creative.f_8941_.m_143473_(GameType.CREATIVE);
        assertTrue(nextAddon(key, creative, 2, 12));

        ServerPlayer geto = player("mx4walkg", 18, 0);
        assertTrue(nextAddon(key, geto, 18, 11), "no stored spirits: 11-13 are passed");
        for (int i = 1; i <= 2; i++) {
            geto.getPersistentData().m_128347_("data_cursed_spirit_manipulation" + i, 64 + i);
            geto.getPersistentData().m_128359_("data_cursed_spirit_manipulation" + i + "_name", "Spirit" + i);
        }
        vars(geto).PlayerSelectCurseTechniqueName = "Spirit1 ×1";
        assertFalse(nextAddon(key, geto, 18, 13), "13 is the spirit after Spirit1");
        vars(geto).PlayerSelectCurseTechniqueName = "Spirit2 ×1";
        assertTrue(nextAddon(key, geto, 18, 13), "no spirit after Spirit2");
    }

    // Key released: releasing the technique key ends Gojo's teleport charge, turns off the Infinity of a Gojo
    // without Six Eyes (flag, skill and effect, with a message) and clears the pressed slot and the Geto summon name.
    @Test
    void releasingTheKeyClearsTheHeldState() {
        ServerPlayer gojo = player("mx4release", 2, 5);
        gojo.getPersistentData().m_128379_("JJA_GOJO_TELEPORT_CHARGING", true);
        gojo.getPersistentData().m_128379_("infinity", true);
        gojo.getPersistentData().m_128347_("skill", 205);
        gojo.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), 1000, 0));
        gojo.getPersistentData().m_128359_("JJA_GETO_SUMMON_NAME_OVERRIDE", "Spirit");
        PlayerPersistentData.setInt(gojo, "slot_key_pressed_slot", 4);
        TestSupport.inject(KeyStartTechniqueOnKeyReleasedProcedureMixin.class, "jja$onKeyReleased", gojo);
        assertFalse(gojo.getPersistentData().m_128471_("JJA_GOJO_TELEPORT_CHARGING"));
        assertFalse(gojo.getPersistentData().m_128471_("infinity"));
        assertEquals(0, gojo.getPersistentData().m_128459_("skill"));
        assertFalse(gojo.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get()));
        assertTrue(gojo.standInMessages().get(gojo.standInMessages().size() - 1).getString().endsWith(": false"));
        assertFalse(gojo.getPersistentData().m_128441_("JJA_GETO_SUMMON_NAME_OVERRIDE"));
        assertEquals(-1, PlayerPersistentData.getInt(gojo, "slot_key_pressed_slot"));

        vars(gojo).FlagSixEyes = true;
        gojo.getPersistentData().m_128379_("infinity", true);
        TestSupport.inject(KeyStartTechniqueOnKeyReleasedProcedureMixin.class, "jja$onKeyReleased", gojo);
        assertTrue(gojo.getPersistentData().m_128471_("infinity"), "with Six Eyes Infinity stays");
    }

    // Use main skill: a pressed technique slot replaces the host's selection with the stored technique's last two
    // digits (20 becomes 21 during a domain expansion); Okkotsu's 10 becomes 19 while his Rika is present.
    @Test
    void mainSkillUsesThePressedSlot() {
        Class<?> mixin = KeyUseMainSkillOnKeyPressedProcedureMixin.class;
        ServerPlayer p = player("mx4main", 1, 3);
        java.util.function.DoubleUnaryOperator select =
                s -> (double) TestSupport.invoke(mixin, "modifySelect", s, level(), 0.0, 0.0, 0.0, p);
        assertEquals(3.0, select.applyAsDouble(3));
        TechniqueSlotStorage.setStoredTechnique(p, 4, 106, "Cleave");
        PlayerPersistentData.setInt(p, "slot_key_pressed_slot", 4);
        assertEquals(3.0, select.applyAsDouble(3), "slot stored but not pressed now");
        PlayerPersistentData.setBoolean(p, "PRESS_SLOT_4", true);
        assertEquals(6.0, select.applyAsDouble(3));
        TechniqueSlotStorage.setStoredTechnique(p, 4, 120, "Domain");
        assertEquals(20.0, select.applyAsDouble(3));
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1000, 0));
        assertEquals(21.0, select.applyAsDouble(3));
        PlayerPersistentData.setInt(p, "slot_key_pressed_slot", -1);
        assertEquals(3.0, select.applyAsDouble(3));

        ServerPlayer okkotsu = player("mx4rika", 5, 10);
        java.util.function.DoubleUnaryOperator rika =
                s -> (double) TestSupport.invoke(mixin, "modifySelect", s, level(), 0.0, 0.0, 0.0, okkotsu);
        assertEquals(10.0, rika.applyAsDouble(10));
        Entity r = JujutsucraftModEntities.RIKA.get().m_20615_(level());
        level().m_7967_(r);
        okkotsu.getPersistentData().m_128359_("RIKA_UUID", r.m_20149_());
        assertEquals(19.0, rika.applyAsDouble(10));
        assertEquals(9.0, rika.applyAsDouble(9));
        r.m_146870_();
    }

    // Instant spirit body, covers its activation and its expiry: both send the player's technique slots to their
    // client, as the body's techniques change the slots' meaning.
    @Test
    void instantSpiritBodySyncsTheSlots() {
        ServerPlayer p = player("mx4body", 15, 0);
        LocalPlayer client = Minecraft.standInBind(p);
        try {
            TechniqueSlotStorage.setStoredTechnique(p, 1, 1507, "Body");
            TestSupport.inject(InstantSpiritBodyofDistortedKillingProcedureMixin.class, "dordalin$syncTechniqueSlots", level(), 0.0, 0.0, 0.0, p);
            assertEquals(1507, TechniqueSlotStorage.getStoredTechnique(client, 1));
            TechniqueSlotStorage.setStoredTechnique(p, 1, 1508, "Other");
            TestSupport.inject(InstantSpiritBodyofDistortedKillingEffectEffectExpiresProcedureMixin.class,
                    "dordalin$syncTechniqueSlotsOnExpire", level(), 0.0, 0.0, 0.0, p, 0.0);
            assertEquals(1508, TechniqueSlotStorage.getStoredTechnique(client, 1));
        } finally {
            Minecraft.standInUnbind();
        }
    }
}
