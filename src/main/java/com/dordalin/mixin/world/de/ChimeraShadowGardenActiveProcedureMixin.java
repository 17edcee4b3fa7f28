/*
 * Passes each value stored into local slot 14 of Chimera Shadow Garden's execute through this
 * hook, which multiplies it by an expanded radius divided by the configured domain radius; require
 * = 0 lets loading go on when no matching store is found.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;

import net.mcreator.jujutsucraft.procedures.ChimeraShadowGardenActiveProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Scale Chimera's range by the configured domain radius.
 *
 * In {@link ChimeraShadowGardenActiveProcedure#execute(LevelAccessor, double, double, double, Entity)}
 * the local variable {@code range} (index 14) is scaled on store.
 */
@Mixin(value = ChimeraShadowGardenActiveProcedure.class, priority = 900)
public class ChimeraShadowGardenActiveProcedureMixin {

    @ModifyVariable(
            method = "execute",
            at = @At("STORE"),
            index = 14,
            remap = false,
            require = 0
    )
    private static double jja$scaleRangeForOpenBarrier(
            double range,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity
    ) {
        double base = DordaLinConfigs.getDomainExpansionRadius();
        double expandedBase = base;
        // A zero or negative configured radius yields a ratio of 1 instead of dividing by it.
        double ratio = (base <= 0.0D) ? 1.0D : (expandedBase / base);

        // A NaN or infinite ratio (an infinite configured radius gives infinity over infinity,
        // which is NaN), a non-positive one, or one within 1e-9 of 1 leaves the stored range
        // exactly as computed.
        if (!Double.isFinite(ratio) || ratio <= 0.0D || Math.abs(ratio - 1.0D) < 1.0e-9D) {
            return range;
        }
        return range * ratio;
    }
}
