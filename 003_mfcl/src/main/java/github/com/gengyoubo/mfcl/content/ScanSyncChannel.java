/*
 * Defines one Forge SimpleChannel, "mfcl:scan", with seven message kinds. Each kind has its own
 * encoder, decoder and handler and is registered once in register(). Static helpers send messages,
 * and inbound handlers hand off to the main thread. Server-side handlers route to
 * ModernContentBridge, an open LegacyDeviceMenu or RemoteMerchants. Client-side handlers reach
 * ClientContainerBridge and RemoteMerchantScreen only on the client distribution. The merchant
 * flow runs RemoteMerchants.offer, then sendMerchants, the client screen, pickMerchant and finally
 * RemoteMerchants.pick.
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

/** Network channel for scans, legacy packets, remote merchants and menu slot counts. */
public final class ScanSyncChannel {
   /**
    * Both the client and the server acceptance tests use exact string equality, so a peer with any
    * other version is refused.
    */
   private static final String VERSION = "8";
   /**
    * Null until register() runs; every send helper except sendToServer(scan, prefix) dereferences
    * it directly, so register() must come first.
    */
   private static SimpleChannel channel;

   public record ScanMessage(byte type, int id, int meta, int entityId, String phenomena, String prefix) {
   }

   /** Carries an original native-format payload through a connected menu window. */
   public record DeviceMessage(int window, LegacyPackets.Message packet) {
   }

   /** Carries the original native-format request for an item that is not in a device menu. */
   public record ServerboundMessage(LegacyPackets.Message packet) {
   }

   /** Open a villager-offer picker using data produced server-side. */
   public record MerchantList(BlockPos origin, List<MerchantEntry> merchants) {
   }

   /**
    * One listed villager: its entity id, its m_5446_ name and its offer result stacks, as built by
    * RemoteMerchants.offer.
    */
   public record MerchantEntry(int entityId, Component name,
                               List<net.minecraft.world.item.ItemStack> results) {
   }

   /** Carries the player's villager-offer picker selection. */
   public record MerchantPick(BlockPos origin, int entityId) {
   }

   /** Sparse synchronization of menu slot counts, indexed by slot order; zero counts are omitted. */
   public record SlotCounts(int window, int[] counts) {
   }

   private ScanSyncChannel() {
   }

   public static void register() {
      // Later calls return at once, so the channel and its ids 0 to 6 are only set up once.
      if (channel != null) {
         return;
      }
      NetworkRegistrationGuard guard = NetworkRegistrationGuard.host("mfcl:scan");
      channel = NetworkRegistry.newSimpleChannel(ResourceLocation.fromNamespaceAndPath("mfcl", "scan"),
         () -> VERSION, VERSION::equals, VERSION::equals);
      // Id 0 is registered with no direction, but its handler only acts when the context has a
      // sending server player.
      message(guard, 0, ScanMessage.class,
         (message, buffer) -> {
            buffer.writeByte(message.type());
            buffer.writeInt(message.id());
            buffer.writeInt(message.meta());
            buffer.writeInt(message.entityId());
            // Null phenomena is written as an empty string and null prefix as "@", so the decoded
            // strings are never null.
            buffer.m_130070_(message.phenomena() == null ? "" : message.phenomena());
            buffer.m_130070_(message.prefix() == null ? "@" : message.prefix());
         },
         buffer -> new ScanMessage(buffer.readByte(), buffer.readInt(), buffer.readInt(),
            buffer.readInt(), buffer.m_130277_(), buffer.m_130277_()),
         (message, context) -> {
            // The handling is moved onto the main thread, and the packet is marked handled without
            // waiting for the queued work.
            context.get().enqueueWork(() -> {
               ServerPlayer sender = context.get().getSender();
               if (sender != null) {
                  apply(sender, message);
               }
            });
            context.get().setPacketHandled(true);
         }, Optional.empty());
      // Id 1 forwards a legacy message to the client; on read, its channel name is capped at 128
      // characters and its payload at 1 << 20 = 1048576 bytes (see legacy).
      message(guard, 1, LegacyPackets.Message.class,
         (message, buffer) -> {
            buffer.m_130072_(message.channel(), 128);
            buffer.m_130130_(message.discriminator());
            buffer.m_130087_(message.payload());
         },
         ScanSyncChannel::legacy,
         (message, context) -> {
            // ClientContainerBridge is only reached when running on the client distribution, so
            // the server never runs that client code.
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
               () -> () -> ClientContainerBridge.receive(message)));
            context.get().setPacketHandled(true);
         }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
      // Id 2 writes the window id before the same three fields as id 1, which lets device() read
      // the window and then reuse legacy().
      message(guard, 2, DeviceMessage.class,
         (message, buffer) -> {
            buffer.m_130130_(message.window());
            buffer.m_130072_(message.packet().channel(), 128);
            buffer.m_130130_(message.packet().discriminator());
            buffer.m_130087_(message.packet().payload());
         },
         ScanSyncChannel::device,
         (message, context) -> {
            context.get().enqueueWork(() -> {
               ServerPlayer sender = context.get().getSender();
               if (sender != null) {
                  var container = sender.f_36096_;
                  // Ignored unless the sender's open container is a LegacyDeviceMenu whose
                  // f_38840_ matches the message window, so packets aimed at a closed or replaced
                  // menu are dropped.
                  if (container instanceof LegacyDeviceMenu menu && menu.f_38840_ == message.window()) {
                     menu.receivePacket(sender, message.packet());
                  }
               }
            });
            context.get().setPacketHandled(true);
         }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
      // Id 3 carries the id 1 fields without a window, for requests not tied to a device menu; its
      // decoder repeats the legacy() layout inline with the same limits.
      message(guard, 3, ServerboundMessage.class,
         (message, buffer) -> {
            buffer.m_130072_(message.packet().channel(), 128);
            buffer.m_130130_(message.packet().discriminator());
            buffer.m_130087_(message.packet().payload());
         },
         buffer -> new ServerboundMessage(new LegacyPackets.Message(buffer.m_130136_(128),
            buffer.m_130242_(), buffer.m_130101_(1 << 20))),
         (message, context) -> {
            context.get().enqueueWork(() -> {
               ServerPlayer sender = context.get().getSender();
               if (sender != null) {
                  // Dropped when no ModernContentBridge is active.
                  ModernContentBridge bridge = ModernContentBridge.active();
                  if (bridge != null) {
                     bridge.applyServerLegacyMessage(sender, message.packet());
                  }
               }
            });
            context.get().setPacketHandled(true);
         }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
      // Id 4 is the merchant listing: the origin, then for each entry its id, name and result
      // stacks.
      message(guard, 4, MerchantList.class,
         (message, buffer) -> {
            buffer.m_130064_(message.origin());
            buffer.m_236828_(message.merchants(), (out, merchant) -> {
               out.m_130130_(merchant.entityId());
               out.m_130083_(merchant.name());
               out.m_236828_(merchant.results(), FriendlyByteBuf::m_130055_);
            });
         },
         buffer -> new MerchantList(buffer.m_130135_(), buffer.m_236845_(merchant ->
            new MerchantEntry(merchant.m_130242_(), merchant.m_130238_(),
               merchant.m_236845_(FriendlyByteBuf::m_130267_)))),
         (message, context) -> {
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
               () -> () -> RemoteMerchantScreen.open(message)));
            context.get().setPacketHandled(true);
         }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
      // Id 5 carries the client's choice back; RemoteMerchants.pick re-validates it against the
      // stored session.
      message(guard, 5, MerchantPick.class,
         (message, buffer) -> {
            buffer.m_130064_(message.origin());
            buffer.m_130130_(message.entityId());
         },
         buffer -> new MerchantPick(buffer.m_130135_(), buffer.m_130242_()),
         (message, context) -> {
            context.get().enqueueWork(() -> {
               ServerPlayer sender = context.get().getSender();
               if (sender != null) {
                  RemoteMerchants.pick(sender, message);
               }
            });
            context.get().setPacketHandled(true);
         }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
      // Id 6 writes only non-zero slots. For example, window 3 with counts [0, 5, 0, 2] is written
      // as 3, 4, 2, then the pairs 1,5 and 3,2. The reader rebuilds a four-slot array with zeros
      // at slots 0 and 2.
      message(guard, 6, SlotCounts.class,
         (message, buffer) -> {
            int[] counts = message.counts();
            buffer.m_130130_(message.window());
            buffer.m_130130_(counts.length);
            // Counted up front because the reader needs the number of pairs before reading them;
            // negative counts are non-zero, so they are sent too.
            int entries = (int) Arrays.stream(counts).filter(count -> count != 0).count();
            buffer.m_130130_(entries);
            for (int index = 0; index < counts.length; index++) {
               if (counts[index] != 0) {
                  buffer.m_130130_(index);
                  buffer.m_130130_(counts[index]);
               }
            }
         },
         buffer -> {
            int window = buffer.m_130242_();
            int count = buffer.m_130242_();
            // Bounds the array allocated next: sizes outside 0 to 4096 fail decoding.
            if (count < 0 || count > 4096) {
               throw new IllegalArgumentException("Invalid legacy menu size " + count);
            }
            int[] counts = new int[count];
            int entries = buffer.m_130242_();
            // More pairs than slots is rejected. In-range pairs may still repeat an index, and
            // then the later count wins.
            if (entries < 0 || entries > count) {
               throw new IllegalArgumentException("Invalid legacy slot count list " + entries);
            }
            for (int i = 0; i < entries; i++) {
               int index = buffer.m_130242_();
               // An index outside the array fails decoding rather than throwing from the array
               // write.
               if (index < 0 || index >= count) {
                  throw new IllegalArgumentException("Invalid legacy slot " + index);
               }
               counts[index] = buffer.m_130242_();
            }
            return new SlotCounts(window, counts);
         },
         (message, context) -> {
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
               () -> () -> ClientContainerBridge.receiveCounts(message.window(), message.counts())));
            context.get().setPacketHandled(true);
         }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
   }

   /**
    * Slot counts, merchant listings and legacy messages all go only to the one given player.
    */
   static void sendSlotCounts(ServerPlayer player, int window, int[] counts) {
      channel.send(PacketDistributor.PLAYER.with(() -> player), new SlotCounts(window, counts));
   }

   static void sendMerchants(ServerPlayer player, MerchantList message) {
      channel.send(PacketDistributor.PLAYER.with(() -> player), message);
   }

   public static void pickMerchant(MerchantPick message) {
      channel.sendToServer(message);
   }

   /**
    * The guard records the id, type and direction name before the channel registration; an empty
    * direction is recorded as "ANY" and leaves the message usable in both directions.
    */
   private static <M> void message(NetworkRegistrationGuard guard, int id, Class<M> type,
                                    BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
      guard.register(id, type, direction.map(Enum::name).orElse("ANY"));
      channel.registerMessage(id, type, encoder, decoder, handler, direction);
   }

   public static void sendToServer(LegacyItemUse.Scan scan, String prefix) {
      // Unlike the other send helpers, this one does nothing when register() has not run yet.
      if (channel != null) {
         channel.sendToServer(new ScanMessage(scan.type(), scan.id(), scan.meta(),
            scan.entityId(), scan.phenomena(), prefix));
      }
   }

   public static void sendToPlayer(ServerPlayer player, LegacyPackets.Message message) {
      channel.send(PacketDistributor.PLAYER.with(() -> player), message);
   }

   public static void sendDevicePacket(int window, LegacyPackets.Message message) {
      channel.sendToServer(new DeviceMessage(window, message));
   }

   public static void sendLegacyPacket(LegacyPackets.Message message) {
      channel.sendToServer(new ServerboundMessage(message));
   }

   /**
    * Reads the channel name, discriminator and payload in the order the id 1 and id 3 encoders
    * write them.
    */
   private static LegacyPackets.Message legacy(FriendlyByteBuf buffer) {
      return new LegacyPackets.Message(buffer.m_130136_(128),
         buffer.m_130242_(), buffer.m_130101_(1 << 20));
   }

   /**
    * The window comes first, matching the id 2 encoder, and the legacy fields follow.
    */
   private static DeviceMessage device(FriendlyByteBuf buffer) {
      return new DeviceMessage(buffer.m_130242_(), legacy(buffer));
   }

   private static void apply(ServerPlayer player, ScanMessage message) {
      // Scans are dropped when no ModernContentBridge is active.
      ModernContentBridge bridge = ModernContentBridge.active();
      if (bridge != null) {
         bridge.applyServerScan(player, message);
      }
   }

}
