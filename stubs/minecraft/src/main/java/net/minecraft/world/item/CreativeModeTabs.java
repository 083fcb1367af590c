// Stand-in for Minecraft's CreativeModeTabs, with the members the mod calls.
package net.minecraft.world.item;

public class CreativeModeTabs {
}
