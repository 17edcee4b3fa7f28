// Stand-in for the host mod's DomainBlockEntity: a plain block entity the mod only tells apart by its class.
package net.mcreator.jujutsucraft.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DomainBlockEntity extends BlockEntity {
    public DomainBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
