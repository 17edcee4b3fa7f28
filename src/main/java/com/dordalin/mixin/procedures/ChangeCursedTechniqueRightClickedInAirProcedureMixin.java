/*
 * Intercepts the right-click-in-air technique change at its start. For server players, it asks
 * ForceRandomSelectionService to perform the forced random selection, and cancels the original
 * when the service reports it handled the selection. Any other entity, and a declined request, run
 * the original procedure unchanged.
 */
package com.dordalin.mixin.procedures;

import com.dordalin.logic.selection.ForceRandomSelectionService;

import net.mcreator.jujutsucraft.procedures.ChangeCursedTechniqueRightClickedInAirProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// For server players, the forced random selection is handled by ForceRandomSelectionService; the original runs only if the service declines.
@Mixin(value = ChangeCursedTechniqueRightClickedInAirProcedure.class, priority = 1000)
public class ChangeCursedTechniqueRightClickedInAirProcedureMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void replaceForcedRandomSelectionWithCharacterProcedures(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            CallbackInfo ci) {

        // Client-side players and non-player entities fall through to the original procedure.
        if (!(entity instanceof ServerPlayer sp)) return;

        // A true result cancels execute, so the selection is not performed a second time by the
        // original logic.
        if (ForceRandomSelectionService.performForcedRandomSelection(world, x, y, z, sp, null)) {
            ci.cancel();
        }
    }
}
