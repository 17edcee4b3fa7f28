/*
 * Declares the dordalin item register with a single-stack uncommon team changer and a block item
 * for the curtain block. register(bus) attaches the register to the given event bus, and the
 * suppliers run from there.
 */
package com.dordalin.init;

import com.dordalin.items.TeamChangerItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DordaLinModItems {
	private DordaLinModItems() {
	}

	public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS,
			"dordalin");
	public static final RegistryObject<Item> TEAM_CHANGER = REGISTRY.register("team_changer",
			() -> new TeamChangerItem(
					new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
	/**
	 * The lambda reads CURTAIN_BLOCK only when it runs, so the block entry must already exist. The
	 * item shares the id curtain_block with its block.
	 */
	public static final RegistryObject<Item> CURTAIN_BLOCK_ITEM = REGISTRY.register("curtain_block",
			() -> new BlockItem(DordaLinModBlocks.CURTAIN_BLOCK.get(), new Item.Properties()));

	public static void register(IEventBus bus) {
		REGISTRY.register(bus);
	}
}
