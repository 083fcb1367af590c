// Stand-in for Forge's IClientItemExtensions: how an item is held and drawn on the client.
package net.minecraftforge.client.extensions.common;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    /** The extensions the stack's item gives through initializeClient, or DEFAULT; asked once per item. */
    static IClientItemExtensions of(net.minecraft.world.item.ItemStack stack) {
        return Registry.BY_ITEM.computeIfAbsent(stack.m_41720_(), item -> {
            IClientItemExtensions[] found = {DEFAULT};
            item.initializeClient(extensions -> found[0] = extensions);
            return found[0];
        });
    }

    final class Registry {
        private static final java.util.Map<net.minecraft.world.item.Item, IClientItemExtensions> BY_ITEM = new java.util.concurrent.ConcurrentHashMap<>();

        private Registry() {}
    }

    default boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm, ItemStack stack, float partialTick, float equipProgress, float swingProgress) { return false; }

    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }
}
