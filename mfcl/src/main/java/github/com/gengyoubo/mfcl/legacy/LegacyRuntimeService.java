package github.com.gengyoubo.mfcl.legacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import github.com.gengyoubo.mfcl.legacy.runtime.RuntimeInstaller;

import java.io.IOException;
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

    /** Prepares the private runtime when legacy mods need it and it does not pass its check. */
    public void prepareRuntime(Path gameDirectory, Path runtimeRoot, Consumer<String> status) {
        preparation = RuntimeInstaller.prepareIfNeeded(gameDirectory, runtimeRoot, status);
    }

    public Report start(Path gameDirectory, Path runtimeRoot) {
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
            boot = launch(paths, runtimeRoot, archives);
            if (Boolean.TRUE.equals(boot.get("legacyFmlStarted"))) {
                state = State.LEGACY_FML_STARTED;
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
     * NEXT PHASE: the launch of the checked runtime, which needs the legacy1710 module and the
     * bridge package. Returns the result map of RuntimeDriver.boot.
     */
    private Map<String, Object> launch(LegacyPaths paths, Path runtimeRoot, List<LegacyArchive> archives) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("legacyFmlStarted", Boolean.FALSE);
        result.put("failure", "the launch of the 1.7.10 runtime is not joined to this build yet");
        return result;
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

    private static String name(LegacyArchive archive) {
        return Path.of(archive.file()).getFileName().toString();
    }
}
