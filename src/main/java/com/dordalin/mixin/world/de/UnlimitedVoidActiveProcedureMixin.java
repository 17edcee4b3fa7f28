/*
 * Adjusts UnlimitedVoidActiveProcedure.execute. Domain radius reads are replaced with the
 * configured radius. Particle speed passed to ParticleGeneratorProcedure is scaled by the
 * configured radius relative to 22. Applying the brain_damage effect is skipped for targets marked
 * CursedSpirit. HEAD and RETURN injections keep the caster in a thread-local for the length of the
 * call.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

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
 * Priority 900 places this mixin before default-priority (1000) mixins targeting the same class.
 */
@Mixin(value = UnlimitedVoidActiveProcedure.class, priority = 900)
public class UnlimitedVoidActiveProcedureMixin {
    /**
     * Set at HEAD and removed at RETURN, so the value is present only while execute runs on this
     * thread.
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

    // Targeted redirect: only the DomainExpansionRadius field read is replaced — pure value substitution.
    @Redirect(method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"), remap = false, require = 0)
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // Replaces the per-world field with one configured value; the MapVariables argument goes
        // unused.
        return DordaLinConfigs.getDomainExpansionRadius();
    }

    /**
     * Rewrites argument 4 of every ParticleGeneratorProcedure call in execute. The descriptor and
     * index 4 have to match the target signature.
     */
    @ModifyArg(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/ParticleGeneratorProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDDDDDDDDLjava/lang/String;)V"
            ),
            index = 4,
            require = 0,
            remap = false
    )
    private static double jja$scaleUnlimitedVoidParticleSpeed(double speed) {
        // The scale is radius / 22, so a configured radius of 22 leaves speed unchanged. For
        // example, radius 33 turns speed 0.2 into 0.3, and a radius of 0 makes every particle
        // speed 0.
        double radius = DordaLinConfigs.getDomainExpansionRadius();
        double factor = radius / 22.0;
        return speed * factor;
    }

    /** Skips {@code brain_damage} for entities tagged {@code CursedSpirit}; every other effect goes to the original {@code addEffect}. */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"
            ),
            remap = false
    )
    private static boolean jja$skipBrainDamageForCursedSpirit(LivingEntity living, MobEffectInstance effect) {
        try {
            // The effect is compared by reference with the registered brain_damage object; any
            // other effect skips the check.
            MobEffect brain = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
            if (brain != null && effect != null && effect.m_19544_() == brain) {
                // A true CursedSpirit flag in persistent data makes the call report false, as
                // though the effect was not added.
                if (living != null && living.getPersistentData().m_128471_("CursedSpirit")) {
                    return false;
                }
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug(
                    "skipBrainDamageForCursedSpirit: check failed", t);
        }
        // A null target or effect yields false without calling addEffect. Unlike the other
        // redirects here, this one does not set require = 0.
        return living != null && effect != null && living.m_7292_(effect);
    }
}
