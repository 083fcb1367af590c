// Stand-in for Forge's ForgeFeature: a named loader feature a mod requires.
package net.minecraftforge.forgespi.locating;

public final class ForgeFeature {
    private ForgeFeature() {}

    /** A feature name with the bound the mod asks for. */
    public record Bound(String name, String bound) {}
}
