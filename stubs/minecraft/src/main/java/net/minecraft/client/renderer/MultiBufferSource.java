// Stand-in for Minecraft's MultiBufferSource: a vertex buffer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** A source that draws each type's buffer when asked to; the stand-in has no GL, so drawing ends the buffer. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new HashMap<>();

        @Override public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder builder = builders.computeIfAbsent(type, t -> new BufferBuilder());
            if (!builder.m_85732_()) builder.m_166779_(type.m_173186_(), type.m_110508_());
            return builder;
        }

        public void m_109912_(RenderType type) {
            BufferBuilder builder = builders.get(type);
            if (builder != null && builder.m_85732_()) builder.m_231175_().m_231200_();
        }

        public void m_109911_() { builders.keySet().forEach(this::m_109912_); }
    }
}
