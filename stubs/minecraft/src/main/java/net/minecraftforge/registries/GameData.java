// Stand-in for Forge's GameData, with the members the mod calls.
package net.minecraftforge.registries;

public class GameData {
}
