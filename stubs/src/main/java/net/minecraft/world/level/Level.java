// Stand-in for Minecraft's Level: the entities, blocks and block entities of one dimension, its time and rules.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    private final ResourceKey<Level> dimension;
    public final boolean f_46443_;
    private final net.minecraft.world.level.storage.LevelData levelData = new net.minecraft.world.level.storage.LevelData();
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final RandomSource random = RandomSource.m_216327_();
    private final DamageSources damageSources = new DamageSources();
    private final Scoreboard scoreboard;
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, Scoreboard scoreboard) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.scoreboard = scoreboard;
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    @Override public boolean m_5776_() { return f_46443_; }
    public boolean isClientSide() { return m_5776_(); }
    public net.minecraft.world.level.storage.LevelData m_6106_() { return levelData; }
    public net.minecraft.core.RegistryAccess m_9598_() { return net.minecraft.core.RegistryAccess.standInBuiltin(); }
    @Override public MinecraftServer m_7654_() { return null; }
    @Override public RandomSource m_213780_() { return random; }
    public RandomSource getRandom() { return m_213780_(); }
    public DamageSources m_269111_() { return damageSources; }
    public Scoreboard m_6188_() { return scoreboard; }
    @Override public GameRules m_46469_() { return m_7654_() == null ? standInClientRules : m_7654_().m_129900_(); }
    private final GameRules standInClientRules = new GameRules();

    // ---- time ----
    @Override public long m_46467_() { return gameTime; }
    public long getGameTime() { return m_46467_(); }
    public long m_46468_() { return dayTime; }
    public void m_8615_(long dayTime) { this.dayTime = dayTime; }
    /** Advances the clocks by one tick. */
    protected void standInAdvanceTime() {
        gameTime++;
        if (m_46469_().m_46207_(GameRules.f_46140_)) dayTime++;
    }

    // ---- entities ----
    @Override
    public boolean m_7967_(Entity entity) {
        if (entities.contains(entity)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entity.standInSetLevel(this);
        entities.add(entity);
        return true;
    }
    public Entity m_6815_(int id) {
        for (Entity e : entities) if (e.m_19879_() == id) return e;
        return null;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return m_45976_(type, box); }
    public void standInRemove(Entity entity) { entities.remove(entity); }
    public List<Entity> standInEntities() { return new ArrayList<>(entities); }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }
    @Override public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }
    @Override public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, e -> e != except && filter.test(e));
    }
    /** getBlockCollisions: the collision shapes of the blocks the box reaches. */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> m_186434_(Entity entity, AABB box) {
        List<net.minecraft.world.phys.shapes.VoxelShape> out = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121976_((int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_), (int) Math.floor(box.f_82290_),
                (int) Math.ceil(box.f_82291_) - 1, (int) Math.ceil(box.f_82292_) - 1, (int) Math.ceil(box.f_82293_) - 1)) {
            net.minecraft.world.phys.shapes.VoxelShape shape = m_8055_(pos).m_60812_(this, pos);
            if (!shape.m_83281_()) out.add(shape);
        }
        return out;
    }
    /**
     * Any non-air block in the box counts as a collision here; Minecraft tests collision shapes
     * instead and also checks entities and the world border.
     */
    public boolean noCollision(Entity entity, AABB box) {
        for (BlockPos pos : BlockPos.m_121976_((int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_), (int) Math.floor(box.f_82290_),
                (int) Math.ceil(box.f_82291_) - 1, (int) Math.ceil(box.f_82292_) - 1, (int) Math.ceil(box.f_82293_) - 1)) {
            if (!m_8055_(pos).m_60795_()) return false;
        }
        return true;
    }
    @Override public List<? extends Player> m_6907_() { return m_6443_(Player.class, new AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7), p -> true); }

    // ---- blocks ----
    @Override public BlockState m_8055_(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_()); }
    public BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }
    @Override public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }
    public boolean isEmptyBlock(BlockPos pos) { return m_46859_(pos); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    /** Places the state; an entity block gets its block entity, as in the game. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored, so no neighbour updates follow as they would in Minecraft.
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        if (state.m_60795_()) blocks.remove(pos);
        else blocks.put(pos, state);
        if (old.m_60734_() != state.m_60734_()) {
            BlockEntity oldEntity = blockEntities.remove(pos);
            if (oldEntity != null) oldEntity.m_7651_();
            if (state.m_60734_() instanceof EntityBlock eb) {
                BlockEntity be = eb.m_142194_(pos, state);
                if (be != null) {
                    be.m_142339_(this);
                    blockEntities.put(pos, be);
                }
            }
        }
        return true;
    }
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    @Override public boolean m_46961_(BlockPos pos, boolean drop) {
        // The drop flag is ignored: no items fall and no break effects play, unlike Minecraft.
        if (m_8055_(pos).m_60795_()) return false;
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
    /** Tells clients a block changed; the stand-in has no clients to tell. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    /**
     * Empty: unlike Minecraft, the block is never ticked later.
     */
    @Override public void m_186460_(BlockPos pos, Block block, int delay) {}
    /**
     * Fixed for every dimension; Minecraft takes the limits from the dimension type.
     */
    public int m_141937_() { return -64; }
    public int getMinBuildHeight() { return m_141937_(); }
    public int m_151558_() { return 320; }
    /** The first free height above the highest non-air block of the column, or the bottom of the world. */
    @Override public int m_6924_(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored, where each Minecraft type counts only certain blocks.
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1;
        }
        return m_141937_();
    }
    public net.minecraft.server.level.ServerChunkCache getChunkSource() { return new net.minecraft.server.level.ServerChunkCache(); }

    /** Steps through the blocks along the ray and stops at the first non-air one. */
    public BlockHitResult clip(ClipContext ctx) { return m_45547_(ctx); }
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        // Sampled at about four points per block instead of traced exactly; the block and fluid
        // modes are ignored and every hit reports the UP face, unlike Minecraft.
        int steps = Math.max(1, (int) Math.ceil(len * 4));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_82549_(d.m_82490_((double) i / steps));
            BlockPos pos = BlockPos.m_274446_(p);
            if (!m_8055_(pos).m_60795_()) return new BlockHitResult(p, net.minecraft.core.Direction.UP, pos, false);
        }
        return BlockHitResult.m_82426_(to, net.minecraft.core.Direction.UP, BlockPos.m_274446_(to));
    }

    // ---- effects that only a client shows ----
    @Override public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
}
