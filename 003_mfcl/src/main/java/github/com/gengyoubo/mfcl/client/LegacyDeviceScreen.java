/*
 * Builds the legacy GUI object for a LegacyDeviceMenu inside the legacy environment, then shows it
 * as a modern container screen. The constructor binds the modern client world to a legacy world
 * and creates a client actor from values read off mc.f_91074_. It copies the 36 inventory slots
 * and the selected slot into that actor, asks LegacyDeviceContainers for the GUI, and gives the
 * GUI's container the menu's f_38840_. It also takes the GUI's width and height. Mouse press,
 * release and scroll go to ClientContainerBridge first, and the inherited handler runs only when
 * the bridge returns false; drag always reaches both.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.logging.LogUtils;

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

/**
 * Hosts the original device GUI for a legacy menu and offers mouse input to it
 * before the vanilla container screen handles it.
 */
public final class LegacyDeviceScreen extends AbstractContainerScreen<LegacyDeviceMenu> {
    /**
     * Set once, from the value the inLegacy block returns; originalGui exposes it to the container
     * bridge and to the generator smoke probe.
     */
    private final Object original;
    public Object originalGui() { return original; }

    public LegacyDeviceScreen(LegacyDeviceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        ModernContentBridge content = ModernContentBridge.active();
        LegacyServices services = content.services();
        Minecraft mc = Minecraft.m_91087_();
        try {
            // All construction runs inside services.items().inLegacy. Any exception is logged and
            // rethrown as IllegalStateException, so a screen instance never exists without its
            // GUI.
            original = services.items().inLegacy(() -> {
                Object world = services.worlds().bound(mc.f_91073_);
                Object actor = content.itemUse().clientActor(world, new LegacyTiles.Placer(
                        mc.f_91074_.m_20148_(), mc.f_91074_.m_7755_().getString(),
                        mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(), mc.f_91074_.m_146908_(),
                        mc.f_91074_.m_146909_(), mc.f_91074_.m_150110_().f_35937_,
                        mc.f_91074_.m_6144_()), null);
                ArrayList<LegacyClientData.Stack> stacks = new ArrayList<>();
                // The list always gets exactly 36 entries so that legacy positions match slot
                // indices. An empty slot, or one whose conversion throws, is stored as null rather
                // than skipped.
                for (int slot = 0; slot < 36; slot++) {
                    LegacyClientData.Stack stack = null;
                    if (!inventory.m_8020_(slot).m_41619_()) {
                        try { stack = content.gameplayStack(inventory.m_8020_(slot)); }
                        catch (Exception ignored) { }
                    }
                    stacks.add(stack);
                }
                // Inventory contents and the selected slot are written before clientGui is called,
                // so the GUI is built against a populated actor.
                services.playerInventory().write(actor, stacks);
                services.playerInventory().select(actor, inventory.f_35977_);
                Object gui = LegacyDeviceContainers.clientGui(services, menu.descriptor(), actor, world);
                if (gui == null) throw new IllegalStateException("Original GUI handler returned no client screen");
                Class<?> guiType = services.loader().loadClass("net.minecraft.client.gui.inventory.GuiContainer");
                Object container = guiType.getField("field_147002_h").get(gui);
                // The legacy container gets menu.f_38840_, the same number the smoke probe sends
                // with its clicks, so both sides agree on it.
                container.getClass().getField("field_75152_c").setInt(container, menu.f_38840_);
                // The container is also stored on the actor through field_71070_bA.
                services.loader().loadClass("net.minecraft.entity.player.EntityPlayer")
                        .getField("field_71070_bA").set(actor, container);
                // The width and height are private fields on the legacy GUI type, so they need
                // setAccessible. They are copied into the inherited f_97726_ and f_97727_.
                Field width = guiType.getDeclaredField("field_146999_f");
                width.setAccessible(true);
                f_97726_ = width.getInt(gui);
                Field height = guiType.getDeclaredField("field_147000_g");
                height.setAccessible(true);
                f_97727_ = height.getInt(gui);
                return gui;
            });
        } catch (Exception failure) {
            LogUtils.getLogger().error("Cannot construct original device GUI", failure);
            throw new IllegalStateException("Cannot construct original device GUI", failure);
        }
    }

    /**
     * Left empty: this screen draws no background of its own.
     */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
    /**
     * A press is passed with false and a release with true; a true result from the bridge consumes
     * the event.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        return ClientContainerBridge.active().deviceMouse(this, (int) mouseX, (int) mouseY, button, false)
                || super.m_6375_(mouseX, mouseY, button);
    }
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        return ClientContainerBridge.active().deviceMouse(this, (int) mouseX, (int) mouseY, button, true)
                || super.m_6348_(mouseX, mouseY, button);
    }
    /**
     * The bridge's drag handling returns nothing, so the inherited drag handler always runs as
     * well.
     */
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        ClientContainerBridge.active().deviceDrag(this, (int) mouseX, (int) mouseY, button);
        return super.m_7979_(mouseX, mouseY, button, dx, dy);
    }
    @Override public boolean m_6050_(double mouseX, double mouseY, double scroll) {
        return ClientContainerBridge.active().deviceScroll(this, (int) mouseX, (int) mouseY, scroll)
                || super.m_6050_(mouseX, mouseY, scroll);
    }
    /**
     * Left empty, so the inherited render draws no labels.
     */
    @Override protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) { }
    /**
     * The inherited render runs between m_280273_ and m_280072_.
     */
    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }
}
