// Stand-in for Minecraft's GameRules: the boolean and integer rules the mod reads and sets, each with its default.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> create;

        Key(String id, Supplier<T> create) { this.id = id; this.create = create; }

        @Override public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {}

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean m_46223_() { return value; }

        /**
         * The server is ignored and no change callback runs; in Minecraft, setting a rule with a
         * server runs the rule's callback.
         */
        public void m_46246_(boolean value, MinecraftServer server) { this.value = value; }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) { this.value = value; }

        public int m_46288_() { return value; }

        /**
         * As with the boolean setter, the server is ignored and no callback runs.
         */
        public void m_151489_(int value, MinecraftServer server) { this.value = value; }
    }

    private static Key<BooleanValue> bool(String id, boolean value) { return new Key<>(id, () -> new BooleanValue(value)); }

    private static Key<IntegerValue> integer(String id, int value) { return new Key<>(id, () -> new IntegerValue(value)); }

    public static final Key<BooleanValue> f_46136_ = bool("doTileDrops", true);
    public static final Key<BooleanValue> f_46140_ = bool("doDaylightCycle", true);
    public static final Key<IntegerValue> f_46143_ = integer("randomTickSpeed", 3);

    private final Map<Key<?>, Value<?>> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) { return (T) values.computeIfAbsent(key, k -> key.create.get()); }

    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); }

    public int m_46215_(Key<IntegerValue> key) { return m_46170_(key).m_46288_(); }
}
