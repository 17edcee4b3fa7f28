package com.dordalin.mixin.entity.technique;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.CleaveProcedure;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActivetick2Procedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The HEAD hook is cancellable: when it cancels, the whole base procedure is skipped for that
 * call.
 */
@Mixin(value = CursedTechniqueOnPotionActivetick2Procedure.class, remap = false)
public class CursedTechniqueOnPotionActivetick2ProcedureMixin {

    /**
     * Redirect Nanami's collapse (skill == 1306) to Sukuna's Cleave (skill == 106)
     * Only when the player is crouching and uses the jutsu.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jja$preventNanamiCollapseForSukunaCrouch(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Work on the player
        if (entity instanceof Player player) {
            if (!player.m_6047_()) return;

            // Check vars capability safely
            try {
                // A missing capability resolves to null and exits; the base procedure then runs
                // unchanged.
                var vars =
                        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
                if (vars == null) return;

                // SecondTechnique chooses which of the two technique slots decides whether the
                // player is Sukuna.
                double ct = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
                if (Double.compare(ct, 1.0) != 0) return; // not Sukuna

                double skill = player.getPersistentData().m_128459_("skill");
                if (Double.compare(skill, 1306.0) == 0) {
                    // Redirect to Cleave using persistentData
                    try {
                        // skill is overwritten before Cleave runs so Cleave reads 106. If Cleave
                        // throws, the value stays 106 and the original collapse is still
                        // cancelled.
                        player.getPersistentData().m_128347_("skill", 106.0);
                        CleaveProcedure.execute(world, player);
                    } catch (Throwable t) {
                        // swallow any errors from cleave to avoid crashing the tick
                    }
                    // Cancel the original collapse behavior
                    ci.cancel();
                }
            } catch (Throwable ignored) { }
        }
    }
}
