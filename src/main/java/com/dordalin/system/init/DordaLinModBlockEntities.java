/*
 * Registers the curtain block entity type on a Forge deferred register tied to this mod's id,
 * binding it to the curtain block from DordaLinModBlocks; register(bus) attaches the register to
 * the mod event bus.
 */
package com.dordalin.system.init;

import com.dordalin.block.entity.CurtainBlockEntity;
import com.dordalin.system.constant.DordaLinConstants;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 커튼(Curtain) 등, 이 모드에서 추가한 block entity 등록용 레지스트리
 * @see net.minecraft.world.level.block.entity.BlockEntity
 */
public final class DordaLinModBlockEntities {
    private DordaLinModBlockEntities() {}
    public static final DeferredRegister<BlockEntityType<?>> REGISTRY =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, DordaLinConstants.MOD_ID);

    /**
     * The supplier runs during registration and calls CURTAIN_BLOCK.get(), so DordaLinModBlocks
     * must also be registered on the bus, or that get() fails.
     */
    public static final RegistryObject<BlockEntityType<CurtainBlockEntity>> CURTAIN_BLOCK_ENTITY =
            REGISTRY.register("curtain_block_entity",
                    () -> BlockEntityType.Builder.m_155273_(
                            CurtainBlockEntity::new,
                            DordaLinModBlocks.CURTAIN_BLOCK.get()
                    ).m_58966_(null)
            );

    public static void register(IEventBus bus) {
        REGISTRY.register(bus);
    }
}
