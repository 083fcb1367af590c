// Stand-in for Forge's ForgeCapabilities, with the members the mod calls.
package net.minecraftforge.common.capabilities;

public class ForgeCapabilities {
}
