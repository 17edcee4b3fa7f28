/*
 * Runs the character-selection randomization after the host selection procedure has finished, but
 * only for a ServerPlayer in a server-side level.
 */
package com.dordalin.mixin.event.selection;

import com.dordalin.event.selection.CharacterSelectionRandomizationService;

import net.mcreator.jujutsucraft.procedures.SelectedProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hook into the host {@code SelectedProcedure.execute()} flow.
 *
 * <p>The actual logic lives in {@link CharacterSelectionRandomizationService}.</p>
 */
@Mixin(SelectedProcedure.class)
public class SelectedProcedureMixin {

    /**
     * Because of the TAIL placement, the service sees the selection the host has just applied. A
     * host path that returns early skips this hook.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void jja$applySelectionRandomization(
            LevelAccessor world, double x, double y, double z,
            Entity entity,
            CallbackInfo ci
    ) {
        if (!(entity instanceof ServerPlayer sp)) return;
        if (sp.m_9236_().m_5776_()) return;

        CharacterSelectionRandomizationService.onCharacterSelected(sp);
    }
}
