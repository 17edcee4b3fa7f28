/*
 * Draws an InBarrier block entity as its plain block, except that a barrier flagged DHRUV_TYPE is
 * drawn only for the local player whose UUID matches the stored owner. The render method asks
 * shouldRender first and returns without drawing when it says no.
 */
package com.dordalin.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.jujutsucraft.block.entity.InBarrierBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class InBarrierOwnerOnlyRenderer implements BlockEntityRenderer<InBarrierBlockEntity> {

    public InBarrierOwnerOnlyRenderer(BlockEntityRendererProvider.Context context) {
        // required constructor (do not remove)
    }

    @Override
    public void m_6922_(InBarrierBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        if (!shouldRender(blockEntity)) {
            return;
        }

        // The block entity's state, pose, buffers and lighting go to the client's block renderer,
        // so an allowed barrier looks like its ordinary block.
        Minecraft.m_91087_().m_91289_().m_110912_(
            blockEntity.m_58900_(),
            poseStack,
            buffer,
            packedLight,
            packedOverlay
        );
    }

    private static boolean shouldRender(InBarrierBlockEntity blockEntity) {
        CompoundTag tag = blockEntity.getPersistentData();

        // A missing flag reads as false, so untagged barriers render for everyone.
        if (!tag.m_128471_("DHRUV_TYPE")) {
            return true;
        }

        Player player = Minecraft.m_91087_().f_91074_;
        // With no local player there is no one to match against the owner, so a flagged barrier
        // stays hidden.
        if (player == null) {
            return false;
        }

        // The owner is checked first in UUID form; a stored text form is tried only when that
        // fails, and with no owner entry the barrier stays hidden.
        if (tag.m_128403_("OWNER_UUID")) {
            return player.m_20148_().equals(tag.m_128342_("OWNER_UUID"));
        }

        if (tag.m_128441_("OWNER_UUID")) {
            return player.m_20148_().toString().equals(tag.m_128461_("OWNER_UUID"));
        }

        return false;
    }
}
