package github.com.gengyoubo.mfcl.content;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The host players an original tile reaches while it ticks. A player found through an entity query
 * gets its host inventory shown to the original actor; once the tick is over, what the tile did to
 * that inventory is written back to the host player.
 */
final class LegacyTilePlayers {
    /** The actors prepared during the current tick on this thread, by host player. */
    private static final ThreadLocal<Map<ServerPlayer, Object>> TICKING = new ThreadLocal<>();

    private LegacyTilePlayers() {
    }

    /**
     * Shows the player's host inventory to the actor. Outside a tile tick, or for a player already
     * prepared in this tick, the actor is returned as it is.
     */
    static Object prepare(ModernContentBridge content, ServerPlayer player, Object actor) throws Exception {
        Map<ServerPlayer, Object> ticking = TICKING.get();
        if (ticking == null || ticking.containsKey(player)) return actor;
        content.services().playerInventory().expose(actor, content.hostInventory(player));
        ticking.put(player, actor);
        return actor;
    }

    /**
     * Ticks the original tile and then writes each prepared player's inventory back. Returns
     * whether the tile ticked. The write-back runs even when the tick throws, for what was changed
     * before the failure.
     */
    static boolean tick(ModernContentBridge content, ServerLevel level, BlockPos pos, Object legacy) throws Exception {
        Map<ServerPlayer, Object> outer = TICKING.get();
        Map<ServerPlayer, Object> ticking = new IdentityHashMap<>();
        TICKING.set(ticking);
        try {
            return content.services().logic().tick(legacy);
        } finally {
            if (outer == null) TICKING.remove();
            else TICKING.set(outer);
            for (Map.Entry<ServerPlayer, Object> entry : ticking.entrySet()) {
                if (entry.getKey().m_9236_() == level) content.writeBack(entry.getKey(), entry.getValue());
            }
        }
    }
}
