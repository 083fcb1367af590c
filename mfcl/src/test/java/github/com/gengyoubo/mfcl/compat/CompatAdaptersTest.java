/*
 * Checks the mod compatibility adapters in two ways. First, which adapters claim a set of mod ids,
 * as discovery reports them from real jars. Second, whether each adapter's bytecode setup runs
 * against the legacy launch loader. Picked adapters come back in the order of the adapters list,
 * and ids are matched exactly as declared, case included.
 */
package github.com.gengyoubo.mfcl.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.compat.extrautils.ExtraUtilitiesAdapter;
import github.com.gengyoubo.mfcl.compat.ic2.Ic2Adapter;
import github.com.gengyoubo.mfcl.compat.thaumcraft.ThaumcraftAdapter;
import github.com.gengyoubo.mfcl.legacy.LegacyArchive;
import github.com.gengyoubo.mfcl.legacy.LegacyDiscovery;
import github.com.gengyoubo.mfcl.legacy.LegacyMod;
import github.com.gengyoubo.mfcl.legacy.LegacyPaths;
import github.com.gengyoubo.mfcl.legacy.TestJars;
import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyLaunchLoader;

import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.junit.jupiter.api.io.TempDir;

/** Which adapter the runtime service picks for the discovered mod IDs, and the bytecode adapters each one names. */
class CompatAdaptersTest {
    /**
     * Results from picked come back in this order.
     */
    private final List<LegacyModAdapter> adapters = List.of(new ThaumcraftAdapter(), new ExtraUtilitiesAdapter(), new Ic2Adapter());

    /**
     * Returns the ids of the adapters whose supports accepts the given set.
     */
    private List<String> picked(Set<String> ids) {
        return adapters.stream().filter(adapter -> adapter.supports(ids)).map(LegacyModAdapter::id).toList();
    }

    @Test
    void adaptersMatchTheModIdsAsDiscoveryReportsThem(@TempDir Path game) throws Exception {
        // This jar declares its id both through a mod class and through mcmod.info, with the same
        // capitalised spelling in each.
        TestJars.jar(game.resolve("mods/1.7.10/Thaumcraft-1.7.10-4.2.3.5.jar"), Map.of(
                "thaumcraft/common/Thaumcraft.class", TestJars.modClass("thaumcraft/common/Thaumcraft", Map.of("modid", "Thaumcraft")),
                "mcmod.info", TestJars.text("[{\"modid\":\"Thaumcraft\",\"version\":\"4.2.3.5\",\"mcversion\":\"1.7.10\"}]")));
        // The other two jars are built by the TestJars.mod helper in the same mods/1.7.10 folder,
        // where the scan finds them.
        TestJars.mod(game.resolve("mods/1.7.10/extrautils.jar"), "ExtraUtilities", "1.2.12", "[1.7.10]", "");
        TestJars.mod(game.resolve("mods/1.7.10/ic2.jar"), "IC2", "2.2.827", "[1.7.10]", "");
        // Every archive's mods are flattened into one id set before the adapters are asked.
        Set<String> ids = new LegacyDiscovery().scan(new LegacyPaths(game)).archives().stream()
                .map(LegacyArchive::mods).flatMap(List::stream).map(LegacyMod::id).collect(Collectors.toSet());
        assertEquals(Set.of("Thaumcraft", "ExtraUtilities", "IC2"), ids);
        assertEquals(List.of("thaumcraft4", "extrautilities", "ic2"), picked(ids));

        // An unrelated id next to a supported one does not stop the match.
        assertEquals(List.of("thaumcraft4"), picked(Set.of("Thaumcraft", "NotEnoughItems")));
        assertEquals(List.of("ic2"), picked(Set.of("IC2")));
        // IDs are compared as declared: other spellings pick nothing.
        assertEquals(List.of(), picked(Set.of("thaumcraft", "extrautils", "ic2", "IC2-classic")));
    }

    @Test
    void everyNamedBytecodeAdapterLoadsInTheLegacyLoader() throws Exception {
        // As the runtime service builds it: the legacy1710 classes come from this build, ASM with them.
        URL[] urls = Stream.of(LegacyLaunchLoader.class, ClassReader.class, ClassNode.class, Analyzer.class)
                .map(type -> type.getProtectionDomain().getCodeSource().getLocation()).toArray(URL[]::new);
        LegacyLaunchLoader loader = new LegacyLaunchLoader(urls, getClass().getClassLoader());
        // The only check is that each adapter's beforeBoot finishes without throwing.
        for (LegacyModAdapter adapter : adapters) adapter.beforeBoot(loader);
        // A loader without the registration hook is refused rather than skipped.
        assertThrows(NoSuchMethodException.class, () -> new Ic2Adapter().beforeBoot(new ClassLoader() {}));
    }
}
