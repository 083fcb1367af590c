// Stand-in for Minecraft's ModelResourceLocation: a model's id with its variant, such as a block state's properties.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    @Override public String toString() { return id + "#" + variant; }
}
