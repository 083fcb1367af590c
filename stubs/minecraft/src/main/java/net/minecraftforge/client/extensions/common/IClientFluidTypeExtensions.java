// Stand-in for Forge's IClientFluidTypeExtensions, with the members the mod calls.
package net.minecraftforge.client.extensions.common;

public interface IClientFluidTypeExtensions {
}
