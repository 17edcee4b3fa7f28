package com.dordalin.mixin.de;

import static com.dordalin.TestSupport.inject;
import static com.dordalin.TestSupport.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.dordalin.TestSupport;
import com.dordalin.mixin.DomainTestSupport;
import com.dordalin.network.DomainAnnouncementPacket;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.system.util.MixinCallerContext;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Barrier creation: DomainExpansionCreateBarrierProcedureMixin and its DomainBarrierCreationService. */
class DomainExpansionCreateBarrierProcedureMixinTest {
    private static final Class<?> MIXIN = DomainExpansionCreateBarrierProcedureMixin.class;

    @AfterEach
    void leaveFrame() {
        MixinCallerContext.DOMAIN_CREATE_BARRIER_CURRENT.remove();
    }

    // One build tick of the procedure, each hook called where Mixin places it.
    @Test
    void buildTickSyncsRadiusAnnouncesJumpsToTargetAndRunsEachStep() {
        ServerPlayer p = DomainTestSupport.player("deb");
        ServerLevel level = p.serverLevel();
        CompoundTag data = p.getPersistentData();
        data.m_128347_("select", 1);
        JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(level);
        map.DomainExpansionRadius = 10;
        try {
            // HEAD: the caller frame is pinned, the host radius follows the configured 22, the charge is announced.
            inject(MIXIN, "storeEntity", level, p.m_20185_(), p.m_20186_(), p.m_20189_(), p);
            assertSame(p, MixinCallerContext.DOMAIN_CREATE_BARRIER_CURRENT.get());
            assertEquals(22.0, map.DomainExpansionRadius);
            assertTrue(DordaLinNetworking.PACKETHANDLER.getSentTo(p).stream().anyMatch(m -> m instanceof DomainAnnouncementPacket));
            assertEquals(22.0, invoke(MIXIN, "jja$applyAddonDomainRadius", map));

            // The first +1 of cnt1 records the jump to the build target ceil(max(34, 22 * 2 + 1)) = 45.
            invoke(MIXIN, "redirectPutDoubleForCnt2", data, "cnt1", 1.0);
            assertEquals(1.0, data.m_128459_("cnt1"));
            assertEquals(45.0, data.m_128459_("jja_domain_cnt1_step"));

            // The battle call runs at the target first, then once per remaining step; cnt1 is restored after.
            List<Double> seen = DomainTestSupport.commandsBy(p,
                    () -> invoke(MIXIN, "jja$multiStepDomainExpansionBattle", level, p.m_20185_(), p.m_20186_(), p.m_20189_(), p));
            List<Double> expected = new ArrayList<>(List.of(45.0));
            for (int i = 1; i < 45; i++) expected.add((double) i);
            assertEquals(expected, seen);
            assertEquals(1.0, data.m_128459_("cnt1"));
            assertFalse(data.m_128441_("jja_domain_cnt1_step"));

            // Without the tweaks mod's duration the domain effect is infinite; other effects keep theirs.
            MobEffectInstance de = (MobEffectInstance) invoke(MIXIN, "jja$infiniteDomainExpansionEffect",
                    JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1200, 0, false, false);
            assertEquals(-1, de.m_19557_());
            MobEffectInstance other = (MobEffectInstance) invoke(MIXIN, "jja$infiniteDomainExpansionEffectWithIcon",
                    MobEffects.f_19597_, 1200, 2, false, false, true);
            assertEquals(1200, other.m_19557_());
            assertEquals(2, other.m_19564_());

            // RETURN clears the frame.
            inject(MIXIN, "jja$onReturnCleanupAndParticles", level, p.m_20185_(), p.m_20186_(), p.m_20189_(), p);
            assertNull(MixinCallerContext.DOMAIN_CREATE_BARRIER_CURRENT.get());
        } finally {
            map.DomainExpansionRadius = 22;
        }
    }

    // cnt3 charge pacing, cnt2 (open barrier) protection and forcing, writes outside a frame.
    @Test
    void putDoubleRulesPaceChargeAndKeepOpenBarrier() {
        ServerPlayer p = DomainTestSupport.player("dep");
        CompoundTag data = p.getPersistentData();
        ServerLevel level = p.serverLevel();

        // Outside a create-barrier frame every write goes through untouched.
        invoke(MIXIN, "redirectPutDoubleForCnt2", data, "cnt3", 9.0);
        assertEquals(9.0, data.m_128459_("cnt3"));
        data.m_128347_("cnt3", 5);

        MixinCallerContext.DOMAIN_CREATE_BARRIER_CURRENT.set(p);
        TestSupport.server().standInTick();
        invoke(MIXIN, "redirectPutDoubleForCnt2", data, "cnt3", 8.0);
        assertEquals(6.0, data.m_128459_("cnt3"));             // at most +1
        invoke(MIXIN, "redirectPutDoubleForCnt2", data, "cnt3", 7.0);
        assertEquals(6.0, data.m_128459_("cnt3"));             // once per tick
        TestSupport.server().standInTick();
        invoke(MIXIN, "redirectPutDoubleForCnt2", data, "cnt3", 7.0);
        assertEquals(7.0, data.m_128459_("cnt3"));
        data.m_128347_("cnt3", 20);
        TestSupport.server().standInTick();
        invoke(MIXIN, "redirectPutDoubleForCnt2", data, "cnt3", 0.0);
        assertEquals(20.0, data.m_128459_("cnt3"));            // charged stays charged

        // cnt2 resets are written for an ordinary player ...
        data.m_128347_("cnt2", 1);
        invoke(MIXIN, "redirectPutDoubleForCnt2", data, "cnt2", 0.0);
        assertEquals(0.0, data.m_128459_("cnt2"));
        // ... HEAD forces cnt2 = 1 for an open-barrier master before the build (not while sneaking) ...
        DomainTestSupport.grant(p, "jujutsucraft", "mastery_open_barrier_type_domain");
        p.m_20260_(true);
        inject(MIXIN, "storeEntity", level, 0.0, 0.0, 0.0, p);
        assertEquals(0.0, data.m_128459_("cnt2"));
        p.m_20260_(false);
        inject(MIXIN, "storeEntity", level, 0.0, 0.0, 0.0, p);
        assertEquals(1.0, data.m_128459_("cnt2"));
        // ... and the procedure's reset is swallowed for them.
        invoke(MIXIN, "redirectPutDoubleForCnt2", data, "cnt2", 0.0);
        assertEquals(1.0, data.m_128459_("cnt2"));
    }

    // The cancel refund is skipped while uncharged unless Z is held; TAIL forces cnt2 for privileged open barriers.
    @Test
    void refundAndForcedOpenBarrierRules() {
        ServerPlayer p = DomainTestSupport.player("der");
        CompoundTag data = p.getPersistentData();
        JujutsucraftModVariables.PlayerVariables vars = new JujutsucraftModVariables.PlayerVariables();
        MixinCallerContext.DOMAIN_CREATE_BARRIER_CURRENT.set(p);
        data.m_128347_("cnt3", 10);
        invoke(MIXIN, "jja$skipCancelRefund", vars, 75.0);
        assertEquals(0.0, vars.PlayerCursePowerChange);
        data.m_128379_("PRESS_Z", true);
        invoke(MIXIN, "jja$skipCancelRefund", vars, 75.0);
        assertEquals(75.0, vars.PlayerCursePowerChange);

        LivingEntity mob = DomainTestSupport.mob(p.m_20185_(), 64, 50);
        CompoundTag m = mob.getPersistentData();
        m.m_128347_("select", 1);
        m.m_128347_("cnt1", 34);
        inject(MIXIN, "jja$forceCnt2OnCnt1Threshold", mob.m_9236_(), 0.0, 0.0, 0.0, mob);
        assertEquals(0.0, m.m_128459_("cnt2"));                 // not privileged
        DomainTestSupport.effect(mob, JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 0);
        m.m_128347_("cnt1", 4);
        DomainTestSupport.effect(mob, JujutsucraftModMobEffects.ZONE.get(), 0);
        inject(MIXIN, "jja$forceCnt2OnCnt1Threshold", mob.m_9236_(), 0.0, 0.0, 0.0, mob);
        assertEquals(0.0, m.m_128459_("cnt2"));                 // Zone only moves the threshold to exactly 3
        m.m_128347_("cnt1", 3);
        inject(MIXIN, "jja$forceCnt2OnCnt1Threshold", mob.m_9236_(), 0.0, 0.0, 0.0, mob);
        assertEquals(1.0, m.m_128459_("cnt2"));
    }

    // Entities buried near the caster rise to free space; a failing entity list becomes empty; one step calls once.
    @Test
    void pushUpListAndSingleStepRules() {
        ServerPlayer p = DomainTestSupport.player("des");
        ServerLevel level = p.serverLevel();
        LivingEntity buried = DomainTestSupport.mob(p.m_20185_() + 3, 64, p.m_20189_());
        level.m_7731_(BlockPos.m_274561_(buried.m_20185_(), 64, buried.m_20189_()), Blocks.f_50440_.m_49966_(), 3);
        level.m_7731_(BlockPos.m_274561_(buried.m_20185_(), 65, buried.m_20189_()), Blocks.f_50440_.m_49966_(), 3);
        inject(MIXIN, "jja$verticalSafetyOnlyDuringDomainCreation", level, 0.0, 0.0, 0.0, p);
        assertEquals(66.0, buried.m_20186_());
        assertEquals(64.0, p.m_20186_());

        assertEquals(List.of(1, 2), invoke(MIXIN, "jja$disableDomainCreationPushAway", Stream.of(1, 2)));
        Stream<Integer> failing = Stream.of(1).map(i -> { throw new IllegalStateException("boom"); });
        assertEquals(List.of(), invoke(MIXIN, "jja$disableDomainCreationPushAway", failing));

        p.getPersistentData().m_128347_("cnt1", 7);
        List<Double> seen = DomainTestSupport.commandsBy(p,
                () -> invoke(MIXIN, "jja$multiStepDomainExpansionBattle", level, 0.0, 0.0, 0.0, p));
        assertEquals(List.of(7.0), seen);
    }
}
