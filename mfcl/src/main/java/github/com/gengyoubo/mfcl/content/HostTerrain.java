/*
 * Copies legacy-generated terrain into a loaded host chunk and resends the chunk to players
 * tracking it. copy gathers blocks from LegacyGeneration into a flat array, converting each
 * distinct legacy block once through the content bridge. It then writes the blocks section by
 * section, refreshes heightmaps and flags the chunk. Finally it chains two lighting passes and
 * builds the packet on the level's executor.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyGeneration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

final class HostTerrain {
    private HostTerrain() {
    }

    static void copy(
            ModernContentBridge content,
            LegacyGeneration generation,
            ServerLevel level,
            int cx,
            int cz) throws Exception {
        LevelChunk chunk = level.m_6325_(cx, cz);
        // Holds 16×256×16 slots indexed y<<8 | z<<4 | x. Only y from 0 to 255 is stored; for
        // example, (3, 70, 5) lands in slot 18003.
        BlockState[] states = new BlockState[65_536];
        // Caches modernBlock per legacy block, so each distinct block is converted once per chunk.
        Map<HostWorldAccess.Block, BlockState> palette = new HashMap<>();
        generation.terrain(level, cx, cz, (x, y, z, block) -> {
            if (y >= 0 && y < 256) {
                states[y << 8 | (z & 15) << 4 | (x & 15)] =
                        palette.computeIfAbsent(block, content::modernBlock);
            }
        });

        ThreadedLevelLightEngine light = level.m_7726_().m_7827_();
        for (int sy = 0; sy < 16; sy++) {
            // The section comes from block y sy*16. Within it, local is ly<<8 | z<<4 | x, so
            // (sy<<12)|local matches the array index: (3, 70, 5) gives sy 4 and local 1619, and
            // 16384 + 1619 = 18003.
            int sectionIndex = chunk.m_151564_(sy << 4);
            LevelChunkSection section = chunk.m_183278_(sectionIndex);
            boolean wasEmpty = section.m_188008_();
            // m_62981_ and m_63006_ are paired, and the finally block runs m_63006_ even if a
            // write throws.
            section.m_62981_();
            try {
                for (int local = 0; local < 4096; local++) {
                    BlockState state = states[(sy << 12) | local];
                    if (state == null) {
                        continue;
                    }
                    int x = local & 15;
                    int y = local >> 8;
                    int z = (local >> 4) & 15;
                    // Writes only where the existing state's m_60795_() holds, so other states
                    // already in the section stay as they are.
                    if (section.m_62982_(x, y, z).m_60795_()) {
                        section.m_62991_(x, y, z, state, false);
                    }
                }
            } finally {
                section.m_63006_();
            }
            // Tells the light engine only when the section's m_188008_ result changed during the
            // writes.
            if (wasEmpty != section.m_188008_()) {
                light.m_6191_(SectionPos.m_123196_(chunk.m_7697_(), sy), section.m_188008_());
            }
        }

        Heightmap.m_64256_(chunk, chunk.m_6415_().m_62500_());
        chunk.m_284190_();
        chunk.m_8092_(true);
        light.m_284138_(chunk, false)
                .thenCompose(ignored -> light.m_9353_(chunk, false))
                .thenRunAsync(() -> {
                    // Runs on level.m_7654_() after both light passes. If the chunk source now
                    // returns a different chunk object, or no player tracks the chunk, no packet
                    // is built.
                    if (level.m_7726_().m_7131_(cx, cz) != chunk) {
                        return;
                    }
                    List<ServerPlayer> players = level.m_7726_().f_8325_
                            .m_183262_(chunk.m_7697_(), false);
                    if (players.isEmpty()) {
                        return;
                    }
                    ClientboundLevelChunkWithLightPacket packet =
                            new ClientboundLevelChunkWithLightPacket(
                                    chunk,
                                    light,
                                    null,
                                    null);
                    players.forEach(player -> player.f_8906_.m_9829_(packet));
                }, level.m_7654_());
    }
}
