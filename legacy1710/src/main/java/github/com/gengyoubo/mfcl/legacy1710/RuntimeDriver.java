package github.com.gengyoubo.mfcl.legacy1710;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.IFMLSidedHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.ModContainer;
import cpw.mods.fml.relauncher.CoreModManager;
import cpw.mods.fml.relauncher.FMLInjectionData;
import cpw.mods.fml.relauncher.ModListHelper;
import cpw.mods.fml.relauncher.Side;

import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyLaunchLoader;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.minecraft.launchwrapper.ITweaker;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;

/**
 * Starts the embedded Forge 1710 loader without `Launch.main`.
 */
public final class RuntimeDriver {
    /** Boots the loader with no client initialization or icon registration step. */
    public Map<String, Object> boot(File gameDir, File forgeJar,
                                       List<File> mods) {
        return boot(gameDir, forgeJar, mods, new Runnable() {
            public void run() {}
        });
    }

    /** Boots the loader, running initializeClient once FML has begun loading. */
    public Map<String, Object> boot(File gameDir, File forgeJar,
                                       List<File> mods,
                                       Runnable initializeClient) {
        return boot(gameDir, forgeJar, mods, initializeClient, new Runnable() {
            public void run() {}
        });
    }

    /** Boots the loader, also running registerIcons before mod initialization. */
    public Map<String, Object> boot(File gameDir, File forgeJar,
                                       List<File> mods,
                                       Runnable initializeClient,
                                       Runnable registerIcons) {
        // LinkedHashMap keeps insertion order, so callers see completed and timingsMs first, then
        // the outcome keys.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        List<String> completed = new ArrayList<String>();
        result.put("completed", completed);
        // stage is reassigned at the start of each phase, so on failure it names the phase that
        // threw. Errors during the initial setup are reported as COREMODS.
        String stage = "COREMODS";
        Map<String, Double> timings = new LinkedHashMap<String, Double>();
        result.put("timingsMs", timings);
        long phaseStart = System.nanoTime();
        try {
            LaunchClassLoader loader = Launch.classLoader;
            //Reset the remapper's name maps.
            Class<?> remapper = loader.loadClass(
                    "cpw.mods.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper");
            // get(null) works because INSTANCE is static. The loop below swaps each of the four
            // maps on that singleton for an empty HashMap.
            Object mapper = remapper.getField("INSTANCE").get(null);
            for (String map : Arrays.asList("rawFieldMaps", "rawMethodMaps",
                    "fieldNameMaps", "methodNameMaps")) {
                Field field = remapper.getDeclaredField(map);
                field.setAccessible(true);
                field.set(mapper, new HashMap<Object, Object>());
            }
            set(CoreModManager.class, "mcDir", gameDir);
            set(CoreModManager.class, "deobfuscatedEnvironment",
                    Boolean.valueOf(true));
            set(CoreModManager.class, "loadPlugins", new ArrayList<Object>());
            // loadCoreMod is a private static method, so it is invoked with a null receiver. A
            // null return is treated as failure, both for the two root plugins and for any mod's
            // FMLCorePlugin.
            Method load = CoreModManager.class.getDeclaredMethod(
                    "loadCoreMod", LaunchClassLoader.class, String.class,
                    File.class);
            load.setAccessible(true);
            for (String plugin : Arrays.asList(
                    "cpw.mods.fml.relauncher.FMLCorePlugin",
                    "net.minecraftforge.classloading.FMLForgePlugin")) {
                if (load.invoke(null, loader, plugin, forgeJar) == null) {
                    throw new IllegalStateException("Missing root plugin " + plugin);
                }
            }
            // This class is resolved through CoreModManager's defining class loader, not through
            // loader.
            Class<?> outerAT = CoreModManager.class.getClassLoader().loadClass(
                    "cpw.mods.fml.common.asm.transformers.ModAccessTransformer");
            for (File mod : mods) {
                // Each jar is opened once for both the access-transformer scan and the manifest
                // lookup. It is closed in finally even when a plugin fails.
                JarFile jar = new JarFile(mod);
                try {
                    outerAT.getMethod("addJar", JarFile.class).invoke(null, jar);
                    Manifest manifest = jar.getManifest();
                    // A jar with no manifest, or no FMLCorePlugin attribute, contributes no core
                    // plugin and is only scanned by addJar.
                    String plugin = manifest == null ? null
                            : manifest.getMainAttributes().getValue("FMLCorePlugin");
                    if (plugin != null && load.invoke(null, loader, plugin, mod) == null) {
                        throw new IllegalStateException("Failed core plugin " + plugin);
                    }
                } finally { jar.close(); }
            }
            // sortCoreMods reorders loadPlugins before the list is read back and injected below.
            Method sort = CoreModManager.class.getDeclaredMethod("sortCoreMods");
            sort.setAccessible(true);
            sort.invoke(null);
            Field pluginsField = CoreModManager.class.getDeclaredField("loadPlugins");
            pluginsField.setAccessible(true);
            List<ITweaker> plugins = (List<ITweaker>) pluginsField.get(null);
            FMLInjectionData.containers.add("cpw.mods.fml.common.FMLContainer");
            FMLInjectionData.containers.add(
                    "net.minecraftforge.common.ForgeModContainer");
            // The sanity checker and Forge plugin classes are loaded through loader, so their
            // static location fields are set on the classes that loader defines.
            Class<?> checker = loader.loadClass(
                    "cpw.mods.fml.common.asm.FMLSanityChecker");
            set(checker, "fmlLocation", forgeJar);
            Class<?> forgePlugin = loader.loadClass(
                    "net.minecraftforge.classloading.FMLForgePlugin");
            set(forgePlugin, "forgeLocation", forgeJar);
            set(forgePlugin, "RUNTIME_DEOBF", Boolean.valueOf(false));
            for (ITweaker wrapper : plugins) {
                // Each plugin wrapper's private name field identifies it. getDeclaredField throws
                // if a wrapper class lacks that field, which aborts boot in COREMODS.
                Field name = wrapper.getClass().getDeclaredField("name");
                name.setAccessible(true);
                String n = (String) name.get(wrapper);
                if (n.equals("FMLCorePlugin") || n.equals("FMLForgePlugin")) {
                    continue;
                }
                //Only mod core plugins are injected; the root FML and Forge plugins are skipped.
                wrapper.injectIntoClassLoader(loader);
            }
            // LaunchClassLoader applies transformers in registration order. The order is: the
            // fixed FML/Forge list, FluidIdTransformer, the access transformers collected from
            // core plugins, and finally the three MFCL transformers.
            for (String transformer : Arrays.asList(
                    "cpw.mods.fml.common.asm.transformers.MarkerTransformer",
                    "cpw.mods.fml.common.asm.transformers.SideTransformer",
                    "cpw.mods.fml.common.asm.transformers.EventSubscriptionTransformer",
                    "cpw.mods.fml.common.asm.transformers.AccessTransformer",
                    "net.minecraftforge.transformers.ForgeAccessTransformer",
                    "cpw.mods.fml.common.asm.transformers.ModAccessTransformer",
                    "cpw.mods.fml.common.asm.transformers.ItemStackTransformer")) {
                loader.registerTransformer(transformer);
            }
            loader.registerTransformer(
                    "net.minecraftforge.classloading.FluidIdTransformer");
            Field ats = CoreModManager.class.getDeclaredField("accessTransformers");
            ats.setAccessible(true);
            for (Object transformer : (List<Object>) ats.get(null)) {
                loader.registerTransformer((String) transformer);
            }
            loader.registerTransformer(
                    "github.com.gengyoubo.mfcl.legacy1710.GuiCaptureTransformer");
            loader.registerTransformer(
                    "github.com.gengyoubo.mfcl.legacy1710" +
                            ".ThaumcraftResearchClipTransformer");
            loader.registerTransformer(
                    "github.com.gengyoubo.mfcl.legacy1710" +
                            ".EntityHostTransformer");
            completed.add(stage);
            // Elapsed time is the nanoTime difference divided by 1e6. For example, 2,500,000 ns is
            // recorded as 2.5 ms.
            timings.put(stage, (System.nanoTime() - phaseStart) / 1.0e6);
            phaseStart = System.nanoTime();

            stage = "VANILLA_BOOTSTRAP";
            Loader.injectData(FMLInjectionData.data());
            Loader.instance();
            Class<?> bootstrap = loader.loadClass("net.minecraft.init.Bootstrap");
            // Bootstrap is loaded and invoked reflectively through loader, so vanilla bootstrap
            // runs on the transformed classes.
            bootstrap.getMethod("func_151354_b").invoke(null);
            completed.add(stage);
            timings.put(stage, (System.nanoTime() - phaseStart) / 1.0e6);
            phaseStart = System.nanoTime();

            stage = "FORGE_INITIALIZATION";
            // The sided handler is a dynamic proxy defined in loader. It reports the client side,
            // reads the language from the running client's settings object, forwards screens to
            // the bridge, and strips formatting codes. Any method it does not recognise that
            // returns a non-void, non-boolean value throws UnsupportedOperationException.
            IFMLSidedHandler sided = (IFMLSidedHandler) Proxy.newProxyInstance(loader,
                    new Class<?>[] { IFMLSidedHandler.class },
                    new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args)
                        throws Throwable {
                    String n = method.getName();
                    if (n.equals("getSide")) {
                        return Side.CLIENT;
                    }
                    if (n.equals("getCurrentLanguage")) {
                        // The client singleton and its settings object are fetched reflectively on
                        // every call, and the value of a field on the settings object is returned.
                        Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft");
                        Object client = minecraft.getMethod("func_71410_x").invoke(null);
                        Object settings = minecraft.getField("field_71474_y").get(client);
                        return settings.getClass().getField("field_74363_ab").get(settings);
                    }
                    if (n.equals("showGuiScreen")) {
                        loader.loadClass(
                                "github.com.gengyoubo.mfcl.bridge.LegacyGuiGraphics")
                                .getMethod("showScreen", Object.class)
                                .invoke(null, args[0]);
                        return null;
                    }
                    if (n.equals("stripSpecialChars")) {
                        // Section-sign codes are removed case-insensitively. For example,
                        // "§aHello§r" becomes "Hello", while "§z" is kept because z is outside the
                        // character class.
                        return ((String) args[0]).replaceAll("(?i)\u00A7[0-9A-FK-OR]", "");
                    }
                    if (n.equals("getAdditionalBrandingInformation")) {
                        return Collections.emptyList();
                    }
                    if (n.equals("toString")) {
                        return "MFCL embedded client sided handler";
                    }
                    // This check must come before the generic void case. Otherwise haltGame and
                    // displayMissingMods would silently return null instead of throwing their
                    // arguments back to FML.
                    if (method.getReturnType() == Void.TYPE
                            && (n.equals("haltGame") || n.equals("displayMissingMods"))) {
                        throw new IllegalStateException("Legacy sided handler failure: "
                                + Arrays.toString(args));
                    }
                    if (method.getReturnType() == Void.TYPE) {
                        return null;
                    }
                    // Unknown boolean queries answer false.
                    if (method.getReturnType() == Boolean.TYPE) {
                        return Boolean.FALSE;
                    }
                    throw new UnsupportedOperationException(
                            "Legacy client service is not connected: " + method);
                }
            });
            // beginLoading receives the proxy before initializeClient runs, so the client hook
            // runs with FML loading already begun.
            FMLCommonHandler.instance().beginLoading(sided);
            initializeClient.run();
            completed.add(stage);
            timings.put(stage, (System.nanoTime() - phaseStart) / 1.0e6);
            phaseStart = System.nanoTime();

            stage = "CONSTRUCTING";
            // The list is cleared and refilled keyed by absolute path. A repeated boot starts from
            // just this mods list, and duplicate files collapse to one entry.
            ModListHelper.additionalMods.clear();
            for (File mod : mods) {
                ModListHelper.additionalMods.put(mod.getAbsolutePath(), mod);
            }
            Loader.instance().loadMods();
            completed.add(stage);
            timings.put(stage, (System.nanoTime() - phaseStart) / 1.0e6);
            phaseStart = System.nanoTime();

            stage = "PREINITIALIZATION";
            Loader.instance().preinitializeMods();
            completed.add(stage);
            timings.put(stage, (System.nanoTime() - phaseStart) / 1.0e6);
            phaseStart = System.nanoTime();

            stage = "INITIALIZATION_POSTINITIALIZATION";
            // registerIcons runs inside the INITIALIZATION_POSTINITIALIZATION stage, so a failure
            // there is reported under that stage.
            registerIcons.run();
            //Optional test hook: shrink the potion registry and check that initialization expands it.
            Field potionRegistry = null;
            Object[] beforeExpansion = null;
            // Boolean.getBoolean reads a system property. The test runs only when it equals
            // "true", ignoring case.
            if (Boolean.getBoolean("mfcl.test.potionExpansion")) {
                Class<?> potion = loader.loadClass("net.minecraft.potion.Potion");
                potionRegistry = potion.getField("field_76425_a");
                // The registry array is replaced reflectively, so the Potion class must be the one
                // defined by loader and its field must not be final.
                if (potion.getClassLoader() != loader
                        || Modifier.isFinal(potionRegistry.getModifiers())) {
                    throw new IllegalStateException(
                            "Legacy potion registry was not made writable");
                }
                Object[] current = (Object[]) potionRegistry.get(null);
                // The array is cut to 112 slots, and the test refuses if any slot from index 112
                // up is occupied. For example, a 256-slot array with entries only below 112
                // becomes 112 long. A shorter array is copied whole and padded with nulls.
                final int length = 112;
                for (int i = length; i < current.length; i++) {
                    if (current[i] != null) {
                        throw new IllegalStateException(
                                "Cannot shrink populated potion registry for expansion test");
                    }
                }
                // Array.newInstance gives the array Potion as its component type, so the field
                // accepts it.
                beforeExpansion = (Object[]) Array.newInstance(potion, length);
                System.arraycopy(current, 0, beforeExpansion, 0,
                        Math.min(current.length, length));
                potionRegistry.set(null, beforeExpansion);
            }
            Loader.instance().initializeMods();
            completed.add(stage);
            timings.put(stage, (System.nanoTime() - phaseStart) / 1.0e6);
            // This check runs after the stage is recorded as completed. A failure here reports
            // INITIALIZATION_POSTINITIALIZATION as the stage even though it is already listed in
            // completed.
            if (potionRegistry != null) {
                Object[] expanded = (Object[]) potionRegistry.get(null);
                // Initialization must install a new array exactly eight longer, so 112 becomes
                // 120. Every non-null original entry must still sit at its index, compared by
                // identity.
                if (expanded == beforeExpansion
                        || expanded.length != beforeExpansion.length + 8) {
                    throw new IllegalStateException(
                            "TC4 did not replace and extend the potion registry");
                }
                for (int i = 0; i < beforeExpansion.length; i++) {
                    if (beforeExpansion[i] != null
                            && beforeExpansion[i] != expanded[i]) {
                        throw new IllegalStateException(
                                "TC4 expansion lost potion " + i);
                    }
                }
                result.put("potionExpansionVerified", Boolean.TRUE);
            }
            // Sealing happens only after every phase succeeds and never on the failure path.
            LegacyRegistrationSeal.seal();
            result.put("registrationSealed", Boolean.TRUE);
            List<String> modIds = new ArrayList<String>();
            Map<String, String> versions = new LinkedHashMap<String, String>();
            // versions is keyed by mod id, so a repeated id keeps only its last version while
            // modIds lists it twice.
            for (ModContainer mod : Loader.instance().getActiveModList()) {
                modIds.add(mod.getModId());
                versions.put(mod.getModId(), mod.getVersion());
            }
            result.put("loadedMods", modIds);
            result.put("loadedModVersions", versions);
            result.put("legacyFmlStarted", Boolean.TRUE);
            result.put("stage", "AVAILABLE");
        } catch (Throwable error) {
            Throwable failure = error;
            // Reflective calls wrap errors in InvocationTargetException. Peeling those layers
            // reports the error thrown inside the invoked method.
            while (failure instanceof InvocationTargetException
                    && failure.getCause() != null) {
                failure = failure.getCause();
            }
            result.put("stage", stage);
            result.put("legacyFmlStarted", Boolean.FALSE);
            result.put("failure", failure.toString());
            Throwable rootCause = failure;
            Set<Throwable> causes = Collections.newSetFromMap(
                    new IdentityHashMap<Throwable, Boolean>());
            // The identity set stops the walk on a cause cycle, because add returns false when a
            // throwable repeats.
            while (rootCause.getCause() != null && causes.add(rootCause)) {
                rootCause = rootCause.getCause();
            }
            result.put("rootCause", rootCause.toString());
            StringWriter trace = new StringWriter();
            failure.printStackTrace(new PrintWriter(trace));
            result.put("stackTrace", trace.toString());
        }
        // These entries are written on both paths. The cast requires Launch.classLoader to be a
        // LegacyLaunchLoader; otherwise a ClassCastException escapes boot.
        result.put("legacyClientReady", Boolean.FALSE);
        result.put("transformations",
                ((LegacyLaunchLoader) Launch.classLoader).transformationAudit());
        return result;
    }

    /**
     * Writes a static field reflectively, bypassing private access. The null receiver works only
     * for static fields.
     */
    private static void set(Class<?> owner, String name, Object value)
            throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
