// Stand-in for Minecraft's ServerPlayer: a player on the server, with its game mode, stats, advancements and connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    private GameType gameMode = GameType.SURVIVAL;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final PlayerAdvancements advancements = new PlayerAdvancements();

    /** A command source for this player at permission level 0; its answers come to the player as system messages. */
    public net.minecraft.commands.CommandSourceStack m_20203_() {
        return new net.minecraft.commands.CommandSourceStack(0, this,
                text -> m_213846_(net.minecraft.network.chat.Component.m_237113_(text)),
                text -> m_213846_(net.minecraft.network.chat.Component.m_237113_(text)));
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public ServerStatsCounter m_8951_() { return stats; }
    public PlayerAdvancements m_8960_() { return advancements; }

    public boolean m_143403_(GameType mode) {
        GameType before = gameMode;
        gameMode = mode;
        m_150110_().f_35937_ = mode == GameType.CREATIVE;
        m_150110_().f_35934_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        m_150110_().f_35936_ = m_150110_().f_35934_;
        if (!m_150110_().f_35936_) m_150110_().f_35935_ = false;
        return before != mode;
    }

    @Override public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }
    @Override public boolean m_7500_() { return gameMode == GameType.CREATIVE; }

    /** Moves the player into the level at the position, leaving the old level's player list. */
    public void m_8999_(ServerLevel target, double x, double y, double z, float yaw, float pitch) {
        ServerLevel from = m_284548_();
        if (from != target) {
            from.removePlayer(this);
            m_284535_(target);
            target.addPlayer(this);
        }
        m_7678_(x, y, z, yaw, pitch);
    }

    /** Moves the player within its level. */
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, m_146908_(), m_146909_()); }

    /** Opens the provider's menu with the next container id. */
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        containerId = containerId % 100 + 1;
        f_36096_ = provider.m_7208_(containerId, m_150109_(), this);
        return java.util.OptionalInt.of(containerId);
    }

    private int containerId;

    /** How the player breaks blocks. */
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);

    /** Forge: whether the block is within the player's reach (4.5, or 5 in creative) plus the padding, from the eyes. */
    public boolean canReach(net.minecraft.core.BlockPos pos, double padding) {
        double reach = (m_7500_() ? 5.0 : 4.5) + padding;
        double dx = m_20185_() - (pos.m_123341_() + 0.5), dy = m_20186_() + m_20192_() - (pos.m_123342_() + 0.5), dz = m_20189_() - (pos.m_123343_() + 0.5);
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }
}
