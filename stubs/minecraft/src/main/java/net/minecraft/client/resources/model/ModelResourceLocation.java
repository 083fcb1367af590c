// Stand-in for Minecraft's ModelResourceLocation: the location of a baked model, with its variant.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(ResourceLocation location, String variant) {
        super(location.m_135827_(), location.m_135815_());
        this.variant = variant;
    }

    public String m_119448_() { return variant; }

    @Override public boolean equals(Object other) {
        return other instanceof ModelResourceLocation that && super.equals(that) && variant.equals(that.variant);
    }

    @Override public int hashCode() { return 31 * super.hashCode() + variant.hashCode(); }

    @Override public String toString() { return super.toString() + "#" + variant; }
}
