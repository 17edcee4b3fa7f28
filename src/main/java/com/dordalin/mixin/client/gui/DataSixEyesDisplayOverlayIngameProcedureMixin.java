/*
 * Forces the six-eyes overlay check to true for a player whose persistent data has
 * JJADDON_SHIKIGAMI_SCAN set, leaving the original result otherwise.
 */
package com.dordalin.mixin.client.gui;

import net.mcreator.jujutsucraft.procedures.DataSixEyesDisplayOverlayIngameProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DataSixEyesDisplayOverlayIngameProcedure.class, priority = 1000)
public class DataSixEyesDisplayOverlayIngameProcedureMixin {

    /**
     * Runs at RETURN, so the original procedure executes first and its value can only be raised to
     * true, never lowered to false.
     */
    @Inject(method = "execute", at = @At("RETURN"), cancellable = true, remap = false)
    private static void jja$allowOverlayForOwnedSummonScan(Entity entity, CallbackInfoReturnable<Boolean> cir) {

        if (entity instanceof Player player
                && player.getPersistentData().m_128471_("JJADDON_SHIKIGAMI_SCAN")) {
            cir.setReturnValue(true);
        }

    }
}
