// Stand-in for Minecraft's VoxelShape: a block cell's shape, here either the full cube or nothing.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    private final boolean empty;

    VoxelShape(boolean empty) {
        this.empty = empty;
    }

    /** isEmpty */
    public boolean m_83281_() {
        return empty;
    }
}
