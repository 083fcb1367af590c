// Stand-in for Minecraft's NonNullList, a list that refuses null elements.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends java.util.AbstractList<E> {
    private final List<E> items;
    private final E fill;

    protected NonNullList(List<E> items, E fill) { this.items = items; this.fill = fill; }

    public static <E> NonNullList<E> m_122779_() { return new NonNullList<>(new ArrayList<>(), null); }

    public static <E> NonNullList<E> m_122780_(int size, E fill) {
        Objects.requireNonNull(fill);
        // Unlike Minecraft's NonNullList, whose list from this factory is fixed-size and throws on
        // add or remove, this stub fills an ArrayList, so the list can still grow and shrink.
        List<E> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(fill);
        return new NonNullList<>(list, fill);
    }

    @Override public E get(int index) { return items.get(index); }
    @Override public E set(int index, E value) { return items.set(index, Objects.requireNonNull(value)); }
    @Override public void add(int index, E value) { items.add(index, Objects.requireNonNull(value)); }
    @Override public E remove(int index) { return items.remove(index); }
    @Override public int size() { return items.size(); }
    @Override public void clear() { if (fill == null) items.clear(); else for (int i = 0; i < items.size(); i++) items.set(i, fill); }
}
