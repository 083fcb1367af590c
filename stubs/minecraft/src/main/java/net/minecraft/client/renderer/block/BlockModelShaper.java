// Stand-in for Minecraft's BlockModelShaper: the model location of each block state.
package net.minecraft.client.renderer.block;

import java.util.Comparator;
import java.util.stream.Collectors;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    /** The block's id with the state's property values, sorted by name, as the variant. */
    public static ModelResourceLocation m_110889_(ResourceLocation id, BlockState state) {
        return new ModelResourceLocation(id, state.m_61148_().entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().m_61708_()))
                .map(entry -> entry.getKey().m_61708_() + "=" + entry.getValue())
                .collect(Collectors.joining(",")));
    }
}
