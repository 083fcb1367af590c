// Stand-in for Minecraft's GameRules: the boolean rules the mod reads.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) { this.id = id; this.defaultValue = defaultValue; }

        @Override public String toString() { return id; }
    }

    public static final Key<Boolean> f_46136_ = new Key<>("doTileDrops", true);
    public static final Key<Boolean> f_46140_ = new Key<>("doDaylightCycle", true);
    public static final Key<Boolean> f_46143_ = new Key<>("mobGriefing", true);

    private final Map<Key<?>, Boolean> values = new HashMap<>();

    public boolean m_46207_(Key<Boolean> key) { return values.getOrDefault(key, key.defaultValue); }

    public void set(Key<Boolean> key, boolean value) { values.put(key, value); }
}
