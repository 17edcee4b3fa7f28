// Stand-in for Minecraft's EntityBlock: a block whose placed cells carry a block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    /** newBlockEntity: the block entity for a cell just set to this block. */
    BlockEntity m_142194_(BlockPos pos, BlockState state);
}
