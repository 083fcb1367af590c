/*
 * Hooks the legacy Thaumcraft mod into MFCL's bridge when the mod set contains "Thaumcraft".
 * beforeBoot registers five bytecode adapter class names against the loader. initialize stores the
 * services it is given, then registers biomes, server packets, player state, a scanner, crossbow
 * handling and a command listener, and returns a status map. installClient reads the stored
 * services, so initialize must run first; otherwise services is still null there. The client
 * notification objects are created inside the items service's legacy context, and only those the
 * mod left null are created.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.MinecraftForge;

public final class ThaumcraftAdapter implements LegacyModAdapter {
    /**
     * Set by initialize and read later by installClient and initializeNotifications; null until
     * initialize has run.
     */
    private LegacyServices services;

    @Override
    public String id() {
        return "thaumcraft4";
    }

    @Override
    public boolean supports(Set<String> mods) {
        return mods.contains("Thaumcraft");
    }

    @Override
    public void beforeBoot(ClassLoader loader) throws Exception {
        LegacyModAdapter.registerBytecodeAdapters(loader,
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftBiomeAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftDamageSourceAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftPrimalArrowAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftDoorAdapter",
                "github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftPortalAdapter");
    }

    @Override
    public Map<String, Object> initialize(LegacyServices services) throws Exception {
        this.services = services;
        // Supplies one zh_cn entry for a single item name key through the items service; no other
        // locale is touched here.
        services.items().supplement("zh_cn", Map.of("item.ItemResource.18.name", "\u91d1\u5e01"));
        ClassLoader loader = services.loader();
        Class<?> worldGenerator = loader.loadClass("thaumcraft.common.lib.world.ThaumcraftWorldGenerator");
        Class<?> config = loader.loadClass("thaumcraft.common.config.Config");
        // Each row holds the registry key, the static field on ThaumcraftWorldGenerator that holds
        // the biome object, and the Config int field that gives its weight. A row with a null
        // weight field registers with weight 0: thaumcraft:eerie gets 0, while the magical forest
        // uses the value of biomeMagicalForestWeight.
        for (String[] biome : new String[][]{
                {"thaumcraft:magical_forest", "biomeMagicalForest", "biomeMagicalForestWeight"},
                {"thaumcraft:tainted_land", "biomeTaint", "biomeTaintWeight"},
                {"thaumcraft:eerie", "biomeEerie", null},
                {"thaumcraft:eldritch", "biomeEldritchLands", null}}) {
            // Both lookups read public static fields. A missing field throws NoSuchFieldException,
            // which escapes initialize and stops the remaining registrations.
            Object definition = worldGenerator.getField(biome[1]).get(null);
            int weight = biome[2] == null ? 0 : config.getField(biome[2]).getInt(null);
            services.biomes().register(biome[0], definition, weight);
        }
        // install returns early when the dimension is not registered, but initialization continues
        // either way, and the returned map still names HOST_KEY under dimensions.
        ThaumcraftOuterLands.install(services);
        LegacyPackets.allowServer(loader, ThaumcraftDevicePackets::prepare);
        services.playerState().register(new ThaumcraftKnowledge(loader));
        services.scanners().register(new ThaumcraftScanner(loader));
        ThaumcraftCrossbow.install(services);
        // The Forge bus takes the event type for this listener from the parameter of
        // ThaumcraftResearchCommand.register.
        MinecraftForge.EVENT_BUS.addListener(ThaumcraftResearchCommand::register);
        // Map.of rejects null values, so the ID and HOST_KEY constants placed here must be
        // non-null.
        return Map.of("status", "READY", "playerStateHooks", ThaumcraftKnowledge.ID,
                "heldScanners", "thaumcraft4:thaumometer", "dimensions", ThaumcraftOuterLands.HOST_KEY);
    }

    @Override
    public void installClient() {
        ThaumcraftWandControls.install(services);
        ThaumcraftDynamicItems.install(services);
        ThaumcraftGoggles.install(services);
        ThaumcraftParticles.install(services);
        try {
            // The supplier returns null because only its side effects matter. Any exception it
            // throws is rethrown below as an IllegalStateException.
            services.items().inLegacy(() -> {
                initializeNotifications();
                return null;
            });
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot initialize original TC4 GUI notifications", exception);
        }
    }

    /**
     * Fills in three lazily held client objects: the mod instance's renderEventHandler, that
     * handler's notifyHandler, and the static researchPopup of ClientTickEventsFML. Each is built
     * only while its field is null, so a repeated call leaves objects that already exist in place.
     */
    private void initializeNotifications() throws Exception {
        ClassLoader loader = services.loader();
        Class<?> thaumcraft = loader.loadClass("thaumcraft.common.Thaumcraft");
        Object mod = thaumcraft.getField("instance").get(null);
        Field eventHandlerField = thaumcraft.getField("renderEventHandler");
        Object eventHandler = eventHandlerField.get(mod);
        if (eventHandler == null) {
            Class<?> renderHandler = loader.loadClass("thaumcraft.client.lib.RenderEventHandler");
            eventHandler = renderHandler.getConstructor().newInstance();
            eventHandlerField.set(mod, eventHandler);
        }
        // The field is looked up on the handler's runtime class, which may be whatever object the
        // mod already stored rather than a fresh RenderEventHandler.
        Field notifyField = eventHandler.getClass().getField("notifyHandler");
        if (notifyField.get(eventHandler) == null) {
            Class<?> notifyHandler = loader.loadClass("thaumcraft.client.lib.REHNotifyHandler");
            notifyField.set(eventHandler, notifyHandler.getConstructor().newInstance());
        }
        Class<?> tickHandler = loader.loadClass("thaumcraft.client.lib.ClientTickEventsFML");
        Field popupField = tickHandler.getField("researchPopup");
        if (popupField.get(null) == null) {
            Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft");
            Class<?> popup = loader.loadClass("thaumcraft.client.gui.GuiResearchPopup");
            // The popup's constructor takes a Minecraft object, and the value returned by the
            // static func_71410_x method is passed to it.
            popupField.set(null, popup.getConstructor(minecraft)
                    .newInstance(minecraft.getMethod("func_71410_x").invoke(null)));
        }
    }
}
