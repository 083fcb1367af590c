/*
 * Wires the legacy content bridge into the Forge client. Fixed services are installed first.
 * Listeners on the mod event bus then register block-entity and entity renderers, wrap baked block
 * models, add item properties and the device menu screen, and supply item tints. Test probes are
 * selected by boolean system properties: the ones before the listeners can combine, while those
 * after them are exclusive, so the first property that is set installs its probe and returns.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.LegacyContent;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class ClientContentBridge {
    private ClientContentBridge() {
    }

    /**
     * Boolean.getBoolean is true only when the named system property equals "true", ignoring case,
     * so an unset property leaves its probe out.
     */
    public static void install(ModernContentBridge bridge, IEventBus mod) {
        ClientLegacyAudio.install(bridge.services());
        ClientLegacyChat.install(bridge.services());
        ExtraUtilitiesWings.install(bridge, mod);
        if (Boolean.getBoolean("mfcl.test.generator")) GeneratorHostSmokeProbe.install(bridge);
        if (Boolean.getBoolean("mfcl.test.filing")) FilingCabinetHostSmokeProbe.install(bridge);
        if (Boolean.getBoolean("mfcl.test.mekanismEnergy")) MekanismEnergyHostSmokeProbe.install(bridge);
        if (Boolean.getBoolean("mfcl.test.deepDark")) DeepDarkHostSmokeProbe.install(bridge);
        if (Boolean.getBoolean("mfcl.test.itemAudit")) ItemUseHostAudit.install(bridge);
        if (Boolean.getBoolean("mfcl.test.recipeItems")) RecipeItemHostSmokeProbe.install(bridge);
        // The startup probe is skipped when the NEI UI smoke property is also set.
        if (Boolean.getBoolean("mfcl.test.exitAtTitleScreen") && !Boolean.getBoolean("mfcl.test.neiUiSmoke")) {
            ClientStartupSmokeProbe.install(bridge);
        }
        LegacyScanNotifications.install(bridge);
        LegacyItemTooltips.install(bridge);
        LegacyEffects.install(bridge);
        mod.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerBlockEntityRenderer(
                    bridge.tileType(), context -> new LegacyBlockEntityRenderer(bridge));
            event.registerEntityRenderer(bridge.legacyEntityType(),
                    context -> new LegacyHostedEntityRenderer(context, bridge));
        });
        // For every possible state of each declared block whose metadata is supported, the baked
        // model is wrapped in LegacyBlockModel. computeIfPresent leaves states with no baked model
        // absent rather than adding one.
        mod.addListener((ModelEvent.ModifyBakingResult event) -> {
            for (LegacyContent.Block block : bridge.declarations().blocks()) {
                for (BlockState state : bridge.blocks().get(block.key()).m_49965_().m_61056_()) {
                    int metadata = state.m_61143_(ModernContentBridge.METADATA);
                    if (!bridge.blockRendering().supports(block.key(), metadata)) continue;
                    ModelResourceLocation location = BlockModelShaper.m_110889_(
                            ModernContentBridge.id(block.key()), state);
                    event.getModels().computeIfPresent(location,
                            (key, model) -> new LegacyBlockModel(
                                    model, bridge, block.key(), metadata));
                }
            }
        });
        // enqueueWork defers these registrations to the main thread instead of the parallel setup
        // thread.
        mod.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> {
            MenuScreens.m_96206_(bridge.deviceMenuType(), LegacyDeviceScreen::new);
            // Every declared item exposes mfcl:metadata for model overrides, read from the stack.
            for (LegacyContent.Item item : bridge.declarations().items()) {
                ItemProperties.register(bridge.items().get(item.key()),
                        ResourceLocation.fromNamespaceAndPath("mfcl", "metadata"),
                        (stack, level, entity, seed) -> ModernContentBridge.metadata(stack));
            }
            for (LegacyContent.Item item : bridge.declarations().items()) {
                // Only items with pull entries get mfcl:pull. While the holder is using this very
                // stack (identity compare), the value is use duration minus remaining use ticks;
                // otherwise it is 0. For example, a duration of 72000 with 71990 ticks left gives
                // 10.
                if (!item.pulls().isEmpty()) ItemProperties.register(bridge.items().get(item.key()),
                        ResourceLocation.fromNamespaceAndPath("mfcl", "pull"),
                        (stack, level, entity, seed) -> entity != null && entity.m_6117_()
                                && entity.m_21211_() == stack
                                ? stack.m_41779_() - entity.m_21212_() : 0.0f);
            }
        }));
        mod.addListener((RegisterColorHandlersEvent.Item event) -> {
            for (LegacyContent.Item item : bridge.declarations().items()) {
                // The tint for each layer comes from the legacy item color for the stack's render
                // snapshot. Failures are rethrown with the item key.
                event.register((stack, tint) -> {
                    try {
                        return bridge.services().items().itemColor(
                                bridge.renderSnapshot(stack), tint);
                    } catch (Exception failure) {
                        throw new IllegalStateException(
                                "Cannot evaluate original item tint: " + item.key(), failure);
                    }
                }, bridge.items().get(item.key()));
            }
        });
        // From here on, each probe property ends install once its probe is set up, so only the
        // first set one in this order runs, and the content probe comes last.
        if (Boolean.getBoolean("mfcl.test.fireFocus")) {
            FireFocusHostProbe.install(bridge);
            return;
        }
        if (Boolean.getBoolean("mfcl.test.wandAudit")) {
            WandHostAuditProbe.install(bridge);
            return;
        }
        if (Boolean.getBoolean("mfcl.test.biomes")) {
            BiomeHostSmokeProbe.install(bridge);
            return;
        }
        if (Boolean.getBoolean("mfcl.test.device")) {
            DeviceHostSmokeProbe.install(bridge);
            return;
        }
        if (Boolean.getBoolean("mfcl.test.tooltip")) {
            TooltipHostSmokeProbe.install(bridge);
            return;
        }
        if (Boolean.getBoolean("mfcl.test.api")) {
            ApiHostSmokeProbe.install();
            return;
        }
        if (Boolean.getBoolean("mfcl.test.outer")) {
            OuterTravelSmokeProbe.install(bridge);
            return;
        }
        if (Boolean.getBoolean("mfcl.test.crafting")) {
            CraftingHostSmokeProbe.install(bridge);
            return;
        }
        if (Boolean.getBoolean("mfcl.test.scanner")) {
            ScannerHostSmokeProbe.install(bridge);
            return;
        }
        if (Boolean.getBoolean("mfcl.test.book")) {
            BookHostSmokeProbe.install(bridge);
            return;
        }
        if (Boolean.getBoolean("mfcl.test.logic")) {
            LogicHostSmokeProbe.install(bridge);
            return;
        }
        if (Boolean.getBoolean("mfcl.test.content")) {
            ContentHostSmokeProbe.install(bridge);
        }
    }
}
