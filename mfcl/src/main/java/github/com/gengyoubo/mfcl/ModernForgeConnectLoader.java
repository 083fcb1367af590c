/*
 * Starts the legacy 1.7.10 runtime while Forge constructs this mod, then connects it to the modern
 * game. The runtime directory is prepared and then started, with a client OpenGL backend and the
 * player session supplied only on the client. Every modern mod file's legacy dependencies are
 * checked, and any failure aborts construction. After that the catalog is installed for API users,
 * accounting, branding and the mod list. Content, resource and client bridges are wired only when
 * legacy FML actually started. The developer API is published later, during common setup.
 */
package github.com.gengyoubo.mfcl;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.api.LegacyModInfo;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;
import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.bridge.LegacyOpenGl;
import github.com.gengyoubo.mfcl.bridge.LegacyStartupMetrics;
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
import java.util.ArrayList;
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
import net.minecraftforge.fml.loading.progress.StartupNotificationManager;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import org.slf4j.Logger;

@Mod(ModernForgeConnectLoader.MOD_ID)
public final class ModernForgeConnectLoader {
    public static final String MOD_ID = "mfcl";
    public static final String TC = "thaumcraft";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Shared by the constructor body and by lambdas that run later, such as the branding
     * installer, which reads loaded versions when it runs.
     */
    private final LegacyRuntimeService runtimeService = new LegacyRuntimeService();

    public ModernForgeConnectLoader() {
        // Start timestamp that is measured again after preparation to record the runtimePrepare
        // duration.
        long start = LegacyStartupMetrics.now();
        Path gameDir = FMLPaths.GAMEDIR.get();
        // The system property mfcl.legacyRuntimeDir overrides the default; with game dir /game and
        // no property, the root is /game/mfcl/runtime/1.7.10.
        Path runtimeRoot = Path.of(System.getProperty(
                "mfcl.legacyRuntimeDir", gameDir.resolve("mfcl/runtime/1.7.10").toString()));
        // An AtomicReference lets the lambda set a value the constructor reads afterward; on a
        // dedicated server it stays null, so start receives a null backend.
        AtomicReference<LegacyOpenGl.Backend> pendingGl =
                new AtomicReference<>();
        // The two-level supplier is Forge's pattern for keeping client-only classes from loading
        // on a server.
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> pendingGl.set(new ClientOpenGlBackend()));
        // Defaults to an offline session so the server side also passes a non-null session to
        // start.
        AtomicReference<LegacyClientData.ClientSession> clientSession =
                new AtomicReference<>(LegacyClientData.ClientSession.offline());
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> clientSession.set(ClientSessionBridge.capture()));
        ApiRedirects.collect();
        // Each status update is logged and also shown as a startup progress message.
        runtimeService.prepareRuntime(gameDir, runtimeRoot, status -> {
            LOGGER.info("MFCL runtime: {}", status);
            // A Throwable from the notification manager is swallowed, so a failure to show
            // progress never aborts runtime preparation.
            try {
                StartupNotificationManager.addModMessage("MFCL: " + status);
            } catch (Throwable ignored) {
                // Startup progress is informational.
            }
        });
        LegacyStartupMetrics.elapsed("runtimePrepare", start);
        // Must follow prepareRuntime and use the same gameDir and runtimeRoot.
        LegacyRuntimeService.Report legacy = runtimeService.start(
                gameDir, runtimeRoot, pendingGl.get(), clientSession.get());
        LOGGER.info("MFCL: reading Forge 1.7.10 mods from {} and original 1.7.10 JARs in {}",
                legacy.modDirectory(), new LegacyPaths(gameDir).rootModDirectory());
        LOGGER.info("MFCL: {} legacy archives; state {}; report {}",
                legacy.archives().size(), legacy.state(), legacy.reportFile());
        // Error diagnostics are logged at error level and the rest as warnings; none of them stops
        // loading here.
        for (LegacyDiagnostic item : legacy.diagnostics()) {
            if (item.error()) LOGGER.error("MFCL [{}] {}", item.code(), item.message());
            else LOGGER.warn("MFCL [{}] {}", item.code(), item.message());
        }
        // The catalog combines the start report with the ids the service loaded, and the map adds
        // the versions it reports.
        LegacyModCatalog catalog = LegacyModCatalog.from(legacy, runtimeService.loadedModIds());
        Map<String, LegacyModInfo> mods =
                catalog.loadedMods(runtimeService.loadedModVersions());
        LegacyAddonDependencies.Context dependencyContext =
                LegacyAddonDependencies.Context.of(legacy, gameDir);
        // Errors from all files are gathered first, so a single exception lists every failing
        // check instead of only the first.
        ArrayList<String> dependencyErrors = new ArrayList<>();
        for (IModFileInfo file : ModList.get().getModFiles()) {
            // A jar that declares several mods is validated once, with all of its mod ids as
            // owners.
            Set<String> owners = file.getMods().stream()
                    .map(IModInfo::getModId).collect(Collectors.toSet());
            dependencyErrors.addAll(LegacyAddonDependencies.validateFile(
                    owners, file.getConfig(), mods, FMLEnvironment.dist, dependencyContext));
        }
        if (!dependencyErrors.isEmpty()) {
            // With errors "a" and "b" the message is "MFCL legacy dependency checks failed:\n-
            // a\n- b" followed by the context's explanation.
            throw new IllegalStateException("MFCL legacy dependency checks failed:\n- "
                    + String.join("\n- ", dependencyErrors) + dependencyContext.explain());
        }
        // Runs only once validation has passed, so API consumers never see mods from a load that
        // failed its checks.
        ApiRuntimeProvider.installMods(mods);
        RuntimeModAccounting.install(catalog);
        MinecraftForge.EVENT_BUS.addListener(ApiDebugCommand::register);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> LegacyModBranding.install(catalog, runtimeService.loadedModVersions()));
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LegacyModListScreen.install(catalog));
        // Content, resources and client bridges are installed only when legacy FML started and a
        // runtime object exists; otherwise mods are cataloged but nothing is wired into the game.
        if (legacy.legacyFmlStarted() && runtimeService.runtime() != null) {
            LegacyDiagnostics.attach(runtimeService.runtime().services().loader());
            ApiRuntimeProvider.installResources(runtimeService.runtime().services().loader());
            IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
            ModernContentBridge content = ModernContentBridge.install(
                    runtimeService.runtime().services(), modBus);
            // When the system property mfcl.test.server is set, its value configures the smoke
            // probe; when it is absent, the probe is skipped.
            String probe = System.getProperty("mfcl.test.server");
            if (probe != null) ServerHostSmokeProbe.install(content, probe);
            // Host mappings are installed on the developer API right away, but it is published
            // through enqueueWork, which Forge runs on the main thread after common setup.
            LegacyApiRuntime developerApi = runtimeService.runtime().developerApi(
                    runtimeService.loadedModIds());
            ApiRuntimeFactory.installHostMappings(developerApi, content);
            modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(
                    () -> ApiRuntimeProvider.publish(developerApi)));
            DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> ClientContentBridge.install(content, modBus));
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                    () -> ClientWorldBridge.install(runtimeService.runtime().services()));
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                    () -> ClientContainerBridge.install(runtimeService.runtime().services()));
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                    () -> LegacyKeyMappings.install(runtimeService.runtime().services(), modBus));
        }
        // Client-side adapter hooks run only in the CLIENT_DATA_AVAILABLE state and only on the
        // client distribution.
        if (legacy.state() == LegacyRuntimeService.State.CLIENT_DATA_AVAILABLE
                && runtimeService.runtime() != null) {
            for (LegacyModAdapter adapter : runtimeService.runtime().adapters())
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> adapter::installClient);
        }
    }
}
