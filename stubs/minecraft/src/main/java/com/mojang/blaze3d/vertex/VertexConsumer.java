// Stand-in for Mojang's VertexConsumer: receives vertices element by element.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    /**
     * Abstract here, while the game's interface has a default that transforms the point by the
     * matrix.
     */
    VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z);

    VertexConsumer m_7421_(float u, float v);

    VertexConsumer m_6122_(int r, int g, int b, int a);

    void m_5752_();

    VertexConsumer m_86008_(int overlay);

    VertexConsumer m_85969_(int light);

    VertexConsumer m_252939_(org.joml.Matrix3f normal, float x, float y, float z);
}
