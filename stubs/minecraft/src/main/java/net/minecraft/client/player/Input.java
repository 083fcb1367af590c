// Stand-in for Minecraft's Input: the movement keys the local player holds.
package net.minecraft.client.player;

public class Input {
    /** Whether sneak is held. */
    public boolean f_108573_;
}
