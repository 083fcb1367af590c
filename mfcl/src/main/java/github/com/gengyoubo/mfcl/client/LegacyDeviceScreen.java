/*
 * Opens a legacy device GUI inside a host container screen. The constructor builds the original
 * GUI object in the legacy environment and links it to the menu, and the overrides forward drawing
 * and input to it. When a Controller has been set through nativeView, input and both render layers
 * go to that controller, and the host screen handles anything it declines. Without a controller,
 * mouse events go through ClientContainerBridge. Construction either completes or throws, so no
 * screen exists without its original GUI.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.api.LegacyClientScreens;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDeviceContainers;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.content.LegacyDeviceMenu;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Field;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Recreates the original GUI and routes rendering and input to it. */
public final class LegacyDeviceScreen extends AbstractContainerScreen<LegacyDeviceMenu> {
    /**
     * The legacy GUI object built in the constructor and returned by the inLegacy call.
     */
    private final Object original;
    /**
     * Null until nativeView(...) is called; every input and render override checks it to choose a
     * route.
     */
    private LegacyClientScreens.Controller nativeView;

    void nativeView(LegacyClientScreens.Controller view) { nativeView = view; }
    public Object originalGui() { return original; }

    public LegacyDeviceScreen(LegacyDeviceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        ModernContentBridge content = ModernContentBridge.active();
        LegacyServices services = content.services();
        Minecraft mc = Minecraft.m_91087_();
        try {
            original = services.items().inLegacy(() -> {
                Object world = services.worlds().bound(mc.f_91073_);
                // The client-side legacy actor is built from the player's id, name, position, the
                // two rotation values, f_35937_ of m_150110_ and m_6144_.
                Object actor = content.itemUse().clientActor(world, new LegacyTiles.Placer(
                        mc.f_91074_.m_20148_(), mc.f_91074_.m_7755_().getString(),
                        mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                        mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_(),
                        mc.f_91074_.m_150110_().f_35937_, mc.f_91074_.m_6144_()), null);
                ArrayList<LegacyClientData.Stack> stacks = new ArrayList<>();
                // Slots 0 to 35 of the host inventory are converted and written before the GUI is
                // made, so the actor holds the same stacks.
                for (int slot = 0; slot < 36; ++slot) stacks.add(content.containerStack(inventory.m_8020_(slot)));
                services.playerInventory().write(actor, stacks);
                // A non-negative itemSlot from the descriptor wins; any negative value falls back
                // to f_35977_.
                services.playerInventory().select(actor,
                        menu.descriptor().itemSlot() >= 0 ? menu.descriptor().itemSlot() : inventory.f_35977_);
                Object gui = LegacyDeviceContainers.clientGui(services, menu.descriptor(), actor, world);
                // A null GUI becomes an exception here so the catch below reports it like any
                // other failure.
                if (gui == null) throw new IllegalStateException("Original GUI handler returned no client screen");
                Class<?> guiType = services.loader().loadClass("net.minecraft.client.gui.inventory.GuiContainer");
                // getField reaches only public fields; the container's field_75152_c is set to the
                // host menu's f_38840_ and the container is stored in the actor's field_71070_bA,
                // so both sides share one id.
                Object container = guiType.getField("field_147002_h").get(gui);
                container.getClass().getField("field_75152_c").setInt(container, menu.f_38840_);
                services.loader().loadClass("net.minecraft.entity.player.EntityPlayer")
                        .getField("field_71070_bA").set(actor, container);
                menu.bindClientContainer(gui, actor);
                // The two size fields need getDeclaredField and setAccessible; their values are
                // copied into the host screen's f_97726_ and f_97727_.
                Field width = guiType.getDeclaredField("field_146999_f");
                width.setAccessible(true);
                f_97726_ = width.getInt(gui);
                Field height = guiType.getDeclaredField("field_147000_g");
                height.setAccessible(true);
                f_97727_ = height.getInt(gui);
                return gui;
            });
        } catch (Exception failure) {
            // The failure is logged, then rethrown as IllegalStateException, so the caller never
            // receives a half-built screen.
            LogUtils.getLogger().error("Cannot construct original device GUI", failure);
            throw new IllegalStateException("Cannot construct original device GUI", failure);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partial, int x, int y) {
        // The background is drawn at the host origin f_97735_, f_97736_; without a native view
        // nothing is drawn here.
        if (nativeView != null) nativeView.renderBackground(graphics, f_97735_, f_97736_, x, y, partial);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // The native view gets the click first, and the host sees it only when the view returns
        // false; otherwise ClientContainerBridge gets integer coordinates with the release flag
        // false.
        return nativeView != null
                ? nativeView.mouseClicked(x, y, button) || super.m_6375_(x, y, button)
                : ClientContainerBridge.active().deviceMouse(this, (int) x, (int) y, button, false)
                || super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // Routed the same way as clicks, but with the release flag true.
        return nativeView != null
                ? nativeView.mouseReleased(x, y, button) || super.m_6348_(x, y, button)
                : ClientContainerBridge.active().deviceMouse(this, (int) x, (int) y, button, true)
                || super.m_6348_(x, y, button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        if (nativeView != null) return nativeView.mouseDragged(x, y, button, dx, dy)
                || super.m_7979_(x, y, button, dx, dy);
        // The result of deviceDrag is not used, so the host screen always receives the drag as
        // well.
        ClientContainerBridge.active().deviceDrag(this, (int) x, (int) y, button);
        return super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        return nativeView != null
                ? nativeView.mouseScrolled(x, y, delta) || super.m_6050_(x, y, delta)
                : ClientContainerBridge.active().deviceScroll(this, (int) x, (int) y, delta)
                || super.m_6050_(x, y, delta);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int x, int y) {
        // Suppresses the default title and inventory labels.
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int x, int y, float partial) {
        // m_280273_ runs before super and m_280072_ after it; the native foreground is drawn last,
        // over everything else.
        m_280273_(graphics);
        super.m_88315_(graphics, x, y, partial);
        m_280072_(graphics, x, y);
        if (nativeView != null) nativeView.renderForeground(graphics, x, y, partial);
    }
}
