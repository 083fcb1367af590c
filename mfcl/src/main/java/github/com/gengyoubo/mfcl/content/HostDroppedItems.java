/*
 * Routes Forge item toss and item expire events for dropped item entities through a
 * LegacyDroppedItems instance, then writes the legacy result back onto the host entity and event.
 * Both handlers follow the same path: return early when the level's f_46443_ or the drop's
 * m_213877_ is set, take a HostWorldAccess.Entity snapshot through HostEntityQueries, and run the
 * legacy call inside content.logicTransaction at the drop's m_20183_ position. The result can then
 * cancel the event, remove the drop or replace its stack. Handler failures are reported to
 * LegacyDiagnostics and logged instead of reaching the event bus, while lifespan wraps its
 * failures in IllegalStateException for its caller.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;
import github.com.gengyoubo.mfcl.bridge.LegacyDroppedItems;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;

import java.io.ByteArrayInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;

final class HostDroppedItems {
    private final ModernContentBridge content;
    private final LegacyDroppedItems legacy;

    HostDroppedItems(ModernContentBridge content) {
        this.content = content;
        legacy = new LegacyDroppedItems(content.services());
        // Listeners are registered in the constructor, so each instance that is built adds its own
        // pair of handlers to the global bus.
        MinecraftForge.EVENT_BUS.addListener(this::expire);
        MinecraftForge.EVENT_BUS.addListener(this::toss);
    }

    // Runs the original item-entity toss behavior for Forge's ItemTossEvent
    // and applies the resulting mutation to the dropped item.
    private void toss(ItemTossEvent event) {
        ItemEntity drop = event.getEntity();
        Level level = drop.m_9236_();
        Player player = event.getPlayer();
        if (level.f_46443_ || drop.m_213877_() || event.isCanceled()) {
            return;
        }
        try {
            HostWorldAccess.Entity snapshot = HostEntityQueries.snapshot(level, drop);
            // A null snapshot means the dropped stack has no legacy counterpart (see
            // HostEntityQueries.snapshot), so the event is left entirely to the host.
            if (snapshot == null) {
                return;
            }
            // Packs the tossing player's m_20148_ id, m_7755_ name, coordinates, the two rotation
            // values, the f_35937_ ability flag and m_6144_ into the Placer that the legacy toss
            // receives.
            LegacyTiles.Placer placer = new LegacyTiles.Placer(
                    player.m_20148_(), player.m_7755_().getString(), player.m_20185_(), player.m_20186_(),
                    player.m_20189_(), player.m_146908_(), player.m_146909_(), player.m_150110_().f_35937_,
                    player.m_6144_());
            LegacyDroppedItems.Toss result = content.logicTransaction(level, drop.m_20183_(), () ->
                    legacy.toss(content.services().worlds().bound(level), snapshot, placer), true);
            // A legacy cancel only cancels the event and returns, so the stack and persistent data
            // below are left as they were.
            if (result.canceled()) {
                event.setCanceled(true);
                return;
            }
            if (result.removed()) {
                drop.m_146870_();
            } else if (!ModernContentBridge.sameLegacy(snapshot.item(), result.stack())) {
                drop.m_32045_(content.applyTo(drop.m_32055_(), result.stack()));
            }
            // The legacy side returns entity data as NBT bytes, which are merged into the drop's
            // Forge persistent data; this also runs after m_146870_ has been called on a removed
            // drop.
            CompoundTag data = NbtIo.m_128939_(new ByteArrayInputStream(result.entityData()));
            drop.getPersistentData().m_128391_(data);
        } catch (Exception | LinkageError failure) {
            LegacyDiagnostics.legacyFailure("item toss", failure);
            LogUtils.getLogger().error("MFCL original item toss failed for {}", drop.m_32055_(), failure);
        }
    }

    int lifespan(ItemStack stack, Level level) {
        try {
            // The stack is converted with renderSnapshot rather than the gameplayStack conversion
            // that snapshots use, and any checked or runtime failure becomes an
            // IllegalStateException.
            return legacy.lifespan(content.services().worlds().bound(level), content.renderSnapshot(stack));
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot evaluate original dropped-item lifespan", failure);
        }
    }

    private void expire(ItemExpireEvent event) {
        ItemEntity drop = event.getEntity();
        Level level = drop.m_9236_();
        if (level.f_46443_ || drop.m_213877_()) {
            return;
        }
        try {
            HostWorldAccess.Entity snapshot = HostEntityQueries.snapshot(level, drop);
            if (snapshot == null) {
                return;
            }
            LegacyDroppedItems.Expiration result = content.logicTransaction(level, drop.m_20183_(), () ->
                    legacy.expire(content.services().worlds().bound(level), snapshot,
                            drop.m_32059_(), drop.lifespan, event.getExtraLife()), true);
            // On a legacy cancel the legacy extra-life value replaces the event's, which under
            // ItemExpireEvent's contract keeps the item alive for that extra time.
            if (result.canceled()) {
                event.setCanceled(true);
                event.setExtraLife(result.extraLife());
            }
            // Unlike toss, removal and stack replacement still run after a cancel, and no entity
            // data is copied back.
            if (result.removed()) {
                drop.m_146870_();
            } else if (!ModernContentBridge.sameLegacy(snapshot.item(), result.stack())) {
                drop.m_32045_(content.applyTo(drop.m_32055_(), result.stack()));
            }
        } catch (Exception | LinkageError failure) {
            LegacyDiagnostics.legacyFailure("item expiration", failure);
            LogUtils.getLogger().error("MFCL original item expiration failed for {}", drop.m_32055_(), failure);
        }
    }
}
