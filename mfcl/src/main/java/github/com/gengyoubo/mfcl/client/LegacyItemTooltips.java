/*
 * Replaces the tooltips of items the content bridge reports as mirrored with lines produced by the
 * original item code. install registers a tooltip listener at HIGH priority and a client tick
 * listener that pushes the client language setting to the original items at each tick end. For
 * each tooltip the original player is prepared, its tick counter copied from the modern player,
 * and a materialised original stack, cached per ItemStack, is asked for its lines inside
 * services.items().inLegacy. Modern lines are dropped except mfcl.content warnings, enchantments
 * with no original id, and a key and metadata line when the flags' m_7050_ is true.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/** Replaces the tooltips of mirrored items with the original 1.7.10 item descriptions. */
final class LegacyItemTooltips {
    private record CachedStack(LegacyClientData.Stack snapshot, Object legacy) {}
    private final ModernContentBridge content;
    /**
     * Item names already logged, so each failing item warns only once.
     */
    private final Set<String> failures = new HashSet<>();
    /**
     * Weak keys let a cached original stack go once its modern ItemStack is no longer referenced
     * elsewhere.
     */
    private final Map<ItemStack, CachedStack> stacks = new WeakHashMap<>();

    private LegacyItemTooltips(ModernContentBridge content) { this.content = content; }

    static void install(ModernContentBridge content) {
        LegacyItemTooltips bridge = new LegacyItemTooltips(content);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, bridge::tooltip);
        // Keeps the original item language in step with the client options.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            if(event.phase == TickEvent.Phase.END) bridge.language();
        });
    }

    /**
     * Failures are wrapped in IllegalStateException; from the tick listener they propagate, while
     * inside tooltip they are caught and logged once per item.
     */
    private void language() {
        try { content.services().items().language(Minecraft.m_91087_().f_91066_.f_92075_); }
        catch(Exception failure) { throw new IllegalStateException("Cannot update original item language", failure); }
    }

    private void tooltip(ItemTooltipEvent event) {
        LegacyServices services = content.services();
        Minecraft mc = Minecraft.m_91087_();
        try {
            if(!content.isMirroredItem(event.getItemStack())) return;
            LegacyClientData.Stack source = content.renderSnapshot(event.getItemStack());
            if(source == null) return;
            // Refreshed again here so the lines follow a language change made since the last tick
            // end.
            language();
            List<String> lines = services.items().inLegacy(() -> {
                services.containers().preparePlayer();
                // The client actor is set only when both the player and the level exist.
                if(mc.f_91074_ != null && mc.f_91073_ != null)
                    content.itemUse().clientActor(ClientWorldBridge.world(services), new LegacyTiles.Placer(
                            mc.f_91074_.m_20148_(), mc.f_91074_.m_7755_().getString(), mc.f_91074_.m_20185_(),
                            mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(), mc.f_91074_.m_146908_(),
                            mc.f_91074_.m_146909_(), mc.f_91074_.m_150110_().f_35937_, mc.f_91074_.m_6144_()), null);
                Class<?> type = services.loader().loadClass("net.minecraft.client.Minecraft");
                Object client = type.getMethod("func_71410_x").invoke(null);
                Object player = type.getField("field_71439_g").get(client);
                // Original tooltips may read the player's ticksExisted; mirror the client tick count.
                if(mc.f_91074_ != null) services.loader()
                    .loadClass("net.minecraft.entity.Entity").getField("field_70173_aa")
                    .setInt(player, mc.f_91074_.f_19797_);
                // A new original stack is materialised only when the cached snapshot differs from
                // the current one, so an unchanged stack reuses it on every tooltip call.
                CachedStack cached = stacks.get(event.getItemStack());
                if(cached == null || !cached.snapshot().equals(source))
                    stacks.put(event.getItemStack(), cached = new CachedStack(source,
                            services.items().materialize(source)));
                // The flags' m_7050_ value is passed through to the original tooltip call.
                return services.items().tooltipLegacyStack(cached.legacy(), player, event.getFlags().m_7050_());
            });
            // Only lines whose translation key starts with "mfcl.content." are kept, and they are
            // re-added after the original lines.
            List<Component> warnings = event.getToolTip().stream()
                    .filter(line -> line.m_214077_() instanceof TranslatableContents contents
                            && contents.m_237508_().startsWith("mfcl.content.")).toList();
            event.getToolTip().clear();
            lines.forEach(line -> event.getToolTip().add(Component.m_237113_(line)));
            event.getToolTip().addAll(warnings);
            // Enchantments without an original counterpart are still listed.
            EnchantmentHelper.m_44831_(event.getItemStack()).forEach((enchantment, level) -> {
                ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(enchantment);
                if(id != null && services.enchantments().id(id.toString()) == null)
                    event.getToolTip().add(enchantment.m_44700_(level));
            });
            // When m_7050_ is true a dark grey line with the original key and metadata is appended
            // last.
            if(event.getFlags().m_7050_()) event.getToolTip().add(Component.m_237113_(
                    "1.7.10 · " + source.key() + " @ " + source.metadata()).m_130940_(ChatFormatting.DARK_GRAY));
        } catch(Exception failure) {
            // Keyed by the item's string form, so each failing item logs one warning per session
            // of this listener.
            if(failures.add(event.getItemStack().m_41720_().toString()))
                LogUtils.getLogger().warn("Cannot evaluate original item tooltip", failure);
        }
    }
}
