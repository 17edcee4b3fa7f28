/*
 * Makes the charging particle in the Hanami hand tick procedure follow the player's energy color
 * instead of always being orange. Each read of the PARTICLE_CURSE_POWER_ORANGE field in execute is
 * redirected to a handler. The handler takes execute's world and entity arguments and picks a
 * RegistryObject from ReturnEnergyColorProcedure's result. With require = 0, the mixin still
 * applies when that field read is not found.
 */
package com.dordalin.mixin.item.particle;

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

@Mixin(value = HanamiHandItemInHandTickProcedure.class, priority = 1000)
public class HanamiHandItemInHandTickProcedureMixin {

    @Redirect(
            method = "execute",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModParticleTypes;PARTICLE_CURSE_POWER_ORANGE:Lnet/minecraftforge/registries/RegistryObject;"
            ),
            remap = false,
            require = 0
    )
    private static RegistryObject<?> jja$redirectHanamiHandChargeCursedEnergyParticle(LevelAccessor world, Entity entity) {
        if (entity != null && entity instanceof Player) {
            // Colors 1 to 5 map to blue, orange, red, green and purple; for example, a result of
            // 3.0 gives the red particle.
            double color = ReturnEnergyColorProcedure.execute(entity);

            if (color == 1.0) {
                return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE;
            } else if (color == 2.0) {
                return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
            } else if (color == 3.0) {
                return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED;
            } else if (color == 4.0) {
                return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN;
            } else if (color == 5.0) {
                return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE;
            }
        }
        // A null entity, a non-player, or a color outside 1 to 5 such as 0.0 or 2.5 keeps the
        // orange particle the original field read would have given.
        return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE;
    }
}
