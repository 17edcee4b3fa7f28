/*
 * Cancels the finger-eating procedure at its start for a server player whose first or second
 * technique slot holds 1.0 or 6.0, but only when the SUKUNA_FINGER_ITADORI_ONLY config is on. Such
 * a player enters the downed state through ReviveService when revives are enabled and some remain;
 * otherwise m_6074_ is called on them. Any failure while reading the config or the capability
 * leaves the original procedure to run unchanged.
 */
package com.dordalin.mixin.item.food;

import com.dordalin.entity.revive.ReviveService;
import com.dordalin.system.config.DordaLinConfigs;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SukunaFingerFoodEatenProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SukunaFingerFoodEatenProcedure.class, remap = false, priority = 1200)
public class SukunaFingerFoodEatenProcedureMixin {
    @Inject(
        method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private static void jja$applyAddonDeathFlowForSukunaAndFushiguro(
        LevelAccessor world,
        double x,
        double y,
        double z,
        Entity entity,
        CallbackInfo ci
    ) {
        // Entities that are not server players fall through to the original procedure untouched.
        if (!(entity instanceof ServerPlayer player)) return;
        try {
            // If the config value cannot be read, the hook returns without cancelling.
            if (!DordaLinConfigs.SUKUNA_FINGER_ITADORI_ONLY.get()) return;
        } catch (Throwable ignored) {
            return;
        }

        double ct1;
        double ct2;
        try {
            // A missing capability falls back to a fresh PlayerVariables, so its default technique
            // values decide the checks below.
            JujutsucraftModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            ct1 = vars.PlayerCurseTechnique;
            ct2 = vars.PlayerCurseTechnique2;
        } catch (Throwable ignored) {
            return;
        }

        // Double.compare tests exact equality, so 1.0 matches and 1.0000001 does not; a match in
        // either slot is enough.
        boolean isSukuna = Double.compare(ct1, 1.0) == 0 || Double.compare(ct2, 1.0) == 0;
        boolean isFushiguro = Double.compare(ct1, 6.0) == 0 || Double.compare(ct2, 6.0) == 0;
        if (!isSukuna && !isFushiguro) return;

        try {
            if (ReviveService.isEnabled(player) && ReviveService.getReviveRemaining(player) > 0) {
                ReviveService.enterDowned(player);
            } else {
                player.m_6074_();
            }
            // Cancelling is reached only if the chosen branch did not throw; if enterDowned or
            // m_6074_ throws, the original procedure still runs.
            ci.cancel();
        } catch (Throwable ignored) {
        }
    }
}
