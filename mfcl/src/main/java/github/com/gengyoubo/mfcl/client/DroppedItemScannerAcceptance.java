package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * The scanner's dropped-item checks, run by ScannerHostSmokeProbe in its world after the block
 * scans: a diamond lying on the ground three blocks in front of the player is scanned with the
 * held scanner. The original scan record of the player must then hold the diamond, and the item
 * must still lie there, since scanning only looks. tick() is called once per client tick and
 * returns true when the checks have passed; a failed check throws. After the world is reopened,
 * verifyPersisted() checks that the scan record kept the item on the server and on the client.
 */
final class DroppedItemScannerAcceptance {
    /** The legacy key of the dropped item, as the original scan records it. */
    private static final String KEY = "minecraft:diamond";
    private final ModernContentBridge content;
    private final Map<String, Object> proof;
    private CompletableFuture<?> pending;
    private BlockPos spot;
    private UUID dropped;
    private int stage;
    private int frames;

    DroppedItemScannerAcceptance(ModernContentBridge content, Map<String, Object> proof) {
        this.content = content;
        this.proof = proof;
    }

    boolean tick(Minecraft mc) throws Exception {
        if (stage == 0) {
            pending = server(mc, () -> { drop(mc); return true; });
            stage = 1; frames = 0;
        } else if (stage == 1 && pending.isDone() && !mc.f_91073_.m_45976_(ItemEntity.class, new AABB(spot).m_82400_(1)).isEmpty()
                && ++frames > 10) {
            pending.join();
            // The eye looks down at the middle of the item lying on the block below the spot.
            double drop = mc.f_91074_.m_20188_() - (spot.m_123342_() + 0.125);
            float pitch = (float) Math.toDegrees(Math.atan2(drop, spot.m_123343_() + 0.5 - mc.f_91074_.m_20189_()));
            mc.f_91074_.m_146922_(0); mc.f_91074_.m_146926_(pitch);
            server(mc, () -> { player(mc).m_146926_(pitch); return true; }).join();
            mc.f_91066_.f_92095_.m_7249_(true);
            mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
            if (!mc.f_91074_.m_6117_()) throw new IllegalStateException("Scanner did not start on the dropped item");
            stage = 2; frames = 0;
        } else if (stage == 2 && ++frames >= 35) {
            mc.f_91066_.f_92095_.m_7249_(false); mc.f_91072_.m_105277_(mc.f_91074_);
            stage = 3; frames = 0;
        } else if (stage == 3 && ++frames >= 10) {
            pending = server(mc, () -> {
                if (!scanned(mc, true)) throw new IllegalStateException("Dropped item scan was not recorded");
                var item = player(mc).m_284548_().m_8791_(dropped);
                if (!(item instanceof ItemEntity entity) || entity.m_213877_() || !entity.m_32055_().m_150930_(Items.f_42415_))
                    throw new IllegalStateException("Scanning took the dropped item away");
                return true;
            });
            stage = 4;
        } else if (stage == 4 && pending.isDone()) {
            pending.join();
            proof.put("droppedItemScanned", true);
            proof.put("droppedItemKept", true);
            return true;
        }
        return false;
    }

    /** The reopened world still holds the dropped item's scan, on the server thread or the client's. */
    void verifyPersisted(Minecraft mc, boolean server) throws Exception {
        if (!scanned(mc, server)) throw new IllegalStateException("Dropped item scan was lost on reload, server=" + server);
    }

    /** Clears the spot in front of the player, floors it and drops a diamond that cannot be picked up. */
    private void drop(Minecraft mc) throws Exception {
        var player = player(mc);
        ServerLevel level = player.m_284548_();
        spot = player.m_20183_().m_7918_(0, 1, 3);
        level.m_46597_(spot, Blocks.f_50016_.m_49966_());
        level.m_46597_(spot.m_7495_(), Blocks.f_50069_.m_49966_());
        if (scanned(mc, true)) throw new IllegalStateException("Dropped item was scanned before the fixture");
        ItemEntity item = new ItemEntity(level, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, new ItemStack(Items.f_42415_));
        item.m_32062_();
        level.m_7967_(item);
        dropped = item.m_20148_();
    }

    private static net.minecraft.server.level.ServerPlayer player(Minecraft mc) {
        return mc.m_91092_().m_6846_().m_11314_().get(0);
    }

    /**
     * Whether "Dev"'s scan record holds the dropped item's original hash. The server side runs on
     * the server thread inside the player state of the overworld.
     */
    private boolean scanned(Minecraft mc, boolean server) throws Exception {
        var services = content.services();
        return services.items().inLegacy(() -> {
            try (AutoCloseable ignored = server
                    ? services.playerState().enter(services.worlds().bound(mc.m_91092_().m_129783_())) : () -> {}) {
                var loader = services.loader();
                Object old = services.items().materialize(new LegacyClientData.Stack(KEY, 0, 1, "", ""));
                Object item = loader.loadClass("net.minecraft.item.ItemStack").getMethod("func_77973_b").invoke(old);
                int hash = (int) loader.loadClass("thaumcraft.common.lib.research.ScanManager")
                        .getMethod("generateItemHash", loader.loadClass("net.minecraft.item.Item"), int.class)
                        .invoke(null, item, 0);
                Object proxy = loader.loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
                var map = (Map<?, ?>) proxy.getClass().getMethod("getScannedObjects").invoke(proxy);
                return map.get("Dev") instanceof List<?> list && list.contains("@" + hash);
            }
        });
    }

    private <T> CompletableFuture<T> server(Minecraft mc, Callable<T> action) {
        return mc.m_91092_().m_18691_(() -> {
            try { return action.call(); } catch (Exception failure) { throw new IllegalStateException(failure); }
        });
    }
}
