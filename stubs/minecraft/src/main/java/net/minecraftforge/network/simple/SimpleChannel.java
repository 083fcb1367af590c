// Stand-in for Forge's SimpleChannel, with the members the mod calls.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
