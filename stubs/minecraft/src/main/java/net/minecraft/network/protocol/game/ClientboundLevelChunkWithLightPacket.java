// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: a chunk with its light for clients.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.LevelChunk;

public record ClientboundLevelChunkWithLightPacket(LevelChunk chunk, ThreadedLevelLightEngine light, BitSet skyChanges, BitSet blockChanges)
        implements Packet<ClientGamePacketListener> {
}
