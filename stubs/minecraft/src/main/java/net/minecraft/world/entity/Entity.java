// Stand-in for Minecraft's Entity, with the members the mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;

public abstract class Entity {
    private CompoundTag persistentData;

    /** Forge's per-entity data that survives saving; created on first use. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
}
