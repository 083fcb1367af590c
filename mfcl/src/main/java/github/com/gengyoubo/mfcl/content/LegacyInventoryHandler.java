/*
 * Exposes a hosted original inventory through the IItemHandler interface, mapping each logical
 * slot index to a physical slot through the side-specific slot list from the inventory service.
 * Each operation runs through guarded, which turns any failure into a fixed fallback value and
 * logs only the first failure per handler. Reads go straight to the service. Inserts and extracts
 * check allows, compute counts from ItemStack views, and write only on the server inside
 * content.logicTransaction.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyInventoryAccess;

import java.util.concurrent.Callable;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

final class LegacyInventoryHandler implements IItemHandler {
    private final LegacyBlockEntity tile;
    /**
     * Null when the handler has no side; otherwise the m_122411_ value of the Direction passed to
     * the service.
     */
    private final Integer side;
    private boolean failureReported;

    LegacyInventoryHandler(LegacyBlockEntity tile, Direction side) {
        this.tile = tile;
        this.side = side == null ? null : side.m_122411_();
    }

    /**
     * Refuses to run once m_58901_ is true; unchecked exceptions pass through, and checked ones
     * are wrapped with the block position.
     */
    private <T> T call(Callable<T> action) {
        if (tile.m_58901_())
            throw new IllegalStateException("Inventory capability belongs to a removed block entity");
        try { return action.call(); }
        catch (RuntimeException error) { throw error; }
        catch (Exception error) {
            throw new IllegalStateException("Original inventory operation failed at "
                    + tile.m_58899_(), error);
        }
    }

    /**
     * Every failure, including a bad slot index or a client-side write attempt, becomes the
     * rejected value; failureReported makes later ones silent for this handler.
     */
    private <T> T guarded(Callable<T> action, T rejected) {
        try {
            return call(action);
        } catch (Exception failure) {
            if (!failureReported) {
                failureReported = true;
                LogUtils.getLogger().error("MFCL rejected incompatible inventory operation at {}",
                        tile.m_58899_(), failure);
            }
            return rejected;
        }
    }

    /**
     * Maps a logical index to its physical slot: with slots {4, 7}, index 1 gives 7 and index 2
     * throws, which guarded turns into its fallback.
     */
    private int slot(int slot) throws Exception {
        int[] slots = tile.content().services().inventories()
                .slots(tile.legacy(), side);
        if (slot < 0 || slot >= slots.length) throw new IndexOutOfBoundsException(slot);
        return slots[slot];
    }

    @Override public int getSlots() {
        return guarded(() -> tile.content().services().inventories()
                .slots(tile.legacy(), side).length, 0);
    }

    @Override public ItemStack getStackInSlot(int slot) {
        return guarded(() -> tile.content().gameplayStack(
                tile.content().services().inventories().get(tile.legacy(), slot(slot))), ItemStack.f_41583_);
    }

    /**
     * The slot is checked only for range; the limit comes from the inventory as a whole.
     */
    @Override public int getSlotLimit(int slot) {
        return guarded(() -> {
            slot(slot);
            return tile.content().services().inventories().limit(tile.legacy());
        }, 0);
    }

    @Override public boolean isItemValid(int slot, ItemStack stack) {
        if (stack.m_41619_()) return false;
        return guarded(() -> tile.content().services().inventories()
                .allows(tile.legacy(), slot(slot), tile.content().gameplayStack(stack), side, true), false);
    }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        return guarded(() -> {
            ModernContentBridge content = tile.content();
            LegacyInventoryAccess access = content.services().inventories();
            Object old = tile.legacy();
            int physical = slot(slot);
            LegacyClientData.Stack incoming = content.gameplayStack(stack);
            if (!access.allows(old, physical, incoming, side, true)) return stack;
            ItemStack present = content.gameplayStack(access.get(old, physical));
            if (!present.m_41619_() && !ItemStack.m_150942_(present, stack)) return stack;
            // Space is the smaller of the inventory limit and the stack's m_41741_, less what is
            // present: limit 64, max 16, present 10, incoming 8 gives min(8, 6) = 6 and a
            // remainder of 2.
            int count = Math.min(stack.m_41613_(), Math.min(access.limit(old), stack.m_41741_())
                    - present.m_41613_());
            if (count <= 0) return stack;
            if (!simulate) {
                if (tile.m_58904_().f_46443_)
                    throw new IllegalStateException("Client inventory mutation is not authoritative");
                // The slot's new content is a copy of the incoming stack with count present plus
                // inserted, written as a whole through set.
                ItemStack combined = stack.m_41777_();
                combined.m_41764_(present.m_41613_() + count);
                content.logicTransaction(tile.m_58904_(), tile.m_58899_(), () -> {
                    access.set(old, physical, content.gameplayStack(combined));
                    return null;
                }, true);
            }
            ItemStack remainder = stack.m_41777_();
            remainder.m_41774_(count);
            return remainder;
        }, stack);
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0) return ItemStack.f_41583_;
        return guarded(() -> {
            ModernContentBridge content = tile.content();
            LegacyInventoryAccess access = content.services().inventories();
            Object old = tile.legacy();
            int physical = slot(slot);
            // The final allows flag is false here and true for inserts.
            LegacyClientData.Stack original = access.get(old, physical);
            if (original == null || !access.allows(old, physical, original, side, false))
                return ItemStack.f_41583_;
            ItemStack preview = content.gameplayStack(original);
            // The preview is clamped to what the slot holds, so asking for 32 from a slot of 5
            // previews 5.
            preview.m_41764_(Math.min(amount, preview.m_41613_()));
            if (simulate) return preview;
            if (tile.m_58904_().f_46443_)
                throw new IllegalStateException("Client inventory mutation is not authoritative");
            return content.logicTransaction(tile.m_58904_(), tile.m_58899_(), () -> {
                ItemStack removed = content.gameplayStack(access.remove(old, physical, preview.m_41613_()));
                // The removal is rejected when the original gives back more than previewed or a
                // different kind of item.
                if (removed.m_41613_() > preview.m_41613_()
                        || !removed.m_41619_() && !ItemStack.m_150942_(removed, preview))
                    throw new IllegalStateException("Original inventory extraction changed item identity/count");
                return removed;
            }, true);
        }, ItemStack.f_41583_);
    }
}
