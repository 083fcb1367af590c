/*
 * Carries old-Forge network messages between legacy code and the host as `Message` envelopes of
 * channel, discriminator and owned payload bytes. Channels are registered per wrapper object, with
 * handlers keyed by message class, discriminator and side. `encode` and `sendTo` serialize through
 * `IMessage.toBytes`; `receiveServer` and `receiveClient` deserialize with `fromBytes` and call
 * `onMessage` synchronously. Thread-local state links the calls: a `Scope` captures outgoing
 * client messages for a fixed recipient set instead of sending them, `WORLD` supplies the
 * broadcast world, and `SERVER_PLAYER` exposes the sending player while a server handler runs.
 * Server messages run only when a `ServerPolicy` registered for the same loader accepts them.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

/**
 * Registration-shaped old-Forge packet bridge. Registered side metadata is
 * retained for encoding and decoding; local delivery is synchronous.
 */
public final class LegacyPackets {

    /**
     * `discriminator` is the masked 0..255 value stored by `register`; raw payload sends use 0.
     */
    public record Message(String channel, int discriminator, byte[] payload) {}
    /**
     * `side` holds `toString()` of the registered side object and is compared against "SERVER",
     * "CLIENT" or the direction passed to `encode`.
     */
    private record Handler(Object instance, Class<?> type, int discriminator, String side) {}
    private static final class Channel {
        final String name;
        final List<Handler> handlers = new ArrayList<>();
        /**
         * Validates each registration before its handler is added, so a rejected registration
         * leaves `handlers` unchanged.
         */
        final NetworkRegistrationGuard guard;
        Channel(String name) {
            this.name = name;
            this.guard = NetworkRegistrationGuard.legacy(name);
        }
    }
    /**
     * Returning true authorizes and may prepare state for the packet. `receiveServer` stops at the
     * first policy that accepts.
     */
    public interface ServerPolicy {
        boolean prepare(Object packet, Object player,
                LegacyDeviceContainers.Descriptor container) throws Exception;
    }
    /**
     * Consulted by `receiveClient` before registered handlers, so it takes over its whole channel
     * for that loader.
     */
    @FunctionalInterface
    public interface ClientReceiver { void receive(byte[] payload) throws Exception; }
    /**
     * Keys are compared by identity, so each wrapper object owns its own channel. Streaming over
     * entries must hold the map's lock, as `channel(ClassLoader, String)` does.
     */
    private static final Map<Object, Channel> CHANNELS =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * At most one capture scope per thread; the `Scope` constructor rejects nesting.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<Object> WORLD = new ThreadLocal<>();

    /**
     * Returns a closer that restores the previous world, so nested uses unwind correctly in
     * try-with-resources. When there was none, the entry is removed rather than set to null.
     */
    static AutoCloseable world(Object level) {
        Object previous = WORLD.get();
        WORLD.set(level);
        return () -> {
            if (previous == null) WORLD.remove();
            else WORLD.set(previous);
        };
    }

    /** Broadcasts an old-protocol payload from the server-side host of the current world. */
    public static boolean broadcastClientPayload(String channel, byte[] payload) {
        HostWorldAccess host = LegacyWorlds.hostOrNull(WORLD.get());
        // Returning false lets the caller fall back when no server host exists for the world.
        if (host == null || host.clientSide()) return false;
        // The limit is 1,048,576 bytes; a payload of exactly that size is accepted.
        if (payload.length > 1024 * 1024) {
            throw new IllegalArgumentException("Old broadcast packet exceeds host limit");
        }
        // Cloning keeps later writes to the caller's array out of the queued message.
        host.broadcastPacket(new Message(channel, 0, payload.clone()));
        return true;
    }

    /**
     * Weak keys let a loader be collected along with its policies. All access goes through
     * synchronized methods because `WeakHashMap` is not thread-safe.
     */
    private static final Map<ClassLoader, List<ServerPolicy>> SERVER_POLICIES =
            new WeakHashMap<>();
    /**
     * Set only for the duration of a handler call inside `receiveServer`; read by `serverEntity`
     * and `serverPlayer`.
     */
    private static final ThreadLocal<Object> SERVER_PLAYER = new ThreadLocal<>();
    private static final Map<ClassLoader, Map<String, ClientReceiver>> CLIENT_RECEIVERS =
            new WeakHashMap<>();

    public static synchronized void clientReceiver(ClassLoader loader,
            String channel, ClientReceiver receiver) {
        // A second receiver for the same loader and channel replaces the first.
        CLIENT_RECEIVERS.computeIfAbsent(loader, ignored -> new LinkedHashMap<>())
                .put(channel, receiver);
    }

    private static synchronized ClientReceiver clientReceiver(
            ClassLoader loader, String channel) {
        return CLIENT_RECEIVERS.getOrDefault(loader, Map.of()).get(channel);
    }

    /** Sends an old-protocol payload to one player, or captures it in the current scope. */
    public static boolean sendClientPayload(Object player, String channel,
            byte[] payload) throws Exception {
        // Resolves the class through the player's own loader so the reflected field and method
        // belong to the legacy classes.
        Class<?> entity = player.getClass().getClassLoader()
                .loadClass("net.minecraft.entity.Entity");
        // Reads the same field that `receiveServer` uses as the player's world.
        HostWorldAccess host = LegacyWorlds.hostOrNull(
                entity.getField("field_70170_p").get(player));
        if (host == null || host.clientSide()) return false;
        if (payload.length > 1024 * 1024) {
            throw new IllegalArgumentException("Old client packet exceeds host limit");
        }
        UUID recipient = (UUID) entity.getMethod("func_110124_au").invoke(player);
        Message message = new Message(channel, 0, payload.clone());
        Scope scope = CURRENT.get();
        // Inside a scope the message is captured, not sent. A recipient outside the scope's set
        // fails instead of escaping the capture.
        if (scope != null) {
            if (!scope.recipients.contains(recipient)) {
                throw new UnsupportedOperationException(
                        "Old callback sent a packet to another player");
            }
            scope.messages.add(message);
            // Keeps a per-recipient list alongside the flat list so `messages(UUID)` can answer
            // without filtering.
            scope.addressed.computeIfAbsent(recipient, ignored -> new ArrayList<>())
                    .add(message);
        } else {
            host.sendPacket(recipient, message);
        }
        return true;
    }

    public static synchronized void allowServer(ClassLoader loader, ServerPolicy policy) {
        // Policies accumulate in registration order, which is the order `receiveServer` consults
        // them; duplicates are kept.
        SERVER_POLICIES.computeIfAbsent(loader, ignored -> new ArrayList<>()).add(policy);
    }

    private static synchronized List<ServerPolicy> serverPolicies(ClassLoader loader) {
        // Returns a copy so policies run without holding the class lock.
        return List.copyOf(SERVER_POLICIES.getOrDefault(loader, List.of()));
    }

    private LegacyPackets() {}

    /**
     * Registering the same wrapper again replaces its channel and drops its earlier handlers.
     */
    public static void channel(Object wrapper, String name) {
        CHANNELS.put(wrapper, new Channel(name));
    }

    public static void register(Object wrapper, Object handler, Class<?> message,
                                int discriminator, Object side) {
        Channel channel = CHANNELS.get(wrapper);
        if (channel == null) {
            throw new IllegalStateException("Old network message "
                    + message.getName() + " registered on an unknown channel");
        }
        channel.guard.register(discriminator, message, side.toString());
        // The guard sees the raw discriminator but routing stores it masked to one byte, e.g. 257
        // becomes 1 and -1 becomes 255.
        channel.handlers.add(new Handler(handler, message, discriminator & 0xff, side.toString()));
    }

    public static Scope capture(UUID playerId) { return new Scope(Set.of(playerId)); }
    public static Scope captureFor(Set<UUID> playerIds) { return new Scope(Set.copyOf(playerIds)); }
    /**
     * The predicate marks this as a scan scope; `sendToServer` accepts only messages it approves.
     */
    public static Scope captureScan(UUID playerId, Predicate<Object> serverRequest) {
        Scope scope = new Scope(Set.of(playerId));
        scope.completion = Objects.requireNonNull(serverRequest);
        return scope;
    }

    /**
     * Constructing a scope installs it as the thread's current scope, so it must be closed,
     * ideally with try-with-resources, before another can be created. `close` clears the thread
     * slot unconditionally.
     */
    public static final class Scope implements AutoCloseable {
        private final Set<UUID> recipients;
        private final List<Message> messages = new ArrayList<>();
        private final Map<UUID, List<Message>> addressed = new LinkedHashMap<>();
        private Predicate<Object> completion;
        private Object scanRequest;
        private Scope(Set<UUID> recipients) {
            if (CURRENT.get() != null) {
                throw new IllegalStateException("Nested old packet capture");
            }
            this.recipients = recipients;
            CURRENT.set(this);
        }
        /**
         * Returns snapshots, so later captures do not appear in lists already handed out.
         */
        public List<Message> messages() { return List.copyOf(messages); }
        public List<Message> messages(UUID playerId) {
            return List.copyOf(addressed.getOrDefault(playerId, List.of()));
        }
        public Object scanRequest() { return scanRequest; }
        @Override public void close() { CURRENT.remove(); }
    }

    /**
     * `LegacyDeviceInput` gets the first chance. Otherwise only a scan scope accepts the message:
     * it stores it as `scanRequest`, with a later accepted message replacing an earlier one. A
     * message the predicate rejects throws, and with no scan scope the method returns false.
     */
    public static boolean sendToServer(Object wrapper, Object message) throws Exception {
        if (LegacyDeviceInput.send(wrapper, message)) return true;
        Scope scope = CURRENT.get();
        if (scope == null || scope.completion == null) return false;
        if (!scope.completion.test(message)) {
            throw new UnsupportedOperationException(
                    "Unexpected packet during scan: " + message.getClass().getName());
        }
        scope.scanRequest = message;
        return true;
    }

    /** Creates an owned envelope without dispatching it. */
    public static Message encode(Object wrapper, Object message, String direction)
            throws Exception {
        Channel channel = Objects.requireNonNull(CHANNELS.get(wrapper),
                "Unregistered old network channel");
        // Matches the exact runtime class, not a subclass, and takes the first handler in
        // registration order. No match throws `NoSuchElementException`.
        Handler route = channel.handlers.stream()
                .filter(handler -> handler.side.equals(direction)
                        && handler.type == message.getClass())
                .findFirst().orElseThrow();
        ClassLoader loader = message.getClass().getClassLoader();
        // Netty classes are loaded through the message's loader so the buffer type matches the
        // `toBytes` signature.
        Class<?> buffer = loader.loadClass("io.netty.buffer.ByteBuf");
        Object value = loader.loadClass("io.netty.buffer.Unpooled")
                .getMethod("buffer").invoke(null);
        try {
            loader.loadClass("cpw.mods.fml.common.network.simpleimpl.IMessage")
                    .getMethod("toBytes", buffer).invoke(message, value);
            // The size is checked before the array is allocated.
            int length = (Integer) buffer.getMethod("readableBytes").invoke(value);
            if (length > 1024 * 1024) {
                throw new IllegalArgumentException("Old packet exceeds host limit");
            }
            byte[] payload = new byte[length];
            buffer.getMethod("readBytes", byte[].class).invoke(value, (Object) payload);
            return new Message(channel.name, route.discriminator, payload);
        } finally {
            // The buffer is released in every case, including when serialization or the size check
            // throws.
            buffer.getMethod("release").invoke(value);
        }
    }

    /**
     * Reads dimension, position and range from the target point by reflection and calls the named
     * static helper for each player in that world within range. A missing world counts as handled
     * and sends nothing. The helper must take the packet type first and exactly the player type
     * second.
     */
    public static boolean sendAround(Object packet, Object targetPoint,
            String helperName, String methodName) throws Exception {
        ClassLoader loader = targetPoint.getClass().getClassLoader();
        Class<?> point = targetPoint.getClass();
        Object level = LegacyWorlds.serverWorld(point.getField("dimension").getInt(targetPoint));
        if (level == null) return true;
        double x = point.getField("x").getDouble(targetPoint);
        double y = point.getField("y").getDouble(targetPoint);
        double z = point.getField("z").getDouble(targetPoint);
        double radius = point.getField("range").getDouble(targetPoint);
        Class<?> entityType = loader.loadClass("net.minecraft.entity.Entity");
        Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Method helper = Arrays.stream(loader.loadClass(helperName).getMethods())
                .filter(method -> method.getName().equals(methodName)
                        && method.getParameterCount() == 2
                        && method.getParameterTypes()[1] == playerType
                        && method.getParameterTypes()[0].isInstance(packet))
                .findFirst().orElseThrow(() ->
                        new NoSuchMethodException(helperName + "." + methodName));
        // Iterates a copy so a helper that changes the world's player list cannot disturb the
        // loop.
        for (Object player : List.copyOf((List<?>) loader.loadClass("net.minecraft.world.World")
                .getField("field_73010_i").get(level))) {
            // The three fields subtracted here serve as the player's coordinates.
            double dx = x - entityType.getField("field_70165_t").getDouble(player);
            double dy = y - entityType.getField("field_70163_u").getDouble(player);
            double dz = z - entityType.getField("field_70161_v").getDouble(player);
            // Strictly inside the sphere: with range 8, a player exactly 8 blocks away receives
            // nothing.
            if (dx * dx + dy * dy + dz * dz < radius * radius) {
                helper.invoke(null, packet, player);
            }
        }
        return true;
    }

    /**
     * Resolves only the player whose packet is being handled, and only when both the world object
     * and the entity id match; otherwise null.
     */
    public static Object serverEntity(Object level, int entityId) throws Exception {
        Object player = SERVER_PLAYER.get();
        if (player == null) return null;
        Class<?> entity = player.getClass().getClassLoader()
                .loadClass("net.minecraft.entity.Entity");
        return entity.getField("field_70170_p").get(player) == level
                && (Integer) entity.getMethod("func_145782_y").invoke(player) == entityId
                ? player : null;
    }

    /**
     * Same rule as `serverEntity`, matching the player by name instead of entity id.
     */
    public static Object serverPlayer(Object level, String name) throws Exception {
        Object player = SERVER_PLAYER.get();
        if (player == null || name == null) return null;
        Class<?> entity = player.getClass().getClassLoader()
                .loadClass("net.minecraft.entity.Entity");
        if (entity.getField("field_70170_p").get(player) != level) return null;
        return name.equals(player.getClass().getMethod("func_70005_c_").invoke(player))
                ? player : null;
    }

    /** The channel named by a packet, among those whose wrapper the loader defined. */
    private static Channel channel(ClassLoader loader, String name) {
        // Several loaders can register channels with the same name, so the wrapper's defining
        // loader selects among them. No match throws.
        synchronized (CHANNELS) {
            return CHANNELS.entrySet().stream()
                    .filter(entry -> entry.getKey().getClass().getClassLoader() == loader
                            && entry.getValue().name.equals(name))
                    .map(Map.Entry::getValue).findFirst().orElseThrow();
        }
    }

    /**
     * Decodes the payload into the registered server message type, rejects trailing bytes, and
     * requires a policy to accept it. It then runs the handler with the sending player's world
     * installed in the dimension map and the player exposed through `SERVER_PLAYER`. Both are
     * restored afterwards even if the handler throws.
     */
    public static void receiveServer(LegacyServices services, Message message,
            Object player, LegacyDeviceContainers.Descriptor container)
            throws Exception {
        ClassLoader loader = services.loader();
        Channel channel = channel(loader, message.channel());
        Handler route = channel.handlers.stream()
                .filter(handler -> handler.side.equals("SERVER")
                        && handler.discriminator == message.discriminator())
                .findFirst().orElseThrow();
        Class<?> byteBuf = loader.loadClass("io.netty.buffer.ByteBuf");
        Class<?> iMessage = loader.loadClass(
                "cpw.mods.fml.common.network.simpleimpl.IMessage");
        Object buffer = loader.loadClass("io.netty.buffer.Unpooled")
                .getMethod("wrappedBuffer", byte[].class)
                .invoke(null, (Object) message.payload());
        Object value;
        try {
            // The message type needs a public no-argument constructor.
            value = route.type.getConstructor().newInstance();
            iMessage.getMethod("fromBytes", byteBuf).invoke(value, buffer);
            // Example: a 10-byte payload whose `fromBytes` reads 8 bytes is refused.
            if ((Integer) byteBuf.getMethod("readableBytes").invoke(buffer) != 0) {
                throw new IllegalArgumentException("Trailing device packet data");
            }
        } finally {
            byteBuf.getMethod("release").invoke(buffer);
        }

        boolean authorized = false;
        // The first accepting policy wins; if none accepts, nothing is dispatched.
        for (ServerPolicy policy : serverPolicies(loader)) {
            if (policy.prepare(value, player, container)) {
                authorized = true;
                break;
            }
        }
        if (!authorized) {
            throw new IllegalArgumentException(
                    "Unsupported original device packet: " + route.type.getName());
        }
        Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
        Object world = entity.getField("field_70170_p").get(player);
        Object provider = loader.loadClass("net.minecraft.world.World")
                .getField("field_73011_w").get(world);
        int dimension = provider.getClass().getField("field_76574_g").getInt(provider);
        // Puts the player's world under its dimension id, read from the provider, for the duration
        // of the handler, remembering any prior entry so it can be restored.
        Field worldsField = loader.loadClass(
                "net.minecraftforge.common.DimensionManager").getDeclaredField("worlds");
        worldsField.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Integer, Object> worlds = (Map<Integer, Object>) worldsField.get(null);
        Object previousWorld = worlds.put(dimension, world);
        // Saving the previous player lets a nested `receiveServer` on the same thread restore the
        // outer one.
        Object previousPlayer = SERVER_PLAYER.get();
        SERVER_PLAYER.set(player);
        try {
            Class<?> netHandler = loader.loadClass("net.minecraft.network.NetHandlerPlayServer");
            Field unsafeField = Class.forName("sun.misc.Unsafe")
                    .getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            // `allocateInstance` creates the handler without running any constructor, so only the
            // field set next holds a value and every other field keeps its default.
            Object netHandlerInstance = unsafe.getClass()
                    .getMethod("allocateInstance", Class.class)
                    .invoke(unsafe, netHandler);
            netHandler.getField("field_147369_b").set(netHandlerInstance, player);
            Class<?> context = loader.loadClass(
                    "cpw.mods.fml.common.network.simpleimpl.MessageContext");
            Class<?> sideType = loader.loadClass("cpw.mods.fml.relauncher.Side");
            // The message context constructor is not public, so it is opened with `setAccessible`
            // before use.
            Constructor<?> constructor = context.getDeclaredConstructor(
                    loader.loadClass("net.minecraft.network.INetHandler"), sideType);
            constructor.setAccessible(true);
            Object result = loader.loadClass(
                    "cpw.mods.fml.common.network.simpleimpl.IMessageHandler")
                    .getMethod("onMessage", iMessage, context)
                    .invoke(route.instance, value, constructor.newInstance(
                            netHandlerInstance, sideType.getField("SERVER").get(null)));
            // A non-null reply is rejected because there is no path to send a reply back.
            if (result != null) {
                throw new UnsupportedOperationException(
                        "Original device packet returned an unsupported reply");
            }
        } finally {
            // Restores the world map and the player slot to their state before the call.
            if (previousWorld == null) worlds.remove(dimension);
            else worlds.put(dimension, previousWorld);
            if (previousPlayer == null) SERVER_PLAYER.remove();
            else SERVER_PLAYER.set(previousPlayer);
        }
    }

    /**
     * Only works inside a capture scope and returns false otherwise. It serializes the message
     * exactly as `encode` does for the "CLIENT" side, then records it for the profile id, which
     * must belong to the scope's recipients.
     */
    public static boolean sendTo(Object wrapper, Object message, Object player) throws Exception {
        Scope scope = CURRENT.get();
        if (scope == null) return false;
        ClassLoader loader = message.getClass().getClassLoader();
        Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Object profile = playerType.getMethod("func_146103_bH").invoke(player);
        Object id = profile.getClass().getMethod("getId").invoke(profile);
        if (!scope.recipients.contains(id)) {
            throw new UnsupportedOperationException(
                    "Old item callback sent a packet to another player");
        }
        Channel channel = Objects.requireNonNull(CHANNELS.get(wrapper),
                "Unregistered old network channel");
        Handler route = channel.handlers.stream()
                .filter(handler -> handler.side.equals("CLIENT")
                        && handler.type == message.getClass())
                .findFirst().orElseThrow();
        Class<?> buffer = loader.loadClass("io.netty.buffer.ByteBuf");
        Object value = loader.loadClass("io.netty.buffer.Unpooled")
                .getMethod("buffer").invoke(null);
        try {
            loader.loadClass("cpw.mods.fml.common.network.simpleimpl.IMessage")
                    .getMethod("toBytes", buffer).invoke(message, value);
            int length = (Integer) buffer.getMethod("readableBytes").invoke(value);
            if (length > 1024 * 1024) {
                throw new IllegalArgumentException("Old client packet exceeds host limit");
            }
            byte[] payload = new byte[length];
            buffer.getMethod("readBytes", byte[].class).invoke(value, (Object) payload);
            Message delivered = new Message(channel.name, route.discriminator, payload);
            scope.messages.add(delivered);
            scope.addressed.computeIfAbsent((UUID) id, ignored -> new ArrayList<>())
                    .add(delivered);
            return true;
        } finally {
            buffer.getMethod("release").invoke(value);
        }
    }

    public static void receiveClient(LegacyServices services, Message message) throws Exception {
        // Delivery order: container progress, embedded packets, a custom receiver for the channel,
        // and finally the registered "CLIENT" handler chosen by discriminator. The first that
        // accepts ends delivery.
        services.items().inLegacy(() -> {
            if (LegacyContainerProgress.receive(services, message)) return null;
            if (LegacyEmbeddedPackets.receive(services, message)) return null;
            ClassLoader loader = services.loader();
            ClientReceiver custom = clientReceiver(loader, message.channel());
            if (custom != null) {
                custom.receive(message.payload());
                return null;
            }
            Channel channel = channel(loader, message.channel());
            Handler route = channel.handlers.stream()
                    .filter(handler -> handler.side.equals("CLIENT")
                            && handler.discriminator == message.discriminator())
                    .findFirst().orElseThrow();
            Class<?> byteBuf = loader.loadClass("io.netty.buffer.ByteBuf");
            Object buffer = loader.loadClass("io.netty.buffer.Unpooled")
                    .getMethod("wrappedBuffer", byte[].class).invoke(null, (Object) message.payload());
            try {
                Object value = route.type.getConstructor().newInstance();
                Class<?> iMessage = loader.loadClass(
                        "cpw.mods.fml.common.network.simpleimpl.IMessage");
                iMessage.getMethod("fromBytes", byteBuf).invoke(value, buffer);
                Class<?> context = loader.loadClass(
                        "cpw.mods.fml.common.network.simpleimpl.MessageContext");
                Class<?> sideType = loader.loadClass("cpw.mods.fml.relauncher.Side");
                Constructor<?> constructor = context.getDeclaredConstructor(
                        loader.loadClass("net.minecraft.network.INetHandler"), sideType);
                constructor.setAccessible(true);
                // The client-side context carries no net handler.
                Object meta = constructor.newInstance(null, sideType.getField("CLIENT").get(null));
                Object result = loader.loadClass(
                        "cpw.mods.fml.common.network.simpleimpl.IMessageHandler")
                        .getMethod("onMessage", iMessage, context).invoke(route.instance, value, meta);
                // Handler replies are rejected because the client side has no path to answer the
                // server.
                if (result != null) {
                    throw new UnsupportedOperationException(
                            "Old client handler needs a server reply bridge");
                }
                return null;
            } finally {
                byteBuf.getMethod("release").invoke(buffer);
            }
        });
    }
}
