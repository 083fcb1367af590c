// Stand-in for Minecraft's VillagerProfession, with the members the mod calls.
package net.minecraft.world.entity.npc;

public final class VillagerProfession {
}
