// Stand-in for Forge's FakePlayer, with the members the mod calls.
package net.minecraftforge.common.util;

import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
}
