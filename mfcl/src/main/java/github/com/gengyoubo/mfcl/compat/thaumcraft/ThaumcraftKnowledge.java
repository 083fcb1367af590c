/*
 * Keeps per-player Thaumcraft 4 knowledge alive through the LegacyPlayerState hooks. save and load
 * both route to nbt. On load, nbt first clears the player's entry in each proxy map whose section
 * key is in the tag. It then runs ResearchManager's save or load NBT methods for research, aspects
 * and scans, copies four warp counters between the tag and PlayerKnowledge, and on load
 * re-completes all auto-unlock research. initialize loads stored data only for players not yet
 * known, then completes auto-unlock research; enter goes to a ServerScoped holder, and synchronize
 * goes to ThaumcraftScanner.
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

final class ThaumcraftKnowledge implements LegacyPlayerState.Hooks {
    static final String ID = "thaumcraft4:knowledge";

    /**
     * Pairs of NBT key and proxy getter; each getter returns a map keyed by player name that nbt
     * clears on load.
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
        Constructor<?> constructor = loader.loadClass("thaumcraft.common.lib.research.PlayerKnowledge")
            .getConstructor();
        // Gives ServerScoped the proxy lookup, the proxy's playerKnowledge field, and the
        // no-argument PlayerKnowledge constructor as a factory.
        server = new LegacyPlayerState.ServerScoped(
            () -> ThaumcraftReflection.proxy(loader),
            loader.loadClass("thaumcraft.common.CommonProxy").getField("playerKnowledge"),
            constructor::newInstance);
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

    private void nbt(Object player, Object nbt, boolean save) throws Exception {
        // Only maps whose key is in the tag are cleared, so sections missing from the tag keep
        // their current entries.
        if (!save) {
            Object proxy = ThaumcraftReflection.proxy(loader);
            String name = LegacyObjects.playerName(player);
            Method has = nbt.getClass().getMethod("func_74764_b", String.class);
            for (String[] section : SECTIONS) {
                if ((Boolean) has.invoke(nbt, section[0])) {
                    ((Map) proxy.getClass().getMethod(section[1]).invoke(proxy)).remove(name);
                }
            }
        }
        Class<?> research = loader.loadClass("thaumcraft.common.lib.research.ResearchManager");
        Class<?> tag = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
        Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        // Builds names such as saveResearchNBT or loadScannedNBT and calls them statically in this
        // fixed order.
        for (String section : new String[]{"Research", "Aspect", "Scanned"}) {
            research.getMethod((save ? "save" : "load") + section + "NBT", tag, playerType)
                .invoke(null, nbt, player);
        }
        // Knowledge is fetched after the ResearchManager calls, so the warp values apply to the
        // current instance.
        Object knowledge = ThaumcraftReflection.proxy(loader).getClass()
            .getMethod("getPlayerKnowledge").invoke(ThaumcraftReflection.proxy(loader));
        String playerName = LegacyObjects.playerName(player);
        for (String[] warp : new String[][]{
            {"Thaumcraft.eldritch", "WarpPerm"},
            {"Thaumcraft.eldritch.sticky", "WarpSticky"},
            {"Thaumcraft.eldritch.temp", "WarpTemp"},
            {"Thaumcraft.eldritch.counter", "WarpCounter"}
        }) {
            // Save writes each get<suffix> value under its key; load sets a value only when its
            // key is present, so missing warp keys keep their values.
            if (save) {
                tag.getMethod("func_74768_a", String.class, int.class).invoke(nbt, warp[0],
                    knowledge.getClass().getMethod("get" + warp[1], String.class).invoke(knowledge, playerName));
            } else if ((Boolean) tag.getMethod("func_74764_b", String.class).invoke(nbt, warp[0])) {
                knowledge.getClass().getMethod("set" + warp[1], String.class, int.class)
                    .invoke(knowledge, playerName,
                        tag.getMethod("func_74762_e", String.class).invoke(nbt, warp[0]));
            }
        }
        if (!save) {
            // After a load, auto-unlock research is completed again by player name through the
            // unsaved variant.
            Method complete = research.getMethod("completeResearchUnsaved", String.class, String.class);
            String name = LegacyObjects.playerName(player);
            for (Object key : autoUnlocked()) {
                complete.invoke(null, name, key);
            }
        }
    }

    @Override
    public void initialize(Object player) throws Exception {
        Class<?> playerClass = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Object proxy = ThaumcraftReflection.proxy(loader);
        Map<?, ?> known = (Map<?, ?>) proxy.getClass().getMethod("getKnownAspects").invoke(proxy);
        Class<?> research = loader.loadClass("thaumcraft.common.lib.research.ResearchManager");
        // Load player data only when the player has no known aspects entry yet.
        if (!known.containsKey(LegacyObjects.playerName(player))) {
            research.getMethod("loadPlayerData", playerClass, File.class, File.class, boolean.class)
                .invoke(null, player, null, null, false);
        }
        // completeResearch is invoked on the manager instance rather than statically.
        Object manager = proxy.getClass().getMethod("getResearchManager").invoke(proxy);
        Method complete = research.getMethod("completeResearch", playerClass, String.class);
        for (Object key : autoUnlocked()) {
            complete.invoke(manager, player, key);
        }
    }

    /**
     * Collects the key of every entry in every research category whose isAutoUnlock returns true;
     * the result is empty when there are none.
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
