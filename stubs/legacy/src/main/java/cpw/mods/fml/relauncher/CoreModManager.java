// Stand-in for Forge 1.7.10's CoreModManager: loads core plugins as tweakers and keeps the access transformers they name.
package cpw.mods.fml.relauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.launchwrapper.ITweaker;
import net.minecraft.launchwrapper.LaunchClassLoader;

public class CoreModManager {
    static File mcDir;
    private static boolean deobfuscatedEnvironment;
    private static List<ITweaker> loadPlugins = new ArrayList<ITweaker>();
    private static List<String> accessTransformers = new ArrayList<String>();

    /** Wraps one core plugin; the plugin registers itself when injected. */
    private static final class PluginWrapper implements ITweaker {
        private final String name;
        private final Object plugin;

        PluginWrapper(String name, Object plugin) {
            this.name = name;
            this.plugin = plugin;
        }

        @Override public void injectIntoClassLoader(LaunchClassLoader classLoader) {
            if (plugin instanceof ITweaker) ((ITweaker) plugin).injectIntoClassLoader(classLoader);
        }
    }

    /** Returns null when the plugin class cannot be loaded or created. */
    private static ITweaker loadCoreMod(LaunchClassLoader classLoader, String className, File location) {
        try {
            Object plugin = classLoader.loadClass(className).getConstructor().newInstance();
            String name = className.substring(className.lastIndexOf('.') + 1);
            ITweaker wrapper = new PluginWrapper(name, plugin);
            loadPlugins.add(wrapper);
            return wrapper;
        } catch (Exception | LinkageError failure) {
            return null;
        }
    }

    private static void sortCoreMods() {
        loadPlugins.sort(Comparator.comparing((ITweaker wrapper) -> ((PluginWrapper) wrapper).name));
    }
}
