// Stand-in for Curios' IDynamicStackHandler: the stacks of one slot type.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public interface IDynamicStackHandler extends IItemHandler {
    void setStackInSlot(int slot, ItemStack stack);

    /** Whether the stack may be placed in the slot, as Curios checks it when a player equips it. */
    boolean isItemValid(int slot, ItemStack stack);
}
