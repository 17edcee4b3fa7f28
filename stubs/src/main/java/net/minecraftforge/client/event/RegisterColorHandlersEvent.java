// Stand-in for Forge's RegisterColorHandlersEvent: mod-bus events that register tint handlers.
package net.minecraftforge.client.event;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {

    /** Registers item tint handlers into the client's ItemColors. */
    public static class Item extends RegisterColorHandlersEvent {

        private final ItemColors itemColors;

        public Item(ItemColors itemColors) {
            this.itemColors = itemColors;
        }

        public void register(ItemColor itemColor, ItemLike... items) {
            itemColors.m_92689_(itemColor, items);
        }
    }
}
