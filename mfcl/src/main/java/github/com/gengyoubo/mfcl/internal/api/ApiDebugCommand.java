/*
 * Registers an operator-gated /mfclapi command tree that prints the state of the legacy runtime
 * and of LegacyDiagnostics to the command source. The root literal prints a summary. Its
 * subcommands list missing-mapping findings, legacy-exception findings, or event handlers that
 * have not received an event, or they write every diagnostic to a JSON file under the game
 * directory. All chat output goes through send, which truncates each line. Each handler's int
 * return becomes the command result: a total count for the list subcommands, and 1 or 0 for
 * success or failure elsewhere.
 */
package github.com.gengyoubo.mfcl.internal.api;

import com.google.gson.GsonBuilder;
import com.mojang.brigadier.context.CommandContext;

import github.com.gengyoubo.mfcl.api.LegacyRuntime;
import github.com.gengyoubo.mfcl.api.MfclApi;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/** Version-scoped diagnostics for users and addon authors. */
public final class ApiDebugCommand {
	/**
	 * Cap on entries printed by the list subcommands; the header line still reports the full
	 * total, so 20 findings print "20 ..." followed by only 8 entry lines.
	 */
	private static final int SHOWN = 8;

	private ApiDebugCommand() {
	}

	/**
	 * Must run inside a command-registration event. Brigadier checks the root's requires predicate
	 * before descending, so it gates every subcommand as well.
	 */
	public static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("mfclapi")
				.requires(source -> source.m_6761_(2))
				.executes(ApiDebugCommand::summary)
				.then(Commands.m_82127_("mappings")
						.executes(context -> findings(context, LegacyDiagnostics.Kind.MISSING_MAPPING)))
				.then(Commands.m_82127_("errors")
						.executes(context -> findings(context, LegacyDiagnostics.Kind.LEGACY_EXCEPTION)))
				.then(Commands.m_82127_("events").executes(ApiDebugCommand::events))
				.then(Commands.m_82127_("dump").executes(ApiDebugCommand::dump)));
	}

	private static int summary(CommandContext<CommandSourceStack> context) {
		var runtime = MfclApi.runtime();
		// Without a runtime the summary reports an error and returns 0 before reading any
		// diagnostics.
		if (runtime.isEmpty()) {
			context.getSource().m_81352_(Component.m_237113_("MFCL API: legacy runtime is unavailable"));
			return 0;
		}
		LegacyRuntime api = runtime.get();
		send(context, "MFCL API v6, source " + api.sourceVersion()
				+ ", mods " + api.loadedMods() + ", mappings " + api.mappings().supported());
		send(context, "Legacy registries: " + api.registryKeys(LegacyRuntime.Registry.ITEM).size()
				+ " items, " + api.registryKeys(LegacyRuntime.Registry.BLOCK).size() + " blocks");
		var failures = api.diagnostics();
		// Only the five most recent diagnostics are printed; Math.max keeps the start at zero, so
		// size 3 gives subList(0,3) and size 12 gives subList(7,12).
		for (var diagnostic : failures.subList(Math.max(0, failures.size() - 5), failures.size())) {
			send(context, diagnostic.code() + " " + diagnostic.operation() + ": " + diagnostic.detail());
		}
		// A subscription counts as undelivered when its delivered flag is false, the same filter
		// the events subcommand uses.
		long undelivered = LegacyDiagnostics.subscriptions().stream().filter(s -> !s.delivered()).count();
		send(context, "Runtime findings: " + LegacyDiagnostics.findings(LegacyDiagnostics.Kind.MISSING_MAPPING).size()
				+ " missing mappings, "
				+ LegacyDiagnostics.findings(LegacyDiagnostics.Kind.LEGACY_EXCEPTION).size()
				+ " legacy failure sources, " + undelivered + " undelivered event handlers"
				+ " (/mfclapi mappings|errors|events|dump)");
		return 1;
	}

	private static int findings(CommandContext<CommandSourceStack> context,
			LegacyDiagnostics.Kind kind) {
		var findings = LegacyDiagnostics.findings(kind);
		// The header uses the lowercased enum name, for example "missing_mapping".
		send(context, findings.size() + " " + kind.name().toLowerCase() + " finding(s)");
		for (var finding : findings.subList(0, Math.min(SHOWN, findings.size()))) {
			send(context, finding.count() + "x " + finding.key() + ": " + finding.detail());
		}
		// Returns the total number of findings, not the number printed.
		return findings.size();
	}

	private static int events(CommandContext<CommandSourceStack> context) {
		// Handlers are still listed afterwards, but without tracking their delivered flags cannot
		// be relied on, hence the warning.
		if (!LegacyDiagnostics.eventTracking()) {
			send(context, "Old EventBus delivery tracking is not installed; delivery state is unknown");
		}
		var undelivered = LegacyDiagnostics.subscriptions().stream().filter(s -> !s.delivered()).toList();
		send(context, undelivered.size()
				+ " old event handler(s) have not received an event in this session");
		for (var subscription : undelivered.subList(0, Math.min(SHOWN, undelivered.size()))) {
			send(context, subscription.bus() + " " + subscription.event() + " -> "
					+ subscription.listener() + " " + subscription.source());
		}
		return undelivered.size();
	}

	private static int dump(CommandContext<CommandSourceStack> context) {
		// A LinkedHashMap keeps the insertion order, so the JSON keys appear in the order they are
		// put.
		var report = new LinkedHashMap<String, Object>();
		report.put("eventTracking", LegacyDiagnostics.eventTracking());
		report.put("missingMappings", LegacyDiagnostics.findings(LegacyDiagnostics.Kind.MISSING_MAPPING));
		report.put("legacyFailures", LegacyDiagnostics.findings(LegacyDiagnostics.Kind.LEGACY_EXCEPTION));
		report.put("eventSubscriptions", LegacyDiagnostics.subscriptions());
		// The TreeSet sorts event names and drops duplicates before they are copied into an
		// immutable list.
		report.put("postedEvents", List.copyOf(new TreeSet<>(LegacyDiagnostics.postedEvents())));
		try {
			var output = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/diagnostics-1.7.10.json");
			// Creates the logs/mfcl folder when absent; writeString with default options truncates
			// any earlier dump at the same path.
			Files.createDirectories(output.getParent());
			Files.writeString(output, new GsonBuilder().setPrettyPrinting()
					.create().toJson(report));
			send(context, "Wrote " + output);
			return 1;
		} catch (Exception failure) {
			context.getSource().m_81352_(Component.m_237113_("Cannot write diagnostics: " + failure));
			return 0;
		}
	}

	private static void send(CommandContext<CommandSourceStack> context, String line) {
		// Lines longer than 512 characters are cut to 512; shorter lines pass unchanged.
		String shown = line.substring(0, Math.min(512, line.length()));
		context.getSource().m_288197_(() -> Component.m_237113_(shown), false);
	}
}
