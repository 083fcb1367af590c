package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDynamicItems;
import github.com.gengyoubo.mfcl.bridge.LegacyItemRendering;
import github.com.gengyoubo.mfcl.bridge.LegacyWorldGraphics;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Runs an original item renderer now, against the live client state, and keeps what it drew.
 * Nothing is cached: every call renders again.
 */
public final class LiveLegacyItemCapture {
    private LiveLegacyItemCapture() {
    }

    /** The drawing of the stack's renderer in the first-person hand. */
    public static LegacyDynamicItems.Drawing firstPerson(ModernContentBridge content, LegacyClientData.Stack stack) throws Exception {
        return capture(content, stack, "EQUIPPED_FIRST_PERSON");
    }

    /** The drawing of the stack's renderer for the render type; empty when the item has no renderer for it. */
    static LegacyDynamicItems.Drawing capture(ModernContentBridge content, LegacyClientData.Stack stack, String typeName) throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        // The renderer sees the live camera, player and held item, as a placed tile's does.
        content.blockRendering().tiles().view(content.services().worlds().bound(mc.f_91073_),
                eye.f_82479_, eye.f_82480_, eye.f_82481_, camera.m_90590_(), camera.m_90589_(),
                mc.f_91074_ == null ? 0 : mc.f_91074_.f_19797_,
                mc.f_91074_ == null ? null : content.renderSnapshot(mc.f_91074_.m_21205_()));
        return content.services().items().inLegacy(() -> {
            ClassLoader loader = content.services().loader();
            Class<?> renderTypes = loader.loadClass("net.minecraftforge.client.IItemRenderer$ItemRenderType");
            Object renderType = renderTypes.getField(typeName).get(null);
            Object original = content.services().items().materialize(stack);
            Object renderer = loader.loadClass("net.minecraftforge.client.MinecraftForgeClient")
                    .getMethod("getItemRenderer", loader.loadClass("net.minecraft.item.ItemStack"), renderTypes)
                    .invoke(null, original, renderType);
            if (renderer == null) return new LegacyDynamicItems.Drawing(List.of(), List.of());
            try (var frame = LegacyWorldGraphics.begin()) {
                new LegacyItemRendering(loader).render(renderType, renderer, original);
                return new LegacyDynamicItems.Drawing(content.services().items().resolveIcons(frame.primitives()),
                        frame.texts());
            }
        });
    }
}
