// Stand-in for Forge's TickEvent: posted at the start and end of each server, level, player and client tick.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class TickEvent extends Event {
    public enum Phase { START, END }

    /**
     * Only the phase is kept; Forge's TickEvent also has public type and side fields.
     */
    public final Phase phase;

    protected TickEvent(Phase phase) { this.phase = phase; }

    public static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        private final java.util.function.BooleanSupplier haveTime;

        /**
         * This form's haveTime always returns true.
         */
        public ServerTickEvent(Phase phase, MinecraftServer server) { this(phase, () -> true, server); }

        public ServerTickEvent(Phase phase, java.util.function.BooleanSupplier haveTime, MinecraftServer server) { super(phase); this.haveTime = haveTime; this.server = server; }

        /** Whether the tick still has time left. */
        public boolean haveTime() { return haveTime.getAsBoolean(); }

        public MinecraftServer getServer() { return server; }
    }

    public static class LevelTickEvent extends TickEvent {
        public final Level level;

        public LevelTickEvent(Phase phase, Level level) { super(phase); this.level = level; }
    }

    public static class PlayerTickEvent extends TickEvent {
        public final Player player;

        public PlayerTickEvent(Phase phase, Player player) { super(phase); this.player = player; }
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) { super(phase); }
    }
}
