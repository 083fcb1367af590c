// Stand-in for Minecraft's LootParams: the parameters a loot table is rolled with.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootParams {
    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) { this.level = level; }

        public ServerLevel m_287258_() { return level; }

        public <T> Builder m_287286_(LootContextParam<T> param, T value) { params.put(param, value); return this; }

        public <T> Builder m_287289_(LootContextParam<T> param, T value) { if (value == null) params.remove(param); else params.put(param, value); return this; }

        /** The required parameter; missing ones are refused. */
        @SuppressWarnings("unchecked")
        public <T> T m_287261_(LootContextParam<T> param) {
            T value = (T) params.get(param);
            if (value == null) throw new java.util.NoSuchElementException(param.toString());
            return value;
        }

        /** The optional parameter, or null. */
        @SuppressWarnings("unchecked")
        public <T> T m_287159_(LootContextParam<T> param) { return (T) params.get(param); }
    }
}
