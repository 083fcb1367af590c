/*
 * Drives the public MfclApi through its whole life. It is empty before anything is installed, then
 * ApiRuntimeProvider fills it with mod infos and a resource loader. It is then bound to a
 * published runtime and emptied again when that runtime closes. whenReady listeners registered
 * early wait for publish. The provider and the API share static state, so the test resets the
 * resource loader in its finally block.
 */
package github.com.gengyoubo.mfcl.api;

import github.com.gengyoubo.mfcl.internal.api.ApiRuntimeProvider;
import github.com.gengyoubo.mfcl.internal.api.LegacyApiRuntime;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The entry point as another mod calls it, with the mod's provider found by ServiceLoader. */
class MfclApiTest {
    /**
     * The scope here just runs the work on the calling thread, and the value access throws on
     * every call, so any use of registries or stacks through this runtime fails.
     */
    static LegacyApiRuntime runtime(ClassLoader loader, Set<String> mods) {
        return new LegacyApiRuntime(loader, new LegacyApiRuntime.Scope() {
            @Override
            public <T> T call(Callable<T> work) throws Exception {
                return work.call();
            }
        }, new LegacyApiRuntime.Values() {
            public Set<String> keys(LegacyRuntime.Registry registry) { throw new UnsupportedOperationException(); }
            public Object find(LegacyRuntime.Registry registry, String key) { throw new UnsupportedOperationException(); }
            public Object stack(LegacyStack stack) { throw new UnsupportedOperationException(); }
            public LegacyStack snapshot(Object nativeStack) { throw new UnsupportedOperationException(); }
        }, mods);
    }

    @Test
    void modsResourcesAndReadyListenersFollowTheModsInstallAndPublish(@TempDir Path assets) throws Exception {
        // Before the mod installs anything: nothing loaded, no runtime, no resources.
        assertEquals(Map.of(), MfclApi.loadedMods());
        assertFalse(MfclApi.isModLoaded("thaumcraft"));
        assertTrue(MfclApi.runtime().isEmpty());
        assertTrue(MfclApi.legacyResource("assets/thaumcraft/lang/en_US.lang").isEmpty());
        List<String> ready = new ArrayList<>();
        MfclApi.whenReady(runtime -> ready.add("first"));
        // This listener throws to show that a failing callback is recorded rather than passed on
        // to the caller of publish.
        MfclApi.whenReady(runtime -> { throw new IllegalStateException("listener fails"); });
        // Closing the handle before publish cancels the listener, so "cancelled" never appears.
        MfclApi.whenReady(runtime -> ready.add("cancelled")).close();
        MfclApi.whenReady(runtime -> ready.add("second:" + runtime.sourceVersion()));

        LegacyModInfo thaumcraft = new LegacyModInfo("thaumcraft", "Thaumcraft", "4.2.3.5", "1.7.10");
        ApiRuntimeProvider.installMods(Map.of("thaumcraft", thaumcraft));
        Files.createDirectories(assets.resolve("assets/thaumcraft/lang"));
        Files.writeString(assets.resolve("assets/thaumcraft/lang/en_US.lang"), "item.a=A");
        // A null parent limits lookups to the temporary directory, so only the file written above
        // can be found.
        try (URLClassLoader resources = new URLClassLoader(new URL[] {assets.toUri().toURL()}, null)) {
            ApiRuntimeProvider.installResources(resources);
            assertEquals(thaumcraft, MfclApi.mod("thaumcraft").orElseThrow());
            assertTrue(MfclApi.isModLoaded("thaumcraft"));
            // Mod ids match case-sensitively.
            assertFalse(MfclApi.isModLoaded("Thaumcraft"));
            assertThrows(NullPointerException.class, () -> MfclApi.mod(null));
            assertEquals("item.a=A", new String(MfclApi.legacyResource("assets/thaumcraft/lang/en_US.lang").orElseThrow()));
            assertTrue(MfclApi.legacyResource("assets/thaumcraft/none.png").isEmpty());
            // Paths must start with assets/, may not climb out with .., and must use forward
            // slashes.
            for (String bad : List.of("thaumcraft/lang/en_US.lang", "assets/a/../../b", "assets\\a")) {
                assertThrows(IllegalArgumentException.class, () -> MfclApi.legacyResource(bad), bad);
            }
            // Installing mods and resources alone does not trigger the ready listeners.
            assertTrue(ready.isEmpty());

            LegacyApiRuntime runtime = runtime(getClass().getClassLoader(), Set.of("thaumcraft"));
            ApiRuntimeProvider.publish(runtime);
            // Pending listeners run once, in order; a failing one is noted and does not stop the rest.
            assertEquals(List.of("first", "second:1.7.10"), ready);
            // The throwing listener surfaces as the first diagnostic, with code READY_CALLBACK.
            assertEquals("READY_CALLBACK", runtime.diagnostics().get(0).code());
            assertSame(runtime, MfclApi.runtime().orElseThrow());
            // Once a runtime is published, a new listener runs at once, so "late" follows the two
            // earlier entries.
            MfclApi.whenReady(later -> ready.add("late"));
            assertEquals("late", ready.get(2));
            // A second publish while a runtime is live is refused.
            assertThrows(IllegalStateException.class,
                    () -> ApiRuntimeProvider.publish(runtime(getClass().getClassLoader(), Set.of())));

            // Closing the runtime unpublishes it and clears the loaded mods; a closed runtime
            // cannot be published again.
            runtime.close();
            assertTrue(MfclApi.runtime().isEmpty());
            assertEquals(Map.of(), MfclApi.loadedMods());
            assertThrows(IllegalStateException.class, () -> ApiRuntimeProvider.publish(runtime));
        } finally {
            // Clears the shared resource loader so that later tests in the same JVM start without
            // it.
            ApiRuntimeProvider.installResources(null);
        }
    }
}
