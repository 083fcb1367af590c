/*
 * Lets a player trade remotely with villagers around a block. offer scans villagers near the
 * origin, sorts them nearest first and sends the list to the client, then stores a session for the
 * player. pick consumes that session and checks the origin, the chosen entity, the player's reach,
 * the villager's range and its m_35306_ state before invoking the mob interaction method
 * reflectively with the main hand. Sessions are keyed by player UUID in a synchronized map, so
 * offer must precede each pick.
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Lets a player pick and trade with villagers near a trading post. */
public final class RemoteMerchants {
    /**
     * Holds the origin as m_7949_ returns it and the entity IDs the player was offered.
     */
    private record Session(BlockPos origin, int range, Set<Integer> merchants) {}

    private static final Map<UUID, Session> SESSIONS = Collections.synchronizedMap(new HashMap<>());
    /**
     * Compared against squared distance, so the player must stay within 6 blocks of the block
     * centre.
     */
    private static final double REACH = 6.0D;
    private static final Method MOB_INTERACT = ObfuscationReflectionHelper.findMethod(Mob.class,
            "m_6071_",
            Player.class, InteractionHand.class);

    private RemoteMerchants() {}

    /**
     * The box extends range blocks each way horizontally from the block centre and spans the
     * level's full height between m_141937_ and m_151558_.
     */
    private static List<AbstractVillager> inRange(ServerPlayer player, BlockPos origin, int range) {
        var level = player.m_284548_();
        var bounds = new AABB(origin.m_123341_() + 0.5D - range, level.m_141937_(),
                origin.m_123343_() + 0.5D - range,
                origin.m_123341_() + 0.5D + range, level.m_151558_(),
                origin.m_123343_() + 0.5D + range);
        return level.m_6443_(AbstractVillager.class, bounds,
                villager -> villager.m_6084_() && !villager.m_6162_());
    }

    public static boolean offer(ServerPlayer player, BlockPos origin, int range) {
        var found = inRange(player, origin, range);
        if (found.isEmpty()) {
            player.m_5661_(Component.m_237115_("mfcl.trading_post.none"), true);
            return false;
        }
        // Sorts by squared distance to the block centre, so the nearest villager comes first.
        found.sort(Comparator.comparingDouble(villager -> villager.m_20275_(origin.m_123341_() + 0.5D,
                origin.m_123342_() + 0.5D, origin.m_123343_() + 0.5D)));
        var entries = new ArrayList<ScanSyncChannel.MerchantEntry>();
        for (var villager : found) {
            var stacks = new ArrayList<ItemStack>();
            for (var offer : villager.m_6616_()) {
                // Only offers with m_45380_ false contribute a copy of their m_45368_ stack to the
                // list.
                if (!offer.m_45380_()) {
                    stacks.add(offer.m_45368_().m_41777_());
                }
            }
            entries.add(new ScanSyncChannel.MerchantEntry(
                    villager.m_19879_(), villager.m_5446_(), stacks));
        }
        // A new offer replaces any earlier session for the same player.
        SESSIONS.put(player.m_20148_(), new Session(origin.m_7949_(), range,
                entries.stream().map(ScanSyncChannel.MerchantEntry::entityId)
                        .collect(Collectors.toSet())));
        ScanSyncChannel.sendMerchants(player,
                new ScanSyncChannel.MerchantList(origin.m_7949_(), entries));
        return true;
    }

    static void pick(ServerPlayer player, ScanSyncChannel.MerchantPick message) {
        // The session is removed before any check, so each offer allows at most one pick attempt,
        // even when that attempt is rejected.
        var session = SESSIONS.remove(player.m_20148_());
        if (session == null || !session.origin().equals(message.origin())
                || !session.merchants().contains(message.entityId())) {
            return;
        }
        var origin = session.origin();
        // With a reach of 6, the squared limit is 36; a player 5 blocks away gives 25 and passes,
        // while 7 blocks gives 49 and is ignored.
        if (player.m_20275_(origin.m_123341_() + 0.5D, origin.m_123342_() + 0.5D,
                origin.m_123343_() + 0.5D) > REACH * REACH) {
            return;
        }
        var entity = player.m_284548_().m_6815_(message.entityId());
        if (!(entity instanceof AbstractVillager villager) || !villager.m_6084_()) {
            player.m_5661_(Component.m_237115_("mfcl.trading_post.gone"), true);
            return;
        }
        // Each horizontal axis is checked against the range, matching the square box in inRange;
        // height is not checked.
        if (Math.abs(villager.m_20185_() - (origin.m_123341_() + 0.5D)) > session.range()
                || Math.abs(villager.m_20189_() - (origin.m_123343_() + 0.5D)) > session.range()) {
            player.m_5661_(Component.m_237115_("mfcl.trading_post.out_of_range"), true);
            return;
        }
        if (villager.m_35306_()) {
            player.m_5661_(Component.m_237115_("mfcl.trading_post.busy"), true);
            return;
        }
        try {
            // Reflection failures are rethrown as IllegalStateException.
            MOB_INTERACT.invoke(villager, player, InteractionHand.MAIN_HAND);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot open villager trading", failure);
        }
    }
}
