// Stand-in for Minecraft's ItemFrame, with the members the mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;

public class ItemFrame extends Entity {
}
