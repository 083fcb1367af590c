// Stand-in for Forge's ToolAction, with the members the mod calls.
package net.minecraftforge.common;

public final class ToolAction {
}
