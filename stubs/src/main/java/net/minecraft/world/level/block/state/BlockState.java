// Stand-in for Minecraft's BlockState: a block as placed (the stand-in's blocks have one state, no properties).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** is(Block) */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** is(TagKey) */
    public boolean m_204336_(TagKey<Block> tag) {
        return block.isInTag(tag);
    }

    /** isAir */
    public boolean m_60795_() {
        return block == Blocks.f_50016_;
    }

    public boolean isAir() {
        return m_60795_();
    }

    /** blocksMotion: whether the cell stops movement (everything but air here). */
    public boolean m_280555_() {
        return !m_60795_();
    }

    /** getDestroySpeed: the hardness; negative for unbreakable blocks. */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return ((BlockBehaviour) block).destroyTime();
    }

    /** getCollisionShape without an entity. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.m_5939_(this, level, pos, CollisionContext.m_82749_());
    }

    @Override
    public String toString() {
        return "BlockState{" + block + "}";
    }
}
