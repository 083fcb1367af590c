// Stand-in for Forge's ModelData: extra values a block entity hands to its model.
package net.minecraftforge.client.model.data;

import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> values;

    private ModelData(Map<ModelProperty<?>, Object> values) { this.values = values; }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) { return (T) values.get(property); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> values = new java.util.HashMap<>();

        /**
         * This stub stores any value, while Forge's builder rejects one that fails the property's
         * check.
         */
        public <T> Builder with(ModelProperty<T> property, T value) { values.put(property, value); return this; }

        public ModelData build() { return new ModelData(Map.copyOf(values)); }
    }
}
