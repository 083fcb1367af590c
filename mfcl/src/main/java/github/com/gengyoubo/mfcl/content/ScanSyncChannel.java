/*
 * Sets up one Forge SimpleChannel named mfcl:scan that carries seven message types, numbered in
 * order of registration. Messages from client to server (scans, device packets, raw legacy
 * packets, merchant picks) are handled on the server thread and passed to
 * ModernContentBridge.active(), the player's open LegacyDeviceMenu or RemoteMerchants. Messages
 * from server to client (legacy packets, merchant lists, slot counts) run only on the client side,
 * through ClientContainerBridge or RemoteMerchantScreen. register must run before any send method.
 * sendToServer is the only sender that checks for a channel that has not been set up yet.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyItemUse;
import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.NetworkRegistrationGuard;
import github.com.gengyoubo.mfcl.client.ClientContainerBridge;
import github.com.gengyoubo.mfcl.client.RemoteMerchantScreen;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ScanSyncChannel {

    /**
     * Both acceptance checks use equals, so a peer with any other version string is rejected.
     */
    private static final String VERSION = "9";
    /**
     * Static and null until register, and shared by every sender below.
     */
    private static SimpleChannel channel;

    private ScanSyncChannel() {}

    public static void register() {
        // Later calls return early, so no id is registered a second time.
        if (channel != null) {
            return;
        }
        NetworkRegistrationGuard registration = NetworkRegistrationGuard.host(
            "mfcl:scan");
        channel = NetworkRegistry.newSimpleChannel(ResourceLocation.fromNamespaceAndPath(
            "mfcl",
            "scan"),
            () -> VERSION,
            VERSION::equals,
            VERSION::equals);
        // Ids come from id++ in the order of the calls below, so reordering or inserting a message
        // changes the ids on the wire for both sides.
        int id = 0;
        message(
            registration,
            id++,
            ScanMessage.class,
            (message, buffer) -> {
                buffer.writeByte(message.type());
                buffer.writeInt(message.id());
                buffer.writeInt(message.meta());
                buffer.writeInt(message.entityId());
                buffer.m_130070_(message.phenomena() == null ? "" : message.phenomena());
                buffer.m_130070_(message.prefix() == null ? "@" : message.prefix());
            },
            buffer -> new ScanMessage(buffer.readByte(), buffer.readInt(),
                buffer.readInt(), buffer.readInt(), buffer.m_130277_(),
                buffer.m_130277_()),
            (message, context) -> {
                context.get().enqueueWork(() -> {
                    ServerPlayer player = context.get().getSender();
                    if (player != null) {
                        apply(player, message);
                    }
                });
                context.get().setPacketHandled(true);
            },
            Optional.empty());
        message(
            registration,
            id++,
            LegacyPackets.Message.class,
            (message, buffer) -> {
                buffer.m_130072_(message.channel(), 128);
                buffer.m_130130_(message.discriminator());
                buffer.m_130087_(message.payload());
            },
            buffer -> new LegacyPackets.Message(buffer.m_130136_(128),
                buffer.m_130242_(),
                buffer.m_130101_(1048576)),
            (message, context) -> {
                // The doubly nested supplier runs only on the client distribution, so a dedicated
                // server never touches ClientContainerBridge.
                context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> ClientContainerBridge.receive(message)));
                context.get().setPacketHandled(true);
            },
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        message(
            registration,
            id++,
            DeviceMessage.class,
            (message, buffer) -> {
                buffer.m_130130_(message.window());
                buffer.m_130072_(message.packet().channel(), 128);
                buffer.m_130130_(message.packet().discriminator());
                buffer.m_130087_(message.packet().payload());
            },
            buffer -> new DeviceMessage(buffer.m_130242_(),
                new LegacyPackets.Message(buffer.m_130136_(128),
                    buffer.m_130242_(),
                    buffer.m_130101_(1048576))),
            (message, context) -> {
                context.get().enqueueWork(() -> {
                    ServerPlayer player = context.get().getSender();
                    // The packet reaches the menu only if the sender's open container is a
                    // LegacyDeviceMenu whose f_38840_ equals the sent window; a stale window drops
                    // it without notice.
                    if (player != null
                            && player.f_36096_
                                instanceof LegacyDeviceMenu menu
                            && menu.f_38840_ == message.window()) {
                        menu.receivePacket(player, message.packet());
                    }
                });
                context.get().setPacketHandled(true);
            },
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        message(
            registration,
            id++,
            ServerboundMessage.class,
            (message, buffer) -> {
                buffer.m_130072_(message.packet().channel(), 128);
                buffer.m_130130_(message.packet().discriminator());
                buffer.m_130087_(message.packet().payload());
            },
            buffer -> new ServerboundMessage(new LegacyPackets.Message(
                buffer.m_130136_(128), buffer.m_130242_(),
                buffer.m_130101_(1048576))),
            (message, context) -> {
                context.get().enqueueWork(() -> {
                    ServerPlayer player = context.get().getSender();
                    if (player != null) {
                        // Without an active bridge, the legacy message is dropped.
                        ModernContentBridge bridge = ModernContentBridge.active();
                        if (bridge != null) {
                            bridge.applyServerLegacyMessage(player, message.packet());
                        }
                    }
                });
                context.get().setPacketHandled(true);
            },
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        message(
            registration,
            id++,
            MerchantList.class,
            (message, buffer) -> {
                // Layout: origin, then a list of entries, each holding the entity id, the name and
                // a list of result stacks, read back in the same nesting.
                buffer.m_130064_(message.origin());
                buffer.m_236828_(message.merchants(), (output, merchant) -> {
                    output.m_130130_(merchant.entityId());
                    output.m_130083_(merchant.name());
                    output.m_236828_(merchant.results(),
                        (results, stack) -> results.m_130055_(stack));
                });
            },
            buffer -> new MerchantList(buffer.m_130135_(),
                buffer.m_236845_(input -> new MerchantEntry(input.m_130242_(),
                    input.m_130238_(),
                    input.m_236845_(FriendlyByteBuf::m_130267_)))),
            (message, context) -> {
                context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> RemoteMerchantScreen.open(message)));
                context.get().setPacketHandled(true);
            },
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        message(
            registration,
            id++,
            MerchantPick.class,
            (message, buffer) -> {
                buffer.m_130064_(message.origin());
                buffer.m_130130_(message.entityId());
            },
            buffer -> new MerchantPick(buffer.m_130135_(), buffer.m_130242_()),
            (message, context) -> {
                // A pick only reaches RemoteMerchants when it came from a player; checking the
                // origin and entity is left to RemoteMerchants.pick.
                context.get().enqueueWork(() -> {
                    ServerPlayer player = context.get().getSender();
                    if (player != null) {
                        RemoteMerchants.pick(player, message);
                    }
                });
                context.get().setPacketHandled(true);
            },
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        message(
            registration,
            id++,
            SlotCounts.class,
            (message, buffer) -> {
                // Example: window 5 with counts {0, 3, 0, 7} is written as 5, 4, 2, then the pairs
                // (1, 3) and (3, 7).
                int[] counts = message.counts();
                buffer.m_130130_(message.window());
                buffer.m_130130_(counts.length);
                // Sparse form: only non-zero slots are written as (slot, count) pairs.
                buffer.m_130130_(
                    (int) Arrays.stream(counts)
                        .filter(value -> value != 0).count());
                for (int slot = 0; slot < counts.length; slot++) {
                    if (counts[slot] != 0) {
                        buffer.m_130130_(slot);
                        buffer.m_130130_(counts[slot]);
                    }
                }
            },
            buffer -> {
                int window = buffer.m_130242_();
                int slotCount = buffer.m_130242_();
                // The decoder bounds the array size to 0..4096 before allocating, limits the
                // number of pairs to that size, and checks each slot index, throwing on any bad
                // value.
                if (slotCount < 0 || slotCount > 4096) {
                    throw new IllegalArgumentException(
                        "Invalid legacy menu size " + slotCount);
                }
                int[] counts = new int[slotCount];
                int changed = buffer.m_130242_();
                if (changed < 0 || changed > slotCount) {
                    throw new IllegalArgumentException(
                        "Invalid legacy slot count list " + changed);
                }
                for (int ignored = 0; ignored < changed; ignored++) {
                    int slot = buffer.m_130242_();
                    if (slot < 0 || slot >= slotCount) {
                        throw new IllegalArgumentException(
                            "Invalid legacy slot " + slot);
                    }
                    // Slots not listed stay 0, and a slot that appears twice keeps the count that
                    // comes last.
                    counts[slot] = buffer.m_130242_();
                }
                return new SlotCounts(window, counts);
            },
            (message, context) -> {
                context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> ClientContainerBridge
                        .receiveCounts(message.window(),
                            message.counts())));
                context.get().setPacketHandled(true);
            },
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Requires register to have run, since channel is used without a null check.
     */
    static void sendSlotCounts(
        ServerPlayer player, int window, int[] counts) {
        channel.send(PacketDistributor.PLAYER.with(() -> player),
            new SlotCounts(window, counts));
    }

    static void sendMerchants(ServerPlayer player, MerchantList list) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), list);
    }

    /**
     * Like the other senders except sendToServer, it uses channel without a null check.
     */
    public static void pickMerchant(MerchantPick pick) {
        channel.sendToServer(pick);
    }

    /**
     * Each message is first recorded with the guard, under its direction name or "ANY", and then
     * registered on the channel with the same id.
     */
    private static <M> void message(
            NetworkRegistrationGuard registration,
            int id,
            Class<M> type,
            BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        registration.register(id, type,
            direction.map(Enum::name).orElse("ANY"));
        channel.registerMessage(
            id,
            type,
            encoder,
            decoder,
            handler,
            direction);
    }

    /**
     * Before register, the scan is silently not sent.
     */
    public static void sendToServer(LegacyItemUse.Scan scan, String prefix) {
        if (channel != null) {
            channel.sendToServer(new ScanMessage(scan.type(), scan.id(),
                scan.meta(), scan.entityId(), scan.phenomena(), prefix));
        }
    }

    public static void sendToPlayer(
        ServerPlayer player, LegacyPackets.Message message) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendDevicePacket(
        int window, LegacyPackets.Message message) {
        channel.sendToServer(new DeviceMessage(window, message));
    }

    public static void sendLegacyPacket(LegacyPackets.Message message) {
        channel.sendToServer(new ServerboundMessage(message));
    }

    /**
     * Scans are dropped when no bridge is active.
     */
    private static void apply(ServerPlayer player, ScanMessage message) {
        ModernContentBridge bridge = ModernContentBridge.active();
        if (bridge != null) {
            bridge.applyServerScan(player, message);
        }
    }

    public record ScanMessage(
        byte type,
        int id,
        int meta,
        int entityId,
        String phenomena,
        String prefix) {}

    public record DeviceMessage(
        int window, LegacyPackets.Message packet) {}

    public record ServerboundMessage(LegacyPackets.Message packet) {}

    public record MerchantPick(BlockPos origin, int entityId) {}

    public record MerchantEntry(int entityId, Component name,
        List<ItemStack> results) {}

    public record MerchantList(
        BlockPos origin, List<MerchantEntry> merchants) {}

    /**
     * Holds the full dense array; the encoder above writes it in sparse form and the decoder
     * rebuilds the array.
     */
    public record SlotCounts(int window, int[] counts) {}
}
