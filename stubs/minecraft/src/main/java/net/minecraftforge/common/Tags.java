// Stand-in for Forge's Tags, with the members the mod calls.
package net.minecraftforge.common;

public class Tags {
}
