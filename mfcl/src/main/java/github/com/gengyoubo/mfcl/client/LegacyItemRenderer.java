package github.com.gengyoubo.mfcl.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDynamicItems;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import github.com.gengyoubo.mfcl.bridge.LegacyWorldGraphics;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Draws an item whose original draws it in code: the drawing of a live renderer that claims the
 * item comes first, otherwise the geometry captured from its original renderer for that render
 * type, replayed like a placed tile's.
 */
public final class LegacyItemRenderer extends BlockEntityWithoutLevelRenderer {
    private final ModernContentBridge content;
    private final String key;
    private final LegacyBlockEntityRenderer replay;
    /** Render types that failed for this item are logged once. */
    private final Set<String> failed = new HashSet<>();

    public LegacyItemRenderer(ModernContentBridge content, String key) {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        this.content = content;
        this.key = key;
        this.replay = new LegacyBlockEntityRenderer(content);
    }

    /** The original render type for a host display context. */
    static String renderType(ItemDisplayContext context) {
        return switch (context) {
            case GUI -> "INVENTORY";
            case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND -> "EQUIPPED_FIRST_PERSON";
            case GROUND -> "ENTITY";
            default -> "EQUIPPED";
        };
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        String type = renderType(context);
        try {
            LegacyClientData.Stack snapshot = content.renderSnapshot(stack);
            Optional<LegacyDynamicItems.Drawing> live = content.services().dynamicItems().capture(snapshot, type);
            List<LegacyVertexStream.Primitive> primitives = live.isPresent() ? live.get().primitives()
                    : content.declarations().captureLive(snapshot, type);
            replay.render(primitives, pose, buffers, light, overlay);
            // Text the original drew, such as a lens label, goes where it drew it in the item's pose.
            for (LegacyWorldGraphics.Text text : live.map(LegacyDynamicItems.Drawing::texts).orElse(List.of())) {
                Minecraft.m_91087_().f_91062_.m_272078_(text.text(), 0, 0, text.color(), text.shadow(),
                        new Matrix4f(pose.m_85850_().m_252922_()).mul(text.transform()), buffers,
                        Font.DisplayMode.NORMAL, 0, light, Minecraft.m_91087_().f_91062_.m_92718_());
            }
        } catch (Exception | LinkageError failure) {
            if (failed.add(type)) {
                LogUtils.getLogger().error("Cannot render original item {} as {}", key, type, failure);
            }
        }
    }
}
