// Stand-in for Minecraft's ModelPart: one posable part of an entity model, placed and turned relative to its parent.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

public final class ModelPart {
    /** The pivot, in sixteenths of a block. */
    public float f_104200_, f_104201_, f_104202_;
    /** The rotation about x, y and z, in radians. */
    public float f_104203_, f_104204_, f_104205_;

    /** Moves the pose to the part's pivot and turns it as the part is turned. */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0 || f_104204_ != 0 || f_104205_ != 0) {
            pose.m_252781_(new org.joml.Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
    }
}
