// Stand-in for Forge's InvWrapper, with the members the mod calls.
package net.minecraftforge.items.wrapper;

public class InvWrapper {
}
