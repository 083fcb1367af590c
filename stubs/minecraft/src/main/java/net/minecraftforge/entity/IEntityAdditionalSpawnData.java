// Stand-in for Forge's IEntityAdditionalSpawnData, with the members the mod calls.
package net.minecraftforge.entity;

public interface IEntityAdditionalSpawnData {
}
