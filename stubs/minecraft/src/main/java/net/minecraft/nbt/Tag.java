// Stand-in for Minecraft's Tag, one value of the named binary tag tree.
package net.minecraft.nbt;

public interface Tag {
    /** The type id: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte[], 8 string, 9 list, 10 compound, 11 int[], 12 long[]. */
    byte m_7060_();

    Tag m_6426_();

    String m_7916_();
}
