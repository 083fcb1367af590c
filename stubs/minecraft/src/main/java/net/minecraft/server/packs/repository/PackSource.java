// Stand-in for Minecraft's PackSource, with the members the mod calls.
package net.minecraft.server.packs.repository;

public class PackSource {
}
