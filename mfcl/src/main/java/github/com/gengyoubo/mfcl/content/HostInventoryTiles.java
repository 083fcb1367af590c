/*
 * Exposes the item-handler block entities of one server level to the legacy side as inventory
 * peers. find turns a position into a tile, builds a LegacyInventoryPeers peer around an Endpoint
 * for that tile, and caches the peer per tile. The Endpoint answers live, size, get, limit, insert
 * and extract by resolving the handler again on every call. All of this work runs through host,
 * which requires the server thread and sets the context class loader. Non-simulated moves run
 * inside content.logicTransaction and call m_6596_ on the tile when something moved.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.HostInventoryAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyInventoryPeers;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

final class HostInventoryTiles {
    private final ModernContentBridge content;
    private final ServerLevel level;
    /**
     * Weak keys and weakly held peers let both a discarded tile and an unused peer be collected; a
     * cleared reference only means a new peer is built on the next find.
     */
    private final Map<BlockEntity, WeakReference<Object>> peers = new WeakHashMap<>();

    HostInventoryTiles(ModernContentBridge content, ServerLevel level) {
        this.content = content;
        this.level = level;
    }

    private <T> T host(Callable<T> action) {
        // Throws instead of queuing the work, so a call from any other thread fails with
        // IllegalStateException.
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException("Item handler bridge requires the server thread");
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(getClass().getClassLoader());
            return action.call();
        } catch (RuntimeException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot access native item handler", failure);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    Object find(BlockPos position) {
        return host(() -> {
            // Positions that fail the m_46805_ check return null without reading the block entity.
            if (!level.m_46805_(position)) {
                return null;
            }
            BlockEntity tile = level.m_7702_(position);
            // Only valid non-legacy tiles with an item handler get a cached peer.
            if (tile == null || tile.m_58901_() || tile instanceof LegacyBlockEntity) {
                return null;
            }
            if (!tile.getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent()) {
                // Dropping the cache entry when the capability is absent means that a capability
                // appearing later produces a fresh peer.
                peers.remove(tile);
                return null;
            }
            WeakReference<Object> cached = peers.get(tile);
            Object peer = cached == null ? null : cached.get();
            if (peer != null) {
                return peer;
            }
            // The chest flag goes to both the peer and the Endpoint, which wraps a chest as a
            // single Container.
            boolean chest = tile instanceof ChestBlockEntity;
            peer = LegacyInventoryPeers.create(content.services(),
                    content.services().worlds().bound(level), position.m_123341_(),
                    position.m_123342_(), position.m_123343_(), new Endpoint(tile, chest), chest);
            peers.put(tile, new WeakReference<>(peer));
            return peer;
        });
    }

    private final class Endpoint implements HostInventoryAccess {
        // Bind this exact tile identity to its original location.  Slot
        // indices are presented relative to that inventory, but are never
        // allowed to alias another tile or a replacement tile.
        private final BlockEntity tile;
        private final BlockPos position;
        private final IItemHandler single;

        Endpoint(BlockEntity tile, boolean chest) {
            this.tile = tile;
            position = tile.m_58899_().m_7949_();
            single = chest ? new InvWrapper((Container) tile) : null;
        }

        private IItemHandler handler() {
            // Each call checks again that the world is still bound, the tile is still valid, its
            // position passes m_46805_, and this same tile object still sits at the stored
            // position; if any check fails, the endpoint reports not live, size 0 and zero moved.
            if (content.services().worlds().findBound(level) == null || tile.m_58901_()
                    || !level.m_46805_(position) || level.m_7702_(position) != tile) {
                return null;
            }
            // A chest is wrapped on its own instead of through its capability,
            // which may combine both halves of a double chest.
            return single != null ? single : tile.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
                    .orElse(null);
        }

        @Override public boolean live() {
            return host(() -> handler() != null);
        }

        @Override public int size() {
            return host(() -> {
                IItemHandler handler = handler();
                return handler == null ? 0 : handler.getSlots();
            });
        }

        @Override public LegacyClientData.Stack get(int slot) {
            return host(() -> {
                IItemHandler handler = handler();
                // Out-of-range slots and empty stacks both read as null, so the legacy side cannot
                // tell an empty slot from an invalid index.
                if (handler == null || slot < 0 || slot >= handler.getSlots()) {
                    return null;
                }
                ItemStack stack = handler.getStackInSlot(slot);
                return stack.m_41619_() ? null : content.toLegacy(stack);
            });
        }

        @Override public int limit(int slot) {
            return host(() -> {
                IItemHandler handler = handler();
                // An unavailable handler or an out-of-range slot reports a limit of 0.
                return handler == null || slot < 0 || slot >= handler.getSlots() ? 0
                        : handler.getSlotLimit(slot);
            });
        }

        @Override public int insert(int slot, LegacyClientData.Stack stack, boolean simulate) {
            // Null, empty or negative offers return 0 before the server-thread check is made.
            if (stack == null || stack.count() <= 0) {
                return 0;
            }
            return host(() -> {
                IItemHandler handler = handler();
                if (handler == null || slot < 0 || slot >= handler.getSlots()) {
                    return 0;
                }
                ItemStack offered;
                try {
                    // A legacy stack without a host mapping raises a RuntimeException here and is
                    // reported as nothing inserted.
                    offered = content.gameplayStack(stack);
                } catch (RuntimeException unmapped) {
                    return 0;
                }
                Callable<Integer> action = () -> {
                    // Moved is the offered count minus the remainder; for example, offering 64 to
                    // a slot with room for 10 leaves a remainder of 54, so 10 is returned.
                    int moved = offered.m_41613_() - handler.insertItem(slot, offered, simulate).m_41613_();
                    if (!simulate && moved > 0) {
                        tile.m_6596_();
                    }
                    return moved;
                };
                // Simulations skip the logic transaction, while real moves run inside it at the
                // tile's stored position with false as the last argument, whereas the drop
                // handlers pass true.
                return simulate ? action.call()
                        : content.logicTransaction(level, position, action, false);
            });
        }

        @Override public int extract(int slot, int amount, boolean simulate) {
            if (amount <= 0) {
                return 0;
            }
            return host(() -> {
                IItemHandler handler = handler();
                if (handler == null || slot < 0 || slot >= handler.getSlots()) {
                    return 0;
                }
                Callable<Integer> action = () -> {
                    // The amount moved is the size of the stack that extractItem returns, which
                    // can be less than the amount requested.
                    int moved = handler.extractItem(slot, amount, simulate).m_41613_();
                    if (!simulate && moved > 0) {
                        tile.m_6596_();
                    }
                    return moved;
                };
                return simulate ? action.call()
                        : content.logicTransaction(level, position, action, false);
            });
        }
    }
}
