// Stand-in for Forge's RegisterEvent, with the members the mod calls.
package net.minecraftforge.registries;

public class RegisterEvent {
}
