/*
 * Opens a modern container screen that hosts a legacy device GUI. The constructor builds a legacy
 * client actor from the local player and mirrors the 36 main inventory slots into it. It then gets
 * the GUI from LegacyDeviceContainers, links that GUI's container to this menu and the actor, and
 * copies the GUI's size. Mouse events go to ClientContainerBridge first, and presses, releases and
 * scrolls reach the vanilla handlers only when the bridge leaves them unhandled.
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

public final class LegacyDeviceScreen extends AbstractContainerScreen<LegacyDeviceMenu> {
	/**
	 * The legacy GUI object returned from the inLegacy block, assigned once in the constructor.
	 */
	private final Object original;
	public Object originalGui() { return original; }
	public LegacyDeviceScreen(LegacyDeviceMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		ModernContentBridge content = ModernContentBridge.active();
		LegacyServices services = content.services();
		Minecraft mc = Minecraft.m_91087_();
		try {
			// Any exception from the legacy work, including the null-GUI check, is logged and
			// rethrown as IllegalStateException, so construction either finishes with a GUI or
			// fails.
			original = services.items().inLegacy(() -> {
				Object world = services.worlds().bound(mc.f_91073_);
				Object actor = content.itemUse().clientActor(world, new LegacyTiles.Placer(mc.f_91074_.m_20148_(), mc.f_91074_.m_7755_().getString(), mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(), mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_(), mc.f_91074_.m_150110_().f_35937_, mc.f_91074_.m_6144_()), null);
				ArrayList<LegacyClientData.Stack> stacks = new ArrayList<>();
				// Copies slots 0 to 35 in order, so list index equals slot index; empty slots and
				// stacks that gameplayStack fails to convert both become null entries.
				for (int index = 0; index < 36; index++) {
					LegacyClientData.Stack stack = null;
					if (!inventory.m_8020_(index).m_41619_()) {
						try { stack = content.gameplayStack(inventory.m_8020_(index)); }
						catch (Exception ignored) {}
					}
					stacks.add(stack);
				}
				services.playerInventory().write(actor, stacks);
				// A descriptor itemSlot of 0 or more wins; a negative one falls back to the
				// inventory's f_35977_, e.g. itemSlot -1 with f_35977_ 4 selects 4.
				services.playerInventory().select(actor, menu.descriptor().itemSlot() >= 0 ? menu.descriptor().itemSlot() : inventory.f_35977_);
				Object gui = LegacyDeviceContainers.clientGui(services, menu.descriptor(), actor, world);
				if (gui == null) throw new IllegalStateException("Original GUI handler returned no client screen");
				Class<?> guiType = services.loader().loadClass("net.minecraft.client.gui.inventory.GuiContainer");
				// The container read from the GUI gets this menu's f_38840_ in field_75152_c and
				// is stored in the actor's field_71070_bA before bindClientContainer links menu,
				// GUI and actor.
				Object container = guiType.getField("field_147002_h").get(gui);
				container.getClass().getField("field_75152_c").setInt(container, menu.f_38840_);
				services.loader().loadClass("net.minecraft.entity.player.EntityPlayer").getField("field_71070_bA").set(actor, container);
				menu.bindClientContainer(gui, actor);
				// Width and height are read through getDeclaredField with setAccessible and copied
				// into f_97726_ and f_97727_, so this screen takes the legacy GUI's size.
				Field width = guiType.getDeclaredField("field_146999_f");
				width.setAccessible(true); this.f_97726_ = width.getInt(gui);
				Field height = guiType.getDeclaredField("field_147000_g");
				height.setAccessible(true); this.f_97727_ = height.getInt(gui);
				return gui;
			});
		} catch (Exception failure) {
			LogUtils.getLogger().error("Cannot construct original device GUI", failure);
			throw new IllegalStateException("Cannot construct original device GUI", failure);
		}
	}
	@Override
	protected void m_7286_(GuiGraphics graphics, float partial, int x, int y) {}
	/**
	 * The bridge sees the press first with coordinates truncated to int; super runs only when the
	 * bridge returns false.
	 */
	@Override public boolean m_6375_(double x, double y, int button) {
		return ClientContainerBridge.active().deviceMouse(this, (int)x, (int)y, button, false) || super.m_6375_(x, y, button);
	}
	@Override public boolean m_6348_(double x, double y, int button) {
		return ClientContainerBridge.active().deviceMouse(this, (int)x, (int)y, button, true) || super.m_6348_(x, y, button);
	}
	/**
	 * Unlike press, release and scroll, a drag is always passed on to super as well.
	 */
	@Override public boolean m_7979_(double x, double y, int button, double dx, double dy) {
		ClientContainerBridge.active().deviceDrag(this, (int)x, (int)y, button);
		return super.m_7979_(x, y, button, dx, dy);
	}
	@Override public boolean m_6050_(double x, double y, double delta) {
		return ClientContainerBridge.active().deviceScroll(this, (int)x, (int)y, delta) || super.m_6050_(x, y, delta);
	}
	@Override protected void m_280003_(GuiGraphics graphics, int x, int y) {
		// Intentionally empty: the vanilla labels are not drawn.
	}
	/**
	 * Calls m_280273_ before the inherited render and m_280072_ after it.
	 */
	@Override public void m_88315_(GuiGraphics graphics, int x, int y, float partial) {
		this.m_280273_(graphics);
		super.m_88315_(graphics, x, y, partial);
		this.m_280072_(graphics, x, y);
	}
}
