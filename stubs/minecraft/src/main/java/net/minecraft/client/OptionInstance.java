// Stand-in for Minecraft's OptionInstance: one client setting and its value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    public T m_231551_() { return value; }

    public void m_231514_(T value) { this.value = value; }
}
