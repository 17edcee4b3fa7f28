// Stand-in for Minecraft's BlockEntity: the data of one block cell (type, position, level, saved NBT, Forge's persistent data).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private static final String FORGE_DATA = "ForgeData";

    private final BlockEntityType<?> type;
    private final BlockState blockState;
    private CompoundTag persistentData;
    /** level */
    protected Level f_58857_;
    /** worldPosition */
    protected final BlockPos f_58858_;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    /** getBlockPos */
    public BlockPos m_58899_() {
        return f_58858_;
    }

    /** getBlockState */
    public BlockState m_58900_() {
        return blockState;
    }

    /** getLevel */
    public Level m_58904_() {
        return f_58857_;
    }

    /** setLevel: the level sets itself when the block entity is placed. */
    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    /** setRemoved: the level calls this when the cell's block is replaced; the stand-in keeps nothing to release. */
    public void m_7651_() {
    }

    /** setChanged: marks the data for saving; the stand-in saves nothing to disk, so nothing more to do. */
    public void m_6596_() {
    }

    /** Forge's persistent data of the block entity, saved under "ForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** saveAdditional: the subclass writes its fields. */
    protected void m_183515_(CompoundTag tag) {
    }

    /** load: reads back what was saved. */
    public void m_142466_(CompoundTag tag) {
        if (tag.m_128441_(FORGE_DATA)) persistentData = tag.m_128469_(FORGE_DATA);
    }

    /** saveWithoutMetadata: the fields and the persistent data, without id and position. */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        if (persistentData != null) tag.m_128365_(FORGE_DATA, persistentData.m_6426_());
        return tag;
    }

    /** getUpdateTag: what the client is sent when the chunk loads. */
    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    /** getUpdatePacket: the packet sent on a block update; none by default. */
    public Packet<ClientGamePacketListener> m_58483_() {
        return null;
    }
}
