/*
 * Adjusts the per-tick Jackpot procedure. At HEAD it shortens Brain Damage; inside execute, two
 * redirects remove the repeated start-procedure call and recolour the green cursed-energy
 * particles for players. The colour mapping is a private copy of the one in the start-procedure
 * mixin, so a change to one has to be made in the other as well. Both redirects use require = 0
 * and leave execute unchanged when their target is absent.
 */
package com.dordalin.mixin.entity.effect;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.JackpotOnEffectActiveTickProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = JackpotOnEffectActiveTickProcedure.class, priority = 1000)
public class JackpotOnEffectActiveTickProcedureMixin
{
    // Shortens an active Brain Damage effect by 40 ticks on each Jackpot tick.
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$reduceBrainDamage(LevelAccessor world, Entity entity, CallbackInfo ci)
    {
        // The shortening runs before the original tick body, so that body already sees the reduced
        // duration.
        if (entity instanceof LivingEntity living)
        {
            try
            {
                MobEffect brainDamage = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
                if (brainDamage != null && living.m_21023_(brainDamage))
                {
                    MobEffectInstance inst = living.m_21124_(brainDamage);
                    if (inst != null)
                    {
                        int current = inst.m_19557_();
                        int next = current - 40;
                        // The effect is removed and then re-added with the shorter duration, and
                        // the new instance copies the amplifier and the remaining flags from the
                        // old one.
                        living.m_21195_(brainDamage);
                        // For example, 100 ticks left becomes 60. With 30 left, next is -10, so
                        // the effect stays removed.
                        if (next > 0)
                        {
                            living.m_7292_(new MobEffectInstance(
                                    brainDamage,
                                    next,
                                    inst.m_19564_(),
                                    inst.m_19571_(),
                                    inst.m_19572_(),
                                    inst.m_19575_()));
                        }
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }
    }

    // Do not repeatedly spawn the start-of-effect particle burst while Jackpot is active.
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/JackpotEffectStartedappliedProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V"
            ),
            remap = false,
            require = 0
    )
    private static void jja$skipRepeatedParticleBurst(LevelAccessor world, Entity entity)
    {
        // no-op
    }

    /**
     * Unlike the start-procedure target, this spawn call returns int, and the redirect passes that
     * result back so execute receives the same value.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;m_8767_(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)I"
            ),
            remap = false,
            require = 0
    )
    private static int jja$replacePerTickParticleColor(
            net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.particles.ParticleOptions particle,
            double x, double y, double z,
            int count,
            double xOffset, double yOffset, double zOffset,
            double speed,
            LevelAccessor world,
            Entity entity)
    {
        net.minecraft.core.particles.ParticleOptions resolved = particle;
        try
        {
            SimpleParticleType green = JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN.get();
            // Only green particles spawned for players are swapped. Anything else, or a failure
            // while resolving the colour, keeps the original particle.
            if (particle == green && entity instanceof net.minecraft.world.entity.player.Player)
                resolved = jja$resolveCursedEnergyParticle(entity, particle);
        }
        catch (Throwable ignored)
        {
        }
        return level.m_8767_(resolved, x, y, z, count, xOffset, yOffset, zOffset, speed);
    }

    /**
     * Codes 1 to 5 select blue, orange, red, green and purple, and other codes keep fallback.
     * ReturnEnergyColorProcedure runs outside the try, so its exceptions are caught by the
     * redirect that calls this.
     */
    private static net.minecraft.core.particles.ParticleOptions jja$resolveCursedEnergyParticle(Entity entity, net.minecraft.core.particles.ParticleOptions fallback)
    {
        if (!(entity instanceof net.minecraft.world.entity.player.Player))
            return fallback;
        double color = ReturnEnergyColorProcedure.execute(entity);
        try
        {
            if (color == 1.0)
                return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get();
            else if (color == 2.0)
                return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE.get();
            else if (color == 3.0)
                return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED.get();
            else if (color == 4.0)
                return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN.get();
            else if (color == 5.0)
                return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE.get();
        }
        catch (Throwable ignored)
        {
        }
        return fallback;
    }
}
