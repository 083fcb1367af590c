// Stand-in for Forge's ICapabilitySerializable, with the members the mod calls.
package net.minecraftforge.common.capabilities;

public interface ICapabilitySerializable<T> extends ICapabilityProvider {
}
