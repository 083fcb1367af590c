// Stand-in for Minecraft's PalettedContainerRO: a read-only cube of values.
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
    T m_63087_(int x, int y, int z);
}
