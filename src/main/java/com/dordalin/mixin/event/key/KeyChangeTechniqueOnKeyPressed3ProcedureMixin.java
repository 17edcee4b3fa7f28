/*
 * Before the third technique-change key procedure runs, asks TechniqueSelectionOverrideService for
 * the next addon selection. If one exists, the hook applies it through TechniqueDecideProcedure
 * with the given playerCT and cancels the original procedure.
 */
package com.dordalin.mixin.event.key;

import com.dordalin.entity.technique.TechniqueSelectionOverrideService;

import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressed3Procedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyChangeTechniqueOnKeyPressed3Procedure.class, remap = false)
public class KeyChangeTechniqueOnKeyPressed3ProcedureMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dordalin$injectAddonSelections(LevelAccessor world, double x, double y, double z, Entity entity, double playerCT, double playerSelect, CallbackInfo ci) {
        // When entity.m_6144_() is true the search steps backward (-1). A null entity searches
        // forward.
        int direction = entity != null && entity.m_6144_() ? -1 : 1;
        TechniqueSelectionOverrideService.findNextAddonSelection(world, x, y, z, entity, playerCT, playerSelect, direction).ifPresent(addon -> {
            TechniqueDecideProcedure.execute(entity, addon.passive, addon.physical, addon.cost, playerCT, addon.select, addon.name);
            // The cancel is reached only when an addon is found; otherwise the original execute
            // runs unchanged.
            ci.cancel();
        });
    }
}
