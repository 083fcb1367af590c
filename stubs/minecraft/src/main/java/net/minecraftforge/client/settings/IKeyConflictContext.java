// Stand-in for Forge's IKeyConflictContext: where a key binding is active.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
}
