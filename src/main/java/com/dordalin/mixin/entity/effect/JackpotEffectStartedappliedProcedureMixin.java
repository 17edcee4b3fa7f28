/*
 * Recolours the Jackpot start procedure's particles and controls how it applies the Zone effect.
 * Two redirects target the green cursed-energy particle: one swaps the particle passed to
 * ServerLevel's spawn call, and the other swaps the registry object read from the
 * PARTICLE_CURSE_POWER_GREEN field. Both pick a colour from ReturnEnergyColorProcedure, and only
 * for players. A third redirect intercepts effect additions in execute; it refuses Zone and
 * forwards other effects reflectively. Every redirect uses require = 0, so a target that is not
 * found leaves that part of execute unchanged instead of failing to load.
 */
package com.dordalin.mixin.entity.effect;

import com.dordalin.system.config.DordaLinConfigs;

import java.lang.reflect.Method;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.JackpotEffectStartedappliedProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.RegistryObject;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = JackpotEffectStartedappliedProcedure.class, priority = 1000)
public class JackpotEffectStartedappliedProcedureMixin
{
    /**
     * The target descriptor ends in V, so this matches only a void spawn method. The trailing
     * world and entity parameters are captured from execute's own arguments.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;m_8767_(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)V"
            ),
            remap = false,
            require = 0
    )
    private static void jja$replaceGreenCursedEnergyParticles(
            net.minecraft.server.level.ServerLevel level,
            ParticleOptions particle,
            double x, double y, double z,
            int count,
            double xOffset, double yOffset, double zOffset,
            double speed,
            net.minecraft.world.level.LevelAccessor world,
            net.minecraft.world.entity.Entity entity)
    {
        ParticleOptions resolved = particle;
        try
        {
            SimpleParticleType green = JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN.get();
            // Only the green particle spawned for a Player is recoloured. Other particles and
            // non-player entities pass through, and a failed lookup also keeps the original
            // particle.
            if (particle == green && entity instanceof net.minecraft.world.entity.player.Player)
                resolved = jja$resolveCursedEnergyParticle(entity, particle);
        }
        catch (Throwable ignored)
        {
        }
        level.m_8767_(resolved, x, y, z, count, xOffset, yOffset, zOffset, speed);
    }

    private static ParticleOptions jja$resolveCursedEnergyParticle(net.minecraft.world.entity.Entity entity, ParticleOptions fallback)
    {
        if (!(entity instanceof net.minecraft.world.entity.player.Player))
            return fallback;
        // Colour codes 1 to 5 map to blue, orange, red, green and purple, and any other value
        // returns fallback. This call sits outside the try, so its exceptions reach the caller's
        // catch, which keeps the original particle.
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

    @Redirect(
            method = "execute",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModParticleTypes;PARTICLE_CURSE_POWER_GREEN:Lnet/minecraftforge/registries/RegistryObject;"
            ),
            remap = false,
            require = 0
    )
    private static RegistryObject<?> jja$redirectJackpotCursedEnergyParticle(
            net.minecraft.world.level.LevelAccessor world,
            net.minecraft.world.entity.Entity entity)
    {
        // A null or non-player entity keeps green. The colour mapping matches the one above,
        // except that code 4 and unknown codes both fall through to green.
        if (entity == null)
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN;
        if (!(entity instanceof net.minecraft.world.entity.player.Player))
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN;

        double color = ReturnEnergyColorProcedure.execute(entity);
        if (color == 1.0)
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE;
        if (color == 2.0)
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
        if (color == 3.0)
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED;
        if (color == 5.0)
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE;
        return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN;
    }

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean jja$skipZoneApplication(LivingEntity self, MobEffectInstance inst)
    {
        try
        {
            // A null instance is reported as not applied, and nothing is called.
            if (inst == null)
                return false;
            // Non-Zone effects, or an unregistered Zone, leave this block and are applied below. A
            // matching Zone instance is never applied here: every branch returns false, whatever
            // Jackpot's presence or remaining duration.
            MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
            if (zone == null || inst.m_19544_() != zone)
            {
                // fall through to safe invocation for other effects
            }
            else
            {
                MobEffect jackpot = JujutsucraftModMobEffects.JACKPOT.get();
                if (jackpot == null || !self.m_21023_(jackpot))
                    return false;

                MobEffectInstance jackpotInst = self.m_21124_(jackpot);
                if (jackpotInst == null)
                    return false;

                int duration = jackpotInst.m_19557_();
                int configDuration = DordaLinConfigs.getTweaksJackpotDuration();
                if (duration <= configDuration - 60 || duration > configDuration)
                    return false;
                return false;
            }
        }
        catch (Throwable ignored)
        {
            // fall back to invoking the method reflectively
        }

        try
        {
            // Adds the effect by reflective lookup of m_7292_; if that lookup or call throws, it
            // tries addEffect, and it reports false when both fail.
            Method m = LivingEntity.class.getMethod("m_7292_", MobEffectInstance.class);
            m.setAccessible(true);
            return (boolean) m.invoke(self, inst);
        }
        catch (Exception e)
        {
            try
            {
                Method m2 = LivingEntity.class.getMethod("addEffect", MobEffectInstance.class);
                m2.setAccessible(true);
                return (boolean) m2.invoke(self, inst);
            }
            catch (Exception ignored)
            {
                return false;
            }
        }
    }

}
