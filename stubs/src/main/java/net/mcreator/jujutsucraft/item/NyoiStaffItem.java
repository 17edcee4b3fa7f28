// Stand-in for the host mod's NyoiStaffItem: a plain item whose use on a block the mod hooks.
package net.mcreator.jujutsucraft.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

public class NyoiStaffItem extends Item {
    public NyoiStaffItem() {
        super(new Item.Properties());
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return super.m_6225_(context);
    }
}
