// Stand-in for launchwrapper's ITweaker: a plugin that registers itself with the launch class loader.
package net.minecraft.launchwrapper;

public interface ITweaker {
    void injectIntoClassLoader(LaunchClassLoader classLoader);
}
