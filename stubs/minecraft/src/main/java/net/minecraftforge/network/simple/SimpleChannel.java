// Stand-in for Forge's SimpleChannel: numbered message types, encoded and handed to their handler in this process.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private record Message<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final String version;
    private final Map<Class<?>, Message<?>> messages = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version.get();
        // The version is tested against both predicates once, at construction, rather than against
        // the remote side's version when a connection is made as in Forge.
        if (!clientAccepts.test(this.version) || !serverAccepts.test(this.version)) throw new IllegalStateException("Channel " + name + " refuses its own version " + this.version);
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        for (Message<?> m : messages.values()) if (m.id() == id) throw new IllegalArgumentException("Duplicate message id " + id + " on " + name);
        messages.put(type, new Message<>(id, encoder, decoder, handler, direction));
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> registered = (Message<M>) messages.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        if (registered.direction().isPresent() && registered.direction().get() != direction) throw new IllegalStateException("Message " + message.getClass().getSimpleName() + " cannot go " + direction);
        ByteBuf bytes = Unpooled.buffer();
        registered.encoder().accept(message, new FriendlyByteBuf(bytes));
        M decoded = registered.decoder().apply(new FriendlyByteBuf(bytes));
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        // The handler runs at once on the caller's thread with the decoded copy, and the handled
        // flag it sets is never read.
        registered.handler().accept(decoded, () -> context);
    }

    /**
     * The target is ignored: the message is handled in this process with a null sender, where
     * Forge sends it to the target player's client.
     */
    public <M> void send(PacketDistributor.PacketTarget target, M message) { deliver(message, NetworkDirection.PLAY_TO_CLIENT, null); }

    /** Hands the message to the server side as sent by the local player, the first on the running server. */
    public <M> void sendToServer(M message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = server == null || server.m_6846_().m_11314_().isEmpty() ? null : server.m_6846_().m_11314_().get(0);
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }
}
