// Stand-in for Forge's LazyOptional, with the members the mod calls.
package net.minecraftforge.common.util;

public class LazyOptional<T> {
}
