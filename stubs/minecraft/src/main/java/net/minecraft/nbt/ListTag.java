// Stand-in for Minecraft's ListTag, a list of tags of one type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag extends java.util.AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    @Override public Tag get(int index) { return items.get(index); }
    @Override public Tag set(int index, Tag value) { return items.set(index, value); }
    @Override public void add(int index, Tag value) { items.add(index, value); }
    @Override public Tag remove(int index) { return items.remove(index); }
    @Override public int size() { return items.size(); }

    /** The compound at the index, or an empty compound when the entry is missing or another type. */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    byte elementType() { return items.isEmpty() ? 0 : items.get(0).m_7060_(); }

    @Override public byte m_7060_() { return 9; }
    @Override public ListTag m_6426_() { ListTag copy = new ListTag(); for (Tag t : items) copy.items.add(t.m_6426_()); return copy; }
    @Override public String m_7916_() { return toString(); }
    @Override public String toString() { return items.toString(); }
}
