// Stand-in detail for Minecraft's numeric and int-array tags: one immutable value with its NBT type id.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Text here has no SNBT suffix or prefix, unlike Minecraft, which writes 1b, 5L, 2.0f or [I;1,2].
 */
final class ValueTag implements Tag {
    final byte type;
    final Object value;

    ValueTag(int type, Object value) {
        this.type = (byte) type;
        this.value = value;
    }

    Number number() {
        return value instanceof Number n ? n : 0;
    }

    @Override
    public byte m_7060_() {
        return type;
    }

    @Override
    public Tag m_6426_() {
        return value instanceof int[] a ? new ValueTag(type, a.clone()) : this;
    }

    @Override
    public String m_7916_() {
        return value instanceof int[] a ? Arrays.toString(a) : String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ValueTag t) || t.type != type) return false;
        if (value instanceof int[] a && t.value instanceof int[] b) return Arrays.equals(a, b);
        return value.equals(t.value);
    }

    @Override
    public int hashCode() {
        return value instanceof int[] a ? Arrays.hashCode(a) : value.hashCode();
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}
