// Stand-in for Minecraft's OptionInstance: one client setting with its value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) { this.value = initial; }

    public T m_231551_() { return value; }

    public void m_231514_(T value) { this.value = value; }
}
