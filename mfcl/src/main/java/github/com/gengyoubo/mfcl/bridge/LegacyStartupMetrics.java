/*
 * Collects named phase durations and extra details in insertion order in two static maps, then
 * writes them with the time since class load and JVM uptime to logs/mfcl/startup-timings.json
 * under the game directory. Callers take a start value with now and later pass it to elapsed. The
 * synchronized methods guard the shared maps.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** Records startup phase wall times and writes them as a JSON report. */
public final class LegacyStartupMetrics {
    /**
     * Set when the class initializes, so mfclEntryToReportMs counts from the first use of this
     * class, not from JVM start.
     */
    private static final long START = System.nanoTime();
    private static final Map<String, Double> PHASES = new LinkedHashMap<>();
    private static final Map<String, Object> DETAILS = new LinkedHashMap<>();

    private LegacyStartupMetrics() {
    }

    public static long now() {
        return System.nanoTime();
    }

    public static synchronized void elapsed(String name, long startedAt) {
        // Dividing nanoseconds by 1_000_000.0 gives fractional milliseconds, e.g. 2_500_000 ns is
        // 2.5; a repeated name overwrites its value but keeps its first position.
        PHASES.put(name, (System.nanoTime() - startedAt) / 1_000_000.0);
    }

    public static synchronized void detail(String name, Object value) {
        DETAILS.put(name, value);
    }

    public static synchronized void write(Path gameDirectory, String endpoint) {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("endpoint", endpoint);
        report.put("mfclEntryToReportMs", (System.nanoTime() - START) / 1_000_000.0);
        report.put("jvmUptimeMs", ManagementFactory.getRuntimeMXBean().getUptime());
        // Copies keep the report fixed even if phases are added later.
        report.put("phaseWallMs", new LinkedHashMap<>(PHASES));
        report.put("details", new LinkedHashMap<>(DETAILS));
        try {
            Path file = gameDirectory.resolve("logs/mfcl/startup-timings.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            LogUtils.getLogger().info("MFCL startup timings: {}", report);
        } catch (Exception exception) {
            LogUtils.getLogger().warn("MFCL could not write startup timings", exception);
        }
    }
}
