/*
 * The marker names one boolean tag. claim sets it only while the player's f_35936_ ability is on,
 * and revoke removes it before touching abilities.
 */
package github.com.gengyoubo.mfcl.content;

import net.minecraft.server.level.ServerPlayer;

/** Tracks player-flight grants through a marker in the player's persistent data. */
public final class HostFlightGrants {
    private final String marker;

    public HostFlightGrants(String marker) {
        this.marker = marker;
    }

    public boolean owned(ServerPlayer player) {
        return player.getPersistentData().m_128471_(this.marker);
    }

    public void claim(ServerPlayer player) {
        if (player.m_150110_().f_35936_) {
            player.getPersistentData().m_128379_(this.marker, true);
        }
    }

    public void revoke(ServerPlayer player) {
        player.getPersistentData().m_128473_(this.marker);
        // Players with the f_35937_ ability, or for whom m_5833_ is true, keep their flight state.
        // Otherwise both flags are cleared, and m_6885_ is called only if either was set.
        if (player.m_150110_().f_35937_ || player.m_5833_()) {
            return;
        }
        if (player.m_150110_().f_35936_ || player.m_150110_().f_35935_) {
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
        }
    }
}
