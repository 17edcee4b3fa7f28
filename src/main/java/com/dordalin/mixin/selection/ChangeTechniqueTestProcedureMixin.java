/*
 * Forces the base technique-test procedure to return true, before its own logic runs, for one case
 * only: a player that GojoSixEyesService reports as Gojo without Six Eyes, testing technique 2
 * with selection 15. Every other call falls through to the original procedure untouched.
 */
package com.dordalin.mixin.selection;

import com.dordalin.logic.ct.GojoSixEyesService;

import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChangeTechniqueTestProcedure.class, remap = false)
public class ChangeTechniqueTestProcedureMixin {
    @Inject(
            method = "execute",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void jja$hidePurpleSelectionForNoSixEyesGojo(LevelAccessor world, double x, double y, double z,
                                                                Entity entity, double playerCT, double playerSelect,
                                                                CallbackInfoReturnable<Boolean> cir) {
        if (!(entity instanceof Player player)) return;
        if (!GojoSixEyesService.isGojoWithoutSixEyes(player)) return;
        // Double.compare matches only exactly 2.0, so any other technique value, including NaN,
        // leaves the result alone.
        if (Double.compare(playerCT, 2.0D) != 0) return;
        if (Double.compare(playerSelect, 15.0D) != 0) return;
        // Setting a return value on a cancellable HEAD injection both supplies true and skips the
        // original body.
        cir.setReturnValue(true);
    }
}
