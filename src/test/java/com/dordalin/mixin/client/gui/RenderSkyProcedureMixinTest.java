/*
 * Checks the open-domain sky hook by calling its injector through injectReturnable with a default
 * return of false. The hook should cancel the host's sky procedure and return true only while the
 * entity's Domain Expansion amplifier is 1 or more. With no effect, or at amplifier 0, the host's
 * sky is kept.
 */
package com.dordalin.mixin.client.gui;

import static com.dordalin.TestSupport.injectReturnable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.mixin.DomainTestSupport;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Open-barrier sky (RenderSkyProcedureMixin): an open domain (amplifier 1 or more) draws the red sky instead of the host's. */
class RenderSkyProcedureMixinTest {
    @Test
    void openDomainReplacesTheSky() {
        // The caster is a mob at the player's x, height 64 and z 0. The player only supplies that
        // x coordinate.
        LivingEntity caster = DomainTestSupport.mob(DomainTestSupport.player("rsk").m_20185_(), 64, 0);
        assertFalse(sky(caster).isCancelled());                                           // no domain
        DomainTestSupport.effect(caster, JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 0);
        assertFalse(sky(caster).isCancelled());                                           // closed domain: host sky
        caster.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        DomainTestSupport.effect(caster, JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1);
        CallbackInfoReturnable<Boolean> open = sky(caster);
        assertTrue(open.isCancelled());
        assertEquals(true, open.getReturnValue());
    }

    private static CallbackInfoReturnable<Boolean> sky(LivingEntity entity) {
        // The null fills the argument slot before the entity. A cancelled callback carries the
        // hook's own return value.
        return injectReturnable(RenderSkyProcedureMixin.class, "jja$applyOpenDomainFog", Boolean.FALSE, null, entity);
    }
}
