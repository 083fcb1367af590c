// Stand-in for Forge's IGlobalLootModifier, with the members the mod calls.
package net.minecraftforge.common.loot;

public interface IGlobalLootModifier {
}
