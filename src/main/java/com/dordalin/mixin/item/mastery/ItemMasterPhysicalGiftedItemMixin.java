/*
 * Runs at the start of the item's m_7203_ handler and, on the side that passes the m_5776_ check,
 * resets the user's technique fields and syncs them. The callback never cancels or sets a return
 * value, so the item's own handling always follows unchanged.
 */
package com.dordalin.mixin.item.mastery;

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

@Mixin(value = ItemMasterPhysicalGiftedItem.class, remap = false)
public class ItemMasterPhysicalGiftedItemMixin {

    /**
     * Using a physical-gifted item clears the player's cursed techniques and second technique.
     */
    @Inject(
            method = "m_7203_",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    private void jjaddon$setMakiTechniqueOnUse(Level world,
                                               Player entity,
                                               InteractionHand hand,
                                               CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir) {

        if (entity == null) return;
        if (world.m_5776_()) return; // server only

        // A missing capability returns without syncing, and any exception is swallowed so the use
        // still proceeds.
        try {
            JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(
                    JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                    null
            ).orElse(null);
            if (vars == null) return;

            // Fixed values regardless of prior state, so repeated uses leave the same result:
            // technique -1, second technique 0, flag off.
            vars.PlayerCurseTechnique = -1.0D;
            vars.PlayerCurseTechnique2 = 0.0D;
            vars.SecondTechnique = false;

            // Sync comes after all three writes so they are sent together.
            vars.syncPlayerVariables(entity);
        } catch (Throwable ignored) {
        }
    }
}
