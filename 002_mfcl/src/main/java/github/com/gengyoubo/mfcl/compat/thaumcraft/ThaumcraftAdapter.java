/*
 * Hooks a legacy mod, selected by the "Thaumcraft" mod id, into the host. beforeBoot registers
 * bytecode adapters. initialize stores the services, registers two enchantments and four biomes
 * through reflection on the legacy loader, and installs the enchantment, tool, dimension and
 * crossbow helpers. It also registers two predicted containers, a server packet filter, a
 * player-state hook and a scanner. installClient depends on the services field that initialize
 * stores, so initialize must run first; installClient then adds client helpers and fills in
 * missing legacy notification objects.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.bridge.LegacyDeviceContainers;
import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.util.Map;
import java.util.Set;

public final class ThaumcraftAdapter implements LegacyModAdapter {
    /**
     * Set only by initialize. installClient and initializeNotifications read it, so calling them
     * first would use null.
     */
    private LegacyServices services;

    @Override public String id() {
        return "thaumcraft4";
    }

    @Override public boolean supports(Set<String> loadedModIds) {
        return loadedModIds.contains("Thaumcraft");
    }

    @Override public void beforeBoot(ClassLoader legacyLoader) throws Exception {
        LegacyModAdapter.registerBytecodeAdapters(legacyLoader,
            "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftBiomeAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftDamageSourceAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftPrimalArrowAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftDoorAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftBoreAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftFocusPouchAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftHoverHarnessContainerAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftHoverHarnessAdapter",
            "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftPortalAdapter");
    }

    @Override public Map<String, Object> initialize(LegacyServices services) throws Exception {
        this.services = services;
        // Adds one translation entry for the zh_cn locale, keyed by a legacy item name.
        services.items().supplement("zh_cn", Map.of("item.ItemResource.18.name", "\u91d1\u5e01"));
        Class<?> worldGenerator = services.loader().loadClass(
            "thaumcraft.common.lib.world.ThaumcraftWorldGenerator");
        Class<?> config = services.loader().loadClass("thaumcraft.common.config.Config");
        // The enchantment objects are held in static fields of the legacy config class, hence
        // get(null).
        services.enchantments().register("thaumcraft:repair",
            config.getField("enchRepair").get(null));
        services.enchantments().register("thaumcraft:haste",
            config.getField("enchHaste").get(null));
        ThaumcraftEnchantments.install(services);
        ThaumcraftElementalTools.install(services);
        // Each row holds a host biome id, the static world-generator field holding the biome, and
        // an optional config field for its weight. A null weight field registers weight 0, as in
        // the last two rows.
        for (String[] value : new String[][]{
            {"thaumcraft:magical_forest", "biomeMagicalForest", "biomeMagicalForestWeight"},
            {"thaumcraft:tainted_land", "biomeTaint", "biomeTaintWeight"},
            {"thaumcraft:eerie", "biomeEerie", null},
            {"thaumcraft:eldritch", "biomeEldritchLands", null}}) {
            services.biomes().register(value[0], worldGenerator.getField(value[1]).get(null),
                value[2] == null ? 0 : config.getField(value[2]).getInt(null));
        }
        ThaumcraftOuterLands.install(services);
        LegacyDeviceContainers.registerPredictedContainer(services.loader(),
            "thaumcraft.common.container.ContainerFocusPouch");
        LegacyDeviceContainers.registerPredictedContainer(services.loader(),
            "thaumcraft.common.container.ContainerHoverHarness");
        // Server-bound packets pass through ThaumcraftDevicePackets.prepare, which returns false
        // for packet classes it does not recognise.
        LegacyPackets.allowServer(services.loader(), ThaumcraftDevicePackets::prepare);
        services.playerState().register(new ThaumcraftKnowledge(services.loader()));
        services.scanners().register(new ThaumcraftScanner(services.loader()));
        ThaumcraftCrossbow.install(services);
        // Added straight to the Forge event bus, not wrapped in withHostContext like the listeners
        // that ThaumcraftEnchantments and ThaumcraftElementalTools add.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
            ThaumcraftResearchCommand::register);
        // The hook, scanner and dimension ids here are fixed strings, not values returned by the
        // registrations above.
        return Map.of("status", "READY",
            "playerStateHooks", "thaumcraft4:knowledge",
            "heldScanners", "thaumcraft4:thaumometer",
            "dimensions", "thaumcraft:outer_lands");
    }

    @Override public void installClient() {
        ThaumcraftWandControls.install(services);
        ThaumcraftDynamicItems.install(services);
        ThaumcraftGoggles.install(services);
        ThaumcraftParticles.install(services);
        ThaumcraftProspecting.install(services);
        // Any failure while building the notification objects is rethrown unchecked, so client
        // setup stops instead of going on without them.
        try {
            services.items().inLegacy(() -> {
                initializeNotifications();
                return null;
            });
        } catch (Exception error) {
            throw new IllegalStateException("Cannot initialize original TC4 GUI notifications", error);
        }
    }

    // Creates the legacy render handler, notification handler and research popup if they are missing.
    private void initializeNotifications() throws Exception {
        var loader = services.loader();
        Class<?> thaumcraft = loader.loadClass("thaumcraft.common.Thaumcraft");
        // The render handler lives on the mod's static instance object. A new one is built and
        // stored only when the field is null, so an existing handler is reused.
        Object holder = thaumcraft.getField("instance").get(null);
        java.lang.reflect.Field renderField = thaumcraft.getField("renderEventHandler");
        Object renderer = renderField.get(holder);
        if (renderer == null) {
            renderer = loader.loadClass("thaumcraft.client.lib.RenderEventHandler")
                .getConstructor().newInstance();
            renderField.set(holder, renderer);
        }
        // notifyHandler is looked up on the renderer's runtime class, so this works whether the
        // renderer was just created or already present.
        java.lang.reflect.Field notifyField = renderer.getClass().getField("notifyHandler");
        if (notifyField.get(renderer) == null)
            notifyField.set(renderer, loader.loadClass("thaumcraft.client.lib.REHNotifyHandler")
                .getConstructor().newInstance());
        java.lang.reflect.Field popupField = loader.loadClass(
            "thaumcraft.client.lib.ClientTickEventsFML").getField("researchPopup");
        // The popup is a static field. When it is empty, it is constructed with the result of the
        // static method func_71410_x as its only argument.
        if (popupField.get(null) == null) {
            Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft");
            popupField.set(null, loader.loadClass("thaumcraft.client.gui.GuiResearchPopup")
                .getConstructor(minecraft).newInstance(minecraft.getMethod("func_71410_x").invoke(null)));
        }
    }
}
