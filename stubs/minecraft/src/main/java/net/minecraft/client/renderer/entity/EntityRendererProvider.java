// Stand-in for Minecraft's EntityRendererProvider: makes the renderer of an entity type when renderers are built.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    /** What a renderer is built with; the stand-in has no models or dispatchers to hand over. */
    class Context {
        public Context() {}
    }
}
