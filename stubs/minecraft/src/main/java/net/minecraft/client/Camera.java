// Stand-in for Minecraft's Camera: where the view is and where it looks.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot, yRot;

    public Vec3 m_90583_() { return position; }
    public float m_90589_() { return xRot; }
    public float m_90590_() { return yRot; }

    public void setup(Vec3 position, float yRot, float xRot) { this.position = position; this.yRot = yRot; this.xRot = xRot; }

    /** The camera's rotation: yaw about y, then pitch about x. */
    public org.joml.Quaternionf m_253121_() { return new org.joml.Quaternionf().rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0); }
}
