/*
 * Registers two items, the team changer and the block item for the curtain block, on a deferred
 * register that register(bus) attaches to the mod event bus.
 */
package com.dordalin.system.init;

import com.dordalin.item.TeamChangerItem;
import com.dordalin.system.constant.DordaLinConstants;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 커튼(Curtain) 등, 이 모드에서 추가한 item 등록용 레지스트리
 * @see net.minecraft.world.item.Item
 */
public final class DordaLinModItems {
    private DordaLinModItems() {}
    public static final DeferredRegister<Item> REGISTRY =
            DeferredRegister.create(ForgeRegistries.ITEMS, DordaLinConstants.MOD_ID);

    /**
     * UNCOMMON rarity sets the colour of the item's displayed name.
     */
    public static final RegistryObject<Item> TEAM_CHANGER = REGISTRY.register("team_changer",
            () -> new TeamChangerItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    /**
     * Uses the path curtain_block, the same as the block, and fetches the block inside the
     * supplier, so the block registry must be on the bus too.
     */
    public static final RegistryObject<Item> CURTAIN_BLOCK_ITEM =
            REGISTRY.register("curtain_block",
                    () -> new BlockItem(DordaLinModBlocks.CURTAIN_BLOCK.get(), new Item.Properties())
            );

    public static void register(IEventBus bus) {
        REGISTRY.register(bus);
    }
}
