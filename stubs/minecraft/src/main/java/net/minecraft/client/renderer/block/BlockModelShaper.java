// Stand-in for Minecraft's BlockModelShaper: where the model of each block state is found.
package net.minecraft.client.renderer.block;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockModelShaper {
    /** The block's id with the state's values as the variant, such as "facing=north,half=top", sorted by property name. */
    public static ModelResourceLocation m_110889_(ResourceLocation block, BlockState state) {
        String variant = state.m_61148_().entrySet().stream()
                .sorted(Comparator.comparing((Map.Entry<Property<?>, Comparable<?>> entry) -> entry.getKey().m_61708_()))
                .map(entry -> entry.getKey().m_61708_() + "=" + name(entry.getValue()))
                .collect(Collectors.joining(","));
        return new ModelResourceLocation(block, variant);
    }

    private static String name(Comparable<?> value) {
        return value instanceof Enum<?> constant ? constant.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }
}
