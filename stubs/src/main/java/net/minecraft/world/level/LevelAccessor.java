// Stand-in for Minecraft's LevelAccessor: the view of a level that procedures receive.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Declares its methods directly and extends only BlockGetter; Minecraft's LevelAccessor inherits
 * many of them through parents such as LevelReader, LevelWriter and EntityGetter.
 */
public interface LevelAccessor extends BlockGetter {
    boolean m_5776_();
    MinecraftServer m_7654_();
    long m_46467_();
    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter);
    <T extends Entity> List<T> m_45976_(Class<T> type, AABB box);
    List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter);
    List<? extends Player> m_6907_();
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
    boolean m_46961_(BlockPos pos, boolean drop);
    boolean m_46859_(BlockPos pos);
    boolean m_7967_(Entity entity);
    GameRules m_46469_();
    net.minecraft.util.RandomSource m_213780_();
    void m_186460_(BlockPos pos, net.minecraft.world.level.block.Block block, int delay);
    int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z);
    void m_5594_(Player player, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch);
    @Override BlockState m_8055_(BlockPos pos);
    @Override BlockEntity m_7702_(BlockPos pos);
}
