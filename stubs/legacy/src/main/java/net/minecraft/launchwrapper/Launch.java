// Stand-in for launchwrapper's Launch: holds the launch class loader of the running game.
package net.minecraft.launchwrapper;

public class Launch {
    public static LaunchClassLoader classLoader;
}
