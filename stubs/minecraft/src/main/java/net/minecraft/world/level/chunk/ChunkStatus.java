// Stand-in for Minecraft's ChunkStatus: how far a chunk has been generated.
package net.minecraft.world.level.chunk;

import java.util.EnumSet;
import net.minecraft.world.level.levelgen.Heightmap;

public class ChunkStatus {
    public static final ChunkStatus f_62326_ = new ChunkStatus();
    /** The generation step that places features. */
    public static final ChunkStatus f_62324_ = new ChunkStatus();

    public EnumSet<Heightmap.Types> m_62500_() { return EnumSet.allOf(Heightmap.Types.class); }
}
