// Stand-in for Forge's LootModifier, with the members the mod calls.
package net.minecraftforge.common.loot;

public abstract class LootModifier implements IGlobalLootModifier {
}
