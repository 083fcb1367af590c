// Stand-in for Minecraft's LocalPlayer, with the members the mod calls.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public abstract class LocalPlayer extends Player {
}
