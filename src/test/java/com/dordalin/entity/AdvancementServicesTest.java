package com.dordalin.entity;

import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.server;
import static com.dordalin.entity.PlayerTickServicesTest.award;
import static com.dordalin.entity.PlayerTickServicesTest.done;
import static com.dordalin.entity.PlayerTickServicesTest.vars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.dordalin.entity.capability.DordaLinVariables;
import com.dordalin.system.util.PlayerPersistentData;
import com.dordalin.world.domain.PlayerDomainService;
import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

/** The advancement services and the mod's player variables capability. */
class AdvancementServicesTest {
    private static void tick() {
        server().standInTick();
    }

    private static DordaLinVariables.PlayerVariables cap(ServerPlayer p) {
        return p.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    private static ServerPlayer spirit() {
        ServerPlayer s = player("spirit");
        s.getPersistentData().m_128379_("CursedSpirit", true);
        return s;
    }

    // An addon RCT advancement grants the host's RCT; cursed-spirit ranks set the level and the host grades;
    // Gojo's advancements follow his grades; fame earns the special grades; enough technique use earns the curtain.
    @Test
    void advancementServicesAward() {
        ServerPlayer rct = player("rct");
        award(rct, "dordalin", "rct_auto");
        assertTrue(done(rct, "jujutsucraft", "reverse_cursed_technique_1"));

        ServerPlayer spirit = spirit();
        award(spirit, "dordalin", "cursed_spirit_grade_2");
        assertEquals(9.0, vars(spirit).PlayerLevel);
        assertTrue(done(spirit, "jujutsucraft", "sorcerer_grade_4"));
        assertTrue(done(spirit, "jujutsucraft", "sorcerer_grade_2"));
        assertFalse(done(spirit, "jujutsucraft", "sorcerer_grade_1_semi"));

        ServerPlayer gojo = player("gojo");
        vars(gojo).PlayerCurseTechnique = 2;
        vars(gojo).FlagSixEyes = true;
        award(gojo, "jujutsucraft", "sorcerer_grade_1");
        tick();
        assertTrue(done(gojo, "dordalin", "gojo_levitation"));
        assertFalse(done(gojo, "dordalin", "gojo_teleport"));
        award(gojo, "jujutsucraft", "sorcerer_grade_special");
        award(gojo, "jujutsucraft", "reverse_cursed_technique");
        tick();
        assertTrue(done(gojo, "dordalin", "gojo_teleport"));

        ServerPlayer famous = player("fame");
        vars(famous).PlayerFame = 48000; // 24000 x the default difficulty 2
        award(famous, "jujutsucraft", "fame_special");
        ServerPlayer curtain = player("curtain");
        vars(curtain).PlayerCurseTechnique = 27;
        vars(curtain).PlayerTechniqueUsedNumber = 13; // above 100 x 1.2 / 10
        tick();
        assertTrue(done(famous, "jujutsucraft", "sorcerer_grade_special"));
        assertTrue(done(famous, "dordalin", "sorcerer_grade_special_5"));
        assertEquals(30.0, vars(famous).PlayerLevel);
        assertTrue(done(curtain, "dordalin", "curtain"));
    }

    // Rules: cursed spirits lose the RCT-efficiency advancements (without the host RCT) and earn no sorcerer
    // grades; fame short of a tier and technique use at the threshold earn nothing; Six-Eyes skills are taken back
    // from a player without Six Eyes.
    @Test
    void advancementServiceRules() {
        ServerPlayer spirit = spirit();
        vars(spirit).PlayerFame = 100000;
        award(spirit, "jujutsucraft", "fame_special");
        award(spirit, "dordalin", "choso_rct_efficiency_enhancement");
        assertFalse(done(spirit, "jujutsucraft", "reverse_cursed_technique_1"));
        ServerPlayer almost = player("fame");
        vars(almost).PlayerFame = 15999;
        award(almost, "jujutsucraft", "fame_special");
        ServerPlayer curtain = player("curtain");
        vars(curtain).PlayerCurseTechnique = 27;
        vars(curtain).PlayerTechniqueUsedNumber = 12;
        tick();
        assertFalse(done(spirit, "dordalin", "choso_rct_efficiency_enhancement"));
        assertFalse(done(spirit, "jujutsucraft", "sorcerer_grade_special"));
        assertTrue(done(almost, "jujutsucraft", "sorcerer_grade_special"));
        assertFalse(done(almost, "dordalin", "sorcerer_grade_special_1"));
        assertFalse(done(curtain, "dordalin", "curtain"));

        ServerPlayer plain = player("sixeyes");
        award(plain, "jujutsucraft", "skill_high_speed");
        assertFalse(done(plain, "jujutsucraft", "skill_high_speed"));
        ServerPlayer seer = player("sixeyes");
        vars(seer).FlagSixEyes = true;
        award(seer, "jujutsucraft", "skill_high_speed");
        assertTrue(done(seer, "jujutsucraft", "skill_high_speed"));
    }

    // Every real player gets the variables capability from its saved values; a respawn clones them onto the new
    // player, whose level is resynced from its advancements.
    @Test
    void capabilityAttachedAndClonedAndLevelSyncedOnRespawn() {
        ServerPlayer p = player("cap");
        PlayerPersistentData.setAutoRCT(p, true);
        PlayerPersistentData.syncAndSetCumulativeRCTHeal(p, 120.5);
        PlayerDomainService.syncAndSetDomainUsed(p, 3);
        award(p, "dordalin", "sorcerer_grade_special_2");
        vars(p).PlayerLevel = 1;

        ServerPlayer respawned = server().m_6846_().m_11236_(p, false);
        DordaLinVariables.PlayerVariables cloned = cap(respawned);
        assertTrue(cloned.autoRCT);
        assertEquals(120.5, cloned.cumulativeRCTHeal);
        assertEquals(3, cloned.domainUsed);
        assertEquals(24.0, vars(respawned).PlayerLevel);

        FakePlayer fake = new FakePlayer(server().m_129783_(), new GameProfile(UUID.randomUUID(), "fake"));
        assertFalse(fake.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null).isPresent());
    }
}
