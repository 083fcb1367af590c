// Stand-in for Minecraft's PalettedContainer: a cube of values, here kept in a plain array.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int size;
    private final Object[] values;

    public PalettedContainer(int size, T fill) {
        this.size = size;
        this.values = new Object[size * size * size];
        Arrays.fill(values, fill);
    }

    private int index(int x, int y, int z) { return (y * size + z) * size + x; }

    @SuppressWarnings("unchecked")
    @Override public T m_63087_(int x, int y, int z) { return (T) values[index(x, y, z)]; }

    public T m_63127_(int x, int y, int z, T value) {
        int i = index(x, y, z);
        @SuppressWarnings("unchecked") T old = (T) values[i];
        values[i] = value;
        return old;
    }

    /**
     * Tests the cells themselves; Minecraft tests its palette, which may keep values no cell
     * holds.
     */
    @SuppressWarnings("unchecked")
    public boolean m_63109_(Predicate<T> test) {
        for (Object v : values) if (test.test((T) v)) return true;
        return false;
    }
}
