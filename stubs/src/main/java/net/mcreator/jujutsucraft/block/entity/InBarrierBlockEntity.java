// Stand-in for the host mod's InBarrierBlockEntity: the domain block entity of the in-barrier block.
package net.mcreator.jujutsucraft.block.entity;

import net.mcreator.jujutsucraft.init.JujutsucraftModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class InBarrierBlockEntity extends DomainBlockEntity {
    public InBarrierBlockEntity(BlockPos pos, BlockState state) {
        super(JujutsucraftModBlockEntities.IN_BARRIER.get(), pos, state);
    }
}
