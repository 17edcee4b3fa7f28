/*
 * Recolors the curse-power particle that BulletCursePowerWhileBulletFlyingTickProcedure spawns to
 * match a player's energy color. The orange particle id literal in execute is swapped when used,
 * and the handler asks ReturnEnergyColorProcedure for the entity's color code to choose the new
 * id.
 */
package com.dordalin.mixin.entity.combat;

import net.mcreator.jujutsucraft.procedures.BulletCursePowerWhileBulletFlyingTickProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = BulletCursePowerWhileBulletFlyingTickProcedure.class, priority = 1000)
public class BulletCursePowerWhileBulletFlyingTickProcedureMixin {

    private static final String JJADON_ORANGE = "jujutsucraft:particle_curse_power_orange";

    /**
     * Besides the constant, ModifyConstant hands over the target method's arguments, which is how
     * entity is available here; require = 0 keeps loading if the literal is absent.
     */
    @ModifyConstant(
            method = "execute",
            constant = @Constant(stringValue = JJADON_ORANGE),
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
            Entity immediatesourceentity
    ) {
        if (particleId == null || entity == null) return particleId;

        if (!(entity instanceof Player)) return particleId;

        double color = ReturnEnergyColorProcedure.execute(entity);

        // Codes 1 to 5 each pick an id; code 2 yields the same orange id, and any other code, such
        // as 0 or 2.5, keeps the original.
        if (color == 1.0) return "jujutsucraft:particle_curse_power_blue";
        if (color == 2.0) return "jujutsucraft:particle_curse_power_orange";
        if (color == 3.0) return "jujutsucraft:particle_curse_power_red";
        if (color == 4.0) return "jujutsucraft:particle_curse_power_green";
        if (color == 5.0) return "jujutsucraft:particle_curse_power_purple";

        return particleId;
    }
}
