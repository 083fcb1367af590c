/*
 * Lets the legacy side decide what happens when a dropped host item entity would expire, and lets
 * callers ask the legacy side for a stack's lifespan. Each instance registers its own expiry
 * listener on the Forge bus as it is built. The listener snapshots the drop, runs the legacy
 * decision inside a logic transaction, then copies the cancel flag, extra life, removal or
 * replacement stack back onto the host event and entity.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;
import github.com.gengyoubo.mfcl.bridge.LegacyDroppedItems;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemExpireEvent;

final class HostDroppedItems {
    private final ModernContentBridge content;
    private final LegacyDroppedItems legacy;

    HostDroppedItems(ModernContentBridge content) {
        this.content = content;
        this.legacy = new LegacyDroppedItems(content.services());
        MinecraftForge.EVENT_BUS.addListener(this::expire);
    }

    int lifespan(ItemStack stack, Level level) {
        try {
            // The host level is bound to its legacy world and the stack is snapshotted first; any
            // failure is rethrown unchecked with the cause kept.
            return legacy.lifespan(content.services().worlds().bound(level), content.renderSnapshot(stack));
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot evaluate original dropped-item lifespan", failure);
        }
    }
    private void expire(ItemExpireEvent event) {
        ItemEntity drop = event.getEntity();
        Level level = drop.m_9236_();
        // When the level's f_46443_ flag is set or the drop reports m_213877_, the event passes
        // through with vanilla behaviour.
        if (level.f_46443_ || drop.m_213877_()) {
            return;
        }
        try {
            HostWorldAccess.Entity snapshot = HostEntityQueries.snapshot(level, drop);
            if (snapshot == null) {
                return;
            }
            LegacyDroppedItems.Expiration result = content.logicTransaction(level, drop.m_20183_(), () ->
                    legacy.expire(content.services().worlds().bound(level), snapshot, drop.m_32059_(),
                            drop.lifespan, event.getExtraLife()), true);
            // Extra life is copied only together with cancellation; an uncanceled result leaves
            // the event's extra life as it was.
            if (result.canceled()) {
                event.setCanceled(true);
                event.setExtraLife(result.extraLife());
            }
            // Removal wins over a stack change, and the stack is rewritten only when the legacy
            // result differs from the snapshot's item.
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
