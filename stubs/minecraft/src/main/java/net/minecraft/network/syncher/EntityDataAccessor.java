// Stand-in for Minecraft's EntityDataAccessor, with the members the mod calls.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
