/*
 * Takes over the item's use action from its start, so for any non-null player the item's own use
 * body never runs. A true CursedSpirit flag in the player's persistent data yields the fail holder
 * at once; otherwise MasterSkillsProcedure runs on the server and a side-dependent holder built
 * from the held stack is returned.
 */
package com.dordalin.mixin.entity.rct;

import net.mcreator.jujutsucraft.item.ItemMasterReverseCursedTechniqueItem;
import net.mcreator.jujutsucraft.procedures.MasterSkillsProcedure;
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
 * Replaces the use of the master Reverse Cursed Technique item: Cursed Spirits
 * get a failed use, everyone else runs {@link MasterSkillsProcedure} on the server.
 *
 * <p>The injection uses require=0, so loading continues if the target method
 * is absent.</p>
 */
@Mixin(value = ItemMasterReverseCursedTechniqueItem.class, remap = false)
public class ItemMasterReverseCursedTechniqueItemMixin {

    @Inject(method = "m_7203_(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResultHolder;", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void dordalin$blockUseForCursedSpirit(Level world, Player player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir) {
        // With no player the hook returns without a value, and the original use method runs
        // unchanged.
        if (player == null)
            return;
        boolean cursedSpirit = false;
        // A missing flag, or any throw while reading it, leaves the default false, so the player
        // is treated as not a Cursed Spirit.
        try {
            cursedSpirit = player.getPersistentData().m_128471_("CursedSpirit");
        } catch (Throwable ignored) {
        }

        ItemStack held;
        try {
            // If reading the hand throws, the f_41583_ stack is used so the holders below still
            // get a stack.
            held = player.m_21120_(hand);
        } catch (Throwable ignored) {
            held = ItemStack.f_41583_;
        }

        if (cursedSpirit) {
            cir.setReturnValue(InteractionResultHolder.m_19098_(held));
            return;
        }

        try {
            // The procedure runs only when m_5776_ is false; a throw inside it is swallowed and
            // the use still ends with a returned holder.
            if (!world.m_5776_()) {
                MasterSkillsProcedure.execute(
                        world,
                        player.m_20185_(),
                        player.m_20186_(),
                        player.m_20189_(),
                        player,
                        held);
            }
        } catch (Throwable ignored) {
        }

        try {
            // Passing m_5776_ makes the holder differ by side; if building it throws, the same
            // fail holder as the Cursed Spirit branch is returned.
            cir.setReturnValue(InteractionResultHolder.m_19092_(held, world.m_5776_()));
        } catch (Throwable ignored) {
            cir.setReturnValue(InteractionResultHolder.m_19098_(held));
        }
    }
}
