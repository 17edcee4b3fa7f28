/*
 * Swaps the particle type that the hand-held tick procedure reads from the orange field for one
 * chosen by the holder's energy color. The redirect receives the procedure's world and entity
 * arguments. Because of require = 0, a missing target leaves the procedure untouched.
 */
package com.dordalin.mixin.item;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.HanamiHandItemInHandTickProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.RegistryObject;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Intercepts the "Charge Cursed Energy" particle spawning in Hanami's Hand.
 * Redirects the particle type lookup to match the player's energy color.
 */
@Mixin(value = HanamiHandItemInHandTickProcedure.class, priority = 1000)
public class HanamiHandItemInHandTickProcedureMixin {

	@Redirect(method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModParticleTypes;PARTICLE_CURSE_POWER_ORANGE:Lnet/minecraftforge/registries/RegistryObject;"), remap = false, require = 0)
	private static RegistryObject<?> jja$redirectHanamiHandChargeCursedEnergyParticle(
			LevelAccessor world, Entity entity) {
		// With no entity, return the same orange particle the procedure would have read, so its
		// behavior is unchanged.
		if (entity == null) {
			return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
		}

		if (entity instanceof Player) {
			// The numeric color code is matched exactly against 1.0 to 5.0. A code of 2.0 yields
			// orange, the same as the default.
			double energyColor = ReturnEnergyColorProcedure.execute(entity);

			if (energyColor == 1.0)
				return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE;
			else if (energyColor == 2.0)
				return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
			else if (energyColor == 3.0)
				return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED;
			else if (energyColor == 4.0)
				return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN;
			else if (energyColor == 5.0)
				return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE;
		}

		// Non-players and any unmatched code, such as 0.0 or 6.0, fall back to orange.
		return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
	}
}
