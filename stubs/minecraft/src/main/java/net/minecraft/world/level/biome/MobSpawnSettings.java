// Stand-in for Minecraft's MobSpawnSettings: spawn entries of a biome.
package net.minecraft.world.level.biome;

import net.minecraft.world.entity.EntityType;

/**
 * Spawn entries; unlike Minecraft, the weight here cannot be read.
 */
public class MobSpawnSettings {
    public static class SpawnerData {
        public final EntityType<?> f_48404_;
        public final int f_48405_;
        public final int f_48406_;
        private final int weight;

        public SpawnerData(EntityType<?> type, int weight, int min, int max) { this.f_48404_ = type; this.weight = weight; this.f_48405_ = min; this.f_48406_ = max; }
    }
}
