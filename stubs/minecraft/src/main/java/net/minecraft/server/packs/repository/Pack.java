// Stand-in for Minecraft's Pack, with the members the mod calls.
package net.minecraft.server.packs.repository;

public class Pack {
}
