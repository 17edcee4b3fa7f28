/*
 * Runs the Hollow Purple chant hook's seed path directly. Two technique-2 players each get one
 * seed emitter, placed in a distant spot of the shared level. The caster's chant counters and
 * Strength are set, then the hook's seed handler and its cleanup are called in that order. The
 * test expects exactly one Purple at the caster's seed and the other owner's emitter still
 * registered. The finally block removes both owners' emitters from the shared singleton service so
 * that later tests start without them.
 */
package com.dordalin.entity.ct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.dordalin.TestSupport;
import com.dordalin.mixin.entity.ct.HollowPurpleProcedureMixin;

import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The Hollow Purple seeds Blue and Red leave, as the Purple chant's hook detonates them. */
class HollowPurpleSeedRulesTest {
    /**
     * All seeds and Purple lookups use this one level of the shared server.
     */
    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    /**
     * Puts the player at (x, 64, -9000.5) and adds an emitter at (x, 65, -8994.5), six blocks
     * further along z; the trailing addEmitter arguments are passed as given.
     */
    private static ServerPlayer gojoWithSeed(double x) {
        ServerPlayer gojo = TestSupport.player("seed");
        gojo.m_6021_(x, 64, -9000.5);
        gojo.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null).PlayerCurseTechnique = 2;
        HollowPurpleSeedService.instance().addEmitter(level(), gojo, x, 65, -8994.5, 1000, 0, 5);
        return gojo;
    }

    // Hollow Purple seeds: releasing the full chant detonates the caster's own seed only, into a Purple of 400 health
    // plus 40 for each Strength amplifier (amplifier 2 gives 480).
    @Test
    void chantDetonatesOnlyTheCastersSeedScaledByStrength() {
        ServerPlayer gojo = gojoWithSeed(-9000.5);
        // A second owner 100 blocks away on x whose seed must survive the caster's chant.
        ServerPlayer other = gojoWithSeed(-9100.5);
        try {
            // Strength amplifier 2 should give a Purple of 400 + 40 x 2 = 480 health.
            gojo.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 2));
            gojo.getPersistentData().m_128347_("cnt1", 40);
            gojo.getPersistentData().m_128347_("cnt6", 4);
            // A cancelled callback means the original procedure body is skipped and the seed path
            // handles the chant.
            assertTrue(TestSupport.inject(HollowPurpleProcedureMixin.class, "jja$handleSeedModeAndContext", level(), 0.0, 0.0, 0.0, gojo)
                    .isCancelled());
            TestSupport.inject(HollowPurpleProcedureMixin.class, "jja$cleanupContext", level(), 0.0, 0.0, 0.0, gojo);
            // A box around the caster's seed at (-9000.5, 65, -8994.5), which leaves out the other
            // owner's seed.
            List<PurpleEntity> purple = level().m_45976_(PurpleEntity.class, new AABB(-9001, 64, -8996, -9000, 66, -8993));
            assertEquals(1, purple.size());
            assertEquals(480.0F, purple.get(0).m_21223_(), 1e-3);
            assertTrue(HollowPurpleSeedService.instance().hasEmitterForOwner(other));
            // Removes the Purple so it does not linger in the shared level.
            purple.get(0).m_146870_();
        } finally {
            HollowPurpleSeedService.instance().removeEmittersForOwner(other);
            HollowPurpleSeedService.instance().removeEmittersForOwner(gojo);
        }
    }
}
