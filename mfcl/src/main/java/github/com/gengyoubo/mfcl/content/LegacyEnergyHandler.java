/*
 * Exposes a legacy tile's RF energy through Forge's IEnergyStorage, forwarding each query to the
 * legacy energy service along with the tile's side index. Every call passes through the same guard
 * as the fluid handler: it rejects removed, absent or replaced tiles and turns exceptions into a
 * default value. Real transfers run inside the bridge's logic transaction, while simulations call
 * the service directly.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyEnergyAccess;

import java.util.concurrent.Callable;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraftforge.energy.IEnergyStorage;

final class LegacyEnergyHandler implements IEnergyStorage {
    private final LegacyBlockEntity tile;
    private final Integer side;
    /**
     * Only the first rejected operation per handler is logged.
     */
    private boolean reported;

    LegacyEnergyHandler(LegacyBlockEntity tile, Direction side) {
        this.tile = tile;
        this.side = side == null ? null : Integer.valueOf(side.m_122411_());
    }

    /**
     * True only when the tile has a level, is not removed, its position passes the level check,
     * and the block entity there is this same tile.
     */
    private boolean live() {
        Level level = tile.m_58904_();
        return level != null && !tile.m_58901_() && level.m_46805_(tile.m_58899_())
                && level.m_7702_(tile.m_58899_()) == tile;
    }

    /**
     * Binds the world, checks liveness, then runs the action; any exception returns rejected and
     * is logged once.
     */
    private <T> T call(Callable<T> action, T rejected) {
        if (tile.m_58904_() == null || tile.m_58901_()) return rejected;
        try {
            tile.content().services().worlds().bound(tile.m_58904_());
            if (!live()) return rejected;
            return action.call();
        } catch (Exception failure) {
            if (!reported) {
                reported = true;
                LogUtils.getLogger().warn("MFCL rejected RF capability operation at {}", tile.m_58899_(), failure);
            }
            return rejected;
        }
    }

    @Override
    public boolean canReceive() {
        return call(() -> tile.content().services().energy().canReceive(tile.legacyOrNull(), side), false);
    }

    @Override
    public boolean canExtract() {
        return call(() -> tile.content().services().energy().canExtract(tile.legacyOrNull(), side), false);
    }

    @Override
    public int getEnergyStored() {
        // When rejected, the stored and capacity queries report 0.
        return call(() -> tile.content().services().energy().stored(tile.legacyOrNull(), side), 0);
    }

    @Override
    public int getMaxEnergyStored() {
        return call(() -> tile.content().services().energy().capacity(tile.legacyOrNull(), side), 0);
    }

    @Override
    public int receiveEnergy(int amount, boolean simulate) {
        return transfer(amount, simulate, true);
    }

    @Override
    public int extractEnergy(int amount, boolean simulate) {
        return transfer(amount, simulate, false);
    }

    /**
     * Shared by receive and extract: insert chooses the service method, non-positive amounts
     * return 0 at once, and levels with the flag set return 0.
     */
    private int transfer(int amount, boolean simulate, boolean insert) {
        if (amount <= 0) return 0;
        return call(() -> {
            if (tile.m_58904_().f_46443_) return 0;
            ModernContentBridge content = tile.content();
            LegacyEnergyAccess energy = content.services().energy();
            Object original = tile.legacyOrNull();
            Callable<Integer> action = () -> insert
                    ? energy.receive(original, side, amount, simulate)
                    : energy.extract(original, side, amount, simulate);
            // The action is built once and used both ways: called directly to simulate, or passed
            // to logicTransaction to execute.
            return simulate ? action.call()
                    : content.logicTransaction(tile.m_58904_(), tile.m_58899_(), action, false);
        }, 0);
    }
}
