/*
 * Swaps the orange curse-power particle id used while a bullet flies for the id matching the
 * shooter's energy color. ModifyConstant hooks the string literal inside execute, and require = 0
 * means a missing literal does not fail the mixin. Only Player entities are recolored. A color
 * code from 1 to 5 selects one of five particle ids, and any other code leaves the literal as it
 * was.
 */
package com.dordalin.mixin.procedures;

import net.mcreator.jujutsucraft.procedures.BulletCursePowerWhileBulletFlyingTickProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

// Recolors the curse-power particle of a flying bullet to match the player's cursed energy color.
@Mixin(value = BulletCursePowerWhileBulletFlyingTickProcedure.class, priority = 1000)
public class BulletCursePowerWhileBulletFlyingTickProcedureMixin {

    private static final String JJADON_ORANGE = "jujutsucraft:particle_curse_power_orange";

    /**
     * Replaces the orange particle id with the one matching the player's energy color;
     * non-players and unknown colors keep the original id.
     */
    @ModifyConstant(
            method = "execute",
            constant = @Constant(stringValue = "jujutsucraft:particle_curse_power_orange"),
            remap = false,
            require = 0
    )
    private static String jja$replaceBulletCursedEnergyParticleId(
            String particleId,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            Entity immediatesourceentity) {

        // A null id or null entity passes straight through unchanged.
        if (particleId == null || entity == null) return particleId;
        if (!(entity instanceof Player)) return particleId;

        // The result is compared by exact double equality, so only the whole values 1.0 through
        // 5.0 match.
        double color = ReturnEnergyColorProcedure.execute(entity);

        if (color == 1.0) return "jujutsucraft:particle_curse_power_blue";
        // Code 2 maps back to the original orange id, so it behaves as if there were no change.
        if (color == 2.0) return "jujutsucraft:particle_curse_power_orange";
        if (color == 3.0) return "jujutsucraft:particle_curse_power_red";
        if (color == 4.0) return "jujutsucraft:particle_curse_power_green";
        if (color == 5.0) return "jujutsucraft:particle_curse_power_purple";

        // Codes such as 0, 6 or 2.5 match no branch and keep the original particle.
        return particleId;
    }
}
