// Stand-in for Minecraft's LootContext, with the members the mod calls.
package net.minecraft.world.level.storage.loot;

public class LootContext {
}
