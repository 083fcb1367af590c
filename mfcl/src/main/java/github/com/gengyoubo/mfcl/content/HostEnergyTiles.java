/*
 * Exposes Forge energy-capable block entities of one server level to the legacy energy service.
 * find looks for a non-legacy block entity whose energy capability can receive or extract on some
 * side. It then asks the service for a host tile view wrapping an Endpoint, caching the view per
 * block entity with the ability mask it was built for. Endpoint fetches the capability on each
 * call and rechecks that the tile still occupies its position. Every access goes through host,
 * which demands the server thread and swaps in this class's loader as the context class loader.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.HostEnergyAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyEnergyAccess;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

final class HostEnergyTiles {
    /**
     * Bit 1 of mask means some side can receive and bit 2 that some side can extract. The view is
     * held weakly, so the cache alone never keeps it alive.
     */
    private record Peer(int mask, WeakReference<Object> view) {}

    private final ModernContentBridge content;
    private final ServerLevel level;
    /**
     * Weak keys let entries drop when a block entity is collected. The map is touched only inside
     * find's host call, on the server thread.
     */
    private final Map<BlockEntity, Peer> peers = new WeakHashMap<>();

    HostEnergyTiles(ModernContentBridge content, ServerLevel level) {
        this.content = content;
        this.level = level;
    }

    /**
     * Throws if called off the server thread. Checked exceptions from the action become
     * IllegalStateException; runtime ones pass through unchanged. Nested calls, as when find
     * invokes Endpoint methods, are fine because each call restores the loader it found.
     */
    private <T> T host(Callable<T> action) {
        if (!this.level.m_7654_().m_18695_()) {
            throw new IllegalStateException("FE bridge requires the server thread");
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(getClass().getClassLoader());
            return action.call();
        } catch (RuntimeException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot access native FE tile", failure);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    Object find(BlockPos position) {
        return host(() -> {
            // Returns null when the level's position check fails or the energy service is
            // unavailable.
            if (!this.level.m_46805_(position) || !this.content.services().energy().available()) {
                return null;
            }
            BlockEntity tile = this.level.m_7702_(position);
            if (tile == null || tile.m_58901_() || tile instanceof LegacyBlockEntity) {
                return null;
            }
            Endpoint endpoint = new Endpoint(tile);
            int mask = 0;
            // Sides 0 to 5 are directions and 6 is the unsided query. The loop only builds a
            // summary: a tile that accepts energy on any face but never gives it yields mask 1.
            for (int side = 0; side <= 6; side++) {
                if (endpoint.canReceive(side)) {
                    mask |= 1;
                }
                if (endpoint.canExtract(side)) {
                    mask |= 2;
                }
            }
            // A tile with no receive or extract ability loses its cache entry and yields null.
            if (mask == 0) {
                this.peers.remove(tile);
                return null;
            }
            Peer cached = this.peers.get(tile);
            Object peer = cached == null ? null : cached.view().get();
            // A cached view is reused only while still reachable and built for the same mask. If
            // the abilities change, say mask 1 becoming 3, a new view is requested.
            if (peer != null && cached.mask() == mask) {
                return peer;
            }
            peer = this.content.services().energy().hostTile(
                    this.content.services().worlds().bound(this.level),
                    position.m_123341_(), position.m_123342_(), position.m_123343_(), endpoint);
            // A null from the service is returned uncached, so the next find asks again.
            if (peer != null) {
                this.peers.put(tile, new Peer(mask, new WeakReference<>(peer)));
            }
            return peer;
        });
    }

    private final class Endpoint implements HostEnergyAccess {
        private final BlockEntity tile;
        private final BlockPos position;

        Endpoint(BlockEntity tile) {
            this.tile = tile;
            this.position = tile.m_58899_().m_7949_();
        }

        /**
         * Revalidated on every call; invalid sides throw. It returns null when the level is no
         * longer bound, the tile fails its m_58901_ check, the position check fails, or a
         * different block entity now sits at the position.
         */
        private IEnergyStorage storage(int side) {
            if (side < 0 || side > 6) {
                throw new IllegalArgumentException("Invalid RF side: " + side);
            }
            if (HostEnergyTiles.this.content.services().worlds().findBound(HostEnergyTiles.this.level) == null
                    || this.tile.m_58901_()
                    || !HostEnergyTiles.this.level.m_46805_(this.position)
                    || HostEnergyTiles.this.level.m_7702_(this.position) != this.tile) {
                return null;
            }
            // Side 6 asks for the unsided capability.
            return this.tile.getCapability(ForgeCapabilities.ENERGY,
                    side == 6 ? null : Direction.m_122376_(side)).orElse(null);
        }

        @Override
        public boolean canReceive(int side) {
            return host(() -> {
                IEnergyStorage energy = storage(side);
                return energy != null && energy.canReceive();
            });
        }

        @Override
        public boolean canExtract(int side) {
            return host(() -> {
                IEnergyStorage energy = storage(side);
                return energy != null && energy.canExtract();
            });
        }

        @Override
        public int stored(int side) {
            return host(() -> {
                IEnergyStorage energy = storage(side);
                // Negative reports from the storage are clamped to 0.
                return energy == null ? 0 : Math.max(0, energy.getEnergyStored());
            });
        }

        @Override
        public int capacity(int side) {
            return host(() -> {
                IEnergyStorage energy = storage(side);
                return energy == null ? 0 : Math.max(0, energy.getMaxEnergyStored());
            });
        }

        @Override
        public int receive(int side, int amount, boolean simulate) {
            return transfer(side, amount, simulate, true);
        }

        @Override
        public int extract(int side, int amount, boolean simulate) {
            return transfer(side, amount, simulate, false);
        }

        private int transfer(int side, int amount, boolean simulate, boolean insert) {
            // Amounts of zero or less return 0 without touching the tile.
            if (amount <= 0) {
                return 0;
            }
            return host(() -> {
                IEnergyStorage energy = storage(side);
                if (energy == null || (insert ? !energy.canReceive() : !energy.canExtract())) {
                    return 0;
                }
                // The amount the storage reports is passed with the request through
                // LegacyEnergyAccess.transferred. m_6596_ runs only for a real, nonzero move.
                // Simulations run directly, while real moves go through the bridge's logic
                // transaction for this level and position.
                Callable<Integer> action = () -> {
                    int moved = LegacyEnergyAccess.transferred(
                            insert ? energy.receiveEnergy(amount, simulate) : energy.extractEnergy(amount, simulate), amount);
                    if (!simulate && moved > 0) {
                        this.tile.m_6596_();
                    }
                    return moved;
                };
                return simulate ? action.call()
                        : HostEnergyTiles.this.content.logicTransaction(HostEnergyTiles.this.level, this.position, action, false);
            });
        }
    }
}
