/*
 * Checks the combat mixins by calling their handlers directly, outside the host procedures. The
 * Black Flash checks first run RangeAttack's storeEntity injector so the handlers have an
 * attacker, and finish with cleanupEntity, after which the handlers return the host's values. Game
 * rules and difficulty changed on the shared server are restored in finally blocks. The guard
 * tests change persistent-data flags, effects, tick counts and advancements on fresh players, then
 * check whether the injector cancels or which effects the player ends up with.
 */
package com.dordalin.mixin.entity.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.entity.effect.ComboBlackFlashContext;
import com.dordalin.mixin.DomainTestSupport;
import com.dordalin.system.init.DordaLinGameRules;
import com.dordalin.system.init.DordaLinModMobEffects;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import org.junit.jupiter.api.Test;

/** Black Flash (RangeAttack, AttackContinue), damage fix, and guard (StartGuard, GuardEffect*) hooks. */
class CombatMixinsTest {
    private static final Class<?> RANGE = RangeAttackProcedureMixin.class;

    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    private static JujutsucraftModVariables.PlayerVariables vars(Player p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /**
     * Runs a HEAD/RETURN injector with the entity's own position, matching procedures whose
     * arguments are (world, x, y, z, entity).
     */
    private static void at(Class<?> mixin, String injector, Entity e) {
        TestSupport.inject(mixin, injector, level(), e.m_20185_(), e.m_20186_(), e.m_20189_(), e);
    }

    // Black Flash: with the innate BF rule the 0.998 threshold is bfRate less landed hits damped by difficulty (Maki
    // and rates outside 992..999 keep it), Itadori rolls 3 lower; a Zone counts a landed hit and stacks a level higher.
    @Test
    void blackFlashThresholdRollAndZoneStacking() {
        ServerPlayer p = TestSupport.player("mx5bf");
        // Difficulty and the innate rule are saved so the finally block can restore the shared
        // server's settings.
        GameRules.IntegerValue difficulty = level().m_46469_().m_46170_(JujutsucraftModGameRules.JUJUTSUUPGRADEDIFFICULTY);
        int savedDifficulty = difficulty.m_46288_();
        GameRules.BooleanValue innate = level().m_46469_().m_46170_(DordaLinGameRules.INNATE_BF_TALENT);
        boolean savedInnate = innate.m_46223_();
        MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
        try {
            // Difficulty 10, 10 landed hits and rate 999 give the 0.994 threshold checked below;
            // technique 21 is the case that rolls 3 lower.
            difficulty.m_151489_(10, TestSupport.server());
            innate.m_46246_(false, TestSupport.server());
            PlayerPersistentData.setBfRate(p, 999);
            PlayerPersistentData.addBfLanded(p, 10);
            vars(p).PlayerCurseTechnique = 21;
            // storeEntity records p as the attacker; without it the handlers return the host's
            // numbers, as the last assertion after cleanupEntity shows.
            at(RANGE, "storeEntity", p);
            assertEquals(0.998, TestSupport.invoke(RANGE, "modifyBlackFlashThreshold", 0.998), "rule off");
            assertEquals(10L, TestSupport.invoke(RANGE, "redirectMathRoundForBlackFlash", 10.4), "rule off");

            innate.m_46246_(true, TestSupport.server());
            assertEquals(0.994, (double) TestSupport.invoke(RANGE, "modifyBlackFlashThreshold", 0.998), 1e-9);
            // 10.4 rounds to 10, and 3 less gives 7; for 2.0 the result would be -1, so it is
            // floored at 0.
            assertEquals(7L, TestSupport.invoke(RANGE, "redirectMathRoundForBlackFlash", 10.4));
            assertEquals(0L, TestSupport.invoke(RANGE, "redirectMathRoundForBlackFlash", 2.0), "floored at 0");
            PlayerPersistentData.setBfRate(p, 1000);
            // Rate 1000 lies outside 992..999, so the threshold stays at 0.998.
            assertEquals(0.998, TestSupport.invoke(RANGE, "modifyBlackFlashThreshold", 0.998), "rate out of range");
            PlayerPersistentData.setBfRate(p, 995);
            // Second technique -1 with SecondTechnique set is the Maki case; rate 995 is in range,
            // so Maki alone is what keeps the threshold.
            vars(p).PlayerCurseTechnique2 = -1;
            vars(p).SecondTechnique = true;
            assertEquals(0.998, TestSupport.invoke(RANGE, "modifyBlackFlashThreshold", 0.998), "Maki keeps the threshold");

            String add = "redirectAddEffectAndAddBlackFlash";
            int landed = PlayerPersistentData.getBfLanded(p);
            // A Zone requested at amplifier 3 for 200 ticks lands as level 0 with 6000 ticks, so
            // the redirect replaces both values.
            TestSupport.invoke(RANGE, add, p, new MobEffectInstance(zone, 200, 3, false, false));
            assertEquals(6000, p.m_21124_(zone).m_19557_(), "a first Zone: level 0");
            // Two more Zones raise the level to 2 and cut the duration to 1500; each Zone added
            // also counts as a landed hit.
            TestSupport.invoke(RANGE, add, p, new MobEffectInstance(zone, 200, 0, false, false));
            TestSupport.invoke(RANGE, add, p, new MobEffectInstance(zone, 200, 0, false, false));
            assertEquals(2, p.m_21124_(zone).m_19564_());
            assertEquals(1500, p.m_21124_(zone).m_19557_());
            MobEffect guard = JujutsucraftModMobEffects.GUARD.get();
            // A non-Zone effect passes through unchanged and is not counted, so landed rises by
            // exactly the three Zones.
            TestSupport.invoke(RANGE, add, p, new MobEffectInstance(guard, 30, 1));
            assertEquals(30, p.m_21124_(guard).m_19557_(), "other effects pass unchanged");
            assertEquals(landed + 3, PlayerPersistentData.getBfLanded(p));

            at(RANGE, "cleanupEntity", p);
            // Clearing the second technique undoes the Maki setup, so only the missing attacker
            // explains the unchanged roll.
            vars(p).PlayerCurseTechnique2 = 0;
            assertEquals(10L, TestSupport.invoke(RANGE, "redirectMathRoundForBlackFlash", 10.4), "no attacker after RETURN");
        } finally {
            // cleanupEntity runs again in finally so a failed assertion cannot leave p stored as
            // the attacker.
            at(RANGE, "cleanupEntity", p);
            difficulty.m_151489_(savedDifficulty, TestSupport.server());
            innate.m_46246_(savedInnate, TestSupport.server());
        }
    }

    // Black Flash: AttackContinueProcedure marks its run as a barrage from HEAD to RETURN.
    @Test
    void barrageMarkCoversOneAttackContinue() {
        ServerPlayer p = TestSupport.player("mx5barrage");
        Class<?> mixin = AttackContinueProcedureMixin.class;
        // The barrage mark is read through a static context: the HEAD injector sets it and the
        // RETURN injector clears it.
        TestSupport.inject(mixin, "jja$enterBarrageAttack", level(), p);
        assertTrue(ComboBlackFlashContext.isInBarrageAttack());
        TestSupport.inject(mixin, "jja$exitBarrageAttack", level(), p);
        assertFalse(ComboBlackFlashContext.isInBarrageAttack());
    }

    // Damage fix and Black Flash constants: the Zone damage multiplier (1.2 + 0.1 a level) becomes 1.0; Zone adds no
    // Black Flash chance; Brain Damage no longer lengthens the Zone.
    @Test
    void zoneConstantsAreNeutral() {
        // Each handler replaces one host constant: 1.2 and 0.1 become 1.0 and 0.0, so Zone damage
        // stays 1.0 at any level; the Zone Black Flash factor 2.0 becomes 1.0 and the Brain Damage
        // extension 2000 becomes 0.
        assertEquals(1.0, TestSupport.invoke(DamageFixProcedureMixin.class, "dordalin$zoneBaseMultiplier", 1.2));
        assertEquals(0.0, TestSupport.invoke(DamageFixProcedureMixin.class, "dordalin$zonePerAmplifier", 0.1));
        assertEquals(1.0, TestSupport.invoke(RANGE, "jja$fixZoneBlackFlashChance", 2.0));
        assertEquals(0, TestSupport.invoke(RANGE, "jja$disableBrainDamageReductionOnBlackFlash", 2000));
    }

    // Guard: no guard while the simple domain key is held; PRESS_M reads false under auto RCT with RCT running.
    @Test
    void startGuardRespectsSimpleDomainAndAutoRct() {
        ServerPlayer p = TestSupport.player("mx5guard");
        Class<?> mixin = StartGuardProcedureMixin.class;
        String cancel = "jja$cancelGuardWhileSimpleDomainHold";
        // Without the simple domain key flag the injector leaves the guard start alone.
        assertFalse(TestSupport.inject(mixin, cancel, level(), p).isCancelled());
        p.getPersistentData().m_128379_("jja_simpleDomainKeyHeld", true);
        assertTrue(TestSupport.inject(mixin, cancel, level(), p).isCancelled());

        p.getPersistentData().m_128379_("PRESS_M", true);
        p.getPersistentData().m_128379_("other", true);
        PlayerPersistentData.setAutoRCT(p, true);
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), 100));
        String read = "redirectGetBooleanForPressM";
        // onExecuteHead captures p for the PRESS_M redirect, and onExecuteReturn in finally
        // releases it.
        TestSupport.inject(mixin, "onExecuteHead", level(), p);
        try {
            // Only PRESS_M is forced false; other keys read their stored value, and PRESS_M reads
            // true again once RCT is removed.
            assertEquals(false, TestSupport.invoke(mixin, read, p.getPersistentData(), "PRESS_M"));
            assertEquals(true, TestSupport.invoke(mixin, read, p.getPersistentData(), "other"));
            p.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
            assertEquals(true, TestSupport.invoke(mixin, read, p.getPersistentData(), "PRESS_M"), "no RCT running");
        } finally {
            TestSupport.inject(mixin, "onExecuteReturn", level(), p);
        }
    }

    // Guard: Megumi (megumi_shadow) guarding in her domain gets Shadow on even ticks; a lost clash strips it.
    @Test
    void megumiGuardingInDomainGetsShadow() {
        ServerPlayer p = TestSupport.player("mx5shadow");
        ServerPlayer other = TestSupport.player("mx5noshadow");
        MobEffect shadow = DordaLinModMobEffects.SHADOW.get();
        MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
        Class<?> mixin = GuardEffectProcedureProcedureMixin.class;
        // The injector gets other as the first entity and p as the second; the assertions show
        // that Shadow is applied to p.
        Runnable guard = () -> TestSupport.inject(mixin, "jja$shadowDuringGuardInDomainExpansion",
                level(), p.m_20185_(), p.m_20186_(), p.m_20189_(), other, p);
        // Technique 6 with an active domain effect sets up the Megumi case; tick 10 is even.
        vars(p).PlayerCurseTechnique = 6;
        p.m_7292_(new MobEffectInstance(domain, 200));
        p.f_19797_ = 10;
        guard.run();
        assertFalse(p.m_21023_(shadow), "without megumi_shadow");
        DomainTestSupport.grant(p, "dordalin", "megumi_shadow");
        guard.run();
        assertEquals(5, p.m_21124_(shadow).m_19557_());

        // Failed marks a lost clash; tick 11 is odd, so that pass changes nothing yet.
        p.getPersistentData().m_128379_("Failed", true);
        p.f_19797_ = 11;
        guard.run();
        assertTrue(p.m_21023_(shadow), "odd ticks do nothing");
        p.f_19797_ = 12;
        guard.run();
        assertFalse(p.m_21023_(shadow), "a clash being lost strips it");
        // A win-until stamp 100 ticks past the current game time counts as a clash being won and
        // outweighs Failed.
        p.getPersistentData().m_128356_("JJA_DOMAIN_CLASH_WIN_UNTIL_TICK", level().m_46467_() + 100);
        guard.run();
        assertTrue(p.m_21023_(shadow), "a clash being won keeps it");
    }

    // Guard: the guard start's Sukuna check also passes for a special-grade player with flag_sukuna.
    @Test
    void guardSukunaCheckAcceptsSpecialGradeVessel() {
        ServerPlayer p = TestSupport.player("mx5vessel");
        MobEffect sukuna = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
        String check = "jja$allowSpecialGradeSukuna";
        Class<?> mixin = GuardEffectStartedappliedProcedureMixin.class;
        // Flag and grade are tested apart: the flag alone, then both, then the grade alone after
        // the flag is cleared.
        vars(p).flag_sukuna = true;
        assertEquals(false, TestSupport.invoke(mixin, check, p, sukuna), "flag alone");
        DomainTestSupport.grant(p, "jujutsucraft", "sorcerer_grade_special");
        assertEquals(true, TestSupport.invoke(mixin, check, p, sukuna));
        // For another effect the handler gives the host's answer, which is false here because p
        // has no Zone.
        assertEquals(false, TestSupport.invoke(mixin, check, p, JujutsucraftModMobEffects.ZONE.get()), "other effects as they are");
        vars(p).flag_sukuna = false;
        assertEquals(false, TestSupport.invoke(mixin, check, p, sukuna), "grade alone");
    }
}
