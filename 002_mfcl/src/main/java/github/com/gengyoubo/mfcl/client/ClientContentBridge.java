/*
 * Connects the modern content bridge to the client by installing audio, chat, wings, scan
 * notifications, tooltips and effects, then adding listeners to the mod event bus. Those listeners
 * register renderers, wrap baked block models, register the device menu screen and item model
 * properties, and register item tint handlers. Each of these reads declarations and registry maps
 * from the same bridge, so the bridge must already hold its blocks, items and types when the
 * events fire. JVM system properties decide which test probes are also installed.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.LegacyContent;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class ClientContentBridge {
    private ClientContentBridge() {
    }

    public static void install(ModernContentBridge bridge, IEventBus modBus) {
        ClientLegacyAudio.install(bridge.services());
        ClientLegacyChat.install(bridge.services());
        ExtraUtilitiesWings.install(bridge, modBus);
        // Each flag in this first group is checked on its own, so several of these probes can be
        // installed together. Boolean.getBoolean is true only when the system property exists and
        // equals "true", ignoring case.
        if (Boolean.getBoolean("mfcl.test.generator")) GeneratorHostSmokeProbe.install(bridge);
        if (Boolean.getBoolean("mfcl.test.filing")) FilingCabinetHostSmokeProbe.install(bridge);
        if (Boolean.getBoolean("mfcl.test.guiSync")) GuiInventorySyncHostSmokeProbe.install(bridge);
        if (Boolean.getBoolean("mfcl.test.mekanismEnergy"))
            MekanismEnergyHostSmokeProbe.install(bridge);
        if (Boolean.getBoolean("mfcl.test.deepDark")) DeepDarkHostSmokeProbe.install(bridge);
        if (Boolean.getBoolean("mfcl.test.itemAudit")) ItemUseHostAudit.install(bridge);
        if (Boolean.getBoolean("mfcl.test.recipeItems"))
            RecipeItemHostSmokeProbe.install(bridge);
        // The startup probe is added only when exitAtTitleScreen is set and neiUiSmoke is not;
        // with both set to true it is skipped.
        if (Boolean.getBoolean("mfcl.test.exitAtTitleScreen")
                && !Boolean.getBoolean("mfcl.test.neiUiSmoke"))
            ClientStartupSmokeProbe.install(bridge);
        LegacyScanNotifications.install(bridge);
        LegacyItemTooltips.install(bridge);
        LegacyEffects.install(bridge);
        // The block-entity renderer factory ignores the context, while the hosted-entity renderer
        // takes it.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerBlockEntityRenderer(
                    bridge.tileType(),
                    context -> new LegacyBlockEntityRenderer(bridge)
            );
            event.registerEntityRenderer(
                    bridge.legacyEntityType(),
                    context -> new LegacyHostedEntityRenderer(context, bridge)
            );
        });
        // Runs after model baking and replaces baked block models with LegacyBlockModel wrappers
        // that get the original model, the block key and the metadata value.
        modBus.addListener((ModelEvent.ModifyBakingResult event) -> {
            for (LegacyContent.Block block : bridge.declarations().blocks()) {
                var blockDefinition = bridge.blocks().get(block.key());
                // Every state of the block is visited so each metadata value gets its own wrapper,
                // and states that blockRendering does not support keep their baked model.
                for (var state : blockDefinition.m_49965_().m_61056_()) {
                    int metadata = state.m_61143_(ModernContentBridge.METADATA);
                    if (!bridge.blockRendering().supports(block.key(), metadata)) {
                        continue;
                    }
                    ModelResourceLocation location = BlockModelShaper.m_110889_(
                            ModernContentBridge.id(block.key()),
                            state
                    );
                    // computeIfPresent leaves the map unchanged when nothing was baked at that
                    // location, so no model is added, only existing ones are wrapped.
                    event.getModels().computeIfPresent(
                            location,
                            (ignored, original) -> new LegacyBlockModel(original, bridge,
                                    block.key(), metadata)
                    );
                }
            }
        });
        // enqueueWork defers these registrations until Forge runs queued setup work on the main
        // thread, rather than running them inside the setup event.
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> {
            MenuScreens.m_96206_(bridge.deviceMenuType(), LegacyDeviceScreen::new);
            // Every declared item gets the "mfcl:metadata" property, so model overrides can pick a
            // model from the stack's metadata value.
            for (LegacyContent.Item item : bridge.declarations().items()) {
                ItemProperties.register(
                        bridge.items().get(item.key()),
                        ResourceLocation.fromNamespaceAndPath("mfcl", "metadata"),
                        (stack, level, entity, seed) -> ModernContentBridge.metadata(stack)
                );
            }
            // A second pass registers "mfcl:pull" only for items whose pulls list is non-empty.
            for (LegacyContent.Item item : bridge.declarations().items()) {
                if (item.pulls().isEmpty()) {
                    continue;
                }
                ItemProperties.register(
                        bridge.items().get(item.key()),
                        ResourceLocation.fromNamespaceAndPath("mfcl", "pull"),
                        (stack, level, entity, seed) -> entity != null
                                && entity.m_6117_()
                                && entity.m_21211_() == stack
                                ? stack.m_41779_() - entity.m_21212_()
                                : 0.0F
                );
            }
        }));
        modBus.addListener((RegisterColorHandlersEvent.Item event) -> {
            for (LegacyContent.Item declaration : bridge.declarations().items()) {
                event.register(
                        (stack, tintIndex) -> {
                            try {
                                return bridge.services().items().itemColor(
                                        bridge.renderSnapshot(stack), tintIndex
                                );
                            } catch (Exception exception) {
                                throw new IllegalStateException(
                                        "Cannot evaluate original item tint: " + declaration.key(),
                                        exception
                                );
                            }
                        },
                        bridge.items().get(declaration.key())
                );
            }
        });
        // Only the first set flag in this else-if chain installs its probe; with both
        // elementalTools and enchantments true, only the elemental tools probe runs.
        // ApiHostSmokeProbe is the only one here that takes no bridge.
        if (Boolean.getBoolean("mfcl.test.elementalTools"))
            ElementalToolsHostSmokeProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.enchantments"))
            EnchantmentHostSmokeProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.focusPouch"))
            FocusPouchHostSmokeProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.droppedItemFluid"))
            DroppedItemFluidHostSmokeProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.fireFocus")) FireFocusHostProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.wandAudit"))
            WandHostAuditProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.multiblock"))
            MultiblockHostProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.biomes"))
            BiomeHostSmokeProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.device"))
            DeviceHostSmokeProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.tooltip"))
            TooltipHostSmokeProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.api"))
            ApiHostSmokeProbe.install();
        else if (Boolean.getBoolean("mfcl.test.outer"))
            OuterTravelSmokeProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.crafting"))
            CraftingHostSmokeProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.scanner"))
            ScannerHostSmokeProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.book"))
            BookHostSmokeProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.logic"))
            LogicHostSmokeProbe.install(bridge);
        else if (Boolean.getBoolean("mfcl.test.content"))
            ContentHostSmokeProbe.install(bridge);
    }
}
