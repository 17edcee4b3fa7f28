/*
 * Runs at the head of the item's use method, before its own logic. On the server it rewrites the
 * user's technique variables and syncs them. Nothing is cancelled, so the item's normal use still
 * runs afterward with these values already set.
 */
package com.dordalin.mixin.item;

import net.mcreator.jujutsucraft.item.ItemMasterPhysicalGiftedItem;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On right-click use, sets the player's technique variables for the Maki
 * technique.
 */
@Mixin(value = ItemMasterPhysicalGiftedItem.class, remap = false)
public class ItemMasterPhysicalGiftedItemMixin {

    @Inject(method = "m_7203_", at = @At("HEAD"), remap = false, require = 0)
    private void jjaddon$setMakiTechniqueOnUse(Level world, Player entity, InteractionHand hand,
            CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir) {
        if (entity == null) {
            return;
        }

        // Client calls stop here, so only the server changes and syncs the variables.
        if (world.m_5776_()) {
            return;
        }

        try {
            JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(null);

            // A player without the capability is left untouched rather than given a default
            // variables object.
            if (vars == null) {
                return;
            }

            // Primary technique -1.0, secondary technique cleared.
            vars.PlayerCurseTechnique = -1.0;
            vars.PlayerCurseTechnique2 = 0.0;
            // Turning off the second-technique flag goes with clearing the secondary slot, so
            // nothing points at the cleared technique.
            vars.SecondTechnique = false;
            // Pushes the changed fields out through the capability's own sync after all three are
            // set.
            vars.syncPlayerVariables(entity);
        } catch (Throwable t) {
            // ignore
        }
    }
}
