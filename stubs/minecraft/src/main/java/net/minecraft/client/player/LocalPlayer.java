// Stand-in for Minecraft's LocalPlayer: the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.level.Level;

public abstract class LocalPlayer extends AbstractClientPlayer {
    protected LocalPlayer(Level level, GameProfile profile) { super(level, profile); }

    /** The movement keys held. */
    public Input f_108618_ = new Input();

    private final net.minecraft.stats.StatsCounter stats = new net.minecraft.stats.StatsCounter();

    /** The statistics the server sent this player. */
    public net.minecraft.stats.StatsCounter m_108630_() { return stats; }
}
