// Stand-in for Forge's ToolActions, with the members the mod calls.
package net.minecraftforge.common;

public class ToolActions {
}
