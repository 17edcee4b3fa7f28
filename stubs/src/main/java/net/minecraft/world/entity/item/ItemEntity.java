// Stand-in for Minecraft's ItemEntity: a dropped item stack.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public static final EntityType<ItemEntity> STAND_IN_TYPE = new EntityType<>((t, l) -> new ItemEntity(l, 0, 0, 0, ItemStack.f_41583_), "item", 0.25F, 0.25F);

    private ItemStack stack;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(STAND_IN_TYPE, level);
        // Minecraft gives a new item entity a random yaw and a small random motion; here both stay
        // zero.
        m_6034_(x, y, z);
        this.stack = stack;
    }

    public ItemStack m_32055_() { return stack; }
}
