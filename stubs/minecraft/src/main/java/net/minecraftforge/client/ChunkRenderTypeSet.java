// Stand-in for Forge's ChunkRenderTypeSet: the chunk render layers a block model draws in.
package net.minecraftforge.client;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;

public class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) { this.types = types; }

    public static ChunkRenderTypeSet of(RenderType... renderTypes) { return new ChunkRenderTypeSet(new LinkedHashSet<>(List.of(renderTypes))); }

    /** The layers of every set, each once. */
    public static ChunkRenderTypeSet union(ChunkRenderTypeSet... sets) {
        Set<RenderType> types = new LinkedHashSet<>();
        for (ChunkRenderTypeSet set : sets) types.addAll(set.types);
        return new ChunkRenderTypeSet(types);
    }

    @Override public Iterator<RenderType> iterator() { return List.copyOf(types).iterator(); }
}
