// Stand-in for Forge's LevelEvent: level load, unload, save and spawn-list events.
package net.minecraftforge.event.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraftforge.eventbus.api.Event;

public class LevelEvent extends Event {
    private final Level level;

    public LevelEvent(Level level) { this.level = level; }

    /**
     * Gives a Level, where Forge's LevelEvent gives a LevelAccessor.
     */
    public Level getLevel() { return level; }

    public static class Load extends LevelEvent {
        public Load(Level level) { super(level); }
    }

    public static class Unload extends LevelEvent {
        public Unload(Level level) { super(level); }
    }

    public static class Save extends LevelEvent {
        public Save(Level level) { super(level); }
    }

    /** The mobs that may spawn at a position, which listeners may change. */
    public static class PotentialSpawns extends LevelEvent {
        private final MobCategory category;
        private final BlockPos pos;
        private final List<MobSpawnSettings.SpawnerData> list;

        public PotentialSpawns(Level level, MobCategory category, BlockPos pos, List<MobSpawnSettings.SpawnerData> list) {
            super(level); this.category = category; this.pos = pos; this.list = new ArrayList<>(list);
        }

        public MobCategory getMobCategory() { return category; }
        public BlockPos getPos() { return pos; }
        public List<MobSpawnSettings.SpawnerData> getSpawnerDataList() { return Collections.unmodifiableList(list); }
        public void addSpawnerData(MobSpawnSettings.SpawnerData data) { list.add(data); }
        public boolean removeSpawnerData(MobSpawnSettings.SpawnerData data) { return list.remove(data); }
    }
}
