/*
 * Recolors the jackpot procedure's green curse-power particles to match the player's cursed-energy
 * color, and stops execute from adding the ZONE effect. Two hooks handle color. A field redirect
 * swaps the green registry object that execute reads. A call redirect on m_8767_ re-maps any
 * particle still identical to green, using jja$resolveCursedEnergyParticle. A third redirect
 * intercepts each m_7292_ call in execute, withholds ZONE instances and forwards all others
 * reflectively. Every hook uses require = 0, and the color hooks also capture execute's world and
 * entity arguments.
 */
package com.dordalin.mixin.procedures;

import com.jujutsutweaks.JujutsuTweaksConfigs;

import java.lang.reflect.Method;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.JackpotEffectStartedappliedProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.RegistryObject;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Mixin for {@link JackpotEffectStartedappliedProcedure}.
 *
 */
@Mixin(value = JackpotEffectStartedappliedProcedure.class, priority = 1000)
public class JackpotEffectStartedappliedProcedureMixin {

    /**
     * Intercept the sendParticles call inside the original procedure and replace the particle with our colored variant.
     */
    @Redirect(
        remap = false,
        method = "execute",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;m_8767_(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)V"
        ),
        require = 0
    )
    private static void jja$replaceGreenCursedEnergyParticles(
            net.minecraft.server.level.ServerLevel level,
            ParticleOptions particle,
            double x, double y, double z, int count,
            double xSpeed, double ySpeed, double zSpeed, double speed,
            LevelAccessor world, Entity entity
    ) {
        // The particle changes only for a player, and only when it is identical to the registered
        // green type. If the field redirect below has already swapped the registry object, the
        // particle here is not green and passes through unchanged.
        ParticleOptions toSend = particle;

        try {
            net.minecraft.core.particles.SimpleParticleType green =
                    net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN.get();

            // Only replace the green particle; keep any other specific particles intact.
            if (particle == green && entity instanceof Player player) {
                toSend = jja$resolveCursedEnergyParticle(player, particle);
            }
        } catch (Throwable ignored) {
            // Registry missing/unavailable -> keep original particle.
        }

        // The call is always made. Only the particle may differ, while position, count and speeds
        // pass through as given.
        level.m_8767_(toSend, x, y, z, count, xSpeed, ySpeed, zSpeed, speed);
    }

    /**
     * Map {@code returnEnergyColor(player)} to the matching curse-power particle.
     * Falls back to the provided {@code fallback} particle when unknown or registry is unavailable.
     */
	private static ParticleOptions jja$resolveCursedEnergyParticle(Entity entity, ParticleOptions fallback) {
        // Non-players return the fallback before ReturnEnergyColorProcedure is asked.
        if (!(entity instanceof Player)) return fallback;
		double v = ReturnEnergyColorProcedure.execute((Entity) entity);

		// Codes 1.0 to 5.0 map by exact equality to blue, orange, red, green and purple. A
		// registry get that throws, or any other code, returns the fallback. Example: 4.0 returns
		// green, so a green particle stays green.
		try {
            if (v == 1.0) return net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get();
            if (v == 2.0) return net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE.get();
            if (v == 3.0) return net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED.get();
            if (v == 4.0) return net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN.get();
            if (v == 5.0) return net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE.get();
		} catch (Throwable ignored) {
			// Registry might not be available in some environments; keep original particle.
		}

		return fallback;
	}

    // Keep Jackpot cursed-energy particle colored by returnEnergyColor(player).
    // This replaces the hardcoded PARTICLE_CURSE_POWER_GREEN registry lookup used by the original procedure.
    @Redirect(remap = false, method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModParticleTypes;PARTICLE_CURSE_POWER_GREEN:Lnet/minecraftforge/registries/RegistryObject;"), require = 0)
    private static RegistryObject<?> jja$redirectJackpotCursedEnergyParticle(LevelAccessor lvl, Entity entity) {
        // Null or non-player entities keep the green object. Code 4.0 needs no test of its own
        // because green is the default: 1.0, 2.0, 3.0 and 5.0 give blue, orange, red and purple,
        // and everything else gives green.
        if (entity == null) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN;
        if (!(entity instanceof Player)) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN;
        double cursedEnergyColor = ReturnEnergyColorProcedure.execute(entity);
        if (cursedEnergyColor == 1.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE;
        if (cursedEnergyColor == 2.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
        if (cursedEnergyColor == 3.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED;
        if (cursedEnergyColor == 5.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE;
        return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN;
    }
    /**
     * Blocks the procedure from applying the ZONE effect;
     * any other effect is applied through the original method.
     */
    @Redirect(
        remap = false,
        method = "execute",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"),
        require = 0
    )
    private static boolean jja$skipZoneApplication(LivingEntity self, MobEffectInstance inst) {
        // A null instance returns false without adding anything.
        try {
            if (inst == null) return false;

            // The registry objects are cast to MobEffect and compared by identity with the
            // instance's m_19544_ value. A null zone falls through to the normal call below.
            Object zoneObj = JujutsucraftModMobEffects.ZONE.get();
            MobEffect zone = (MobEffect) zoneObj;
            if (zone == null) {
                // If the mob effect registry is not initialized yet, fall back to original behavior.
            } else if (inst.m_19544_() == zone) {
                // Every return in this branch is false, so a ZONE instance is not added and the
                // call reports false, whatever the JACKPOT state or the JACKPOT_DURATION value.
                // Only an exception thrown while checking, caught below, lets a ZONE instance
                // reach the reflective call.
                Object jpObj = JujutsucraftModMobEffects.JACKPOT.get();
                MobEffect jackpot = (MobEffect) jpObj;
                if (jackpot == null) return false;
                if (!self.m_21023_(jackpot)) return false;
                MobEffectInstance jp = self.m_21124_(jackpot);
                if (jp == null) return false;

                int remaining = jp.m_19557_();
                int startPoint = (Integer) JujutsuTweaksConfigs.JACKPOT_DURATION.get();
                if (remaining <= startPoint - 60 || remaining > startPoint) return false;
                return false;
            }
        } catch (Throwable ignored) {
            // Registry issues shouldn't crash.
        }

        // Call original method
        try {
            // The effect is added reflectively under the name m_7292_, then under addEffect if
            // that lookup or call throws; if both fail, nothing is added and false is returned.
            // Calling from here does not re-enter this handler, since the redirect rewrites only
            // call sites inside execute. Because invoke dispatches virtually, any subclass
            // override still runs.
            Method m = LivingEntity.class.getMethod("m_7292_", MobEffectInstance.class);
            m.setAccessible(true);
            return (Boolean) m.invoke(self, inst);
        } catch (Exception e) {
            try {
                Method m = LivingEntity.class.getMethod("addEffect", MobEffectInstance.class);
                m.setAccessible(true);
                return (Boolean) m.invoke(self, inst);
            } catch (Exception ex) {
                return false;
            }
        }
    }

}
