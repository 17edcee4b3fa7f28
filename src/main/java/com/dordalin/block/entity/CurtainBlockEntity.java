/*
 * Stores, for one curtain block, the UUID of its caster, the id of the curtain it belongs to and
 * the id string of the block it replaced, and writes and reads them through NBT. Each setter calls
 * m_6596_ and, when f_58857_ is set, m_7260_ with the current state. The packet from m_58483_ is
 * built from this entity through ClientboundBlockEntityDataPacket. The replaced block string is
 * kept twice, under OriginalBlock and under old_block in persistent data, so code reading
 * old_block finds the host block.
 */
package com.dordalin.block.entity;

import com.dordalin.system.init.DordaLinModBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CurtainBlockEntity extends BlockEntity {


    private static final String TAG_CASTER_UUID = "CasterUUID";
    private static final String TAG_ORIGINAL_BLOCK = "OriginalBlock";
    private static final String TAG_CURTAIN_ID = "CurtainID";
    // 兼容直接读取 old_block 的逻辑
    private static final String TAG_HOST_OLD_BLOCK = "old_block";

    private UUID casterUuid;
    /**
     * Defaults to minecraft:air, so a curtain whose host was never set, or whose saved tag lacks
     * OriginalBlock, reports air.
     */
    private String originalBlock = "minecraft:air";
    private UUID curtainId; // Unique ID for this specific curtain field instance

    public CurtainBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) DordaLinModBlockEntities.CURTAIN_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public net.minecraft.nbt.CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public UUID getCasterUuid() {
        return casterUuid;
    }

    public void setCasterUuid(UUID uuid) {
        this.casterUuid = uuid;
        this.m_6596_();
        // The level call is skipped while f_58857_ is null, so the setter can also run on an
        // entity with no level; only m_6596_ runs then.
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    public String getOriginalBlock() {
        return originalBlock;
    }

    public void setOriginalBlock(String block) {
        this.originalBlock = block;
        // 关键兼容：同步写入 old_block，用于读取宿主原方块材质
        this.getPersistentData().m_128359_(TAG_HOST_OLD_BLOCK, block);
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    public UUID getCurtainId() {
        return curtainId;
    }

    public void setCurtainId(UUID id) {
        this.curtainId = id;
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Null UUIDs are left out of the tag instead of being written.
        if (casterUuid != null) {
            tag.m_128362_(TAG_CASTER_UUID, casterUuid);
        }
        // originalBlock is written under both keys, so a tag saved here always carries old_block
        // as well.
        tag.m_128359_(TAG_ORIGINAL_BLOCK, originalBlock);
        // 关键兼容：保存宿主原方块材质
        tag.m_128359_(TAG_HOST_OLD_BLOCK, originalBlock);
        if (curtainId != null) {
            tag.m_128362_(TAG_CURTAIN_ID, curtainId);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128403_(TAG_CASTER_UUID)) {
            this.casterUuid = tag.m_128342_(TAG_CASTER_UUID);
        }
        // If OriginalBlock is absent, the field keeps its current value (air on a fresh entity),
        // and that value feeds the old_block fallback below.
        if (tag.m_128441_(TAG_ORIGINAL_BLOCK)) {
            this.originalBlock = tag.m_128461_(TAG_ORIGINAL_BLOCK);
        }
        // 优先使用已保存的 old_block；若缺失再用 originalBlock
        if (tag.m_128441_(TAG_HOST_OLD_BLOCK)) {
            this.getPersistentData().m_128359_(TAG_HOST_OLD_BLOCK, tag.m_128461_(TAG_HOST_OLD_BLOCK));
        } else if (this.originalBlock != null) {
            // Example: a tag with OriginalBlock=minecraft:stone and no old_block ends with
            // persistent old_block set to minecraft:stone here; a tag with both keys keeps its own
            // old_block even if the two differ.
            this.getPersistentData().m_128359_(TAG_HOST_OLD_BLOCK, this.originalBlock);
        }
        if (tag.m_128403_(TAG_CURTAIN_ID)) {
            this.curtainId = tag.m_128342_(TAG_CURTAIN_ID);
        }
    }

    public void tick(Level level, BlockPos pos, BlockState state) {
    }
}
