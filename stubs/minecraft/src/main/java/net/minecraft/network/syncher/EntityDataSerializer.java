// Stand-in for Minecraft's EntityDataSerializer: copies a synced value of one type.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    T m_7020_(T value);
}
