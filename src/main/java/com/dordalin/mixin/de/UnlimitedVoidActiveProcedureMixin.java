/*
 * Makes the procedure's execute use a configured, entity-dependent domain radius, speeds up its
 * particle generator in proportion to that radius, and stops it from giving the brain-damage
 * effect to entities tagged CursedSpirit. A thread-local, set at the head of execute and cleared
 * at its return, carries the casting entity to the radius redirect and the particle hook, which
 * receive no entity of their own. Every effect the procedure adds passes through the last
 * redirect, but only brain damage on tagged entities is blocked.
 */
package com.dordalin.mixin.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.dordalin.util.OpenBarrierDomainAutoAttackRange;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.UnlimitedVoidActiveProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts MapVariables.DomainExpansionRadius reads to apply perk-aware expansion,
 * scales the particle speed with the radius and keeps brain damage off cursed spirits.
 */
@Mixin(value = UnlimitedVoidActiveProcedure.class, priority = 900)
public class UnlimitedVoidActiveProcedureMixin {

    /**
     * Holds the caster only for the length of one execute call on this thread.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.remove();
    }

    /**
     * The vars argument is ignored, so every read of the field in execute gets this value instead
     * of the radius saved with the world.
     */
    @Redirect(method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"), remap = false)
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        return OpenBarrierDomainAutoAttackRange
                .expandRadiusIfOpenBarrier(DordaLinConfigs.getDomainExpansionRadius(), CURRENT_ENTITY.get());
    }

    /**
     * Scales the speed argument (index 4) of ParticleGeneratorProcedure.execute
     * by the perk-aware radius relative to a reference radius of 22.
     */
    @ModifyArg(method = "execute", at = @At(value = "INVOKE", target = "Lnet/mcreator/jujutsucraft/procedures/ParticleGeneratorProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDDDDDDDLjava/lang/String;)V"), index = 4, require = 0, remap = false)
    private static double jja$scaleUnlimitedVoidParticleSpeed(double speed) {
        Entity entity = CURRENT_ENTITY.get();
        // Computed the same way as the radius redirect, so particle speed follows the radius the
        // domain actually uses.
        double currentRadius = OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(
                DordaLinConfigs.getDomainExpansionRadius(), entity);
        // Example: a radius of 33 gives 33 / 22 = 1.5, so a speed of 0.2 becomes 0.3; a radius of
        // exactly 22 leaves the speed as it was, and a radius of 0 makes it 0.
        double factor = currentRadius / 22.0D;
        return speed * factor;
    }

    /**
     * Prevents this procedure from applying brain damage to entities marked
     * as "CursedSpirit" in their persistent data.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"), remap = false)
    private static boolean jja$skipBrainDamageForCursedSpirit(LivingEntity living,
            MobEffectInstance effect) {
        try {
            MobEffect brain = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
            // Returning false tells the caller the effect was not applied; other effects, and
            // brain damage on untagged entities, go on to the original call below.
            if (brain != null
                && effect != null
                && effect.m_19544_() == brain
                && living != null
                && living.getPersistentData().m_128471_("CursedSpirit")) {
                // skip adding brain damage to Cursed Spirits
                return false;
            }
        } catch (Throwable t) {
            // fail-open on any exception: fall through to the original effect application
            DordaLinConstants.LOGGER.debug("skipBrainDamageForCursedSpirit: check failed", t);
        }
        // A null entity or effect yields false without making the call.
        return living != null && effect != null
                ? living.m_7292_(effect)
                : false;
    }
}
