// Stand-in for Minecraft's LocalPlayer: the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.level.Level;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(Level level, GameProfile profile) { super(level, profile); }

    @Override public boolean m_5833_() { return false; }

    /** Creative when the abilities allow instant building. */
    @Override public boolean m_7500_() { return m_150110_().f_35937_; }

    /** The movement keys held. */
    public Input f_108618_ = new Input();

    private final net.minecraft.stats.StatsCounter stats = new net.minecraft.stats.StatsCounter();

    /** The statistics the server sent this player. */
    public net.minecraft.stats.StatsCounter m_108630_() { return stats; }
}
