// Stand-in for Forge's IEnergyStorage, with the members the mod calls.
package net.minecraftforge.energy;

public interface IEnergyStorage {
}
