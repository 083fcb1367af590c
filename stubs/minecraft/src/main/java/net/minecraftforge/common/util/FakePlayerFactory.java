// Stand-in for Forge's FakePlayerFactory, with the members the mod calls.
package net.minecraftforge.common.util;

public class FakePlayerFactory {
}
