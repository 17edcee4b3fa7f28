package com.dordalin.block;

import com.dordalin.block.entity.CurtainBlockEntity;
import com.dordalin.world.curtain.CurtainCollisionHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One cell of a curtain shell. Its block entity records the caster and the block it replaced;
 * entities the curtain lets through meet no collision.
 */
public class CurtainBlock extends Block implements EntityBlock {

    public CurtainBlock() {
        super(BlockBehaviour.Properties.m_284310_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new CurtainBlockEntity(pos, state);
    }

    /**
     * Without an entity in the context, or without a curtain block entity at the position, the
     * block is solid.
     */
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        if (context instanceof EntityCollisionContext entityContext) {
            Entity entity = entityContext.m_193113_();
            if (entity != null
                    && world.m_7702_(pos) instanceof CurtainBlockEntity curtainBe
                    && CurtainCollisionHandler.canPassThrough(entity, curtainBe)) {
                return Shapes.m_83040_();
            }
        }
        return super.m_5939_(state, world, pos, context);
    }
}
