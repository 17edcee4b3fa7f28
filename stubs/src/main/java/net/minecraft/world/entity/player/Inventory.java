// Stand-in for Minecraft's Inventory: a player's 36 main slots and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final Player f_35978_;
    public final List<ItemStack> f_35974_ = new ArrayList<>();
    public final net.minecraft.core.NonNullList<ItemStack> f_35975_ = net.minecraft.core.NonNullList.m_122780_(4, ItemStack.f_41583_);
    public int f_35977_;

    public Inventory(Player player) {
        this.f_35978_ = player;
        for (int i = 0; i < 36; i++) f_35974_.add(ItemStack.f_41583_);
    }

    public int m_6643_() { return f_35974_.size(); }
    public ItemStack m_8020_(int slot) { return f_35974_.get(slot); }
    public void m_6836_(int slot, ItemStack stack) { f_35974_.set(slot, stack); }
    public void m_6596_() {}
    public boolean m_36063_(ItemStack stack) {
        for (ItemStack s : f_35974_) if (!s.m_41619_() && ItemStack.m_41656_(s, stack)) return true;
        return false;
    }
    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }

    /** Puts the stack in the first empty slot; false when the inventory is full. */
    public boolean m_36054_(ItemStack stack) {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack);
                return true;
            }
        }
        return false;
    }
}
