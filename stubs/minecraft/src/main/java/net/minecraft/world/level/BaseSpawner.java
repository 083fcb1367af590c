// Stand-in for Minecraft's BaseSpawner: the spawning logic of a mob spawner, kept in the spawner's saved tag.
package net.minecraft.world.level;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class BaseSpawner {
    private final Supplier<CompoundTag> data;
    private final Runnable changed;

    /** The spawner reads and writes the tag the supplier gives; changed is told after each spawn. */
    public BaseSpawner(Supplier<CompoundTag> data, Runnable changed) { this.data = data; this.changed = changed; }

    private static int read(CompoundTag tag, String key, int fallback) { return tag.m_128441_(key) ? tag.m_128448_(key) : fallback; }

    /**
     * One server tick: with a player within RequiredPlayerRange (16), the delay counts down; at
     * zero, SpawnCount (4) copies of SpawnData's entity appear within SpawnRange (4) of the
     * spawner, and the delay starts again from MinSpawnDelay (200).
     */
    public void m_151311_(ServerLevel level, BlockPos pos) {
        CompoundTag tag = data.get();
        int range = read(tag, "RequiredPlayerRange", 16);
        boolean near = false;
        for (Player player : level.m_6907_()) {
            if (player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) < range * range) near = true;
        }
        if (!near) return;
        int delay = read(tag, "Delay", 20);
        if (delay > 0) {
            tag.m_128376_("Delay", (short) (delay - 1));
            return;
        }
        CompoundTag entity = tag.m_128469_("SpawnData").m_128469_("entity");
        int count = read(tag, "SpawnCount", 4);
        int spread = read(tag, "SpawnRange", 4);
        for (int i = 0; i < count; i++) {
            double x = pos.m_123341_() + 0.5 + (level.f_46441_.m_188500_() - level.f_46441_.m_188500_()) * spread;
            double y = pos.m_123342_() + level.f_46441_.m_188503_(3) - 1;
            double z = pos.m_123343_() + 0.5 + (level.f_46441_.m_188500_() - level.f_46441_.m_188500_()) * spread;
            Entity spawned = EntityType.m_20645_(entity.m_6426_(), level, made -> {
                made.m_7678_(x, y, z, made.m_146908_(), made.m_146909_());
                return made;
            });
            if (spawned != null) level.m_7967_(spawned);
        }
        tag.m_128376_("Delay", (short) read(tag, "MinSpawnDelay", 200));
        changed.run();
    }
}
