/*
 * Tests for the hooks that the mixins attach to the host mod's Jackpot, Prayer Song and stun
 * effect procedures. Each handler is called directly through TestSupport's reflection helpers,
 * with the arguments the woven procedure would pass, on the shared test server's level. Each test
 * first sets up entity state: effects, persistent NBT and attack-target saved data. It then
 * asserts on the handler's return value or on the effects and tags left on the entities. Handlers
 * that read a per-call entity context are bracketed by a store/clear injection pair, and the clear
 * runs in finally so the context does not leak into later tests.
 */
package com.dordalin.mixin.entity.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.mixin.DomainTestSupport;
import com.dordalin.system.util.PlayerPersistentData;
import com.dordalin.world.saveddata.AttackTargetSavedData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Jackpot, Prayer Song and stun: the hooks on the host's effect procedures. */
class EffectTickMixinsTest {
    /**
     * Every handler in this class receives this one level, taken from the server TestSupport
     * keeps.
     */
    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    /**
     * Fires an injector with the level, the entity's three coordinates and the entity itself, the
     * argument shape the context store/clear hooks take.
     */
    private static void at(Class<?> mixin, String injector, Entity e) {
        TestSupport.inject(mixin, injector, level(), e.m_20185_(), e.m_20186_(), e.m_20189_(), e);
    }

    // Jackpot: its start applies no Zone; each Jackpot tick takes 40 ticks off Brain Damage, not rerunning the start.
    @Test
    void jackpotKeepsZoneOffAndShortensBrainDamage() {
        ServerPlayer p = TestSupport.player("mx5jackpot");
        MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
        MobEffect brain = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
        Class<?> start = JackpotEffectStartedappliedProcedureMixin.class;
        // Jackpot must already be active so that the start hook sees it when deciding which
        // applications to let through.
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.JACKPOT.get(), 5000));
        // false means the Zone application is dropped, which the next line confirms; Brain Damage
        // on the line after goes through and is added with duration 100 and amplifier 1.
        assertEquals(false, TestSupport.invoke(start, "jja$skipZoneApplication", p, new MobEffectInstance(zone, 200)));
        assertFalse(p.m_21023_(zone));
        assertEquals(true, TestSupport.invoke(start, "jja$skipZoneApplication", p, new MobEffectInstance(brain, 100, 1)));

        Class<?> tick = JackpotOnEffectActiveTickProcedureMixin.class;
        // Each tick hook takes 40 off the duration and keeps the amplifier: 100 becomes 60, then
        // 20, and the third call would go below zero, so the effect is removed.
        TestSupport.inject(tick, "jja$reduceBrainDamage", level(), p);
        assertEquals(60, p.m_21124_(brain).m_19557_());
        assertEquals(1, p.m_21124_(brain).m_19564_());
        TestSupport.inject(tick, "jja$reduceBrainDamage", level(), p);
        TestSupport.inject(tick, "jja$reduceBrainDamage", level(), p);
        assertFalse(p.m_21023_(brain), "removed at 0");
        // The particle-burst hook runs without re-adding Zone, which would happen if the start
        // procedure ran again.
        TestSupport.invoke(tick, "jja$skipRepeatedParticleBurst", level(), p);
        assertFalse(p.m_21023_(zone), "the start procedure (which applies Zone) is not rerun");
    }

    // Prayer Song: its weakness spares untargeted players and the caster's allies (owned, same friend group).
    @Test
    void prayerSongWeaknessSparesAllies() {
        ServerPlayer caster = DomainTestSupport.player("mx5prayer");
        ServerPlayer friend = TestSupport.player("mx5friend");
        ServerPlayer foe = TestSupport.player("mx5foe");
        double x = caster.m_20185_(), z = caster.m_20189_();
        // The summon counts as an ally only through the caster's UUID string stored under
        // OWNER_UUID.
        LivingEntity summon = DomainTestSupport.mob(x + 2, 64, z);
        summon.getPersistentData().m_128359_("OWNER_UUID", caster.m_20148_().toString());
        LivingEntity grouped = DomainTestSupport.mob(x + 3, 64, z);
        // The caster and the grouped mob share friend_num 7; the hostile mob has neither this tag
        // nor an owner.
        caster.getPersistentData().m_128347_("friend_num", 7);
        grouped.getPersistentData().m_128347_("friend_num", 7);
        LivingEntity hostile = DomainTestSupport.mob(x + 4, 64, z);
        // Marks foe as the caster's attack target, which is what makes a player lose the
        // protection; the finally block resets it.
        AttackTargetSavedData.get(level()).set(caster.m_20148_(), foe.m_20148_(), true);
        Class<?> mixin = PrayerSongOnEffectActiveTickProcedureMixin.class;
        String apply = "jja$skipWeaknessForFriendlyObf";
        // Records the caster as the context the apply hook compares each target against; it is
        // cleared in finally.
        at(mixin, "jja$storeContext", caster);
        try {
            for (LivingEntity e : new LivingEntity[] {friend, foe, summon, grouped, hostile}) {
                TestSupport.invoke(mixin, apply, e, new MobEffectInstance(MobEffects.f_19613_, 20));
            }
            // Fatigue goes through the same hook to show that only the one effect is filtered.
            TestSupport.invoke(mixin, apply, friend, new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), 20));
            assertFalse(friend.m_21023_(MobEffects.f_19613_) || summon.m_21023_(MobEffects.f_19613_) || grouped.m_21023_(MobEffects.f_19613_));
            assertTrue(foe.m_21023_(MobEffects.f_19613_) && hostile.m_21023_(MobEffects.f_19613_), "targeted players, hostile mobs");
            assertTrue(friend.m_21023_(JujutsucraftModMobEffects.FATIGUE.get()), "other effects");
        } finally {
            at(mixin, "jja$clearContext", caster);
            AttackTargetSavedData.get(level()).set(caster.m_20148_(), foe.m_20148_(), false);
        }
    }

    // Stun: during Jackpot, auto RCT or a forming domain, a stun neither resets skill nor applies cursed technique.
    @Test
    void stunSparesJackpotAutoRctAndFormingDomain() {
        ServerPlayer p = TestSupport.player("mx5stun");
        Class<?> mixin = StunOnEffectActiveTickProcedureMixin.class;
        CompoundTag data = p.getPersistentData();
        MobEffect ct = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
        String write = "dordalin$skipSkillResetDuringJackpot";
        String effect = "dordalin$skipCursedTechniqueDuringJackpot";
        // The stun hooks read the stored entity, whose persistent data is the same tag the skill
        // write targets below.
        at(mixin, "dordalin$storeEntity", p);
        try {
            data.m_128347_("skill", 5);
            TestSupport.invoke(mixin, write, data, "skill", -1000.0);
            assertEquals(-1000.0, data.m_128459_("skill"), "a plain stun resets skill");
            // true lets the cursed technique apply; removing it on the next line keeps the later
            // check from seeing a leftover effect.
            assertEquals(true, TestSupport.invoke(mixin, effect, p, new MobEffectInstance(ct, 20)));
            p.m_21195_(ct);

            data.m_128347_("skill", 5);
            // While Jackpot is active, the -1000 write is skipped, so skill stays 5.0 and the
            // cursed technique application returns false.
            p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.JACKPOT.get(), 100));
            TestSupport.invoke(mixin, write, data, "skill", -1000.0);
            assertEquals(5.0, data.m_128459_("skill"), "Jackpot");
            assertEquals(false, TestSupport.invoke(mixin, effect, p, new MobEffectInstance(ct, 20)));
            assertFalse(p.m_21023_(ct));
            // Jackpot is removed so each later case shows that one condition alone also spares
            // skill.
            p.m_21195_(JujutsucraftModMobEffects.JACKPOT.get());

            PlayerPersistentData.setAutoRCT(p, true);
            TestSupport.invoke(mixin, write, data, "skill", -1000.0);
            assertEquals(5.0, data.m_128459_("skill"), "auto RCT");
            PlayerPersistentData.setAutoRCT(p, false);
            // With auto RCT off again, cnt2 set to 3 on the player's data is the state the
            // assertion message calls a forming domain.
            data.m_128347_("cnt2", 3);
            TestSupport.invoke(mixin, write, data, "skill", -1000.0);
            assertEquals(5.0, data.m_128459_("skill"), "domain forming");
        } finally {
            at(mixin, "dordalin$clearEntity", p);
        }
    }
}
