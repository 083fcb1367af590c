package github.com.gengyoubo.mfcl.legacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.bridge.LegacyOpenGl;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.compat.extrautils.ExtraUtilitiesAdapter;
import github.com.gengyoubo.mfcl.compat.ic2.Ic2Adapter;
import github.com.gengyoubo.mfcl.compat.thaumcraft.ThaumcraftAdapter;
import github.com.gengyoubo.mfcl.internal.api.ApiRuntimeFactory;
import github.com.gengyoubo.mfcl.internal.api.LegacyApiRuntime;
import github.com.gengyoubo.mfcl.internal.api.LegacyNames;
import github.com.gengyoubo.mfcl.legacy.runtime.RuntimeInstaller;
import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyLaunchLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.launchwrapper.Launch;

/**
 * Finds the Forge 1.7.10 mods of a game directory, checks them and the private runtime, writes the
 * startup reports and starts the runtime when nothing blocks it.
 */
public final class LegacyRuntimeService {
    /** Provided by the runtime itself, so a requirement on them is always met. */
    private static final Set<String> RUNTIME_COMPONENTS = Set.of("mcp", "FML", "Forge");
    /** The host this mod is built for: Forge 47, which is Minecraft 1.20.1. */
    private static final String TARGET_MINECRAFT = "1.20.1";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Adapters for 1.7.10 mods that need their own handling. Each one whose supports() accepts the
     * IDs of the found mods prepares the loader before the boot and is initialised after it.
     */
    private static final List<LegacyModAdapter> ADAPTERS = List.of(
            new ThaumcraftAdapter(), new ExtraUtilitiesAdapter(), new Ic2Adapter());

    public enum State {
        /** No 1.7.10 archive was found and nothing failed. */
        NO_LEGACY_MODS,
        /** Discovery, the dependency checks or the runtime check found errors, so nothing was started. */
        DEPENDENCY_ERRORS,
        /** The runtime was started and failed. */
        RUNTIME_FAILED,
        /** Legacy FML loaded its mods. */
        LEGACY_FML_STARTED,
        /** Legacy FML loaded its mods and the client data of the host is available to them. */
        CLIENT_DATA_AVAILABLE
    }

    /**
     * Outcome of {@link #start}.
     *
     * @param reportFile the discovery report, logs/mfcl/legacy-1.7.10.json
     */
    public record Report(String sourceMinecraft, String targetMinecraft, State state, boolean legacyFmlStarted,
                         Path modDirectory, String reportFile, List<LegacyArchive> archives,
                         List<LegacyDiagnostic> diagnostics) {
        public Report {
            archives = List.copyOf(archives);
            diagnostics = List.copyOf(diagnostics);
        }
    }

    /** Why automatic preparation left the runtime unusable, or null; named in the runtime check's advice. */
    private String preparation;
    private Set<String> loadedModIds = Set.of();
    private Map<String, String> loadedModVersions = Map.of();
    private Started runtime;

    /**
     * The started runtime: its services over the legacy loader, the adapters that took part and the
     * MCP names of the prepared runtime (NONE when it has no name tables).
     */
    public record Started(LegacyServices services, List<LegacyModAdapter> adapters, LegacyNames names) {
        public Started {
            adapters = List.copyOf(adapters);
        }

        /** The developer API over this runtime for the given loaded mods, with its MCP names. */
        public LegacyApiRuntime developerApi(Set<String> mods) {
            LegacyApiRuntime api = ApiRuntimeFactory.create(services, mods);
            api.installNames(names);
            return api;
        }
    }

    /**
     * Prepares the private runtime when legacy mods need it and it does not pass its check, and adds
     * the MCP names to a prepared one.
     */
    public void prepareRuntime(Path gameDirectory, Path runtimeRoot, Consumer<String> status) {
        preparation = RuntimeInstaller.prepareIfNeeded(gameDirectory, runtimeRoot, status);
        // A usable runtime also gets the MCP name tables that the developer API's accessors read.
        if (preparation == null) RuntimeInstaller.ensureNames(runtimeRoot, status);
    }

    public Report start(Path gameDirectory, Path runtimeRoot) {
        return start(gameDirectory, runtimeRoot, null, LegacyClientData.ClientSession.offline());
    }

    /**
     * @param openGl the host's rendering backend, null on a dedicated server
     * @param session the player the legacy client sees
     */
    public Report start(Path gameDirectory, Path runtimeRoot, LegacyOpenGl.Backend openGl,
                        LegacyClientData.ClientSession session) {
        LegacyPaths paths = new LegacyPaths(gameDirectory);
        List<LegacyArchive> archives = List.of();
        List<LegacyDiagnostic> diagnostics = new ArrayList<>();
        try {
            LegacyDiscovery.Result found = new LegacyDiscovery().scan(paths);
            archives = found.archives();
            diagnostics.addAll(found.diagnostics());
        } catch (IOException | RuntimeException failure) {
            diagnostics.add(LegacyDiagnostic.error("DISCOVERY_FAILED", paths.modDirectory() + ": " + failure));
        }
        diagnostics.addAll(dependencies(archives));
        diagnostics.addAll(LegacyRuntimeCheck.run(gameDirectory, runtimeRoot, archives, preparation));
        Path runtimeReport = paths.reportFile().resolveSibling("runtime-1.7.10.json");
        Map<String, Object> boot = null;
        State state;
        if (diagnostics.stream().anyMatch(LegacyDiagnostic::error)) {
            state = State.DEPENDENCY_ERRORS;
        } else if (archives.isEmpty()) {
            state = State.NO_LEGACY_MODS;
        } else {
            boot = launch(gameDirectory, runtimeRoot, archives, openGl, session);
            if (Boolean.TRUE.equals(boot.get("legacyFmlStarted"))) {
                state = openGl != null ? State.CLIENT_DATA_AVAILABLE : State.LEGACY_FML_STARTED;
                loadedModIds = Set.copyOf(strings(boot.get("loadedMods")));
                if (boot.get("loadedModVersions") instanceof Map<?, ?> versions) {
                    LinkedHashMap<String, String> copy = new LinkedHashMap<>();
                    versions.forEach((id, version) -> copy.put(String.valueOf(id), String.valueOf(version)));
                    loadedModVersions = Map.copyOf(copy);
                }
            } else {
                state = State.RUNTIME_FAILED;
                diagnostics.add(LegacyDiagnostic.error("RUNTIME_FAILED", "Forge " + LegacyRuntimeCheck.MINECRAFT
                        + " did not start: " + boot.get("failure") + "; see " + runtimeReport));
            }
        }
        boolean started = state == State.LEGACY_FML_STARTED || state == State.CLIENT_DATA_AVAILABLE;
        try {
            write(paths.reportFile(), discoveryReport(state, started, archives, diagnostics, paths, runtimeRoot));
            JsonObject runtime = new JsonObject();
            runtime.addProperty("state", state.name());
            runtime.addProperty("legacyFmlStarted", started);
            runtime.addProperty("runtimeDirectory", runtimeRoot.toAbsolutePath().normalize().toString());
            runtime.addProperty("preparation", preparation);
            if (boot != null) runtime.add("boot", GSON.toJsonTree(boot));
            write(runtimeReport, runtime);
        } catch (IOException failure) {
            diagnostics.add(LegacyDiagnostic.notice("REPORT_NOT_WRITTEN", failure.toString()));
        }
        return new Report(LegacyRuntimeCheck.MINECRAFT, TARGET_MINECRAFT, state, started, paths.modDirectory(),
                paths.reportFile().toString(), archives, diagnostics);
    }

    /**
     * Boots Forge 1.7.10 in its own launch loader over the runtime JARs, the archives and the
     * legacy1710 classes. Returns the result map of RuntimeDriver.boot, with the adapters' results.
     */
    private Map<String, Object> launch(Path gameDirectory, Path runtimeRoot, List<LegacyArchive> archives,
                                       LegacyOpenGl.Backend openGl, LegacyClientData.ClientSession session) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            // Without a manifest the check accepted the runtime directory as it stands.
            Path manifestFile = runtimeRoot.resolve("runtime-manifest.json");
            JsonObject manifest = !Files.isRegularFile(manifestFile) ? null
                    : JsonParser.parseString(Files.readString(manifestFile, StandardCharsets.UTF_8)).getAsJsonObject();
            List<URL> urls = new ArrayList<>();
            urls.add(runtimeRoot.resolve(LegacyRuntimeCheck.SRG_JAR).toUri().toURL());
            for (String input : manifestFiles(runtimeRoot, manifest, "inputs", ".jar")) {
                if (!input.equals(LegacyRuntimeCheck.SRG_JAR)) urls.add(runtimeRoot.resolve(input).toUri().toURL());
            }
            List<File> mods = new ArrayList<>();
            Set<String> candidates = new HashSet<>();
            for (LegacyArchive archive : archives) {
                mods.add(new File(archive.file()));
                urls.add(Path.of(archive.file()).toUri().toURL());
                archive.mods().forEach(mod -> candidates.add(mod.id()));
            }
            // The loader defines the legacy1710 classes itself, from where this build put them.
            urls.add(LegacyLaunchLoader.class.getProtectionDomain().getCodeSource().getLocation());
            LegacyLaunchLoader loader = new LegacyLaunchLoader(urls.toArray(URL[]::new),
                    LegacyRuntimeService.class.getClassLoader());
            Launch.classLoader = loader;
            List<LegacyModAdapter> adapters = ADAPTERS.stream().filter(a -> a.supports(candidates)).toList();
            for (LegacyModAdapter adapter : adapters) adapter.beforeBoot(loader);
            if (openGl != null) {
                // Each GL class of the legacy loader is a rendering domain of its own.
                for (String gl : List.of("GL11", "GL20", "GL30")) {
                    LegacyOpenGl.attach(loader.loadClass("org.lwjgl.opengl." + gl), openGl);
                }
            }
            List<Path> packs = manifestFiles(runtimeRoot, manifest, "resources", ".zip").stream().map(runtimeRoot::resolve).toList();
            LegacyClientData[] items = new LegacyClientData[1];
            thread.setContextClassLoader(loader);
            Object driver = loader.loadClass("github.com.gengyoubo.mfcl.legacy1710.RuntimeDriver")
                    .getConstructor().newInstance();
            @SuppressWarnings("unchecked")
            Map<String, Object> booted = (Map<String, Object>) driver.getClass()
                    .getMethod("boot", File.class, File.class, List.class, Runnable.class, Runnable.class)
                    .invoke(driver, gameDirectory.toFile(), runtimeRoot.resolve(LegacyRuntimeCheck.SRG_JAR).toFile(),
                            mods, (Runnable) () -> legacy(() -> {
                                // The legacy client exists once FML loads, which asks it for the language.
                                items[0] = new LegacyClientData(loader, packs);
                                items[0].initializeContext(gameDirectory,
                                        List.of("assets/minecraft/lang/en_US.lang"), session);
                            }), (Runnable) () -> legacy(() -> items[0].refreshIconMetadata()));
            result.putAll(booted);
            if (Boolean.TRUE.equals(result.get("legacyFmlStarted"))) {
                LegacyServices services = new LegacyServices(gameDirectory, loader, items[0]);
                Map<String, Object> initialized = new LinkedHashMap<>();
                for (LegacyModAdapter adapter : adapters) initialized.put(adapter.id(), adapter.initialize(services));
                result.put("adapters", initialized);
                result.put("legacyClientReady", openGl != null);
                runtime = new Started(services, adapters, RuntimeInstaller.hasNames(runtimeRoot)
                        ? LegacyNames.load(runtimeRoot.resolve(RuntimeInstaller.FIELD_NAMES),
                                runtimeRoot.resolve(RuntimeInstaller.METHOD_NAMES))
                        : LegacyNames.NONE);
            }
        } catch (Exception | LinkageError failure) {
            // A failure after the boot keeps what the driver reported and names its own cause.
            result.put("legacyFmlStarted", Boolean.FALSE);
            Throwable cause = failure instanceof InvocationTargetException wrapped
                    && wrapped.getCause() != null ? wrapped.getCause() : failure;
            result.put("failure", cause.toString());
        } finally {
            thread.setContextClassLoader(previous);
        }
        return result;
    }

    /** Runs a step inside the boot, which takes only unchecked failures. */
    private static void legacy(LegacyModAdapter.HostAction step) {
        try {
            step.run();
        } catch (RuntimeException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** The started runtime, or null unless legacy FML started. */
    public Started runtime() {
        return runtime;
    }

    /** IDs of the mods that legacy FML loaded; empty unless it started. */
    public Set<String> loadedModIds() {
        return loadedModIds;
    }

    /** Versions of the loaded mods as legacy FML reports them, by mod ID. */
    public Map<String, String> loadedModVersions() {
        return loadedModVersions;
    }

    /**
     * A mod ID declared by two archives, a required mod that no archive declares and a class that
     * dependencies.info asks for and no archive holds each block the runtime.
     */
    private static List<LegacyDiagnostic> dependencies(List<LegacyArchive> archives) {
        List<LegacyDiagnostic> problems = new ArrayList<>();
        Map<String, String> owners = new LinkedHashMap<>();
        Set<String> classes = new HashSet<>();
        for (LegacyArchive archive : archives) {
            classes.addAll(archive.classes());
            for (LegacyMod mod : archive.mods()) {
                String first = owners.putIfAbsent(mod.id(), name(archive));
                if (first != null) {
                    problems.add(LegacyDiagnostic.error("DUPLICATE_MOD", "Mod ID " + mod.id()
                            + " is declared by both " + first + " and " + name(archive) + "; remove one of them"));
                }
            }
        }
        for (LegacyArchive archive : archives) {
            for (String requirement : new LinkedHashSet<>(archive.requirements())) {
                String id = requirement.split("@", 2)[0].trim();
                if (!RUNTIME_COMPONENTS.contains(id) && !owners.containsKey(id)) {
                    problems.add(LegacyDiagnostic.error("MISSING_DEPENDENCY", name(archive) + " requires "
                            + requirement + ", but no " + LegacyRuntimeCheck.MINECRAFT + " JAR declares mod ID " + id));
                }
            }
            for (String required : archive.requiredClasses()) {
                if (!classes.contains(required)) {
                    problems.add(LegacyDiagnostic.error("MISSING_DEPENDENCY", name(archive)
                            + " lists " + required + " in dependencies.info, but no "
                            + LegacyRuntimeCheck.MINECRAFT + " JAR contains that class"));
                }
            }
        }
        return problems;
    }

    private static JsonObject discoveryReport(State state, boolean started, List<LegacyArchive> found,
                                              List<LegacyDiagnostic> diagnostics, LegacyPaths paths, Path runtimeRoot) {
        JsonObject root = new JsonObject();
        root.addProperty("sourceMinecraft", LegacyRuntimeCheck.MINECRAFT);
        root.addProperty("targetMinecraft", TARGET_MINECRAFT);
        root.addProperty("state", state.name());
        root.addProperty("legacyFmlStarted", started);
        root.addProperty("modDirectory", paths.modDirectory().toString());
        root.addProperty("rootModDirectory", paths.rootModDirectory().toString());
        root.addProperty("runtimeDirectory", runtimeRoot.toAbsolutePath().normalize().toString());
        JsonArray archives = new JsonArray();
        for (LegacyArchive archive : found) {
            JsonObject entry = new JsonObject();
            entry.addProperty("file", archive.file());
            entry.addProperty("sha256", archive.sha256());
            entry.addProperty("corePlugin", archive.corePlugin());
            entry.add("mods", GSON.toJsonTree(archive.mods()));
            entry.add("requirements", GSON.toJsonTree(archive.requirements()));
            entry.add("requiredClasses", GSON.toJsonTree(archive.requiredClasses()));
            archives.add(entry);
        }
        root.add("archives", archives);
        root.add("diagnostics", GSON.toJsonTree(diagnostics));
        return root;
    }

    private static void write(Path file, JsonObject content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(content) + "\n", StandardCharsets.UTF_8);
    }

    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof Iterable<?> items) items.forEach(item -> result.add(String.valueOf(item)));
        return result;
    }

    /** File names of a checked manifest list; without a manifest, the runtime directory's files of that kind. */
    private static List<String> manifestFiles(Path runtimeRoot, JsonObject manifest, String section, String extension)
            throws IOException {
        List<String> files = new ArrayList<>();
        if (manifest == null) {
            try (Stream<Path> listed = Files.list(runtimeRoot)) {
                listed.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(extension)).sorted()
                        .forEach(files::add);
            }
        } else if (manifest.get(section) instanceof JsonArray entries) {
            for (JsonElement entry : entries) files.add(entry.getAsJsonObject().get("file").getAsString());
        }
        return files;
    }

    private static String name(LegacyArchive archive) {
        return Path.of(archive.file()).getFileName().toString();
    }
}
