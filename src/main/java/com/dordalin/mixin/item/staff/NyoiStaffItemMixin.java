/*
 * Intercepts the staff's use-on-block call at its head and ends it with PASS for any player whom
 * TechniqueRoleService does not report as Kashimo, so the staff's own block logic never runs for
 * them. A missing context or player, or any thrown error, lets the call go on as normal.
 */
package com.dordalin.mixin.item.staff;

import com.dordalin.entity.technique.TechniqueRoleService;

import net.mcreator.jujutsucraft.item.NyoiStaffItem;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 카시모가 아니면 여의봉의 블록 사용을 막음 (PASS 반환)
 */
@Mixin(value = NyoiStaffItem.class, priority = 1000)
public class NyoiStaffItemMixin {

    @Inject(method = "m_6225_", at = @At("HEAD"), cancellable = true, remap = false)
    private void dordalin$onlyKashimoCanPlace(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir) {
        try {
            if (context == null || context.m_43723_() == null) return;
            if (!TechniqueRoleService.isKashimo(context.m_43723_())) {
                cir.setReturnValue(InteractionResult.PASS);
                cir.cancel();
            }
        } catch (Throwable ignored) {
        }
    }
}
