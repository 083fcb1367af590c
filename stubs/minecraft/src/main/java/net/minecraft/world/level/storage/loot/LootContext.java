// Stand-in for Minecraft's LootContext: a loot roll's random source and, for Forge, the table rolled.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class LootContext {
    private final RandomSource random;
    private final ResourceLocation tableId;

    public LootContext(RandomSource random, ResourceLocation tableId) { this.random = random; this.tableId = tableId; }

    public RandomSource m_230907_() { return random; }

    public ResourceLocation getQueriedLootTableId() { return tableId; }
}
