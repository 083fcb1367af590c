// Stand-in for Minecraft's Property: a named block-state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

/**
 * Properties here compare by identity; Minecraft's count as equal when name and value type match.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected Property(String name, Class<T> type, List<T> values) { this.name = name; this.type = type; this.values = List.copyOf(values); }

    public String m_61708_() { return name; }
    public Class<T> m_61709_() { return type; }
    public Collection<T> m_6908_() { return values; }

    @Override public String toString() { return name; }
}
