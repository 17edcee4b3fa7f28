package com.dordalin.client;

import com.dordalin.system.init.DordaLinModItems;

import net.minecraft.world.level.ItemLike;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers a color tint handler for the Team Changer item.
 * Tint index 0 is rendered with a fixed colour; all other layers are left untinted.
 */
@Mod.EventBusSubscriber(
        modid  = "dordalin",
        bus    = Mod.EventBusSubscriber.Bus.MOD,
        value  = Dist.CLIENT
)
public final class TeamChangerItemColorHandler {

    /**
     * Tint colour for tint index 0.
     */
    private static final int COLOR_TEAM_CHANGER = 0x002D_6BFF;

    private TeamChangerItemColorHandler() {}

    /**
     * Runs once on the client mod bus. The item's registry object is resolved here, so the item
     * must already be registered by this point.
     */
    @SubscribeEvent
    public static void onRegisterItemColors(RegisterColorHandlersEvent.Item event) {
        event.register(
                (stack, tintIndex) -> tintIndex == 0 ? COLOR_TEAM_CHANGER : 0xFFFFFFFF,
                new ItemLike[]{DordaLinModItems.TEAM_CHANGER.get()}
        );
    }
}
