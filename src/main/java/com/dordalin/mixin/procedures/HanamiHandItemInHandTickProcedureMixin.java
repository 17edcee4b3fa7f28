/*
 * Gives the hand item's tick procedure particles in the holder's cursed-energy color instead of
 * the orange curse-power particle it reads. A single field redirect on execute does this. It uses
 * require = 0, so Mixin skips it quietly if execute reads no such field.
 */
package com.dordalin.mixin.procedures;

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
 * Mixin for HanamiHandItemInHandTickProcedure.
 * 
 * CHANGES:
 * 1. Color logic remains consistent with ReturnEnergyColorProcedure.
 */
@Mixin(value = HanamiHandItemInHandTickProcedure.class, priority = 1000)
public class HanamiHandItemInHandTickProcedureMixin {

    @Redirect(remap = false, method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModParticleTypes;PARTICLE_CURSE_POWER_ORANGE:Lnet/minecraftforge/registries/RegistryObject;"), require = 0)
    private static RegistryObject<?> jja$redirectHanamiHandChargeCursedEnergyParticle(LevelAccessor lvl, Entity entity) {
        // Null and non-player entities keep orange. LevelAccessor and Entity are execute's own
        // arguments, captured after the field read, which supplies none.
        if (entity == null) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
        if (!(entity instanceof Player)) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
        // The code from ReturnEnergyColorProcedure is matched by exact equality: 1.0 blue, 2.0
        // orange, 3.0 red, 4.0 green, 5.0 purple. Any other value, such as 6.0, returns orange.
        double cursedEnergyColor = ReturnEnergyColorProcedure.execute(entity);
        if (cursedEnergyColor == 1.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE;
        if (cursedEnergyColor == 2.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
        if (cursedEnergyColor == 3.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED;
        if (cursedEnergyColor == 4.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN;
        if (cursedEnergyColor == 5.0) return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE;
        return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
    }

}
