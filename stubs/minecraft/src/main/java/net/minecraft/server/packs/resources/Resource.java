// Stand-in for Minecraft's Resource, with the members the mod calls.
package net.minecraft.server.packs.resources;

public class Resource {
}
