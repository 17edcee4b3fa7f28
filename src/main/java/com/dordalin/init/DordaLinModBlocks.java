package com.dordalin.init;

import com.dordalin.block.CurtainBlock;

import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DordaLinModBlocks {
	private DordaLinModBlocks() {
	}

	/**
	 * The namespace must match the mod id used by the other registries here, so every id becomes
	 * dordalin:<name>.
	 */
	public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCKS,
			"dordalin");
	public static final RegistryObject<Block> CURTAIN_BLOCK = REGISTRY.register("curtain_block",
			CurtainBlock::new);

	/**
	 * This must be called with the mod event bus, or CURTAIN_BLOCK never resolves.
	 */
	public static void register(IEventBus bus) {
		REGISTRY.register(bus);
	}
}
