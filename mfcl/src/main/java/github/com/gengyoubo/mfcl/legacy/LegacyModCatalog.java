/*
 * Turns a runtime report into one entry per legacy mod id and answers load counts from those
 * entries. from reads the mods of every archive, then adds ids that loaded without an archive,
 * keeping the first entry per id. The entries feed loadedCount, loadedMods, totalLoaded and
 * completionMessage.
 */
package github.com.gengyoubo.mfcl.legacy;

import github.com.gengyoubo.mfcl.api.LegacyModInfo;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record LegacyModCatalog(
        String targetMinecraft,
        String sourceMinecraft,
        List<LegacyModCatalog.Entry> entries,
        String failure
) {
    /**
     * Ids belonging to the runtime itself, which from leaves out of the entries.
     */
    private static final Set<String> RUNTIME_COMPONENTS = Set.of("mcp", "FML", "Forge");
    private static final Pattern COMPLETION = Pattern.compile("Mod loading complete - (\\d+) mods loaded");

    public record Entry(LegacyMod mod, String file, boolean loaded, Path archive) {
        /**
         * Entries built without an archive, such as the runtime-only ones in from, carry a null
         * archive path.
         */
        public Entry(LegacyMod mod, String file, boolean loaded) {
            this(mod, file, loaded, null);
        }
    }

    public LegacyModCatalog {
        entries = List.copyOf(entries);
    }

    public static LegacyModCatalog from(LegacyRuntimeService.Report report, Set<String> loadedIds) {
        LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
        // Loaded ids count only when the legacy loader started; otherwise every entry is marked
        // not loaded and no runtime-only entries are added.
        Set<String> successful = report.legacyFmlStarted() ? Set.copyOf(loadedIds) : Set.of();
        for (LegacyArchive archive : report.archives()) {
            for (LegacyMod mod : archive.mods()) {
                if (!RUNTIME_COMPONENTS.contains(mod.id())) {
                    // putIfAbsent keeps the first archive that declares an id, so later duplicates
                    // are dropped.
                    entries.putIfAbsent(mod.id(), new Entry(
                            mod, Path.of(archive.file()).getFileName().toString(),
                            successful.contains(mod.id()), Path.of(archive.file())
                    ));
                }
            }
        }
        // Ids that loaded but appear in no archive get a placeholder mod named by its id, added in
        // sorted order after the archive entries.
        successful.stream()
                .filter(id -> !RUNTIME_COMPONENTS.contains(id))
                .sorted()
                .forEach(id -> entries.putIfAbsent(id, new Entry(new LegacyMod(
                        id, id, "", report.sourceMinecraft(), "", "", List.of()
                ), "(runtime)", true)));
        boolean failed = report.state() == LegacyRuntimeService.State.RUNTIME_FAILED
                || report.state() == LegacyRuntimeService.State.DEPENDENCY_ERRORS;
        // The first error diagnostic's message is used, falling back to the state name; for other
        // states the failure stays empty.
        String failure = failed ? report.diagnostics().stream()
                .filter(LegacyDiagnostic::error)
                .map(LegacyDiagnostic::message)
                .findFirst()
                .orElse(report.state().name()) : "";
        return new LegacyModCatalog(
                report.targetMinecraft(), report.sourceMinecraft(), List.copyOf(entries.values()), failure);
    }

    public int loadedCount() {
        return (int) entries.stream().filter(Entry::loaded).count();
    }

    public Map<String, LegacyModInfo> loadedMods(Map<String, String> versions) {
        LinkedHashMap<String, LegacyModInfo> result = new LinkedHashMap<>();
        for (Entry entry : entries) {
            if (entry.loaded()) {
                LegacyMod mod = entry.mod();
                result.put(mod.id(), new LegacyModInfo(
                        mod.id(), mod.name(), versions.getOrDefault(mod.id(), mod.version()), sourceMinecraft
                ));
            }
        }
        return Map.copyOf(result);
    }

    public int totalLoaded(int modernCount) {
        // Math.addExact throws ArithmeticException instead of wrapping on overflow.
        return Math.addExact(modernCount, loadedCount());
    }

    public String completionMessage(String original) {
        Matcher match = COMPLETION.matcher(original);
        // Only a message matching the whole pattern is rewritten: 'Mod loading complete - 12 mods
        // loaded' with 3 loaded legacy mods becomes '... 15 mods loaded', and with none loaded the
        // text is returned unchanged.
        return loadedCount() > 0 && match.matches()
                ? "Mod loading complete - " + totalLoaded(Integer.parseInt(match.group(1))) + " mods loaded"
                : original;
    }
}
