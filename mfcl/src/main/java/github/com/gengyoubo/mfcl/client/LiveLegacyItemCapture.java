package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDynamicItems;
import github.com.gengyoubo.mfcl.bridge.LegacyItemRendering;
import github.com.gengyoubo.mfcl.bridge.LegacyWorldGraphics;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.List;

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
                return new LegacyDynamicItems.Drawing(frame.primitives(), frame.texts());
            }
        });
    }
}
