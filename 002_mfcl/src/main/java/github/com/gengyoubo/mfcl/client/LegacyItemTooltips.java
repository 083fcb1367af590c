/*
 * Replaces the tooltip of any item that has a legacy render snapshot with the lines the legacy
 * item code produces. install registers a high-priority tooltip listener, plus a client tick
 * listener that pushes the current language setting to the legacy item service at the end of each
 * tick. The rebuilt tooltip lists the legacy lines first, then this mod's own warning lines, then
 * vanilla enchantment lines with no legacy match, then a debug line in advanced mode.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;

final class LegacyItemTooltips {
	private final ModernContentBridge content;
	/**
	 * Holds the ids of items whose tooltip already failed, so each id is logged once; the set is
	 * never cleared.
	 */
	private final Set<String> failures = new HashSet<>();
	private LegacyItemTooltips(ModernContentBridge content) { this.content = content; }
	static void install(ModernContentBridge content) {
		LegacyItemTooltips bridge = new LegacyItemTooltips(content);
		MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, (ItemTooltipEvent event) -> bridge.tooltip(event));
		MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
			if (event.phase == TickEvent.Phase.END) bridge.language();
		});
	}

	/**
	 * A failure here is not caught locally, so from the tick listener it escapes as
	 * IllegalStateException.
	 */
	private void language() {
		try {
			content.services().items().language(Minecraft.m_91087_().f_91066_.f_92075_);
		} catch (Exception failure) { throw new IllegalStateException("Cannot update original item language", failure); }
	}

	private void tooltip(ItemTooltipEvent event) {
		LegacyServices services = content.services();
		Minecraft mc = Minecraft.m_91087_();
		try {
			LegacyClientData.Stack source = content.renderSnapshot(event.getItemStack());
			// Items without a snapshot keep their vanilla tooltip untouched.
			if (source == null) return;
			// The language is pushed again here so the legacy text follows the current setting
			// before the next tick end.
			language();
			List<String> lines = services.items().inLegacy(() -> {
				services.containers().preparePlayer();
				// The client actor is refreshed only when a local player and level exist; the
				// legacy tooltip is requested either way.
				if (mc.f_91074_ != null && mc.f_91073_ != null) {
					content.itemUse().clientActor(ClientWorldBridge.world(services), new LegacyTiles.Placer(mc.f_91074_.m_20148_(), mc.f_91074_.m_7755_().getString(), mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(), mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_(), mc.f_91074_.m_150110_().f_35937_, mc.f_91074_.m_6144_()), null);
				}
				Class<?> type = services.loader().loadClass("net.minecraft.client.Minecraft");
				Object client = type.getMethod("func_71410_x").invoke(null);
				return services.items().tooltip(source, type.getField("field_71439_g").get(client), event.getFlags().m_7050_());
			});
			// Lines whose translation key starts with mfcl.content. are saved before the clear and
			// re-added after the legacy lines, e.g. [name, mfcl.content warning, lore] becomes
			// [legacy lines..., warning].
			List<Component> warnings = event.getToolTip().stream().filter(line -> line.m_214077_() instanceof TranslatableContents translated && translated.m_237508_().startsWith("mfcl.content.")).toList();
			event.getToolTip().clear();
			lines.forEach(line -> event.getToolTip().add(Component.m_237113_(line)));
			event.getToolTip().addAll(warnings);
			// Keep vanilla lines only for enchantments that have no legacy counterpart.
			EnchantmentHelper.m_44831_(event.getItemStack()).forEach((enchantment, level) -> {
				ResourceLocation id =
					BuiltInRegistries.f_256876_.m_7981_(enchantment);
				if (id != null && services.enchantments().id(id.toString()) == null) {
					event.getToolTip().add(enchantment.m_44700_(level));
				}
			});
			// In advanced mode a dark gray line shows the legacy key and metadata, e.g. key X with
			// metadata 3 gives "1.7.10 · X @ 3".
			if (event.getFlags().m_7050_()) event.getToolTip().add(Component.m_237113_(
					"1.7.10 \u00b7 " + source.key() + " @ " + source.metadata()).m_130940_(ChatFormatting.DARK_GRAY));
		} catch (Exception failure) {
			if (failures.add(event.getItemStack().m_41720_().toString())) {
				LogUtils.getLogger().warn("Cannot evaluate original item tooltip", failure);
			}
		}
	}
}
