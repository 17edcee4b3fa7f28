/*
 * Stops the host technique-change check before it runs and makes it return true, but only for a
 * player that GojoSixEyesService reports as Gojo without Six Eyes who asks for technique 2 with
 * selection 15; all other calls run the host as usual.
 */
package com.dordalin.mixin.event.selection;

import com.dordalin.entity.ct.GojoSixEyesService;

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

    /**
     * Setting a return value in a cancellable HEAD injection also cancels the call, so the host
     * body never runs for the matched case.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jja$hidePurpleSelectionForNoSixEyesGojo(
            LevelAccessor world,
            double x, double y, double z,
            Entity entity,
            double playerCT,
            double playerSelect,
            CallbackInfoReturnable<Boolean> cir) {

        if (!(entity instanceof Player player)) return;

        // Only for Gojo without Six Eyes.
        if (!GojoSixEyesService.isGojoWithoutSixEyes(player)) return;

        // Only technique 2 with selection 15.
        if (Double.compare(playerCT, 2.0) != 0) return;
        if (Double.compare(playerSelect, 15.0) != 0) return;

        // Hide the purple slot for this request path.
        cir.setReturnValue(true);
    }
}
