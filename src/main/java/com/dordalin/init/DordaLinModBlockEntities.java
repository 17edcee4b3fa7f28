/*
 * Creates a deferred block entity register in the dordalin namespace that holds one curtain block
 * entity type, and register(bus) attaches that register to the given event bus.
 */
package com.dordalin.init;

import com.dordalin.block.entity.CurtainBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DordaLinModBlockEntities {
	private DordaLinModBlockEntities() {
	}

	public static final DeferredRegister<BlockEntityType<?>> REGISTRY = DeferredRegister
			.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "dordalin");
	/**
	 * The supplier calls DordaLinModBlocks.CURTAIN_BLOCK.get(), so it can only run once the blocks
	 * register has filled that entry.
	 */
	public static final RegistryObject<BlockEntityType<CurtainBlockEntity>> CURTAIN_BLOCK_ENTITY = REGISTRY
			.register("curtain_block_entity", () -> BlockEntityType.Builder
					.m_155273_(CurtainBlockEntity::new, DordaLinModBlocks.CURTAIN_BLOCK.get()).m_58966_(null));

	public static void register(IEventBus bus) {
		REGISTRY.register(bus);
	}
}
