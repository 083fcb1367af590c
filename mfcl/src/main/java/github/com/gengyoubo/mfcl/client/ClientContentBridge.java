/*
 * Sets up the client side of the mod bridge when install runs. It adds a one-shot Forge tick
 * listener that writes a startup metric once the title screen is showing. It then installs the
 * always-on legacy client modules and a set of flag-gated test probes, and adds mod-bus listeners
 * for renderers, baked-model wrapping, menu screens, fluid render layers, item properties and item
 * and block tints. Last, a prioritized chain installs at most one more probe. Every listener
 * shares the same ModernContentBridge instance, and the mod-bus listeners only act on events
 * posted after install has added them.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.LegacyStartupMetrics;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;
import github.com.gengyoubo.mfcl.content.SplitRegistrySmokeProbe;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side wiring: listeners, renderers, model wrappers, item properties and tints. Test probes
 * are chosen by system properties.
 */
public final class ClientContentBridge {
    /**
     * The private constructor blocks instantiation, so the class serves only as a holder for the
     * static install entry point.
     */
    private ClientContentBridge() {}

    /**
     * Each call registers a new set of listeners with its own AtomicBoolean. Calling it twice
     * would duplicate every registration and could write the startup metric twice.
     */
    public static void install(ModernContentBridge content,
                               IEventBus modEvents) {
        // The startup metric is written at most once. compareAndSet keeps a second tick from
        // writing again even if two ticks pass the get check.
        var reportedStartup = new AtomicBoolean();
        // This listener goes on the global Forge bus, not on modEvents, and runs on every client
        // tick for the rest of the session. Once the flag is set, the get check short-circuits
        // before any Minecraft calls.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            // Fires only at the end of a tick, with TitleScreen open and m_91265_() returning
            // null.
            if (event.phase == TickEvent.Phase.END && !reportedStartup.get()
                    && Minecraft.m_91087_().f_91080_ instanceof TitleScreen
                    && Minecraft.m_91087_().m_91265_() == null
                    && reportedStartup.compareAndSet(false, true)) {
                // The metric is written under the game directory that content.services() reports,
                // with the label "title-screen".
                LegacyStartupMetrics.write(
                        content.services().gameDirectory(), "title-screen");
            }
        });
        // These three modules install unconditionally, before any test probe. Only the wings
        // module also gets the mod event bus.
        ClientLegacyAudio.install(content.services());
        ClientLegacyChat.install(content.services());
        ExtraUtilitiesWings.install(content, modEvents);
        // Boolean.getBoolean reads a JVM system property and returns true only for the value
        // "true", ignoring case. An absent property or any other value counts as false, so
        // -Dmfcl.test.generator=true enables this probe. The checks down to splitRegistry are
        // independent, so several probes can be installed together.
        if (Boolean.getBoolean("mfcl.test.generator")) {
            GeneratorHostSmokeProbe.install(content);
        }
        if (Boolean.getBoolean("mfcl.test.filing")) {
            FilingCabinetHostSmokeProbe.install(content);
        }
        if (Boolean.getBoolean("mfcl.test.guiSync")) {
            GuiInventorySyncHostSmokeProbe.install(content);
        }
        if (Boolean.getBoolean("mfcl.test.mekanismEnergy")) {
            MekanismEnergyHostSmokeProbe.install(content);
        }
        if (Boolean.getBoolean("mfcl.test.deepDark")) {
            DeepDarkHostSmokeProbe.install(content);
        }
        if (Boolean.getBoolean("mfcl.test.itemAudit")) {
            github.com.gengyoubo.mfcl.client.ItemUseHostAudit.install(content);
        }
        if (Boolean.getBoolean("mfcl.test.recipeItems")) {
            RecipeItemHostSmokeProbe.install(content);
        }
        // The exit-at-title probe is skipped whenever neiUiSmoke is also set.
        if (Boolean.getBoolean("mfcl.test.exitAtTitleScreen")
                && !Boolean.getBoolean("mfcl.test.neiUiSmoke")) {
            ClientStartupSmokeProbe.install(content);
        }
        // The next five installs are unconditional and run after the independent probes above.
        LegacyScanNotifications.install(content);
        LegacyItemTooltips.install(content);
        ModernRecipeProjection.install(content.services().items());
        LegacyEffects.install(content);
        LegacyPotionPostEffects.install(content, modEvents);
        // The probe checks are interleaved with module installs, so this probe is installed after
        // the legacy effect modules rather than with the other independent probes.
        if (Boolean.getBoolean("mfcl.test.splitRegistry")) {
            SplitRegistrySmokeProbe.install(content);
        }

        // The block entity renderer factory ignores its context. Both entity types share
        // LegacyHostedEntityRenderer, which receives the context and the content bridge.
        modEvents.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerBlockEntityRenderer(
                    content.tileType(), context -> new LegacyBlockEntityRenderer(content));
            event.registerEntityRenderer(
                    content.legacyEntityType(),
                    context -> new LegacyHostedEntityRenderer(context, content));
            event.registerEntityRenderer(
                    content.oldBrainyZombieType(),
                    context -> new LegacyHostedEntityRenderer(context, content));
        });
        // Only existing model locations are wrapped, through computeIfPresent. States whose
        // metadata the legacy renderer does not support keep their original model.
        modEvents.addListener((ModelEvent.ModifyBakingResult event) -> {
            // Each declared block key must map to a block in content.blocks(), because the result
            // of get is dereferenced without a check.
            for (var declaration : content.declarations().blocks()) {
                // States are handled one by one because each state can carry a different METADATA
                // value and has its own model location.
                for (var state : content.blocks().get(declaration.key()).m_49965_().m_61056_()) {
                    var metadata = state.m_61143_(ModernContentBridge.METADATA);
                    if (!content.blockRendering().supports(declaration.key(), metadata)) continue;
                    // The location is built from the block's id and the state, so it must equal
                    // the key under which the baked model was stored. If it does not,
                    // computeIfPresent does nothing and the state keeps its model.
                    var location = BlockModelShaper
                            .m_110889_(ModernContentBridge.id(declaration.key()), state);
                    // The wrapper receives the original baked model along with the declaration key
                    // and metadata for this state.
                    event.getModels().computeIfPresent(
                            location,
                            (id, original) -> new LegacyBlockModel(
                                    original,
                                    content,
                                    declaration.key(),
                                    metadata));
                }
            }
        });
        // enqueueWork defers these registrations to run after the parallel setup stage, on the
        // main thread.
        modEvents.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> {
            // This binds the device menu type to LegacyDeviceScreen, so any menu of that type
            // opens this screen.
            MenuScreens.m_96206_(content.deviceMenuType(), LegacyDeviceScreen::new);
            for (var fluid : content.legacyFluids()) {
                // Every legacy fluid gets the same render layer, RenderType.m_110463_().
                ItemBlockRenderTypes.setRenderLayer(
                        fluid,
                        RenderType.m_110463_());
            }
            // The same declarations are walked twice. The first pass gives mfcl:metadata to every
            // host item, and the second adds mfcl:pull to only some of them, so an item can end up
            // with both properties.
            for (var declaration : content.declarations().items()) {
                for (var item : content.hostItems(declaration.key())) {
                    // Every host item gets mfcl:metadata, exposing the stack's metadata to model
                    // overrides.
                    ItemProperties.register(
                            item,
                            ResourceLocation.fromNamespaceAndPath(
                                    "mfcl", "metadata"),
                            (stack, level, entity, seed) -> ModernContentBridge.metadata(stack));
                }
            }
            for (var declaration : content.declarations().items()) {
                // The pull property is registered only for declarations that list pulls.
                if (declaration.pulls().isEmpty()) continue;
                for (var item : content.hostItems(declaration.key())) {
                    ItemProperties.register(
                            item,
                            ResourceLocation.fromNamespaceAndPath(
                                    "mfcl", "pull"),
                            (stack, level, entity, seed) -> entity != null
                                    && entity.m_6117_() && entity.m_21211_() == stack
                                    ? stack.m_41779_() - entity.m_21212_() : 0);
                }
            }
        }));
        // The handler reads content on every tint query, so colors reflect the stack's current
        // legacy state rather than values fixed at registration time.
        modEvents.addListener((RegisterColorHandlersEvent.Item event) -> {
            for (var declaration : content.declarations().items()) {
                // One tint handler per declaration, shared by all of that declaration's host
                // items.
                event.register((stack, index) -> {
                    try {
                        // A fresh snapshot is taken for each tint query, giving the legacy
                        // metadata and color lookup their input.
                        var legacy = content.renderSnapshot(stack);
                        // Tint index 0 of the magical leaves item is chosen by the metadata's low
                        // bit: 0x48B518 when clear, 0x8899AA when set. Every other case asks the
                        // legacy item color.
                        if ("Thaumcraft:blockMagicalLeaves".equals(declaration.blockKey()) && index == 0) {
                            // For example, metadata 5 (binary 101) has its low bit set and gives
                            // 0x8899AA, while metadata 4 (binary 100) gives 0x48B518.
                            return (legacy.metadata() & 1) == 0 ? 0x48B518 : 0x8899AA;
                        }
                        return content.services().items().itemColor(legacy, index);
                    } catch (Exception failure) {
                        throw new IllegalStateException(
                                "Cannot evaluate original item tint: " + declaration.key(),
                                failure);
                    }
                }, content.hostItems(declaration.key()).toArray(Item[]::new));
            }
        });
        modEvents.addListener((RegisterColorHandlersEvent.Block event) -> {
            // The leaves block is looked up by the same fixed key as the item tint. Here a missing
            // entry is tolerated rather than dereferenced.
            var leaves = content.blocks().get("Thaumcraft:blockMagicalLeaves");
            // Block tint is registered only when the leaves block exists.
            if (leaves == null) return;
            event.register((state, level, position, index) -> {
                // A set low bit wins before level or position is checked, so placed blocks with
                // that bit match the item's 0x8899AA.
                if ((state.m_61143_(ModernContentBridge.METADATA) & 1) != 0) {
                    return 0x8899AA;
                }
                // Without a level or position the clear-bit color is fixed; otherwise it follows
                // the biome.
                if (level == null || position == null) return 0x48B518;
                // When both level and position are present, the clear-bit color comes from
                // BiomeColors.m_108804_ at that position, so it can differ from the item's fixed
                // 0x48B518.
                return BiomeColors.m_108804_(level, position);
            }, leaves);
        });

        // Unlike the independent checks above, only the first matching property in this chain
        // installs its probe, so order sets precedence.
        if (Boolean.getBoolean("mfcl.test.grassFace")) {
            GrassFaceHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.potions")) {
            PotionHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.elementalTools")) {
            ElementalToolsHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.enchantments")) {
            EnchantmentHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.focusPouch")) {
            FocusPouchHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.droppedItemFluid")) {
            DroppedItemFluidHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.fireFocus")) {
            github.com.gengyoubo.mfcl.client.FireFocusHostProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.wandAudit")) {
            github.com.gengyoubo.mfcl.client.WandHostAuditProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.multiblock")) {
            github.com.gengyoubo.mfcl.client.MultiblockHostProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.biomes")) {
            github.com.gengyoubo.mfcl.client.BiomeHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.silverwood")) {
            github.com.gengyoubo.mfcl.client.SilverwoodHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.wandNode")) {
            WandNodeHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.trees")) {
            github.com.gengyoubo.mfcl.client.TreeHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.device")) {
            github.com.gengyoubo.mfcl.client.DeviceHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.tooltip")) {
            github.com.gengyoubo.mfcl.client.TooltipHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.api")) {
            // This is the only probe in the chain that takes no content argument.
            github.com.gengyoubo.mfcl.client.ApiHostSmokeProbe.install();
        } else if (Boolean.getBoolean("mfcl.test.outer")) {
            github.com.gengyoubo.mfcl.client.OuterTravelSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.crafting")) {
            github.com.gengyoubo.mfcl.client.CraftingHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.scanner")) {
            github.com.gengyoubo.mfcl.client.ScannerHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.book")) {
            github.com.gengyoubo.mfcl.client.BookHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.logic")) {
            LogicHostSmokeProbe.install(content);
        } else if (Boolean.getBoolean("mfcl.test.content")) {
            // This is the last and lowest-priority link. If both mfcl.test.grassFace and
            // mfcl.test.content are true, only the grass face probe is installed.
            github.com.gengyoubo.mfcl.client.ContentHostSmokeProbe.install(content);
        }
    }
}
