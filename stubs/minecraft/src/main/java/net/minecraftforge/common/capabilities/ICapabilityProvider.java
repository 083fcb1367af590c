// Stand-in for Forge's ICapabilityProvider, with the members the mod calls.
package net.minecraftforge.common.capabilities;

public interface ICapabilityProvider {
}
