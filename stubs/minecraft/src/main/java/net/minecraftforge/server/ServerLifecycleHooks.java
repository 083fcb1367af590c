// Stand-in for Forge's ServerLifecycleHooks, with the members the mod calls.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
