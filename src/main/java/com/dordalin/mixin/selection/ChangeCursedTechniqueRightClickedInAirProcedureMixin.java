/*
 * Runs ahead of the base procedure for right-clicking to change cursed technique and hands server
 * players to ForceRandomSelectionService. When that service reports it performed a forced random
 * selection, the base procedure is skipped.
 */
package com.dordalin.mixin.selection;

import com.dordalin.logic.selection.ForceRandomSelectionService;

import net.mcreator.jujutsucraft.procedures.ChangeCursedTechniqueRightClickedInAirProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ChangeCursedTechniqueRightClickedInAirProcedure.class, priority = 1000)
public class ChangeCursedTechniqueRightClickedInAirProcedureMixin {
    
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void replaceForcedRandomSelectionWithCharacterProcedures(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        
        // Anything that is not a server player falls through, so the base procedure runs
        // unchanged.
        if (!(entity instanceof ServerPlayer sp)) return;
        
        // A false result leaves ci alone and lets the original execute run.
        if (ForceRandomSelectionService.performForcedRandomSelection(world, x, y, z, sp, null)) {
            ci.cancel();
        }
    }
}
