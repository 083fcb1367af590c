/*
 * Each call builds a check object, runs verify to collect diagnostics into one list, then filters
 * or wraps them. run treats problems as errors only when archives exist, and if any error results
 * it prepends a RUNTIME_CHECK_FAILED error summarising them. errors checks a runtime directory
 * alone and keeps just the errors. verify returns early when the directory or manifest is missing
 * or unreadable, and files checks each manifest section entry by entry against files on disk.
 */
package github.com.gengyoubo.mfcl.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Validates a prepared private Forge runtime directory.
 * <p>
 * It verifies the directory manifest, pinned versions, runtime inputs, Minecraft resources and checksums.
 * When legacy archives are present, problems are reported as errors preceded by a summary with repair
 * instructions; otherwise they are reported as notices.
 */
public final class LegacyRuntimeCheck {
    public static final String SRG_JAR = "minecraft-forge-1.7.10-srg.jar";
    static final String MINECRAFT = "1.7.10";
    public static final String FORGE = "10.13.4.1614";
    /**
     * Maximum number of error messages quoted in the summary before the rest are only counted.
     */
    private static final int SUMMARY_LIMIT = 5;
    private final Path gameDirectory;
    private final Path runtimeDirectory;
    private final boolean required;
    /**
     * Filled by verify and files and read by summary; each check object has its own list.
     */
    private final List<LegacyDiagnostic> problems = new ArrayList<>();

    private LegacyRuntimeCheck(Path gameDirectory, Path runtimeDirectory, boolean required) {
        this.gameDirectory = gameDirectory.toAbsolutePath().normalize();
        this.runtimeDirectory = runtimeDirectory.toAbsolutePath().normalize();
        this.required = required;
    }

    public static List<LegacyDiagnostic> run(Path gameDirectory, Path runtimeDirectory,
                                             List<LegacyArchive> archives) {
        return run(gameDirectory, runtimeDirectory, archives, null);
    }

    /** Without errors only the collected notices are returned. */
    public static List<LegacyDiagnostic> run(Path gameDirectory, Path runtimeDirectory,
                                             List<LegacyArchive> archives, String autoPrepare) {
        // An empty archive list makes every problem a notice, so the error branch below is never
        // taken.
        LegacyRuntimeCheck check = new LegacyRuntimeCheck(gameDirectory, runtimeDirectory, !archives.isEmpty());
        check.verify();
        if (check.problems.stream().noneMatch(LegacyDiagnostic::error)) {
            return List.copyOf(check.problems);
        }
        List<LegacyDiagnostic> result = new ArrayList<>();
        // The summary comes first so it is the first error callers see, followed by the individual
        // problems.
        result.add(LegacyDiagnostic.error("RUNTIME_CHECK_FAILED", check.summary(archives, autoPrepare)));
        result.addAll(check.problems);
        return List.copyOf(result);
    }

    /**
     * Returns only the failures that make the runtime unusable.
     */
    public static List<LegacyDiagnostic> errors(Path runtimeDirectory) {
        // The runtime directory also stands in as game directory, which only summary uses, and
        // summary is not called here.
        LegacyRuntimeCheck check = new LegacyRuntimeCheck(runtimeDirectory, runtimeDirectory, true);
        check.verify();
        // The manifest-missing notice is dropped here, so a directory with the SRG JAR but no
        // manifest yields an empty list.
        return check.problems.stream().filter(LegacyDiagnostic::error).toList();
    }

    private void problem(String code, String message) {
        problems.add(required ? LegacyDiagnostic.error(code, message) : LegacyDiagnostic.notice(code, message));
    }

    private void verify() {
        if (!Files.isDirectory(runtimeDirectory)) {
            problem("RUNTIME_DIRECTORY_MISSING", "Legacy runtime directory does not exist: " + runtimeDirectory);
            return;
        }
        Path manifestFile = runtimeDirectory.resolve("runtime-manifest.json");
        if (!Files.isRegularFile(manifestFile)) {
            // Without a manifest only the SRG JAR's presence can be checked; no checksums are
            // possible.
            if (!Files.isRegularFile(runtimeDirectory.resolve(SRG_JAR))) {
                problem("RUNTIME_INPUT_MISSING", "Missing runtime input " + SRG_JAR);
            }
            // Added directly as a notice so it never counts as an error, whatever required is.
            problems.add(LegacyDiagnostic.notice("RUNTIME_MANIFEST_MISSING", manifestFile
                    + " is missing; runtime JARs cannot be verified. Re-run tools/prepare-legacy-runtime.ps1 to create it."));
            return;
        }
        JsonObject manifest;
        try {
            // Malformed JSON or a non-object root throws a runtime exception, caught below
            // together with I/O failures.
            manifest = JsonParser.parseString(Files.readString(manifestFile, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException | RuntimeException failure) {
            problem("RUNTIME_MANIFEST_INVALID", "Cannot read " + manifestFile + ": " + failure.getMessage());
            return;
        }
        String minecraft = string(manifest.get("minecraft"));
        String forge = string(manifest.get("forge"));
        // A missing key reads as null, fails the equals check and shows as 'null' in the message.
        if (!MINECRAFT.equals(minecraft) || !FORGE.equals(forge)) {
            problem("RUNTIME_VERSION_MISMATCH", "runtime-manifest.json describes Minecraft " + minecraft
                    + " / Forge " + forge + "; MFCL needs Minecraft " + MINECRAFT + " / Forge " + FORGE);
        }
        // Every listed input is checked on disk, but only the SRG JAR must be listed.
        List<String> inputs = files(manifest, "inputs", ".jar");
        if (!inputs.contains(SRG_JAR)) {
            problem("RUNTIME_INPUT_MISSING", "runtime-manifest.json does not list " + SRG_JAR);
        }
        // Resources are checked only for the problems this records; the returned names are not
        // needed.
        files(manifest, "resources", ".zip");
    }

    private List<String> files(JsonObject manifest, String section, String extension) {
        HashSet<String> names = new HashSet<>();
        ArrayList<String> listed = new ArrayList<>();
        JsonElement element = manifest.get(section);
        // An absent resources section is allowed, while an absent inputs section, or either
        // section that is not an array, is reported.
        if (element == null && section.equals("resources")) return listed;
        if (!(element instanceof JsonArray entries)) {
            problem("RUNTIME_MANIFEST_INVALID", "runtime-manifest.json has no " + '"' + section + '"' + " list");
            return listed;
        }
        String kind = section.equals("inputs") ? "input" : "resource";
        for (JsonElement entry : entries) {
            String name = entry.isJsonObject() ? string(entry.getAsJsonObject().get("file")) : null;
            String hash = entry.isJsonObject() ? string(entry.getAsJsonObject().get("sha256")) : null;
            // An entry needs primitive file and sha256 values, a bare file name with no directory
            // part, the right extension and a name unseen earlier in this section, so 'lib/a.jar'
            // or a second 'a.jar' is rejected.
            if (name == null || hash == null || !Path.of(name).getFileName().toString().equals(name)
                    || !name.endsWith(extension) || !names.add(name)) {
                problem("RUNTIME_MANIFEST_INVALID", "Invalid runtime " + kind + " entry: " + entry);
                continue;
            }
            // Valid names are returned even when the file is missing or its hash differs.
            listed.add(name);
            Path file = runtimeDirectory.resolve(name);
            if (!Files.isRegularFile(file)) {
                // The code follows the section, giving RUNTIME_INPUT_MISSING or
                // RUNTIME_RESOURCE_MISSING.
                problem("RUNTIME_" + kind.toUpperCase(Locale.ROOT) + "_MISSING",
                        "Missing runtime " + kind + " " + name);
                continue;
            }
            try {
                // Case is ignored when comparing the digest text.
                if (!LegacyDiscovery.sha256(file).equalsIgnoreCase(hash)) {
                    problem("RUNTIME_CHECKSUM_MISMATCH",
                            "Checksum differs for runtime " + kind + " " + name);
                }
            } catch (IOException failure) {
                problem("RUNTIME_CHECKSUM_MISMATCH", "Cannot read runtime " + kind + " "
                        + name + ": " + failure.getMessage());
            }
        }
        return listed;
    }

    private String summary(List<LegacyArchive> archives, String autoPrepare) {
        List<String> errors = problems.stream()
                .filter(LegacyDiagnostic::error)
                .map(LegacyDiagnostic::message)
                .toList();
        // With 7 errors the first 5 are joined by '; ' and '; and 2 more' is appended; with 5 or
        // fewer nothing is appended.
        String listed = errors.stream().limit(SUMMARY_LIMIT).collect(Collectors.joining("; "))
                + (errors.size() > SUMMARY_LIMIT
                ? "; and " + (errors.size() - SUMMARY_LIMIT) + " more" : "");
        String mods = archives.stream()
                .map(archive -> Path.of(archive.file()).getFileName().toString())
                .collect(Collectors.joining(", "));
        // The auto-prepare note, when given, is inserted in parentheses after the download
        // sentence.
        return "The private Forge " + MINECRAFT + " runtime in " + runtimeDirectory
                + " is not usable, so " + archives.size()
                + " legacy archive(s) were skipped (" + mods + "). Problems: "
                + listed + ". MFCL downloads and prepares this runtime automatically on startup from"
                + " the official Mojang, Forge and Maven Central servers"
                + (autoPrepare == null ? "" : " (" + autoPrepare + ")")
                + ". Fix: restart the game with internet access,"
                + " or from an MFCL source checkout run tools/prepare-legacy-runtime.ps1 -GameDirectory '"
                + gameDirectory + "' -Boot, or copy a prepared run/mfcl/runtime/1.7.10"
                + " folder to " + runtimeDirectory + '.';
    }

    /**
     * Returns null for a missing, JSON null, array or object element, which callers treat as
     * absent or invalid.
     */
    private static String string(JsonElement element) {
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }
}
