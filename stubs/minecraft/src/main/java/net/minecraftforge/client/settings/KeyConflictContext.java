// Stand-in for Forge's KeyConflictContext: the contexts a key binding can be active in.
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    /** In a world with no screen open. */
    IN_GAME;

    @Override public boolean isActive() { return Minecraft.m_91087_().f_91080_ == null; }
}
