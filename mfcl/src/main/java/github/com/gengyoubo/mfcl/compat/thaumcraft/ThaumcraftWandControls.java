/*
 * Listens for key presses on two named legacy bindings, and acts only when the held stack
 * snapshots as Thaumcraft:WandCasting. The focus key either sends "REMOVE" (when
 * mc.f_91074_.m_6144_() holds) or opens a radial Selector built from foci found in the 36 main
 * inventory slots. The other key sends an item-key request. Every request goes through send, which
 * builds a Thaumcraft packet object inside the legacy loader, encodes it for the server side and
 * passes it to ScanSyncChannel. The Selector places its choices on a ring and sends the chosen
 * focus's sorting key back through send.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.client.LegacyKeyMappings;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;
import github.com.gengyoubo.mfcl.content.ScanSyncChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.glfw.GLFW;

/** Wand-focus key handling, the radial focus selector and the packets sent to the legacy Thaumcraft server side. */
final class ThaumcraftWandControls {
    /**
     * These names are looked up through LegacyKeyMappings.find, and a binding that is not found
     * makes pressed return false, so that action just never fires.
     */
    private static final String FOCUS = "Change Wand Focus";
    private static final String MODE = "Misc Wand Toggle";

    private ThaumcraftWandControls() {}

    static void install(LegacyServices services) {
        MinecraftForge.EVENT_BUS.addListener((InputEvent.Key event) -> {
            Minecraft mc = Minecraft.m_91087_();
            // Repeats and releases are ignored, as is any press while f_91074_ is absent or
            // f_91080_ is set.
            if (event.getAction() != GLFW.GLFW_PRESS || mc.f_91074_ == null || mc.f_91080_ != null) return;
            boolean focus = pressed(FOCUS, event);
            // When both bindings match the same key, focus wins, so one press never triggers both
            // actions.
            boolean mode = !focus && pressed(MODE, event);
            if (!focus && !mode) return;
            try {
                ModernContentBridge content = ModernContentBridge.active();
                LegacyClientData.Stack held = content.renderSnapshot(mc.f_91074_.m_21205_());
                // The key must match exactly; any other item, or a stack with no snapshot, leaves
                // the press to other handlers.
                if (held == null || !held.key().equals("Thaumcraft:WandCasting")) return;
                if (focus) {
                    // Swallow pending clicks of the vanilla binding that shares this key.
                    if (mc.f_91066_.f_92093_.m_90832_(event.getKey(), event.getScanCode())) {
                        while (mc.f_91066_.f_92093_.m_90859_()) {}
                    }
                    // Both outcomes reach the server through send: "REMOVE" is a focus-change
                    // request, while open only ends in a send once the player picks a spoke.
                    if (mc.f_91074_.m_6144_()) send(services, "REMOVE");
                    else open(services);
                } else {
                    // A null focus makes send build the item-key packet instead of a focus change.
                    send(services, null);
                }
            } catch (Exception failure) {
                // Any reflection, conversion or packet failure is logged, and the press has no
                // further effect.
                LogUtils.getLogger().error("MFCL wand control failed", failure);
            }
        });
    }

    /**
     * Matches on both key code and scan code, so the binding's own physical key decides the match.
     */
    private static boolean pressed(String binding, InputEvent.Key event) {
        KeyMapping key = LegacyKeyMappings.find(binding);
        return key != null && key.m_90832_(event.getKey(), event.getScanCode());
    }

    /**
     * Must run on the client with a held wand; it stops at the mfcl.wand.focus.sceptre message
     * when supportsFocus rejects the stack, and stops silently when no foci are found.
     */
    static void open(LegacyServices services) throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        ModernContentBridge content = ModernContentBridge.active();
        if (!services.items().inLegacy(() -> ThaumcraftWandFocus.supportsFocus(services.loader(),
                services.items().materialize(content.gameplayStack(mc.f_91074_.m_21205_()))))) {
            if (mc.f_91074_ != null) mc.f_91074_.m_5661_(Component.m_237115_("mfcl.wand.focus.sceptre"), true);
            return;
        }
        // The legacy objects are turned into snapshots before inLegacy returns, so the Selector
        // holds only LegacyClientData.Stack values.
        LinkedHashMap<String, LegacyClientData.Stack> choices = services.items().inLegacy(() -> {
            // Keyed by each focus's sorting helper string, so choices come out in string order,
            // and a later slot whose key matches an earlier one replaces it.
            TreeMap<String, Object> result = new TreeMap<>();
            // Main inventory slots, hotbar included.
            for (int i = 0; i < 36; i++) {
                ItemStack host = null;
                if (mc.f_91074_ != null) host = mc.f_91074_.m_150109_().m_8020_(i);
                if (host != null && !host.m_41619_()) {
                    try {
                        ThaumcraftWandFocus.add(services.loader(),
                                services.items().materialize(content.gameplayStack(host)), result);
                    } catch (UnsupportedOperationException ignored) {}
                }
            }
            // LinkedHashMap keeps the TreeMap's sorted order, which becomes the order of the
            // spokes clockwise from the top.
            LinkedHashMap<String, LegacyClientData.Stack> names = new LinkedHashMap<>();
            for (Map.Entry<String, Object> choice : result.entrySet()) {
                names.put(choice.getKey(), services.items().snapshot(choice.getValue()));
            }
            return names;
        });
        if (choices.isEmpty()) return;
        LegacyClientData.Stack equipped = services.items().inLegacy(() -> {
            Object stack = null;
            if (mc.f_91074_ != null) stack = services.items().materialize(content.gameplayStack(mc.f_91074_.m_21205_()));
            Object item = LegacyObjects.item(stack);
            Object focus = null;
            // getFocusItem is found on the item's runtime class; if item is null, focus stays null
            // and the Selector draws no centre stack.
            if (item != null) focus = item.getClass().getMethod("getFocusItem",
                    services.loader().loadClass("net.minecraft.item.ItemStack")).invoke(item, stack);
            return focus == null ? null : services.items().snapshot(focus);
        });
        mc.m_91152_(new Selector(services, choices, equipped));
    }

    /**
     * A null focus builds PacketItemKeyToServer with the int 1; any other string builds
     * PacketFocusChangeToServer carrying it, for example "REMOVE" or a chosen sorting key.
     */
    static void send(LegacyServices services, String focus) throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        ModernContentBridge content = ModernContentBridge.active();
        LegacyPackets.Message packet = services.items().inLegacy(() -> {
            Object world = services.worlds().bound(mc.f_91073_);
            // Without a player, actor stays null and is still passed to the packet constructor.
            Object actor = null;
            if (mc.f_91074_ != null) actor = content.itemUse().clientActor(world, new LegacyTiles.Placer(
                    mc.f_91074_.m_20148_(), mc.f_91074_.m_7755_().getString(), mc.f_91074_.m_20185_(),
                    mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(), mc.f_91074_.m_146908_(),
                    mc.f_91074_.m_146909_()), null);
            ClassLoader loader = services.loader();
            Class<?> player = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
            Object request = focus == null
                    ? loader.loadClass("thaumcraft.common.lib.network.misc.PacketItemKeyToServer")
                            .getConstructor(player, int.class).newInstance(actor, 1)
                    : loader.loadClass("thaumcraft.common.lib.network.misc.PacketFocusChangeToServer")
                            .getConstructor(player, String.class).newInstance(actor, focus);
            // Encoding happens inside inLegacy through Thaumcraft's packet handler with direction
            // "SERVER"; only the encoded message leaves the legacy side.
            return LegacyPackets.encode(ThaumcraftReflection.packetHandler(loader), request, "SERVER");
        });
        ScanSyncChannel.sendLegacyPacket(packet);
    }

    /**
     * Entry i sits at angle 2πi/n − π/2, so the first choice is straight up and the rest follow
     * clockwise in screen coordinates.
     */
    private static final class Selector extends Screen {
        private final LegacyServices services;
        private final List<Map.Entry<String, LegacyClientData.Stack>> choices;
        private final LegacyClientData.Stack equipped;

        Selector(LegacyServices services, Map<String, LegacyClientData.Stack> choices,
                LegacyClientData.Stack equipped) {
            super(Component.m_237115_("mfcl.wand.focus.title"));
            this.services = services;
            // The entries are copied into a list so selected can index them by spoke number.
            this.choices = new ArrayList<>(choices.entrySet());
            this.equipped = equipped;
        }

        /**
         * Grows by 2.5 per choice from 16: 4 choices give 26 and 12 give 46, so the icons keep
         * room as the ring fills.
         */
        private double radius() { return 16.0 + choices.size() * 2.5; }

        /**
         * Hit test against a 20×20 square centred on each spoke, returning the first match or −1;
         * with 4 choices and radius 26, entry 1 sits at (cx+26, cy), so a pointer at (cx+30, cy+5)
         * picks it.
         */
        private int selected(double x, double y) {
            double dx = x - f_96543_ / 2.0, dy = y - f_96544_ / 2.0;
            for (int i = 0; i < choices.size(); i++) {
                double angle = Math.PI * 2.0 * i / choices.size() - Math.PI / 2.0;
                if (Math.abs(dx - Math.cos(angle) * radius()) <= 10
                        && Math.abs(dy - Math.sin(angle) * radius()) <= 10) return i;
            }
            return -1;
        }

        private void select(String key) {
            try {
                ThaumcraftWandControls.send(services, key);
                // m_7379_ runs only after send returns without throwing; a failure is logged
                // instead.
                m_7379_();
            } catch (Exception failure) {
                LogUtils.getLogger().error("MFCL focus selection failed", failure);
            }
        }

        @Override
        public boolean m_6375_(double x, double y, int button) {
            // Other buttons keep the default Screen handling, while a left click is always
            // consumed, even when it misses every spoke.
            if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return super.m_6375_(x, y, button);
            int i = selected(x, y);
            if (i >= 0) select(choices.get(i).getKey());
            return true;
        }

        @Override
        public boolean m_7920_(int key, int scan, int modifiers) {
            // Pressing the focus key again while the menu is up picks whatever sits under the
            // pointer, or calls m_7379_ when nothing does.
            KeyMapping binding = LegacyKeyMappings.find(FOCUS);
            if (binding != null && binding.m_90832_(key, scan)) {
                Minecraft mc = Minecraft.m_91087_();
                // Raw pointer coordinates are scaled by the screen size over the m_91268_ size so
                // they match what selected expects, for example 960 × 480 / 1920 = 240.
                double x = mc.f_91067_.m_91589_() * f_96543_ / mc.m_91268_().m_85443_();
                double y = mc.f_91067_.m_91594_() * f_96544_ / mc.m_91268_().m_85444_();
                int i = selected(x, y);
                if (i >= 0) select(choices.get(i).getKey()); else m_7379_();
                return true;
            }
            return super.m_7920_(key, scan, modifiers);
        }

        @Override public boolean m_7043_() { return false; }

        @Override
        public void m_88315_(GuiGraphics graphics, int x, int y, float partial) {
            ModernContentBridge content = ModernContentBridge.active();
            Minecraft mc = Minecraft.m_91087_();
            int cx = f_96543_ / 2, cy = f_96544_ / 2;
            ResourceLocation radial = ResourceLocation.parse(content.pack()
                    .worldResource("thaumcraft:textures/misc/radial.png"));
            ResourceLocation radial2 = ResourceLocation.parse(content.pack()
                    .worldResource("thaumcraft:textures/misc/radial2.png"));
            graphics.m_280168_();
            float angle = 0.0F;
            // Grows by 0.5 per tick of f_19797_, with partial for smooth motion; drawLayer gets
            // +angle and −angle, so the two textures turn in opposite directions.
            if (mc.f_91074_ != null) angle = (mc.f_91074_.f_19797_ + partial) / 2.0F;
            RenderSystem.enableBlend();
            // A half-bright, half-alpha tint for the rings, reset to white before the item icons
            // are drawn.
            graphics.m_280246_(0.5F, 0.5F, 0.5F, 0.5F);
            drawLayer(graphics, radial, cx, cy, (float) (radius() * 2.75), angle);
            drawLayer(graphics, radial2, cx, cy, (float) (radius() * 2.55), -angle);
            graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
            if (equipped != null) graphics.m_280480_(content.gameplayStack(equipped), cx - 8, cy - 8);
            int hovered = selected(x, y);
            for (int i = 0; i < choices.size(); i++) {
                double spoke = Math.PI * 2.0 * i / choices.size() - Math.PI / 2.0;
                // The −8 centres a 16-pixel item icon on the spoke point, as cx − 8 and cy − 8 do
                // for the equipped focus.
                int ix = cx + (int) Math.round(Math.cos(spoke) * radius()) - 8;
                int iy = cy + (int) Math.round(Math.sin(spoke) * radius()) - 8;
                graphics.m_280480_(content.gameplayStack(choices.get(i).getValue()), ix, iy);
            }
            if (hovered >= 0) {
                // A focus whose name cannot be read is logged at debug level only, so drawing
                // still finishes.
                try {
                    graphics.m_280557_(f_96547_, Component.m_237113_(
                            services.items().displayName(choices.get(hovered).getValue())), x, y);
                } catch (Exception failure) {
                    LogUtils.getLogger().debug("Cannot name focus", failure);
                }
            }
        }

        /**
         * Draws the 256×256 texture centred on (x, y), rotated, then scaled so it spans size
         * pixels; with 4 choices the outer ring is 26 × 2.75 = 71.5 pixels across. Push and pop
         * keep the transform local.
         */
        private void drawLayer(GuiGraphics graphics, ResourceLocation texture, int x, int y,
                float size, float angle) {
            PoseStack pose = graphics.m_280168_();
            pose.m_85836_();
            pose.m_252880_(x, y, 0.0F);
            pose.m_252781_(Axis.f_252403_.m_252977_(angle));
            pose.m_85841_(size / 256.0F, size / 256.0F, 1.0F);
            graphics.m_280163_(texture, -128, -128, 0.0F, 0.0F, 256, 256, 256, 256);
            pose.m_85849_();
        }
    }
}
