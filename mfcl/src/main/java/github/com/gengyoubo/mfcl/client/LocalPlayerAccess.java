/*
 * Static access to the client's local player, which may be null outside a world, and to whether
 * the caller is on the client thread.
 */
package github.com.gengyoubo.mfcl.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class LocalPlayerAccess {
    private LocalPlayerAccess() {}
    public static Player player() { return Minecraft.m_91087_().f_91074_; }
    public static boolean onClientThread() { return Minecraft.m_91087_().m_18695_(); }
}
