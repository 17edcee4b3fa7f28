// Stand-in for Minecraft's BlockRenderDispatcher: draws single blocks; nothing is drawn, each block state asked for is kept.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {

    private final List<BlockState> drawn = new ArrayList<>();

    public void m_110912_(BlockState state, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        drawn.add(state);
    }

    /** The block states drawn so far, oldest first. */
    public List<BlockState> standInDrawn() {
        return drawn;
    }
}
