// Stand-in for Minecraft's EntityModelSet: the baked entity model layers, handed to renderers that draw entity models.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
