// Stand-in for the host mod's ItemMasterPhysicalGiftedItem: a plain item whose use the mod hooks.
package net.mcreator.jujutsucraft.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemMasterPhysicalGiftedItem extends Item {
    public ItemMasterPhysicalGiftedItem() {
        super(new Item.Properties());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
        return super.m_7203_(world, entity, hand);
    }
}
