/*
 * Starts a classic Forge 1.7.10 runtime while this mod is being constructed and connects it to the
 * host game. Runtime preparation and start come first, then the start report and its diagnostics
 * are logged. Next a catalog of loaded legacy mods is built and every host mod file is checked
 * against it. Any failed check aborts construction before anything is installed. The rest happens
 * in order: mod metadata and client branding are installed, and when legacy FML started, content,
 * resources, the developer API and client bridges are added. The shared runtime service is queried
 * again at each step.
 */
package github.com.gengyoubo.mfcl;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.api.LegacyModInfo;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;
import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.bridge.LegacyOpenGl;
import github.com.gengyoubo.mfcl.client.ClientContainerBridge;
import github.com.gengyoubo.mfcl.client.ClientContentBridge;
import github.com.gengyoubo.mfcl.client.ClientOpenGlBackend;
import github.com.gengyoubo.mfcl.client.ClientSessionBridge;
import github.com.gengyoubo.mfcl.client.ClientWorldBridge;
import github.com.gengyoubo.mfcl.client.LegacyKeyMappings;
import github.com.gengyoubo.mfcl.client.LegacyModBranding;
import github.com.gengyoubo.mfcl.client.LegacyModListScreen;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;
import github.com.gengyoubo.mfcl.content.ServerHostSmokeProbe;
import github.com.gengyoubo.mfcl.internal.api.ApiDebugCommand;
import github.com.gengyoubo.mfcl.internal.api.ApiRedirects;
import github.com.gengyoubo.mfcl.internal.api.ApiRuntimeFactory;
import github.com.gengyoubo.mfcl.internal.api.ApiRuntimeProvider;
import github.com.gengyoubo.mfcl.internal.api.LegacyApiRuntime;
import github.com.gengyoubo.mfcl.legacy.LegacyAddonDependencies;
import github.com.gengyoubo.mfcl.legacy.LegacyDiagnostic;
import github.com.gengyoubo.mfcl.legacy.LegacyModCatalog;
import github.com.gengyoubo.mfcl.legacy.LegacyPaths;
import github.com.gengyoubo.mfcl.legacy.LegacyRuntimeService;
import github.com.gengyoubo.mfcl.legacy.RuntimeModAccounting;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/** Forge entry point for classic Forge 1.7.10 mods. */
@Mod(ModernForgeConnectLoader.MOD_ID)
public final class ModernForgeConnectLoader {
    public static final String MOD_ID = "mfcl";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds the legacy runtime for the whole constructor, and runtime() is checked for null before
     * its services are used.
     */
    private final LegacyRuntimeService runtimeService = new LegacyRuntimeService();

    public ModernForgeConnectLoader() {
        Path game = FMLPaths.GAMEDIR.get();
        // The system property mfcl.legacyRuntimeDir wins when set; otherwise a game dir of /g
        // gives /g/mfcl/runtime/1.7.10.
        Path runtimeDir = Path.of(System.getProperty("mfcl.legacyRuntimeDir", game.resolve("mfcl/runtime/1.7.10").toString()));
        // Holder so the client-only lambda can set it; on a dedicated server it stays null and
        // start receives a null backend.
        AtomicReference<LegacyOpenGl.Backend> openGl = new AtomicReference<>();
        // With the DistExecutor double-supplier form, the inner lambda and the client class it
        // names are only touched on the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> openGl.set(new ClientOpenGlBackend()));
        // Starts as an offline session so the server side still passes a non-null session; the
        // client replaces it with the captured one.
        AtomicReference<LegacyClientData.ClientSession> clientSession = new AtomicReference<>(LegacyClientData.ClientSession.offline());
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> clientSession.set(ClientSessionBridge.capture()));
        ApiRedirects.collect();
        // Each progress message is logged and sent to the startup screen; catching Throwable means
        // a display failure, including a linkage error, never stops loading.
        runtimeService.prepareRuntime(game, runtimeDir, message -> {
            LOGGER.info("MFCL runtime: {}", message);
            try {
                net.minecraftforge.fml.loading.progress.StartupNotificationManager.addModMessage("MFCL: " + message);
            } catch (Throwable ignored) {
                // Startup progress display is best-effort.
            }
        });
        LegacyRuntimeService.Report report = runtimeService.start(game, runtimeDir, openGl.get(), clientSession.get());

        LOGGER.info("MFCL: reading Forge 1.7.10 mods from {} and original 1.7.10 JARs in {}", report.modDirectory(), new LegacyPaths(game).rootModDirectory());
        LOGGER.info("MFCL: {} legacy archives; state {}; report {}", report.archives().size(), report.state(), report.reportFile());
        // Error diagnostics log at error level and the rest at warn; neither kind aborts loading
        // here.
        for (LegacyDiagnostic diagnostic : report.diagnostics()) {
            if (diagnostic.error()) {
                LOGGER.error("MFCL [{}] {}", diagnostic.code(), diagnostic.message());
            } else {
                LOGGER.warn("MFCL [{}] {}", diagnostic.code(), diagnostic.message());
            }
        }
        LegacyModCatalog legacyMods = LegacyModCatalog.from(report, runtimeService.loadedModIds());
        Map<String, LegacyModInfo> legacyModInfo = legacyMods.loadedMods(runtimeService.loadedModVersions());
        java.util.List<String> legacyDependencyErrors = new java.util.ArrayList<>();
        // For each host mod file, the IDs of its own mods are passed with its config and the
        // current side to the legacy dependency check. Errors from all files are gathered first so
        // one exception lists them all.
        for (net.minecraftforge.forgespi.language.IModFileInfo file : ModList.get().getModFiles()) {
            Set<String> ownedMissingDeps = file.getMods().stream()
                    .map(info -> info.getModId())
                    .collect(Collectors.toSet());
            legacyDependencyErrors.addAll(LegacyAddonDependencies.validateFile(
                    ownedMissingDeps,
                    file.getConfig(),
                    legacyModInfo,
                    FMLEnvironment.dist));
        }
        // Throwing here ends construction, so none of the installs below run; each error appears
        // on its own line of the message.
        if (!legacyDependencyErrors.isEmpty()) {
            throw new IllegalStateException("MFCL legacy dependency checks failed:\n"
                    + String.join("\n", legacyDependencyErrors));
        }
        // Mod metadata, accounting, the debug command and client branding are installed even when
        // legacy FML did not start.
        ApiRuntimeProvider.installMods(legacyModInfo);
        RuntimeModAccounting.install(legacyMods);
        MinecraftForge.EVENT_BUS.addListener(ApiDebugCommand::register);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LegacyModBranding.install(legacyMods));
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LegacyModListScreen.install(legacyMods));
        // Content, resources and the developer API need both a report that legacy FML started and
        // a live runtime.
        if (report.legacyFmlStarted() && runtimeService.runtime() != null) {
            LegacyDiagnostics.attach(runtimeService.runtime().services().loader());
            ApiRuntimeProvider.installResources(runtimeService.runtime().services().loader());
            IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
            ModernContentBridge content = ModernContentBridge.install(runtimeService.runtime().services(), modBus);
            String serverSmoke = System.getProperty("mfcl.test.server");
            // When the system property mfcl.test.server is present, its value is handed to a
            // server smoke probe for the content bridge.
            if (serverSmoke != null) ServerHostSmokeProbe.install(content, serverSmoke);
            LegacyApiRuntime developerApi = runtimeService.runtime().developerApi(runtimeService.loadedModIds());
            ApiRuntimeFactory.installHostMappings(developerApi, content);
            // Publishing is deferred through enqueueWork into common setup, so it comes after the
            // host mappings above were installed.
            modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> ApiRuntimeProvider.publish(developerApi)));
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientContentBridge.install(content, modBus));
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientWorldBridge.install(runtimeService.runtime().services()));
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientContainerBridge.install(runtimeService.runtime().services()));
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LegacyKeyMappings.install(runtimeService.runtime().services(), modBus));
        }
        // Adapters install client parts only when the start state is CLIENT_DATA_AVAILABLE. The
        // method reference is the inner supplier, so installClient runs only on the client.
        if (report.state() == LegacyRuntimeService.State.CLIENT_DATA_AVAILABLE && runtimeService.runtime() != null) {
            for (LegacyModAdapter adapter : runtimeService.runtime().adapters()) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> adapter::installClient);
            }
        }
    }
}
