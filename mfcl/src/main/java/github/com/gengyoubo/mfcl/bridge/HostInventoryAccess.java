/*
 * Declares slot-indexed stack reads, per-slot limits, and insert or extract calls with a simulate
 * flag, plus live and size queries.
 */
package github.com.gengyoubo.mfcl.bridge;

/**
 * Host-backed inventory access.
 */
public interface HostInventoryAccess {
    boolean live();
    int size();
    LegacyClientData.Stack get(int slot);
    int limit(int slot);
    int insert(int slot, LegacyClientData.Stack stack, boolean simulate);
    int extract(int slot, int amount, boolean simulate);
}
