// Stand-in for Minecraft's LootContextParams, with the members the mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
