/*
 * Wires Thaumcraft 4 into the host in three phases: beforeBoot, then initialize, then
 * installClient. beforeBoot hands bytecode adapter class names over with the legacy class loader.
 * initialize registers translations, enchantments, potions, screen filters, biomes, containers,
 * packets, player state, scanners and several install helpers. installClient adds client-side
 * features. initialize stores the LegacyServices it receives in a field that installClient and
 * initializeNotifications read, so it must run before them. Legacy objects are mostly reached by
 * loading classes by name from services.loader() and reading public static fields by reflection,
 * so a missing class or field ends the phase with an exception.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.bridge.LegacyDeviceContainers;
import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.MinecraftForge;

/**
 * Compat adapter for Thaumcraft 4. It is chosen when the "Thaumcraft" mod is loaded, and registers
 * content, hooks and client features from the legacy loader by reflection.
 */
public final class ThaumcraftAdapter implements LegacyModAdapter {
    /**
     * zh_cn entries passed to override rather than supplement. The three entity-name values keep
     * the %1$s and %2$s placeholders for whatever formats them later.
     */
    public static final Map<String, String> CHINESE_ENTITY_NAMES = Map.of(
            "entity.Thaumcraft.CultistLeader.name", "血腥主教 %1$s，%2$s",
            "entity.Thaumcraft.EldritchWarden.name", "远古守卫 %1$s，%2$s",
            "entity.Thaumcraft.EldritchGolem.name", "%1$s远古构装体",
            "mfcl.thaumcraft.egg.CultistLeader", "血腥主教",
            "mfcl.thaumcraft.egg.EldritchWarden", "远古守卫",
            "mfcl.thaumcraft.egg.EldritchGolem", "远古构装体");
    /**
     * English names for the three mfcl egg keys, passed to supplement rather than override.
     */
    public static final Map<String, String> ENGLISH_EGG_NAMES = Map.of(
            "mfcl.thaumcraft.egg.CultistLeader", "Crimson Praetor",
            "mfcl.thaumcraft.egg.EldritchWarden", "Eldritch Warden",
            "mfcl.thaumcraft.egg.EldritchGolem", "Eldritch Construct");

    /**
     * Null until initialize assigns it. The client phase and initializeNotifications dereference
     * it without a check.
     */
    private LegacyServices services;

    @Override
    public String id() {
        return "thaumcraft4";
    }

    @Override
    public boolean supports(Set<String> loadedMods) {
        return loadedMods.contains("Thaumcraft");
    }

    @Override
    public void beforeBoot(ClassLoader legacy) throws Exception {
        // These are plain strings passed alongside the legacy loader rather than class literals,
        // so the compiler does not check that any of them exist.
        LegacyModAdapter.registerBytecodeAdapters(
                legacy,
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftNoteAspectsAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftBiomeAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftWarpAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftDamageSourceAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftPrimalArrowAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftDoorAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftBoreAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftFocusPouchAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftHoverHarnessContainerAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftHoverHarnessAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftPortalAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftTrunkInventoryAdapter");
    }

    @Override
    public Map<String, Object> initialize(LegacyServices services) throws Exception {
        this.services = services;
        // Runs before every override and supplement call below, all of which go to the same
        // items() service.
        services.items().initializeContext(
                services.gameDirectory(),
                List.of("assets/thaumcraft/lang/en_US.lang"));
        services.items().override("zh_cn", CHINESE_ENTITY_NAMES);
        services.items().supplement("en_us", ENGLISH_EGG_NAMES);
        services.items().supplement("zh_cn", Map.of(
                "item.ItemResource.18.name", "金币",
                "tile.blockMagicalLog.silverwoodknot.name", "银树树瘤"));
        services.items().supplement("en_us", Map.of(
                "tile.blockMagicalLog.silverwoodknot.name", "Silverwood Knot"));
        ClassLoader legacy = services.loader();
        Class<?> worldGenerator = legacy.loadClass("thaumcraft.common.lib.world.ThaumcraftWorldGenerator");
        Class<?> config = legacy.loadClass("thaumcraft.common.config.Config");
        // enchRepair and enchHaste are static fields, hence get(null). Their values are registered
        // under fixed thaumcraft ids.
        services.enchantments().register("thaumcraft:repair", config.getField("enchRepair").get(null));
        services.enchantments().register("thaumcraft:haste", config.getField("enchHaste").get(null));
        // Each row is {id suffix, class name}. The id is "thaumcraft:" plus the suffix, and the
        // value is that class's static instance field, so "warpward" registers thaumcraft:warpward
        // from PotionWarpWard.instance. All nine share one icon texture.
        for (String[] potion : new String[][] {
                {"fluxtaint", "thaumcraft.api.potions.PotionFluxTaint"},
                {"visexhaust", "thaumcraft.api.potions.PotionVisExhaust"},
                {"blurredvision", "thaumcraft.common.lib.potions.PotionBlurredVision"},
                {"deathgaze", "thaumcraft.common.lib.potions.PotionDeathGaze"},
                {"infvisexhaust", "thaumcraft.common.lib.potions.PotionInfectiousVisExhaust"},
                {"sunscorned", "thaumcraft.common.lib.potions.PotionSunScorned"},
                {"thaumarhia", "thaumcraft.common.lib.potions.PotionThaumarhia"},
                {"unhunger", "thaumcraft.common.lib.potions.PotionUnnaturalHunger"},
                {"warpward", "thaumcraft.common.lib.potions.PotionWarpWard"}
        }) {
            services.potions().register(
                    "thaumcraft:" + potion[0],
                    legacy.loadClass(potion[1]).getField("instance").get(null),
                    "thaumcraft:textures/misc/potions.png");
        }
        ThaumcraftPotionEvents.install(services);
        // Each key reuses a potion id registered just above. The second column names the shader
        // file, so deathgaze maps thaumcraft:deathgaze to
        // minecraft:shaders/post/desaturatetc.json.
        for (String[] shader : new String[][] {
                {"deathgaze", "desaturatetc"},
                {"blurredvision", "blurtc"},
                {"unhunger", "hunger"},
                {"sunscorned", "sunscorned"}
        }) {
            services.potions().registerScreenFilter(
                    "thaumcraft:" + shader[0],
                    "minecraft:shaders/post/" + shader[1] + ".json");
        }

        ThaumcraftEnchantments.install(services);
        ThaumcraftElementalTools.install(services);
        // Rows are {biome id, static field of ThaumcraftWorldGenerator, Config weight field or
        // null}. A null third column registers weight 0, as for eerie and eldritch. The other two
        // read their int weight from Config.
        for (String[] biome : new String[][] {
                {"thaumcraft:magical_forest", "biomeMagicalForest", "biomeMagicalForestWeight"},
                {"thaumcraft:tainted_land", "biomeTaint", "biomeTaintWeight"},
                {"thaumcraft:eerie", "biomeEerie", null},
                {"thaumcraft:eldritch", "biomeEldritchLands", null}
        }) {
            services.biomes().register(
                    biome[0], worldGenerator.getField(biome[1]).get(null),
                    biome[2] == null ? 0 : config.getField(biome[2]).getInt(null));
        }
        ThaumcraftOuterLands.install(services);
        LegacyDeviceContainers.registerPredictedContainer(legacy, "thaumcraft.common.container.ContainerFocusPouch");
        LegacyDeviceContainers.registerPredictedContainer(legacy, "thaumcraft.common.container.ContainerHoverHarness");
        // For ContainerArcaneWorkbench, the listener calls the container's
        // func_75130_a(IInventory) with the value of the container's own declared tileEntity
        // field, fetched through LegacyObjects.declared. getMethod only finds that method if it is
        // public.
        LegacyDeviceContainers.registerPlayerEffectsListener(
                legacy,
                "thaumcraft.common.container.ContainerArcaneWorkbench",
                (container, player) -> container.getClass().getMethod(
                        "func_75130_a",
                        legacy.loadClass("net.minecraft.inventory.IInventory"))
                        .invoke(container, LegacyObjects.declared(container, "tileEntity")));
        // Server packets are allowed with ThaumcraftDevicePackets::prepare supplied as the
        // callback.
        LegacyPackets.allowServer(
                legacy,
                ThaumcraftDevicePackets::prepare);
        services.playerState().register(new ThaumcraftKnowledge(legacy));
        services.scanners().register(new ThaumcraftScanner(legacy));

        ThaumcraftCrossbow.install(services);
        ThaumcraftBucketInteraction.install(services);

        // Only subscribes the method reference. It runs later, whenever the event type in its
        // signature is posted on the Forge bus.
        MinecraftForge.EVENT_BUS.addListener(ThaumcraftResearchCommand::register);
        // Returned to the caller as a status summary. The hook, scanner and dimension names here
        // are fixed strings.
        return Map.of(
                "status", "READY",
                "playerStateHooks", "thaumcraft4:knowledge",
                "heldScanners", "thaumcraft4:thaumometer",
                "dimensions", "thaumcraft:outer_lands");
    }

    @Override
    public void installClient() {
        // Checked failures are rethrown as IllegalStateException. If warp visuals fail, none of
        // the install calls after it run.
        try {
            ThaumcraftWarpVisuals.install(services);
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot install original warp feedback", failure);
        }
        ThaumcraftWandControls.install(services);
        ThaumcraftWandHud.install(services);
        ThaumcraftDynamicItems.install(services);
        ThaumcraftGoggles.install(services);
        ThaumcraftParticles.install(services);
        ThaumcraftProspecting.install(services);
        try {
            // initializeNotifications runs inside items().inLegacy. The lambda returns null only
            // because it has to yield a value.
            services.items().inLegacy(() -> {
                initializeNotifications();
                return null;
            });
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot initialize original TC4 GUI notifications", failure);
        }
    }

    /**
     * Creates three client objects, each only while it is still null: the mod instance's
     * renderEventHandler, that handler's notifyHandler, and the static researchPopup of
     * ClientTickEventsFML. Existing objects are left in place, so a second call replaces nothing.
     * The renderer must exist first, because notifyHandler is looked up on the renderer's runtime
     * class.
     */
    private void initializeNotifications() throws Exception {
        ClassLoader legacy = services.loader();
        Class<?> thaumcraft = legacy.loadClass("thaumcraft.common.Thaumcraft");
        Object mod = thaumcraft.getField("instance").get(null);
        Field renderHandler = thaumcraft.getField("renderEventHandler");
        Object renderer = renderHandler.get(mod);
        if (renderer == null) {
            renderer = legacy.loadClass("thaumcraft.client.lib.RenderEventHandler")
                    .getConstructor().newInstance();
            renderHandler.set(mod, renderer);
        }
        Field notifier = renderer.getClass().getField("notifyHandler");
        if (notifier.get(renderer) == null) {
            notifier.set(renderer, legacy.loadClass("thaumcraft.client.lib.REHNotifyHandler")
                    .getConstructor().newInstance());
        }
        Field popup = legacy.loadClass("thaumcraft.client.lib.ClientTickEventsFML")
                .getField("researchPopup");
        if (popup.get(null) == null) {
            Class<?> minecraft = legacy.loadClass("net.minecraft.client.Minecraft");
            // GuiResearchPopup is constructed with the object returned by Minecraft's static
            // func_71410_x. The constructor is looked up by that exact parameter type.
            popup.set(null, legacy.loadClass("thaumcraft.client.gui.GuiResearchPopup")
                    .getConstructor(minecraft)
                    .newInstance(minecraft.getMethod("func_71410_x").invoke(null)));
        }
    }
}
