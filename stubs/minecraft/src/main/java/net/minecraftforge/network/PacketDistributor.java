// Stand-in for Forge's PacketDistributor: who a packet is sent to.
package net.minecraftforge.network;

import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(s -> new PacketTarget(s.get()));

    private final Function<Supplier<T>, PacketTarget> target;

    private PacketDistributor(Function<Supplier<T>, PacketTarget> target) { this.target = target; }

    public PacketTarget with(Supplier<T> input) { return target.apply(input); }

    /** The player a packet goes to. */
    public record PacketTarget(ServerPlayer player) {}
}
