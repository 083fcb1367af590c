// Stand-in for Forge's Capability, with the members the mod calls.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
}
