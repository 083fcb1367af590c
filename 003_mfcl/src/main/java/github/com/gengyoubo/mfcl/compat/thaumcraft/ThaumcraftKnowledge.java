/*
 * Keeps Thaumcraft's per-player research data in step with MFCL's player-state hooks. ServerScoped
 * receives a proxy supplier, the CommonProxy.playerKnowledge field and a factory for new
 * PlayerKnowledge objects, and enter delegates to it for each world. Save and load both go through
 * nbt, which calls ResearchManager's Research, Aspect and Scanned NBT methods in that order; load
 * first clears each section the tag contains and finally reapplies auto-unlocked research.
 * initialize loads a player's data only when no known aspects are recorded for them, and
 * synchronize hands off to ThaumcraftScanner.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.bridge.LegacyPlayerState;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Saves, loads and synchronizes Thaumcraft's per-player research knowledge. */
final class ThaumcraftKnowledge implements LegacyPlayerState.Hooks {
    static final String ID = "thaumcraft4:knowledge";

    /**
     * Each row pairs an NBT key with the proxy getter whose map, keyed by player name, holds that
     * section. The table is used only on load, to clear entries.
     */
    private static final String[][] SECTIONS = {
            {"THAUMCRAFT.RESEARCH", "getCompletedResearch"},
            {"THAUMCRAFT.ASPECTS", "getKnownAspects"},
            {"THAUMCRAFT.SCAN.OBJECTS", "getScannedObjects"},
            {"THAUMCRAFT.SCAN.ENTITIES", "getScannedEntities"},
            {"THAUMCRAFT.SCAN.PHENOMENA", "getScannedPhenomena"}
    };

    private final ClassLoader loader;
    private final LegacyPlayerState.ServerScoped server;

    ThaumcraftKnowledge(ClassLoader loader) throws Exception {
        this.loader = loader;
        // The constructor is resolved once here, so the factory given to ServerScoped only calls
        // newInstance.
        Constructor<?> constructor = loader.loadClass("thaumcraft.common.lib.research.PlayerKnowledge")
                .getConstructor();
        server = new LegacyPlayerState.ServerScoped(() -> ThaumcraftReflection.proxy(loader),
                loader.loadClass("thaumcraft.common.CommonProxy").getField("playerKnowledge"),
                () -> constructor.newInstance());
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public AutoCloseable enter(Object world) throws Exception {
        return server.enter(world);
    }

    @Override
    public void save(Object player, Object nbt) throws Exception {
        nbt(player, nbt, true);
    }

    @Override
    public void load(Object player, Object nbt) throws Exception {
        nbt(player, nbt, false);
    }

    @Override
    public void synchronize(Object player) throws Exception {
        ThaumcraftScanner.synchronize(loader, player);
    }

    /**
     * With save set, all three sections are written into the tag. Otherwise present sections are
     * cleared, all three are read, and auto-unlocks are reapplied.
     */
    private void nbt(Object player, Object nbt, boolean save) throws Exception {
        if (!save) {
            // Forget the player's stored data for every section present in the tag
            // before loading it; sections absent from the tag are left untouched.
            Object proxy = ThaumcraftReflection.proxy(loader);
            String name = LegacyObjects.playerName(player);
            Method hasKey = nbt.getClass().getMethod("func_74764_b", String.class);
            for (String[] section : SECTIONS) {
                if ((Boolean) hasKey.invoke(nbt, section[0])) {
                    ((Map<?, ?>) proxy.getClass().getMethod(section[1]).invoke(proxy)).remove(name);
                }
            }
        }
        Class<?> manager = loader.loadClass("thaumcraft.common.lib.research.ResearchManager");
        Class<?> compound = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
        Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        for (String section : new String[]{"Research", "Aspect", "Scanned"}) {
            // The method name is built from the mode and the section: save with Research gives
            // saveResearchNBT, load with Scanned gives loadScannedNBT. Each is called statically
            // with (tag, player).
            manager.getMethod((save ? "save" : "load") + section + "NBT", compound, playerType)
                    .invoke(null, nbt, player);
        }
        if (!save) {
            // completeResearchUnsaved is static and takes the player name and the research key as
            // strings.
            Method unlock = manager.getMethod("completeResearchUnsaved", String.class, String.class);
            String name = LegacyObjects.playerName(player);
            // Re-add the auto-unlocked research after loading, without saving it.
            for (Object key : autoUnlocked()) {
                unlock.invoke(null, name, key);
            }
        }
    }

    @Override
    public void initialize(Object player) throws Exception {
        // Load the player's data when Thaumcraft has no known aspects for them yet.
        Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Object proxy = ThaumcraftReflection.proxy(loader);
        Map<?, ?> aspects = (Map<?, ?>) proxy.getClass().getMethod("getKnownAspects").invoke(proxy);
        Class<?> manager = loader.loadClass("thaumcraft.common.lib.research.ResearchManager");
        // Known aspects serve as the marker for already loaded data. loadPlayerData is passed null
        // for both File arguments and false for the flag.
        if (!aspects.containsKey(LegacyObjects.playerName(player))) {
            manager.getMethod("loadPlayerData", playerType, File.class, File.class, boolean.class)
                    .invoke(null, player, null, null, false);
        }

        // Complete every auto-unlocked research through the original research manager.
        Object manager2 = proxy.getClass().getMethod("getResearchManager").invoke(proxy);
        // Here completeResearch is invoked on the instance returned by getResearchManager, not
        // statically as in nbt.
        Method complete = manager.getMethod("completeResearch", playerType, String.class);
        for (Object key : autoUnlocked()) {
            complete.invoke(manager2, player, key);
        }
    }

    /**
     * Walks every research entry of every category in ResearchCategories.researchCategories and
     * collects the key of each entry whose isAutoUnlock is true. The list is rebuilt on every call
     * and is empty when there are no categories.
     */
    private List<Object> autoUnlocked() throws Exception {
        ArrayList<Object> keys = new ArrayList<>();
        Map<?, ?> categories = (Map<?, ?>) loader.loadClass("thaumcraft.api.research.ResearchCategories")
                .getField("researchCategories").get(null);
        for (Object category : categories.values()) {
            for (Object entry : ((Map<?, ?>) category.getClass().getField("research").get(category)).values()) {
                if ((Boolean) entry.getClass().getMethod("isAutoUnlock").invoke(entry)) {
                    keys.add(entry.getClass().getField("key").get(entry));
                }
            }
        }
        return keys;
    }
}
