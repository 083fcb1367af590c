/*
 * Hands legacy code one inventory peer per host block entity on a server level, backed by the
 * host's item-handler capability. find checks the position and block entity, then reuses or
 * creates a peer built around an Endpoint. Each Endpoint call resolves the handler again, so a
 * peer whose block entity was removed or replaced reports no slots instead of using stale state.
 * All host access runs through host, which enforces the server-thread requirement and swaps the
 * context class loader. Non-simulated inserts and extracts run inside content.logicTransaction.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

/** Resolves one native legacy item-handler view per live server block entity. */
final class HostInventoryTiles {
    private final ModernContentBridge content;
    private final ServerLevel level;
    /**
     * The map holds keys weakly and peers through WeakReference. A peer holds its Endpoint, which
     * holds the tile strongly, so a plain value would keep its own key reachable. A collected peer
     * is rebuilt on the next find.
     */
    private final Map<BlockEntity, WeakReference<Object>> peers = new WeakHashMap<>();

    HostInventoryTiles(ModernContentBridge content, ServerLevel level) {
        this.content = content;
        this.level = level;
    }

    /**
     * Runs action only when the level's m_7654_().m_18695_() check passes. This class's loader is
     * the context loader during the call and is restored in finally, even on failure. Unchecked
     * exceptions pass through unchanged; checked ones are wrapped.
     */
    private <T> T host(Callable<T> action) {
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
            if (!level.m_46805_(position)) {
                return null;
            }
            BlockEntity tile = level.m_7702_(position);
            // Legacy block entities are excluded, so the bridge never wraps its own tiles; null
            // means no peer.
            if (tile == null || tile.m_58901_() || tile instanceof LegacyBlockEntity) {
                return null;
            }
            // Dropping the cache entry when the capability is gone makes a later find build a
            // fresh peer rather than reuse the old one.
            if (!tile.getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent()) {
                peers.remove(tile);
                return null;
            }
            WeakReference<Object> cached = peers.get(tile);
            Object peer = cached == null ? null : cached.get();
            if (peer != null) {
                return peer;
            }
            // Coordinates go in as separate ints, together with the world bound to this level.
            peer = LegacyInventoryPeers.create(content.services(), content.services().worlds().bound(level),
                    position.m_123341_(), position.m_123342_(), position.m_123343_(), new Endpoint(tile));
            peers.put(tile, new WeakReference<>(peer));
            return peer;
        });
    }

    private final class Endpoint implements HostInventoryAccess {
        private final BlockEntity tile;
        private final BlockPos position;

        Endpoint(BlockEntity tile) {
            this.tile = tile;
            position = tile.m_58899_().m_7949_();
        }

        private IItemHandler handler() {
            // The identity check against m_7702_ makes the endpoint dead once another block entity
            // occupies the position, even if that one also offers items.
            if (content.services().worlds().findBound(level) == null || tile.m_58901_()
                    || !level.m_46805_(position) || level.m_7702_(position) != tile) {
                return null;
            }
            return tile.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElse(null);
        }

        public boolean live() {
            return host(() -> handler() != null);
        }

        public int size() {
            return host(() -> {
                IItemHandler items = handler();
                return items == null ? 0 : items.getSlots();
            });
        }

        public LegacyClientData.Stack get(int slot) {
            return host(() -> {
                IItemHandler items = handler();
                if (items == null || slot < 0 || slot >= items.getSlots()) {
                    return null;
                }
                ItemStack stack = items.getStackInSlot(slot);
                // Empty slots come back as null, not as an empty legacy stack.
                return stack.m_41619_() ? null : content.toLegacy(stack);
            });
        }

        public int limit(int slot) {
            return host(() -> {
                IItemHandler items = handler();
                return items == null || slot < 0 || slot >= items.getSlots() ? 0 : items.getSlotLimit(slot);
            });
        }

        public int insert(int slot, LegacyClientData.Stack stack, boolean simulate) {
            // Checked before host runs, so an empty or null offer returns 0 without the thread
            // check.
            if (stack == null || stack.count() <= 0) {
                return 0;
            }
            return host(() -> {
                IItemHandler items = handler();
                if (items == null || slot < 0 || slot >= items.getSlots()) {
                    return 0;
                }
                ItemStack offered;
                try {
                    // A stack the bridge cannot convert counts as nothing accepted rather than as
                    // an error.
                    offered = content.gameplayStack(stack);
                } catch (RuntimeException unmapped) {
                    return 0;
                }
                java.util.concurrent.Callable<Integer> action = () -> {
                    // Moved is the offered count minus the remainder's count: offering 64 with 10
                    // returned gives 54.
                    int moved = offered.m_41613_()
                            - items.insertItem(slot, offered, simulate).m_41613_();
                    // Only a real transfer of at least one item calls m_6596_ on the tile.
                    if (!simulate && moved > 0) {
                        tile.m_6596_();
                    }
                    return moved;
                };
                // Simulations run directly. Real moves are wrapped in content.logicTransaction for
                // this level and position, with false as the last argument.
                return simulate ? action.call()
                        : content.logicTransaction(level, position, action, false);
            });
        }

        public int extract(int slot, int amount, boolean simulate) {
            if (amount <= 0) return 0;
            return host(() -> {
                IItemHandler items = handler();
                if (items == null || slot < 0 || slot >= items.getSlots()) {
                    return 0;
                }
                java.util.concurrent.Callable<Integer> action = () -> {
                    // The count of the returned stack is the amount moved; requests of 0 or less
                    // never get here.
                    int moved = items.extractItem(slot, amount, simulate).m_41613_();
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
