// Stand-in for the host mod's InBarrierBlock: a plain block holding an in-barrier block entity.
package net.mcreator.jujutsucraft.block;

import net.mcreator.jujutsucraft.block.entity.InBarrierBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class InBarrierBlock extends Block implements EntityBlock {
    public InBarrierBlock() {
        super(BlockBehaviour.Properties.m_284310_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new InBarrierBlockEntity(pos, state);
    }
}
