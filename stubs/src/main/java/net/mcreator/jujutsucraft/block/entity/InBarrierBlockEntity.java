// Stand-in for the host mod's InBarrierBlockEntity: a plain block entity of the in-barrier type.
package net.mcreator.jujutsucraft.block.entity;

import net.mcreator.jujutsucraft.init.JujutsucraftModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class InBarrierBlockEntity extends BlockEntity {
    public InBarrierBlockEntity(BlockPos pos, BlockState state) {
        super(JujutsucraftModBlockEntities.IN_BARRIER.get(), pos, state);
    }
}
