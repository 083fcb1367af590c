// Stand-in for Minecraft's LootParams, with the members the mod calls.
package net.minecraft.world.level.storage.loot;

public class LootParams {
}
