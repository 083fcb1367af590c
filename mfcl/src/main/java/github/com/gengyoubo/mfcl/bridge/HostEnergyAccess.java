/*
 * Declares per-side energy checks, stored and capacity queries, and receive or extract calls
 * taking an amount and simulate flag.
 */
package github.com.gengyoubo.mfcl.bridge;

/**
 * Side-aware energy storage access.
 */
public interface HostEnergyAccess {
    boolean canReceive(int side);
    boolean canExtract(int side);
    int stored(int side);
    int capacity(int side);
    int receive(int side, int amount, boolean simulate);
    int extract(int side, int amount, boolean simulate);
}
