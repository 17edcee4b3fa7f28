// Stand-in for Minecraft's BlockBehaviour: the hooks a block overrides (shape, render shape, ticks, entity inside) and its properties.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    private final float destroyTime;

    protected BlockBehaviour(BlockBehaviour.Properties properties) {
        this.destroyTime = properties.destroyTime;
    }

    /** getRenderShape */
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** entityInside: an entity stands in the block's cell. */
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    /** tick: a scheduled tick of the cell has come. */
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** getCollisionShape: a full cube, nothing for air. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.m_60795_() ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    float destroyTime() {
        return destroyTime;
    }

    /** BlockBehaviour.Properties: the settings a block is built with. */
    public static class Properties {
        private float destroyTime;

        /** of */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** strength: destroy time (negative = unbreakable) and explosion resistance. */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            return this;
        }
    }
}
