package com.dordalin.mixin.event.selection;

import com.dordalin.event.selection.ForceRandomSelectionService;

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

	// Tenta a selecao forcada do addon; se ela tratar o clique, o procedure
	// original e cancelado.
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void replaceForcedRandomSelectionWithCharacterProcedures(LevelAccessor world, double x, double y,
			double z, Entity entity, CallbackInfo ci) {
		// Only server players go through the addon selection. Anyone else, and any click it does
		// not handle, reaches the original procedure.
		if (!(entity instanceof ServerPlayer)) {
			return;
		}

		ServerPlayer sp = (ServerPlayer) entity;
		boolean handled = ForceRandomSelectionService.performForcedRandomSelection(world, x, y, z, sp, null);
		if (!handled) {
			// Nao conseguiu/nao deve executar: deixa o codigo original rodar
			return;
		}

		// Cancel only after the addon handled the click, so the original selection does not also
		// run.
		ci.cancel();
	}
}
