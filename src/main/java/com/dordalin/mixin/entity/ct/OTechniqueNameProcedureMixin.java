/*
 * Blanks the technique name from the original procedure in one case. That case is a player for
 * whom GojoSixEyesService.isGojoWithoutSixEyes holds, whose active technique value is 2, and whose
 * current selection is the purple entry. In every other case the injection returns without setting
 * a result, so the original produces the name.
 */
package com.dordalin.mixin.entity.ct;

import com.dordalin.entity.ct.GojoSixEyesService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.OTechniqueNameProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides the Hollow Purple technique name for Gojo players without Six Eyes.
 */
@Mixin(value = OTechniqueNameProcedure.class, remap = false)
public class OTechniqueNameProcedureMixin {

    /**
     * Selection index that identifies the purple entry regardless of its stored name.
     */
    private static final double GOJO_PURPLE_SELECT = 15.0D;

    private static final String GOJO_PURPLE_NAME_KEY = "jujutsu.technique.purple";

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jja$hidePurpleNameForNoSixEyesGojo(Entity entity, CallbackInfoReturnable<String> cir) {
        if (!(entity instanceof Player player)) {
            return;
        }

        if (!GojoSixEyesService.isGojoWithoutSixEyes(player)) {
            return;
        }

        // Players without the variables capability are left alone.
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (vars == null) {
            return;
        }

        // SecondTechnique chooses which of the two technique slots counts as active.
        double activeTechnique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (Double.compare(activeTechnique, 2.0D) != 0) {
            return;
        }

        if (!isPurpleSelection(vars.PlayerSelectCurseTechnique, vars.PlayerSelectCurseTechniqueName)) {
            return;
        }

        // An empty string becomes the returned name, and the original body is skipped.
        cir.setReturnValue("");
    }

    private static boolean isPurpleSelection(double select, String selectedName) {
        return OTechniqueNameProcedureHookService.isPurpleSelection(select, selectedName);
    }

    private static final class OTechniqueNameProcedureHookService {
        public static boolean isPurpleSelection(double select, String selectedName) {
            // Matches by index first, then by the raw translation key, then by the key's
            // translated text, so a stored name in either form matches. A null or empty name, or a
            // lookup error, counts as no match.
            if (Double.compare(select, GOJO_PURPLE_SELECT) == 0) {
                return true;
            }
            if (selectedName == null || selectedName.isEmpty()) {
                return false;
            }
            if (GOJO_PURPLE_NAME_KEY.equals(selectedName)) {
                return true;
            }

            try {
                return Component.m_237115_(GOJO_PURPLE_NAME_KEY).getString().equals(selectedName);
            } catch (Throwable ignored) {
                return false;
            }
        }

    }
}
