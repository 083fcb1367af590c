/*
 * Runs the mod end to end. Each test builds a temporary game directory holding legacy 1.7.10 jars
 * or a modern addon, then starts Start in a child JVM on the same class path. It then checks the
 * exit code, the stdout file and the stderr log. After the launcher returns, Start prints one line
 * per fact it reads, so tests can look for plain substrings such as "loaded [] alpha false" or
 * "listed alpha". Runtime preparation is switched off on every start, which is why found legacy
 * mods are reported but never loaded.
 */
package github.com.gengyoubo.mfcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import github.com.gengyoubo.mfcl.api.MfclApi;
import github.com.gengyoubo.mfcl.legacy.TestJars;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraftforge.client.gui.widget.ModListWidget;
import net.minecraftforge.fml.StandInLauncher;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.internal.BrandingControl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the mod through the stand-in launcher, one JVM per start as the game would, on a game
 * directory each test makes, and reads what the start logged, wrote and answered.
 */
class StartTest {
    /**
     * JUnit gives each test its own fresh directory, so the jars, reports and output files of one
     * test never reach another.
     */
    @TempDir Path game;

    /** The launcher's main, then what the start left behind: the API's mods and the client's screens. */
    public static final class Start {
        public static void main(String[] args) throws Exception {
            StandInLauncher.main(args);
            System.out.println("loaded " + MfclApi.loadedMods().keySet() + " alpha " + MfclApi.isModLoaded("alpha"));
            // Only a client start goes on to print branding, screen and toast lines; the tests
            // expect these only when they pass --client.
            if (!FMLEnvironment.dist.isClient()) return;
            BrandingControl.forEachLine(true, false, (index, line) -> System.out.println("branding " + line));
            // Each line printed below starts with a marker word (branding, screen, listed, toast)
            // that the tests search for together with the newline after it.
            var screen = Minecraft.m_91087_().f_91080_;
            System.out.println("screen " + screen.getClass().getSimpleName());
            // Only ModListWidget children of the current screen are read, and their entries print
            // in list order, which lets a test check the order MFCL, alpha, beta.
            screen.m_6702_().stream().filter(ModListWidget.class::isInstance).map(ModListWidget.class::cast)
                    .forEach(list -> list.m_6702_().forEach(entry -> System.out.println("listed " + entry.getInfo().getDisplayName())));
            // Queued toasts are read as SystemToast and only their title text is printed, which
            // the second test expects to be mfcl.notice.skipped.
            for (var toast : Minecraft.m_91087_().m_91300_().queued())
                System.out.println("toast " + ((SystemToast) toast).title().getString());
        }
    }

    /**
     * Exit code plus the whole stdout and stderr text of one finished start.
     */
    private record Run(int exit, String out, String log) {}

    private Run start(String... args) throws Exception {
        // The child reuses this JVM's java binary and class path and turns automatic runtime
        // preparation off. It gets the game directory as its first argument, ahead of extras such
        // as --client or debug commands.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dmfcl.autoPrepareRuntime=false",
                Start.class.getName(), game.toString()));
        command.addAll(List.of(args));
        Path out = game.resolve("start.out"), log = game.resolve("start.log");
        // Because output goes to files, nothing has to drain the child's streams while waitFor
        // blocks; both files are read only after the child ends.
        Process process = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(log.toFile()).start();
        // A start that runs past 120 seconds fails the test here instead of hanging it.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the start ends");
        return new Run(process.exitValue(), Files.readString(out), Files.readString(log));
    }

    private void legacyMod(String id) throws Exception {
        // The jar carries a mod class built with modid, version and accepted Minecraft version
        // values, plus a matching mcmod.info, under mods/1.7.10 where legacy archives are counted.
        TestJars.jar(game.resolve("mods/1.7.10/" + id + ".jar"), Map.of(
                "test/" + id + "/Main.class", TestJars.modClass("test/" + id + "/Main",
                        Map.of("modid", id, "version", "1.0", "acceptedMinecraftVersions", "[1.7.10]")),
                "mcmod.info", TestJars.text("[{\"modid\":\"" + id + "\",\"version\":\"1.0\",\"mcversion\":\"1.7.10\"}]")));
    }

    private void addon(String dependencies) throws Exception {
        // The mods.toml declares mod addon, and the caller's text is appended after it, so the
        // mfclDependencies tables land in the same file.
        TestJars.jar(game.resolve("mods/addon.jar"), Map.of("META-INF/mods.toml", TestJars.text(
                "modLoader=\"javafml\"\nloaderVersion=\"[47,)\"\nlicense=\"MIT\"\n[[mods]]\nmodId=\"addon\"\nversion=\"1.0\"\n"
                        + dependencies)));
    }

    @Test
    void startsWithoutLegacyModsAndAnswersTheDebugCommands() throws Exception {
        // Each extra argument is one debug command. The output echoes it after "> " and closes its
        // block with "= " and a result: the queries checked here give 0, and dump gives 1.
        Run run = start("/mfclapi", "/mfclapi mappings", "/mfclapi errors", "/mfclapi events", "/mfclapi dump");

        assertEquals(0, run.exit(), run.log());
        assertTrue(run.log().contains("MFCL: 0 legacy archives; state NO_LEGACY_MODS; report "
                + game.resolve("logs/mfcl/legacy-1.7.10.json")), run.log());
        // Both the scan report and the runtime report must record the NO_LEGACY_MODS state.
        for (String report : List.of("legacy-1.7.10.json", "runtime-1.7.10.json"))
            assertEquals("NO_LEGACY_MODS", JsonParser.parseString(Files.readString(game.resolve("logs/mfcl/" + report)))
                    .getAsJsonObject().get("state").getAsString());
        assertTrue(run.log().contains("MFCL API: legacy runtime is unavailable"), run.log());
        assertTrue(run.out().contains("> /mfclapi\n= 0\n"), run.out());
        assertTrue(run.out().contains("0 missing_mapping finding(s)\n= 0"), run.out());
        assertTrue(run.out().contains("0 legacy_exception finding(s)\n= 0"), run.out());
        assertTrue(run.out().contains("delivery state is unknown\n0 old event handler(s)"), run.out());
        Path dump = game.resolve("logs/mfcl/diagnostics-1.7.10.json");
        assertTrue(run.out().contains("Wrote " + dump + "\n= 1"), run.out());
        // With no legacy runtime, the dump records event tracking as off.
        assertEquals(false, JsonParser.parseString(Files.readString(dump)).getAsJsonObject().get("eventTracking").getAsBoolean());
        assertTrue(run.out().contains("loaded [] alpha false"), run.out());
    }

    @Test
    void legacyModsWithoutARuntimeAreListedSkippedAndShownOnTheClient() throws Exception {
        legacyMod("alpha");
        legacyMod("beta");
        Run run = start("--client", "/mfclapi");

        assertEquals(0, run.exit(), run.log());
        // The log names the property that stopped preparation, so the two jars count as found yet
        // cannot run.
        assertTrue(run.log().contains("automatic preparation is disabled by -Dmfcl.autoPrepareRuntime=false"), run.log());
        assertTrue(run.log().contains("MFCL: 2 legacy archives; state DEPENDENCY_ERRORS"), run.log());
        assertTrue(run.log().contains("ERROR github.com.gengyoubo.mfcl.ModernForgeConnectLoader - MFCL [RUNTIME_CHECK_FAILED] "
                + "The private Forge 1.7.10 runtime in " + game.resolve("mfcl/runtime/1.7.10") + " is not usable, so 2 legacy archive(s) were skipped"), run.log());
        String report = Files.readString(game.resolve("logs/mfcl/legacy-1.7.10.json"));
        assertTrue(report.contains("alpha.jar") && report.contains("beta.jar"), report);
        // The mod comes up without the bridged half: found mods are not loaded, the API has no runtime.
        assertTrue(run.out().contains("loaded [] alpha false"), run.out());
        assertTrue(run.log().contains("MFCL API: legacy runtime is unavailable"), run.log());
        // Branding still adds the Forge 1.7.10 line and the MFCL line even though the runtime was
        // unusable.
        assertTrue(run.out().contains("branding Forge 1.7.10 10.13.4.1614\nbranding MFCL 1.0.0\n"), run.out());
        assertTrue(run.out().contains("screen LegacyModListScreen\n"), run.out());
        // The mod list shows MFCL first, then the skipped alpha and beta.
        assertTrue(run.out().contains("listed MFCL\nlisted alpha\nlisted beta\n"), run.out());
        assertTrue(run.out().contains("toast mfcl.notice.skipped\n"), run.out());
    }

    @Test
    void unmetLegacyDependenciesOfAModernAddonStopTheStart() throws Exception {
        legacyMod("alpha");
        // The addon needs alpha with no version range and gamma from 1.0 up. Alpha's jar exists
        // but, with preparation off, it never loads, so both entries fail.
        addon("[[mfclDependencies.addon]]\nmodId=\"alpha\"\n[[mfclDependencies.addon]]\nmodId=\"gamma\"\nversionRange=\"[1.0,)\"\n");
        Run run = start();

        // Unmet mandatory dependencies end the child with a nonzero exit code, and the log lists
        // each one by table name and index.
        assertNotEquals(0, run.exit());
        assertTrue(run.log().contains("MFCL legacy dependency checks failed:\n"
                + "- mfclDependencies.addon[0]: requires original Forge 1.7.10 mod alpha"), run.log());
        assertTrue(run.log().contains("\n- mfclDependencies.addon[1]: requires original Forge 1.7.10 mod gamma"), run.log());
    }

    @Test
    void optionalLegacyDependenciesLetTheStartGoOn() throws Exception {
        legacyMod("alpha");
        // mandatory=false lets the start tolerate the same unmet alpha dependency, so it exits 0
        // and still answers the command.
        addon("[[mfclDependencies.addon]]\nmodId=\"alpha\"\nmandatory=false\n");
        Run run = start("/mfclapi");

        assertEquals(0, run.exit(), run.log());
        assertTrue(run.out().contains("> /mfclapi\n= 0\n"), run.out());
    }
}
