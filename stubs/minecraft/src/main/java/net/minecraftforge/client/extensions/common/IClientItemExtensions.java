// Stand-in for Forge's IClientItemExtensions, with the members the mod calls.
package net.minecraftforge.client.extensions.common;

public interface IClientItemExtensions {
}
