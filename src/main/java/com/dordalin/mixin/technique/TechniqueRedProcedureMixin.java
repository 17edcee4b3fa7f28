/*
 * Routes the 20.0 literals in TechniqueRedProcedure.execute through ZoneUtils.getAdjustedThreshold
 * whenever the caster is a LivingEntity.
 */
package com.dordalin.mixin.technique;

import com.dordalin.logic.ZoneUtils;

import net.mcreator.jujutsucraft.procedures.TechniqueRedProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Technique Red Mixin
 *
 * Modifies the charge threshold required to fire Red.
 *
 * Notes:
 * - This patches every 20.0 constant in execute.
 */
@Mixin(value = TechniqueRedProcedure.class, remap = false)
public class TechniqueRedProcedureMixin {

    @ModifyConstant(
        method = "execute",
        constant = @Constant(doubleValue = 20.0),
        remap = false
    )
    private static double jja$modifyRedChargeThreshold(double original, LevelAccessor world, double x, double y, double z, Entity entity) {
        // Each patched literal takes whatever getAdjustedThreshold returns for that caster at that
        // point. Entities that are not living keep 20.0 at every site.
        if (entity instanceof LivingEntity livingEntity) {
            return ZoneUtils.getAdjustedThreshold(original, livingEntity);
        }
        return original;
    }
}
