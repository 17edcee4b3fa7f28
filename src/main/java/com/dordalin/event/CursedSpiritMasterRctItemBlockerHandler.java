/*
 * Cancels server-side right-click use of one jujutsucraft item, matched by its registry id, for
 * players flagged as Cursed Spirits in persistent data. onRightClickItem checks the side, then the
 * Cursed Spirit flag, then the held stack through isMasterRctItem. Only when all three pass does
 * it show a translated warning on the action bar and fail the interaction.
 */
package com.dordalin.event;

import com.dordalin.system.util.PlayerPersistentData;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Blocks right-click use of the "Master Reverse Cursed Technique" item for Cursed Spirits.
 */
@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CursedSpiritMasterRctItemBlockerHandler {
    private CursedSpiritMasterRctItemBlockerHandler() {}

    /**
     * Compared against the registry key of the held item; a different namespace or path, or a null
     * key, never matches.
     */
    private static final ResourceLocation MASTER_RCT_ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("jujutsucraft", "item_master_reverse_cursed_technique");

    private static boolean isCursedSpirit(ServerPlayer player) {
        return PlayerPersistentData.isCursedSpirit(player);
    }

    private static boolean isMasterRctItem(ItemStack stack) {
        // Null or empty stacks return false before the registry lookup, and any exception from the
        // lookup also counts as no match, so the event proceeds normally.
        if (stack == null || stack.m_41619_())
            return false;
        try {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            return MASTER_RCT_ITEM_ID.equals(id);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event == null)
            return;
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (player.m_9236_().m_5776_())
            return;
        if (!isCursedSpirit(player))
            return;

        ItemStack stack;
        try {
            stack = event.getItemStack();
        } catch (Throwable ignored) {
            return;
        }
        if (!isMasterRctItem(stack))
            return;

        try {
            // The second argument true sends the message to the action bar; if any of these calls
            // throws, the remaining steps are skipped silently.
            player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        } catch (Throwable ignored) {}
    }
}
