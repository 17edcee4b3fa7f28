// Stand-in for Minecraft's BlockPos: an immutable integer block position, packable into a long.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class BlockPos {
    /** ZERO */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** containing(x, y, z): the block holding that point. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(double x, double y, double z) {
        return m_274561_(x, y, z);
    }

    /** containing(position) */
    public static BlockPos m_274446_(Vec3 pos) {
        return m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public static BlockPos containing(Vec3 pos) {
        return m_274446_(pos);
    }

    /** of(packed) */
    public static BlockPos m_122022_(long packed) {
        int px = (int) (packed >> (XZ_BITS + Y_BITS));
        int pz = (int) (packed << XZ_BITS >> (XZ_BITS + Y_BITS));
        int py = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new BlockPos(px, py, pz);
    }

    /** betweenClosed(x1, y1, z1, x2, y2, z2): every position of the box, bounds included, each its own object. */
    public static Iterable<BlockPos> m_121976_(int x1, int y1, int z1, int x2, int y2, int z2) {
        List<BlockPos> out = new ArrayList<>();
        for (int px = Math.min(x1, x2); px <= Math.max(x1, x2); px++) {
            for (int py = Math.min(y1, y2); py <= Math.max(y1, y2); py++) {
                for (int pz = Math.min(z1, z2); pz <= Math.max(z1, z2); pz++) out.add(new BlockPos(px, py, pz));
            }
        }
        return out;
    }

    /** asLong: x in the top 26 bits, z in the next 26, y in the low 12. */
    public long m_121878_() {
        long mask26 = (1L << XZ_BITS) - 1;
        long mask12 = (1L << Y_BITS) - 1;
        return ((x & mask26) << (XZ_BITS + Y_BITS)) | ((z & mask26) << Y_BITS) | (y & mask12);
    }

    /** getX */
    public int m_123341_() {
        return x;
    }

    /** getY */
    public int m_123342_() {
        return y;
    }

    /** getZ */
    public int m_123343_() {
        return z;
    }

    public int getX() {
        return m_123341_();
    }

    public int getY() {
        return m_123342_();
    }

    public int getZ() {
        return m_123343_();
    }

    /** immutable: this, or a fixed copy of a mutable position. */
    public BlockPos m_7949_() {
        return getClass() == BlockPos.class ? this : new BlockPos(x, y, z);
    }

    public BlockPos above() {
        return above(1);
    }

    public BlockPos above(int n) {
        return m_7918_(0, n, 0);
    }

    /** offset(dx, dy, dz): always a new immutable position. */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    /** relative(direction) */
    public BlockPos m_121945_(Direction d) {
        return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    /** A position that can be moved in place (for scans). */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos(double x, double y, double z) {
            super((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        /** set(x, y, z) */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos move(int dx, int dy, int dz) {
            return m_122178_(x + dx, y + dy, z + dz);
        }
    }
}
