/*
 * Holds the deferred register for this mod's blocks and the curtain block entry, built with
 * CurtainBlock's no-argument constructor when Forge fires block registration.
 */
package com.dordalin.system.init;

import com.dordalin.block.CurtainBlock;
import com.dordalin.system.constant.DordaLinConstants;

import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 커튼(Curtain) 등, 이 모드에서 추가한 block 등록용 레지스트리
 * @see net.minecraft.world.level.block.Block
 */
public final class DordaLinModBlocks {
    private DordaLinModBlocks() {}
    public static final DeferredRegister<Block> REGISTRY =
            DeferredRegister.create(ForgeRegistries.BLOCKS, DordaLinConstants.MOD_ID);

    public static final RegistryObject<Block> CURTAIN_BLOCK =
            REGISTRY.register("curtain_block", CurtainBlock::new);

    /**
     * Must be called with the mod event bus; until then CURTAIN_BLOCK.get() has nothing to return.
     */
    public static void register(IEventBus bus) {
        REGISTRY.register(bus);
    }
}
