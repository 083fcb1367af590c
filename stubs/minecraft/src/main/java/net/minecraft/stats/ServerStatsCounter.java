// Stand-in for Minecraft's ServerStatsCounter: a player's statistic values on the server.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
    /** Sends the statistics to the player's client; the stand-in has none. */
    public void m_12819_(net.minecraft.server.level.ServerPlayer player) {}
}
