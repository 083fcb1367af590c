/*
 * Tests ApiDebugCommand by registering /mfclapi on a fresh dispatcher through the commands event
 * and running its sub-commands as text with no legacy runtime. Diagnostics come from the static
 * LegacyDiagnostics store, which each test clears before and after it runs. run resets the
 * captured output, executes a line, checks the returned number and hands back the success
 * messages. A second test records a failure whose causes form a loop.
 */
package github.com.gengyoubo.mfcl.internal.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /mfclapi and its sub-commands, registered on the command event and run through the dispatcher, with no legacy runtime. */
class ApiDebugCommandTest {
    private final List<String> said = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /**
     * Permission level 2, with success and failure messages collected into the two lists.
     */
    private final CommandSourceStack operator = new CommandSourceStack(2, null, said::add, failed::add);

    /**
     * Running before and after each test keeps findings in the static store from leaking between
     * tests or test classes.
     */
    @BeforeEach
    @AfterEach
    void clear() {
        LegacyDiagnostics.clear();
    }

    /**
     * Both lists are cleared first so a check sees only this line's output; the copy outlives the
     * next call's clear.
     */
    private List<String> run(String line, int result) throws CommandSyntaxException {
        said.clear();
        failed.clear();
        assertEquals(result, dispatcher.execute(line, operator), line);
        return List.copyOf(said);
    }

    @Test
    void eachSubCommandAnswersAndDumpWritesTheReport(@TempDir Path game) throws Exception {
        ApiDebugCommand.register(new RegisterCommandsEvent(dispatcher));
        // The dump is written under the game directory, so it must point at the temp directory
        // before dump runs.
        FMLPaths.setGameDir(game);

        // With no legacy runtime the bare command returns 0, sends nothing as success and reports
        // the reason as a failure.
        assertEquals(List.of(), run("mfclapi", 0));
        assertEquals(List.of("MFCL API: legacy runtime is unavailable"), failed);

        // Ten findings, one seen twice: the header counts all, the list shows eight, most frequent first.
        for (int i = 0; i < 10; i++) LegacyDiagnostics.missingMapping("item:" + i, "no host item");
        LegacyDiagnostics.missingMapping("item:7", "no host item");
        // The result 10 is the number of distinct findings, and the output is one header line plus
        // eight entries, so nine lines.
        List<String> mappings = run("mfclapi mappings", 10);
        assertEquals(9, mappings.size());
        assertEquals("10 missing_mapping finding(s)", mappings.get(0));
        assertEquals("2x item:7: no host item", mappings.get(1));
        assertEquals("1x item:0: no host item", mappings.get(2));

        assertEquals(List.of("0 legacy_exception finding(s)"), run("mfclapi errors", 0));
        assertEquals(List.of("Old EventBus delivery tracking is not installed; delivery state is unknown",
                "0 old event handler(s) have not received an event in this session"), run("mfclapi events", 0));

        // The report path is resolved from the absolute game directory.
        Path dump = game.toAbsolutePath().resolve("logs/mfcl/diagnostics-1.7.10.json");
        assertEquals(List.of("Wrote " + dump), run("mfclapi dump", 1));
        JsonObject report = JsonParser.parseString(Files.readString(dump)).getAsJsonObject();
        assertFalse(report.get("eventTracking").getAsBoolean());
        // The dump holds all ten findings, unlike the eight-line chat listing, with the most
        // frequent first.
        assertEquals(10, report.getAsJsonArray("missingMappings").size());
        assertEquals("item:7", report.getAsJsonArray("missingMappings").get(0).getAsJsonObject().get("key").getAsString());
        assertEquals(0, report.getAsJsonArray("legacyFailures").size());

        // A game directory that cannot hold the logs folder: the failure goes back to the sender.
        Path file = Files.writeString(game.resolve("file"), "");
        // Because the game directory is a regular file, the logs folder cannot be created under
        // it.
        FMLPaths.setGameDir(file);
        assertEquals(List.of(), run("mfclapi dump", 0));
        assertTrue(failed.get(0).startsWith("Cannot write diagnostics: "), failed.get(0));

        // Below permission level 2 the command does not exist for the sender; unknown words fail to parse.
        assertThrows(CommandSyntaxException.class,
                () -> dispatcher.execute("mfclapi", new CommandSourceStack(0, null, said::add, failed::add)));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("mfclapi unknown", operator));
    }

    @Test
    void aFailureWhoseCausesLoopIsRecordedWithItsDeepestCause() {
        RuntimeException outer = new RuntimeException("outer");
        IllegalStateException inner = new IllegalStateException("inner");
        // outer and inner are each other's cause, so walking causes without a stop would never
        // end; the timeout guards against a hang.
        outer.initCause(inner);
        inner.initCause(outer);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> LegacyDiagnostics.legacyFailure("tick", outer));
        List<LegacyDiagnostics.Finding> errors = LegacyDiagnostics.findings(LegacyDiagnostics.Kind.LEGACY_EXCEPTION);
        assertEquals(1, errors.size());
        // The loop is cut at the cause before it returns to outer, so inner's text is recorded as
        // the detail.
        assertEquals(inner.toString(), errors.get(0).detail());
    }
}
