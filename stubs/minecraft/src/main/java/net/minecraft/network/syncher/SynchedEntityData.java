// Stand-in for Minecraft's SynchedEntityData, with the members the mod calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
