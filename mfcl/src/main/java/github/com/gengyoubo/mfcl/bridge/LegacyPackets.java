/*
 * Carries packets of older-style network messages between their packet classes and the host, in
 * both directions. Channels are keyed by wrapper object and hold handlers matched by side and
 * discriminator. encode writes a packet into a Netty buffer through toBytes, and receiveServer and
 * receiveClient rebuild packets with fromBytes before calling a handler's onMessage. Client-bound
 * sends go to the host at once, or into the thread's open Scope, which checks each recipient
 * against its set. Per-thread state (CURRENT, WORLD, SERVER_PLAYER) is set and restored around
 * callbacks, while per-loader maps hold senders, receivers, server policies and cached client net
 * handlers.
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
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public final class LegacyPackets {
    /**
     * Wire form of a packet: the channel name, the handler's discriminator and the encoded bytes,
     * at most 1,048,576 bytes on every path that builds one here.
     */
    public record Message(String channel, int discriminator, byte[] payload) {
    }

    /**
     * discriminator is stored masked to 0..255 by register, and side holds the side object's
     * toString, which lookups compare against "SERVER" or "CLIENT".
     */
    private record Handler(Object instance, Class<?> type, int discriminator, String side) {
    }

    /**
     * One per wrapper object; handlers keep registration order, so when two handlers match the
     * same side and type or discriminator, the earlier one wins.
     */
    private static final class Channel {
        final String name;
        final List<Handler> handlers = new ArrayList<>();
        final NetworkRegistrationGuard guard;

        Channel(String name) {
            this.name = name;
            // Each registration is passed to this guard before the handler is stored.
            guard = NetworkRegistrationGuard.legacy(name);
        }
    }

    /**
     * receiveServer tries policies in the order they were added and accepts the decoded packet at
     * the first one returning true; if none does, the packet is rejected.
     */
    public interface ServerPolicy {
        boolean prepare(Object message, Object player, LegacyDeviceContainers.Descriptor container) throws Exception;
    }

    @FunctionalInterface
    public interface ClientReceiver {
        /**
         * Takes the raw payload of a channel; receiveClient calls it before any handler lookup, so
         * a receiver shadows that channel's registered handlers.
         */
        void receive(byte[] payload) throws Exception;
    }

    /**
     * Identity keys, so two distinct wrapper objects are separate channels even if equal. Streams
     * over the entry set lock the map explicitly, as a synchronized map requires for iteration.
     */
    private static final Map<Object, Channel> CHANNELS = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * The Scope open on this thread; the Scope constructor allows at most one at a time.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();
    /**
     * World set by world() for broadcastClientPayload to find its host.
     */
    private static final ThreadLocal<Object> WORLD = new ThreadLocal<>();
    /**
     * Weak keys let an entry go once its class loader is unreachable; reads and writes go through
     * the synchronized accessors.
     */
    private static final Map<ClassLoader, Predicate<Message>> CLIENT_SENDERS = new WeakHashMap<>();
    /**
     * One client net handler per loader, built on first use by clientContext.
     */
    private static final Map<ClassLoader, Object> CLIENT_CONTEXTS = new WeakHashMap<>();

    /**
     * A later call for the same loader replaces the earlier sender.
     */
    public static synchronized void clientSender(ClassLoader loader, Predicate<Message> sender) {
        CLIENT_SENDERS.put(loader, sender);
    }

    private static synchronized Predicate<Message> clientSender(ClassLoader loader) {
        return CLIENT_SENDERS.get(loader);
    }

    /**
     * Returns a closer that restores the value seen before this call, removing the slot when there
     * was none, so nested calls must be closed innermost first.
     */
    static AutoCloseable world(Object world) {
        Object previous = WORLD.get();
        WORLD.set(world);
        return () -> {
            if (previous == null) {
                WORLD.remove();
            } else {
                WORLD.set(previous);
            }
        };
    }

    public static boolean broadcastClientPayload(String channel, byte[] payload) {
        HostWorldAccess host = LegacyWorlds.hostOrNull(WORLD.get());
        // Returns false when there is no host for the thread's world or the host is a client side,
        // so nothing is sent.
        if (host == null || host.clientSide()) {
            return false;
        }
        // The limit is 1024 * 1024 = 1,048,576 bytes; a payload of exactly that size is accepted.
        if (payload.length > 1024 * 1024) {
            throw new IllegalArgumentException("Old broadcast packet exceeds host limit");
        }
        // The payload is cloned so later changes to the caller's array don't reach the message;
        // broadcasts always use discriminator 0.
        host.broadcastPacket(new Message(channel, 0, payload.clone()));
        return true;
    }

    /**
     * Per loader, policies in the order allowServer added them.
     */
    private static final Map<ClassLoader, List<ServerPolicy>> SERVER_POLICIES = new WeakHashMap<>();
    /**
     * The player whose packet receiveServer is handling; serverEntity and serverPlayer can only
     * ever return this one player.
     */
    private static final ThreadLocal<Object> SERVER_PLAYER = new ThreadLocal<>();
    /**
     * Per loader, channel name to receiver; a second registration for the same name replaces the
     * first.
     */
    private static final Map<ClassLoader, Map<String, ClientReceiver>> CLIENT_RECEIVERS = new WeakHashMap<>();

    public static synchronized void clientReceiver(ClassLoader loader, String channel, ClientReceiver receiver) {
        CLIENT_RECEIVERS.computeIfAbsent(loader, ignored -> new LinkedHashMap<>()).put(channel, receiver);
    }

    private static synchronized ClientReceiver clientReceiver(ClassLoader loader, String channel) {
        // An unknown loader falls back to an empty map, giving null.
        return CLIENT_RECEIVERS.getOrDefault(loader, Map.of()).get(channel);
    }

    public static boolean sendClientPayload(Object player, String channel, byte[] payload) throws Exception {
        // Classes are loaded through the player's own loader so the reflected fields and methods
        // belong to the same class versions as the player.
        ClassLoader loader = player.getClass().getClassLoader();
        Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
        Object world = entity.getField("field_70170_p").get(player);
        HostWorldAccess host = LegacyWorlds.hostOrNull(world);
        if (host == null || host.clientSide()) {
            return false;
        }
        if (payload.length > 1024 * 1024) {
            throw new IllegalArgumentException("Old client packet exceeds host limit");
        }
        // The recipient is the UUID returned by func_110124_au on the player.
        UUID recipient = (UUID) entity.getMethod("func_110124_au").invoke(player);
        Message message = new Message(channel, 0, payload.clone());
        Scope scope = CURRENT.get();
        // While a Scope is open the message is captured instead of sent: it must be for one of the
        // scope's recipients, and it is stored both in the flat list and under its recipient.
        if (scope != null) {
            if (!scope.recipients.contains(recipient)) {
                throw new UnsupportedOperationException("Old callback sent a packet to another player");
            }
            scope.messages.add(message);
            scope.addressed.computeIfAbsent(recipient, ignored -> new ArrayList<>()).add(message);
        } else {
            // Without a scope the message goes straight to the host.
            host.sendPacket(recipient, message);
        }
        return true;
    }

    public static synchronized void allowServer(ClassLoader loader, ServerPolicy policy) {
        // Policies are appended, so adding the same one twice makes it run twice.
        SERVER_POLICIES.computeIfAbsent(loader, ignored -> new ArrayList<>()).add(policy);
    }

    private static synchronized List<ServerPolicy> serverPolicies(ClassLoader loader) {
        // A copy lets receiveServer iterate outside the lock, unaffected by concurrent allowServer
        // calls.
        return List.copyOf(SERVER_POLICIES.getOrDefault(loader, List.of()));
    }

    private LegacyPackets() {
    }

    public static void channel(Object result, String name) {
        // Registering a name again for the same wrapper replaces its Channel and drops its
        // handlers.
        CHANNELS.put(result, new Channel(name));
    }

    public static void register(
            Object channel, Object handler, Class<?> message, int discriminator, Object side) {
        // The wrapper must have been passed to channel first, or registration fails.
        Channel registered = CHANNELS.get(channel);
        if (registered == null) {
            throw new IllegalStateException("Old network message " + message.getName()
                    + " registered on an unknown channel");
        }
        // The guard sees the unmasked discriminator; if it throws, the handler is not stored.
        registered.guard.register(discriminator, message, side.toString());
        // Masking keeps the low byte: 257 is stored as 1 and -1 as 255, so lookups compare
        // incoming discriminators against these values.
        registered.handlers.add(new Handler(handler, message,
                discriminator & 0xFF, side.toString()));
    }

    public static Scope capture(UUID recipient) {
        // Single-recipient scope; Set.of rejects a null UUID.
        return new Scope(Set.of(recipient));
    }

    public static Scope captureFor(Set<UUID> recipients) {
        // Snapshot of the given set; an empty set makes every captured send throw.
        return new Scope(Set.copyOf(recipients));
    }

    /**
     * With a completion, sendToServer stores each accepted packet in scanRequest instead of
     * sending it, so a later accepted packet replaces an earlier one.
     */
    public static Scope captureScan(UUID recipient, Predicate<Object> completion) {
        Scope scope = new Scope(Set.of(recipient));
        scope.completion = Objects.requireNonNull(completion);
        return scope;
    }

    /**
     * The constructor installs the scope as CURRENT and close clears it, so it is meant for
     * try-with-resources on the same thread.
     */
    public static final class Scope implements AutoCloseable {
        private final Set<UUID> recipients;
        private final List<Message> messages = new ArrayList<>();
        private final Map<UUID, List<Message>> addressed = new LinkedHashMap<>();
        private Predicate<Object> completion;
        private Object scanRequest;

        private Scope(Set<UUID> recipients) {
            // The check runs before CURRENT is set, so a failed nested capture leaves the outer
            // scope in place.
            if (CURRENT.get() != null) {
                throw new IllegalStateException("Nested old packet capture");
            }
            this.recipients = recipients;
            CURRENT.set(this);
        }

        public List<Message> messages() {
            // Copies are returned so callers can't add to the captured lists.
            return List.copyOf(messages);
        }

        public List<Message> messages(UUID recipient) {
            return List.copyOf(addressed.getOrDefault(recipient, List.of()));
        }

        public Object scanRequest() {
            return scanRequest;
        }

        @Override
        public void close() {
            // Clears the slot whatever scope it holds.
            CURRENT.remove();
        }
    }

    /**
     * Order of attempts: device input first, then a scan scope, then the client sender for the
     * packet's loader; the first that takes the packet ends the call.
     */
    public static boolean sendToServer(Object channel, Object packet) throws Exception {
        if (LegacyDeviceInput.send(channel, packet)) {
            return true;
        }
        Scope scope = CURRENT.get();
        // Scopes from capture or captureFor have no completion and fall through to normal sending.
        if (scope != null && scope.completion != null) {
            if (!scope.completion.test(packet)) {
                throw new UnsupportedOperationException("Unexpected packet during scan: "
                        + packet.getClass().getName());
            }
            scope.scanRequest = packet;
            return true;
        }
        Predicate<Message> sender = clientSender(packet.getClass().getClassLoader());
        // False when the loader has no sender; the packet is encoded with its SERVER-side handler.
        return sender != null && sender.test(encode(channel, packet, "SERVER"));
    }

    public static Message encode(Object channelObject, Object packet, String expectedSide) throws Exception {
        Channel channel = Objects.requireNonNull(CHANNELS.get(channelObject),
                "Unregistered old network channel");
        // The packet class must equal the handler type exactly, so a subclass finds no handler and
        // orElseThrow raises NoSuchElementException.
        Handler descriptor = channel.handlers.stream()
                .filter(handler -> handler.side.equals(expectedSide)
                        && handler.type == packet.getClass())
                .findFirst()
                .orElseThrow();
        ClassLoader loader = packet.getClass().getClassLoader();
        Class<?> byteBufClass = loader.loadClass("io.netty.buffer.ByteBuf");
        Class<?> unpooled = loader.loadClass("io.netty.buffer.Unpooled");
        // A fresh buffer per packet, released in the finally block even when toBytes or the size
        // check throws.
        Object buffer = unpooled.getMethod("buffer").invoke(null);
        try {
            loader.loadClass("cpw.mods.fml.common.network.simpleimpl.IMessage")
                    .getMethod("toBytes", byteBufClass)
                    .invoke(packet, buffer);
            // After toBytes, readableBytes is the number of bytes the packet wrote.
            int length = (int) byteBufClass.getMethod("readableBytes").invoke(buffer);
            if (length > 1024 * 1024) {
                throw new IllegalArgumentException("Old packet exceeds host limit");
            }
            byte[] payload = new byte[length];
            byteBufClass.getMethod("readBytes", byte[].class).invoke(buffer, (Object) payload);
            // The message carries the channel's name, not its wrapper, and the stored masked
            // discriminator.
            return new Message(channel.name, descriptor.discriminator, payload);
        } finally {
            byteBufClass.getMethod("release").invoke(buffer);
        }
    }

    public static boolean sendAround(Object packet, Object point, String handlerName, String method)
            throws Exception {
        ClassLoader loader = point.getClass().getClassLoader();
        Class<?> pointClass = point.getClass();
        // When no server world exists for the point's dimension, the call reports success without
        // sending anything.
        int dimension = pointClass.getField("dimension").getInt(point);
        Object world = LegacyWorlds.serverWorld(dimension);
        if (world == null) {
            return true;
        }
        double x = pointClass.getField("x").getDouble(point);
        double y = pointClass.getField("y").getDouble(point);
        double z = pointClass.getField("z").getDouble(point);
        double radius = pointClass.getField("range").getDouble(point);
        Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
        Class<?> player = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Class<?> handler = loader.loadClass(handlerName);
        // Picks the first public method with the given name taking a packet-compatible type and
        // exactly the player class; it is called with a null target, so it has to be static.
        Method send = Arrays.stream(handler.getMethods())
                .filter(candidate -> candidate.getName().equals(method)
                        && candidate.getParameterCount() == 2
                        && candidate.getParameterTypes()[1] == player
                        && candidate.getParameterTypes()[0].isInstance(packet))
                .findFirst()
                .orElseThrow(() -> new NoSuchMethodException(handlerName + "." + method));
        Object players = loader.loadClass("net.minecraft.world.World")
                .getField("field_73010_i").get(world);
        // Iterates a copy, so a player list that changes during the sends can't break the loop.
        for (Object candidate : List.copyOf((List<?>) players)) {
            double dx = x - entity.getField("field_70165_t").getDouble(candidate);
            double dy = y - entity.getField("field_70163_u").getDouble(candidate);
            double dz = z - entity.getField("field_70161_v").getDouble(candidate);
            // Strict comparison: with range 4, a player exactly 4 away gives 16 < 16, false, and
            // is skipped, unlike distribute, which includes that player.
            if (dx * dx + dy * dy + dz * dz < radius * radius) {
                send.invoke(null, packet, candidate);
            }
        }
        return true;
    }

    /**
     * Returns the thread's current player only if its world (read through field_70170_p) is the
     * same object as the argument and its id from func_145782_y equals id; otherwise null.
     */
    public static Object serverEntity(Object world, int id) throws Exception {
        Object player = SERVER_PLAYER.get();
        if (player == null) {
            return null;
        }
        Class<?> entity = player.getClass().getClassLoader().loadClass("net.minecraft.entity.Entity");
        if (entity.getField("field_70170_p").get(player) != world
                || ((int) entity.getMethod("func_145782_y").invoke(player)) != id) {
            return null;
        }
        return player;
    }

    /**
     * Same current-player check, but matched by the value of func_70005_c_ compared with name; a
     * null name returns null.
     */
    public static Object serverPlayer(Object world, String name) throws Exception {
        Object player = SERVER_PLAYER.get();
        if (player == null || name == null) {
            return null;
        }
        Class<?> entity = player.getClass().getClassLoader().loadClass("net.minecraft.entity.Entity");
        if (entity.getField("field_70170_p").get(player) != world) {
            return null;
        }
        Object playerName = player.getClass().getMethod("func_70005_c_").invoke(player);
        return name.equals(playerName) ? player : null;
    }

    /** The channel named by a packet, among those whose wrapper the loader defined. */
    private static Channel channel(ClassLoader loader, String name) {
        // Only wrappers whose class came from this loader count, so equal channel names from
        // different loaders stay apart; no match throws NoSuchElementException.
        synchronized (CHANNELS) {
            return CHANNELS.entrySet().stream()
                    .filter(entry -> entry.getKey().getClass().getClassLoader() == loader
                            && entry.getValue().name.equals(name))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElseThrow();
        }
    }

    /** The wrapper key of a channel, found by identity of the channel value. */
    private static Object wrapper(Channel channel) {
        // Linear scan by identity of the Channel value, which channel() creates anew each time.
        synchronized (CHANNELS) {
            return CHANNELS.entrySet().stream()
                    .filter(entry -> entry.getValue() == channel)
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElseThrow();
        }
    }

    public static void receiveServer(LegacyServices service, Message message, Object player,
            LegacyDeviceContainers.Descriptor container) throws Exception {
        ClassLoader loader = service.loader();
        Channel channel = channel(loader, message.channel());
        // Incoming discriminators are compared with the masked values, so one above 255 never
        // finds a handler.
        Handler handler = channel.handlers.stream()
                .filter(candidate -> candidate.side.equals("SERVER")
                        && candidate.discriminator == message.discriminator())
                .findFirst()
                .orElseThrow();
        Class<?> byteBufClass = loader.loadClass("io.netty.buffer.ByteBuf");
        Class<?> messageClass = loader.loadClass("cpw.mods.fml.common.network.simpleimpl.IMessage");
        // wrappedBuffer reads the message's own array rather than a copy.
        Object buffer = loader.loadClass("io.netty.buffer.Unpooled")
                .getMethod("wrappedBuffer", byte[].class)
                .invoke(null, (Object) message.payload());
        Object packet;
        try {
            packet = handler.type.getConstructor().newInstance();
            messageClass.getMethod("fromBytes", byteBufClass).invoke(packet, buffer);
            // Unread bytes after fromBytes reject the packet: a 10-byte payload from which
            // fromBytes reads 8 throws.
            if ((int) byteBufClass.getMethod("readableBytes").invoke(buffer) != 0) {
                throw new IllegalArgumentException("Trailing device packet data");
            }
        } finally {
            byteBufClass.getMethod("release").invoke(buffer);
        }
        // Policies run after decoding so each can inspect and prepare for the actual packet; none
        // accepting means rejection.
        boolean allowed = false;
        for (ServerPolicy policy : serverPolicies(loader)) {
            if (policy.prepare(packet, player, container)) {
                allowed = true;
                break;
            }
        }
        if (!allowed) {
            throw new IllegalArgumentException("Unsupported original device packet: "
                    + handler.type.getName());
        }
        Object world = loader.loadClass("net.minecraft.entity.Entity")
                .getField("field_70170_p").get(player);
        Object provider = loader.loadClass("net.minecraft.world.World")
                .getField("field_73011_w").get(world);
        // The dimension id is read from the world's provider through field_76574_g.
        int dimension = provider.getClass().getField("field_76574_g").getInt(provider);
        // Temporarily registers the player's world so lookups by dimension resolve during the handler call
        Field worldsField = loader.loadClass("net.minecraftforge.common.DimensionManager")
                .getDeclaredField("worlds");
        worldsField.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Integer, Object> worlds = (Map<Integer, Object>) worldsField.get(null);
        // put returns the previous entry for that dimension, which the finally block puts back, or
        // removes the key if there was none.
        Object previousWorld = worlds.put(dimension, world);
        // Saving the previous player lets nested receiveServer calls restore the outer one.
        Object previousPlayer = SERVER_PLAYER.get();
        SERVER_PLAYER.set(player);
        try {
            Class<?> handlerClass = loader.loadClass("net.minecraft.network.NetHandlerPlayServer");
            // The server net handler is allocated without running its constructor
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            // allocateInstance skips every constructor, so only field_147369_b is set below and
            // every other field keeps its default.
            Object net = unsafe.getClass()
                    .getMethod("allocateInstance", Class.class)
                    .invoke(unsafe, handlerClass);
            handlerClass.getField("field_147369_b").set(net, player);
            Class<?> contextClass = loader.loadClass("cpw.mods.fml.common.network.simpleimpl.MessageContext");
            Class<?> sideClass = loader.loadClass("cpw.mods.fml.relauncher.Side");
            // The MessageContext constructor is not public, hence setAccessible.
            Constructor<?> constructor = contextClass.getDeclaredConstructor(
                    loader.loadClass("net.minecraft.network.INetHandler"), sideClass);
            constructor.setAccessible(true);
            Object context = constructor.newInstance(net,
                    sideClass.getField("SERVER").get(null));
            Object result = loader.loadClass("cpw.mods.fml.common.network.simpleimpl.IMessageHandler")
                    .getMethod("onMessage", messageClass, contextClass)
                    .invoke(handler.instance, packet, context);
            // A non-null reply goes back to the same player through sendTo on this channel's
            // wrapper, and is captured instead when a Scope is open.
            if (result != null) {
                Object wrapper = wrapper(channel);
                sendTo(wrapper, result, player);
            }
        } finally {
            // Restores the world map and the thread's player even when a policy, the handler or
            // the reply throws.
            if (previousWorld == null) {
                worlds.remove(dimension);
            } else {
                worlds.put(dimension, previousWorld);
            }
            if (previousPlayer == null) {
                SERVER_PLAYER.remove();
            } else {
                SERVER_PLAYER.set(previousPlayer);
            }
        }
    }

    public static boolean sendTo(Object channelObject, Object packet, Object player) throws Exception {
        Scope scope = CURRENT.get();
        // No scope: the recipient comes from func_110124_au and the packet is sent through the
        // host, or false is returned for a missing or client-side host.
        if (scope == null) {
            ClassLoader loader = player.getClass().getClassLoader();
            Object world = loader.loadClass("net.minecraft.entity.Entity")
                    .getField("field_70170_p").get(player);
            HostWorldAccess host = LegacyWorlds.hostOrNull(world);
            if (host == null || host.clientSide()) {
                return false;
            }
            host.sendPacket((UUID) player.getClass().getMethod("func_110124_au").invoke(player),
                    encode(channelObject, packet, "CLIENT"));
            return true;
        }
        // In a scope, the recipient is the id of the profile from func_146103_bH, and it is
        // checked before anything is encoded.
        ClassLoader loader = packet.getClass().getClassLoader();
        Class<?> playerClass = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Object profile = playerClass.getMethod("func_146103_bH").invoke(player);
        Object recipient = profile.getClass().getMethod("getId").invoke(profile);
        if (!scope.recipients.contains(recipient)) {
            throw new UnsupportedOperationException("Old item callback sent a packet to another player");
        }
        Channel channel = Objects.requireNonNull(CHANNELS.get(channelObject),
                "Unregistered old network channel");
        // Same handler rule as encode: CLIENT side and the exact packet class.
        Handler descriptor = channel.handlers.stream()
                .filter(handler -> handler.side.equals("CLIENT")
                        && handler.type == packet.getClass())
                .findFirst()
                .orElseThrow();
        Class<?> byteBufClass = loader.loadClass("io.netty.buffer.ByteBuf");
        Object buffer = loader.loadClass("io.netty.buffer.Unpooled").getMethod("buffer").invoke(null);
        try {
            loader.loadClass("cpw.mods.fml.common.network.simpleimpl.IMessage")
                    .getMethod("toBytes", byteBufClass)
                    .invoke(packet, buffer);
            int length = (int) byteBufClass.getMethod("readableBytes").invoke(buffer);
            // Same 1,048,576-byte limit as encode.
            if (length > 1024 * 1024) {
                throw new IllegalArgumentException("Old client packet exceeds host limit");
            }
            byte[] payload = new byte[length];
            byteBufClass.getMethod("readBytes", byte[].class).invoke(buffer, (Object) payload);
            Message message = new Message(channel.name, descriptor.discriminator, payload);
            // Captured like sendClientPayload does, in the flat list and under the recipient.
            scope.messages.add(message);
            scope.addressed.computeIfAbsent((UUID) recipient, ignored -> new ArrayList<>()).add(message);
            return true;
        } finally {
            byteBufClass.getMethod("release").invoke(buffer);
        }
    }

    public static void receiveClient(LegacyServices service, Message message) throws Exception {
        // Everything runs inside inLegacy; container progress, embedded packets, direct receivers
        // and channel handlers are tried in that order, and the first that takes the message stops
        // the rest.
        service.items().inLegacy(() -> {
            if (LegacyContainerProgress.receive(service, message)) {
                return null;
            }
            if (LegacyEmbeddedPackets.receive(service, message)) {
                return null;
            }
            ClassLoader loader = service.loader();
            ClientReceiver direct = clientReceiver(loader, message.channel());
            if (direct != null) {
                direct.receive(message.payload());
                return null;
            }
            // Without a direct receiver the channel must exist for this loader, or
            // NoSuchElementException is thrown.
            Channel channel = channel(loader, message.channel());
            Handler handler = channel.handlers.stream()
                    .filter(candidate -> candidate.side.equals("CLIENT")
                            && candidate.discriminator == message.discriminator())
                    .findFirst()
                    .orElseThrow();
            Class<?> byteBufClass = loader.loadClass("io.netty.buffer.ByteBuf");
            Object buffer = loader.loadClass("io.netty.buffer.Unpooled")
                    .getMethod("wrappedBuffer", byte[].class)
                    .invoke(null, (Object) message.payload());
            try {
                Object packet = handler.type.getConstructor().newInstance();
                Class<?> messageClass = loader.loadClass("cpw.mods.fml.common.network.simpleimpl.IMessage");
                messageClass.getMethod("fromBytes", byteBufClass).invoke(packet, buffer);
                Class<?> contextClass = loader.loadClass("cpw.mods.fml.common.network.simpleimpl.MessageContext");
                Class<?> sideClass = loader.loadClass("cpw.mods.fml.relauncher.Side");
                Constructor<?> constructor = contextClass.getDeclaredConstructor(
                        loader.loadClass("net.minecraft.network.INetHandler"), sideClass);
                constructor.setAccessible(true);
                // Trailing bytes are rejected before the context is built or the handler runs.
                if ((int) byteBufClass.getMethod("readableBytes").invoke(buffer) != 0) {
                    throw new IllegalArgumentException("Trailing original client packet data");
                }
                // The context wraps the cached client net handler, refreshed for the current world
                // and player.
                Object context = constructor.newInstance(clientContext(loader),
                        sideClass.getField("CLIENT").get(null));
                Object result = loader.loadClass("cpw.mods.fml.common.network.simpleimpl.IMessageHandler")
                        .getMethod("onMessage", messageClass, contextClass)
                        .invoke(handler.instance, packet, context);
                // A reply is encoded with its SERVER-side handler and must be accepted by the
                // loader's client sender; a missing sender or a false result throws.
                if (result != null) {
                    Object wrapper = wrapper(channel);
                    Predicate<Message> sender = clientSender(loader);
                    if (sender == null || !sender.test(encode(wrapper, result, "SERVER"))) {
                        throw new UnsupportedOperationException(
                                "No active native client transport for original reply");
                    }
                }
                return null;
            } finally {
                byteBufClass.getMethod("release").invoke(buffer);
            }
        });
    }

    /**
     * Builds one NetHandlerPlayClient per loader around a new NetworkManager(true) and caches it;
     * each call then writes the value of field_71441_e into its field_147300_g and, when there is
     * a player, stores the handler into that player's field_71174_a.
     */
    private static Object clientContext(ClassLoader loader) throws Exception {
        Object network = CLIENT_CONTEXTS.get(loader);
        Class<?> minecraftClass = loader.loadClass("net.minecraft.client.Minecraft");
        Object minecraft = minecraftClass.getMethod("func_71410_x").invoke(null);
        Object player = minecraftClass.getField("field_71439_g").get(minecraft);
        if (network == null) {
            Class<?> managerClass = loader.loadClass("net.minecraft.network.NetworkManager");
            Object manager = managerClass.getConstructor(boolean.class).newInstance(true);
            Class<?> handlerClass =
                    loader.loadClass("net.minecraft.client.network.NetHandlerPlayClient");
            network = handlerClass.getConstructor(minecraftClass,
                            loader.loadClass("net.minecraft.client.gui.GuiScreen"), managerClass)
                    .newInstance(minecraft, null, manager);
            CLIENT_CONTEXTS.put(loader, network);
        }
        Field world = network.getClass().getDeclaredField("field_147300_g");
        world.setAccessible(true);
        world.set(network, minecraftClass.getField("field_71441_e").get(minecraft));
        // With no player yet, only the handler's world field is updated.
        if (player != null) {
            Field handler = loader.loadClass("net.minecraft.client.entity.EntityClientPlayerMP")
                    .getField("field_71174_a");
            handler.setAccessible(true);
            handler.set(player, network);
        }
        return network;
    }

    public static boolean distribute(Object channelObject, Object packet, Object point, int mode)
            throws Exception {
        ClassLoader loader = packet.getClass().getClassLoader();
        // Encoded once, and the same message object is sent to every matching player.
        Message message = encode(channelObject, packet, "CLIENT");
        Integer dimension = null;
        double x = 0;
        double y = 0;
        double z = 0;
        double radius = 0;
        // Mode 1: point is the dimension as an Integer. Mode 2: point carries dimension,
        // coordinates and range. Any other mode leaves dimension null and reaches every player in
        // every server world.
        if (mode == 1) {
            dimension = (Integer) point;
        }
        if (mode == 2) {
            Class<?> pointClass = point.getClass();
            dimension = pointClass.getField("dimension").getInt(point);
            x = pointClass.getField("x").getDouble(point);
            y = pointClass.getField("y").getDouble(point);
            z = pointClass.getField("z").getDouble(point);
            radius = pointClass.getField("range").getDouble(point);
        }
        for (Object world : LegacyWorlds.serverWorlds(loader)) {
            HostWorldAccess host = LegacyWorlds.access(world);
            // dimension is unboxed for the comparison, so only worlds with that id are visited.
            if (dimension != null && host.legacyDimensionId() != dimension) {
                continue;
            }
            for (HostWorldAccess.Entity player : host.players()) {
                double dx = player.x() - x;
                double dy = player.y() - y;
                double dz = player.z() - z;
                // Inclusive range: with radius 4, a player exactly 4 away gives 16 <= 16 and
                // receives the packet; outside mode 2, coordinates are ignored.
                if (mode != 2 || dx * dx + dy * dy + dz * dz <= radius * radius) {
                    host.sendPacket(player.id(), message);
                }
            }
        }
        // Returns true even when no player matched.
        return true;
    }
}
