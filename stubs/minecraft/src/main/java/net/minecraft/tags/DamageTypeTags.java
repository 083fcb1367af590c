// Stand-in for Minecraft's DamageTypeTags, with the members the mod calls.
package net.minecraft.tags;

public class DamageTypeTags {
}
