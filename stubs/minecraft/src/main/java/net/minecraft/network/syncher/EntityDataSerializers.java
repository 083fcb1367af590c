// Stand-in for Minecraft's EntityDataSerializers, with the members the mod calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
