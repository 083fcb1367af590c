// Stand-in for Mojang's PoseStack: a stack of transform matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class PoseStack {
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }

        public Matrix4f m_252922_() { return pose; }

        public Matrix3f m_252943_() { return normal; }
    }

    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.add(new Pose(new Matrix4f(), new Matrix3f())); }

    public void m_252880_(float x, float y, float z) { poses.getLast().pose.translate(x, y, z); }

    /**
     * Normals scale by the factors here, not by their inverses as in Minecraft.
     */
    public void m_85841_(float x, float y, float z) { poses.getLast().pose.scale(x, y, z); poses.getLast().normal.scale(x, y, z); }

    public void m_85836_() { Pose last = poses.getLast(); poses.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal))); }

    /**
     * Never removes the bottom pose here, unlike Minecraft.
     */
    public void m_85849_() { if (poses.size() > 1) poses.removeLast(); }

    public Pose m_85850_() { return poses.getLast(); }

    public void m_85837_(double x, double y, double z) { m_252880_((float) x, (float) y, (float) z); }

    public void m_252781_(org.joml.Quaternionf rotation) { poses.getLast().pose.rotate(rotation); poses.getLast().normal.rotate(rotation); }
}
