// Stand-in for Forge 1.7.10's Loader: builds the injected mod containers and steps them through the loading stages.
package cpw.mods.fml.common;

import cpw.mods.fml.relauncher.FMLInjectionData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.launchwrapper.Launch;

/**
 * Only the class names injected through FMLInjectionData are constructed; Forge's Loader also
 * discovers and constructs mods found in the mods directory and on the class path.
 */
public class Loader {
    private static Loader instance;
    private static Object[] injectedData;
    private final List<ModContainer> mods = new ArrayList<ModContainer>();
    private String stage = "NOINIT";

    public static void injectData(Object... data) {
        injectedData = data;
    }

    public static synchronized Loader instance() {
        if (instance == null) instance = new Loader();
        return instance;
    }

    /** Constructs each container class named in FMLInjectionData.containers through the launch loader. */
    public void loadMods() {
        if (injectedData == null) throw new IllegalStateException("Loader data was not injected");
        mods.clear();
        for (String container : FMLInjectionData.containers) {
            try {
                mods.add((ModContainer) Class.forName(container, true, Launch.classLoader)
                        .getConstructor().newInstance());
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot construct mod container " + container, failure);
            }
        }
        stage = "CONSTRUCTING";
    }

    public void preinitializeMods() {
        advance("CONSTRUCTING", "PREINITIALIZATION");
    }

    public void initializeMods() {
        advance("PREINITIALIZATION", "AVAILABLE");
    }

    public List<ModContainer> getActiveModList() {
        return Collections.unmodifiableList(mods);
    }

    private void advance(String from, String to) {
        if (!stage.equals(from)) throw new IllegalStateException("Loader is in " + stage + ", not " + from);
        stage = to;
    }
}
