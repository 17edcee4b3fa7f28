// Stand-in for the host mod's block entity type registry: the in-barrier block entity.
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.block.entity.InBarrierBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "jujutsucraft");

    public static final RegistryObject<BlockEntityType<InBarrierBlockEntity>> IN_BARRIER = REGISTRY.register("in_barrier",
            () -> BlockEntityType.Builder.m_155273_(InBarrierBlockEntity::new).m_58966_(null));
}
