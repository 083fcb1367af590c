package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.content.HostBiomeQueries;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Biome identity on the client, read from the level the client shows. */
public final class ClientBiomeQueries {
    private ClientBiomeQueries() {
    }

    /** The biome key at the position; without a client level there is no biome to read. */
    public static String key(BlockPos pos) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) throw new IllegalStateException("No client level to read a biome from");
        return HostBiomeQueries.key(level, pos);
    }
}
