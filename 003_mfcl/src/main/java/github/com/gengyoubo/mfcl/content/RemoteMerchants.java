/*
 * Lets a server player browse and open villager trades at a distance from a block position. offer
 * finds the qualifying villagers around that position and orders them by distance. It sends the
 * client one entry per villager with its offer results, and stores a per-player session of the
 * listed entity ids. pick consumes that session when the client answers. It re-checks the player's
 * distance, the villager's state and its horizontal range, then opens the villager's own trading
 * through the reflective mob interaction.
 */
package github.com.gengyoubo.mfcl.content;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Server-side post limits and safe villager-offer extraction. */
public final class RemoteMerchants {
   /**
    * One listing per player: the reply must name this exact origin and an entity id from this set.
    */
   private record Session(BlockPos origin, int range, Set<Integer> merchants) {}

   /**
    * Keyed by player UUID, so a new offer replaces any earlier listing for that player.
    */
   private static final Map<UUID, Session> SESSIONS = Collections.synchronizedMap(new HashMap<>());
   /**
    * Maximum distance from the origin block centre at pick time; compared against REACH * REACH,
    * so 36.
    */
   private static final double REACH = 6;
   /** Reflective handle to the mob interaction method, used to open the villager's own trading screen. */
   private static final Method MOB_INTERACT =
      ObfuscationReflectionHelper.findMethod(Mob.class, "m_6071_",
         Player.class, InteractionHand.class);

   private RemoteMerchants() {
   }

   private static List<AbstractVillager> inRange(ServerPlayer player, BlockPos origin, int range) {
      ServerLevel level = player.m_284548_();
      // The box is centred on the origin block centre and spans range blocks on x and z. For
      // example, origin z=-4 with range 3 covers -6.5 to -0.5. Its height always runs between the
      // level's m_141937_ and m_151558_ bounds, whatever the origin's y.
      AABB box = new AABB(origin.m_123341_() + .5 - range, level.m_141937_(),
         origin.m_123343_() + .5 - range, origin.m_123341_() + .5 + range, level.m_151558_(),
         origin.m_123343_() + .5 + range);
      // Keeps only villagers for which m_6084_ is true and m_6162_ is false.
      return level.m_6443_(AbstractVillager.class, box,
         villager -> villager.m_6084_() && !villager.m_6162_());
   }

   public static boolean offer(ServerPlayer player, BlockPos origin, int range) {
      List<AbstractVillager> merchants = inRange(player, origin, range);
      if (merchants.isEmpty()) {
         player.m_5661_(Component.m_237115_("mfcl.trading_post.none"), true);
         return false;
      }
      // Nearest first, measured with m_20275_ from the origin block centre.
      merchants.sort(Comparator.comparingDouble(villager -> villager.m_20275_(
         origin.m_123341_() + .5, origin.m_123342_() + .5, origin.m_123343_() + .5)));
      var entries = new java.util.ArrayList<ScanSyncChannel.MerchantEntry>();
      for (var villager : merchants) {
         var results = new java.util.ArrayList<ItemStack>();
         for (var offer : villager.m_6616_()) {
            // Offers with m_45380_ true are left out, so a villager can still be listed with an
            // empty result list.
            if (!offer.m_45380_()) {
               results.add(offer.m_45368_().m_41777_());
            }
         }
         entries.add(new ScanSyncChannel.MerchantEntry(villager.m_19879_(), villager.m_5446_(), results));
      }
      // The session holds exactly the ids sent to the client, and pick accepts only those.
      SESSIONS.put(player.m_20148_(), new Session(origin.m_7949_(), range,
         entries.stream().map(ScanSyncChannel.MerchantEntry::entityId).collect(Collectors.toSet())));
      ScanSyncChannel.sendMerchants(player, new ScanSyncChannel.MerchantList(origin.m_7949_(), entries));
      return true;
   }

   static void pick(ServerPlayer player, ScanSyncChannel.MerchantPick pick) {
      // Removed before any check, so each listing allows a single pick attempt; a rejected or
      // repeated pick needs a fresh offer.
      Session session = SESSIONS.remove(player.m_20148_());
      if (session == null || !session.origin().equals(pick.origin())
         || !session.merchants().contains(pick.entityId())) {
         return;
      }
      BlockPos origin = session.origin();
      // Rejected silently when the player has moved beyond REACH of the origin block centre since
      // the listing.
      if (player.m_20275_(origin.m_123341_() + .5, origin.m_123342_() + .5, origin.m_123343_() + .5) > REACH * REACH) {
         return;
      }
      Entity entity = player.m_284548_().m_6815_(pick.entityId());
      if (!(entity instanceof AbstractVillager villager) || !villager.m_6084_()) {
         player.m_5661_(Component.m_237115_("mfcl.trading_post.gone"), true);
         return;
      }
      // Checked from the origin block centre, so origin x=10 and range 8 accepts 2.5 <= x <=
      // 18.5, matching the listing box; height is not checked.
      if (Math.abs(villager.m_20185_() - (origin.m_123341_() + .5)) > session.range()
         || Math.abs(villager.m_20189_() - (origin.m_123343_() + .5)) > session.range()) {
         player.m_5661_(Component.m_237115_("mfcl.trading_post.out_of_range"), true);
         return;
      }
      // A villager for which m_35306_ is true reports busy instead of opening.
      if (villager.m_35306_()) {
         player.m_5661_(Component.m_237115_("mfcl.trading_post.busy"), true);
         return;
      }
      // Invoked with the main hand; any reflection failure is rethrown as an
      // IllegalStateException.
      try {
         MOB_INTERACT.invoke(villager, player, InteractionHand.MAIN_HAND);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException("Cannot open villager trading", e);
      }
   }
}
