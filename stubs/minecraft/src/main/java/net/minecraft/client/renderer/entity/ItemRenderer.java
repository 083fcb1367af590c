// Stand-in for Minecraft's ItemRenderer: draws item stacks; the stand-in has no rendering, so it draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /** The model of the stack; the stand-in bakes no models, so every stack has an empty one. */
    public net.minecraft.client.resources.model.BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) { return (s, side, random) -> java.util.List.of(); }

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose, MultiBufferSource buffers, Level level, int seed) {}
}
