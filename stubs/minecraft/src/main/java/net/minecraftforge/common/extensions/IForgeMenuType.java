// Stand-in for Forge's IForgeMenuType, with the members the mod calls.
package net.minecraftforge.common.extensions;

public interface IForgeMenuType<T> {
}
