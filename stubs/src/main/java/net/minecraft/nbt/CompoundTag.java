// Stand-in for Minecraft's CompoundTag: a real map of named tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stores named tags in insertion order and reads a missing or mistyped key as zero, an empty
 * string or a new value, as Minecraft does.
 */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    private Number num(String key) {
        return tags.get(key) instanceof ValueTag v ? v.number() : 0;
    }

    // ---- put ----

    /** put */
    public Tag m_128365_(String key, Tag tag) {
        return tags.put(key, tag);
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        tags.put(key, new ValueTag(TAG_INT, value));
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        tags.put(key, new ValueTag(TAG_LONG, value));
    }

    public void putLong(String key, long value) {
        m_128356_(key, value);
    }

    /** putFloat */
    public void m_128350_(String key, float value) {
        tags.put(key, new ValueTag(TAG_FLOAT, value));
    }

    /** putDouble */
    public void m_128347_(String key, double value) {
        tags.put(key, new ValueTag(TAG_DOUBLE, value));
    }

    /** putString */
    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    /** putBoolean: stored as a byte 0/1. */
    public void m_128379_(String key, boolean value) {
        tags.put(key, new ValueTag(TAG_BYTE, (byte) (value ? 1 : 0)));
    }

    public void putBoolean(String key, boolean value) {
        m_128379_(key, value);
    }

    /** putUUID: stored as an int array of four. */
    public void m_128362_(String key, UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        tags.put(key, new ValueTag(TAG_INT_ARRAY,
                new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    // ---- get ----

    /** getInt */
    public int m_128451_(String key) {
        return num(key).intValue();
    }

    /** getLong */
    public long m_128454_(String key) {
        return num(key).longValue();
    }

    public long getLong(String key) {
        return m_128454_(key);
    }

    /** getFloat */
    public float m_128457_(String key) {
        return num(key).floatValue();
    }

    /** getDouble */
    public double m_128459_(String key) {
        return num(key).doubleValue();
    }

    /** getString: "" when absent or not a string. */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.m_7916_() : "";
    }

    /** getBoolean: any non-zero number. */
    public boolean m_128471_(String key) {
        return num(key).byteValue() != 0;
    }

    public boolean getBoolean(String key) {
        return m_128471_(key);
    }

    /** getCompound: the stored compound, or a new empty one (not stored). */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList: the stored list if its elements have the type (or it is empty), else a new empty one. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.get(0).m_7060_() == type)) return l;
        return new ListTag();
    }

    /** hasUUID */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof ValueTag v && v.value instanceof int[] a && a.length == 4;
    }

    /** getUUID */
    public UUID m_128342_(String key) {
        // A missing or malformed entry gives a UUID built from four zero ints here, where
        // Minecraft's getUUID throws.
        int[] a = tags.get(key) instanceof ValueTag v && v.value instanceof int[] arr && arr.length == 4
                ? arr : new int[4];
        return new UUID(((long) a[0] << 32) | (a[1] & 0xFFFFFFFFL), ((long) a[2] << 32) | (a[3] & 0xFFFFFFFFL));
    }

    // ---- queries ----

    /** contains(key) */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** contains(key, type); 99 matches any number. */
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        int id = t.m_7060_();
        if (id == type) return true;
        return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    /** remove */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    public void remove(String key) {
        m_128473_(key);
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    /** copy: a deep copy. */
    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override
    public String m_7916_() {
        // Keys are written unquoted and in insertion order, while Minecraft's string form sorts
        // the keys and quotes any that are not plain names.
        StringBuilder sb = new StringBuilder("{");
        tags.forEach((k, v) -> {
            if (sb.length() > 1) sb.append(',');
            sb.append(k).append(':').append(v);
        });
        return sb.append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}
