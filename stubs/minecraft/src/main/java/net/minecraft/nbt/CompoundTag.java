// Stand-in for Minecraft's CompoundTag, a map of named tags with typed accessors.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Entries keep insertion order here, so keys and printing follow the order of puts; the game
     * keeps them in a HashMap, with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /** A primitive or array value with its tag type id. */
    static final class Value implements Tag {
        final byte type;
        final Object value;
        Value(int type, Object value) { this.type = (byte) type; this.value = value; }
        @Override public byte m_7060_() { return type; }
        @Override public Tag m_6426_() {
            return switch (type) {
                case 7 -> new Value(7, ((byte[]) value).clone());
                case 11 -> new Value(11, ((int[]) value).clone());
                case 12 -> new Value(12, ((long[]) value).clone());
                default -> this;
            };
        }
        @Override public String m_7916_() { return toString(); }
        Number number() { return value instanceof Number n ? n : 0; }
        @Override public boolean equals(Object o) {
            return o instanceof Value v && v.type == type && Arrays.deepEquals(new Object[] {value}, new Object[] {v.value});
        }
        @Override public int hashCode() { return Arrays.deepHashCode(new Object[] {value}) * 31 + type; }
        @Override public String toString() {
            return switch (type) {
                case 7 -> Arrays.toString((byte[]) value);
                case 11 -> Arrays.toString((int[]) value);
                case 12 -> Arrays.toString((long[]) value);
                default -> String.valueOf(value);
            };
        }
    }

    private Number number(String key) { return tags.get(key) instanceof Value v ? v.number() : 0; }

    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); }
    public void m_128344_(String key, byte value) { tags.put(key, new Value(1, value)); }
    public void m_128376_(String key, short value) { tags.put(key, new Value(2, value)); }
    public void m_128405_(String key, int value) { tags.put(key, new Value(3, value)); }
    public void m_128350_(String key, float value) { tags.put(key, new Value(5, value)); }
    public void m_128359_(String key, String value) { tags.put(key, StringTag.m_129297_(value)); }
    public void m_128379_(String key, boolean value) { m_128344_(key, (byte) (value ? 1 : 0)); }
    public void m_128382_(String key, byte[] value) { tags.put(key, new Value(7, value)); }
    public void m_128385_(String key, int[] value) { tags.put(key, new Value(11, value)); }
    public void m_128388_(String key, long[] value) { tags.put(key, new Value(12, value)); }

    public Tag m_128423_(String key) { return tags.get(key); }
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** Type 99 matches any numeric type. */
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        int id = tag.m_7060_();
        return id == type || type == 99 && id >= 1 && id <= 6;
    }

    public Set<String> m_128431_() { return Collections.unmodifiableSet(tags.keySet()); }
    public boolean m_128456_() { return tags.isEmpty(); }
    public void m_128473_(String key) { tags.remove(key); }

    public short m_128448_(String key) { return number(key).shortValue(); }
    public int m_128451_(String key) { return number(key).intValue(); }
    public float m_128457_(String key) { return number(key).floatValue(); }
    public boolean m_128471_(String key) { return number(key).byteValue() != 0; }
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.m_7916_() : ""; }
    public byte[] m_128463_(String key) { return m_128425_(key, 7) ? (byte[]) ((Value) tags.get(key)).value : new byte[0]; }
    public int[] m_128465_(String key) { return m_128425_(key, 11) ? (int[]) ((Value) tags.get(key)).value : new int[0]; }
    public long[] m_128467_(String key) { return m_128425_(key, 12) ? (long[]) ((Value) tags.get(key)).value : new long[0]; }
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list under the key when its elements have the given type (or it is empty), else an empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.elementType() == type)) return list;
        return new ListTag();
    }

    public UUID m_128342_(String key) {
        int[] v = m_128465_(key);
        // A tag of another type reaches this as an empty array and fails with "found 0"; the game
        // reports the wrong tag type instead.
        if (v.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + v.length);
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    /** Copies the other compound's entries in; nested compounds are merged rather than replaced. */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.m_128391_(c);
            else tags.put(e.getKey(), e.getValue().m_6426_());
        }
        return this;
    }

    Map<String, Tag> entries() { return tags; }

    @Override public byte m_7060_() { return 10; }
    @Override public CompoundTag m_6426_() { CompoundTag copy = new CompoundTag(); tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_())); return copy; }
    @Override public String m_7916_() { return toString(); }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Prints as a Java map, such as {count=3}; the game prints SNBT, such as {count:3b}, with type
     * suffixes and quoted strings.
     */
    @Override public String toString() { return tags.toString(); }
}
