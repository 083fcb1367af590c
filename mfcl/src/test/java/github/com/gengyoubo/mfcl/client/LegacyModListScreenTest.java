/*
 * Drives the mod list screen with two native mods and two legacy catalog entries: one loaded, with
 * a logo inside a real jar, and one failed, with no name. The native screen is replaced by the
 * legacy subclass only when the installed catalog has entries. The test then checks A-to-Z sort,
 * search, the details panel, the logo texture's lifetime, resizing, dragging the scroll bar and
 * closing. The English language table is installed for the run and the previous one is put back
 * afterwards.
 */
package github.com.gengyoubo.mfcl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.com.gengyoubo.mfcl.legacy.LegacyMod;
import github.com.gengyoubo.mfcl.legacy.LegacyModCatalog;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.nio.charset.StandardCharsets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import net.minecraft.locale.Language;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.ModListScreen;
import net.minecraftforge.client.gui.widget.ModListWidget;
import net.minecraftforge.client.gui.widget.ScrollPanel;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IConfigurable;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyModListScreenTest {
    /**
     * The record components are named after the IModInfo getters, so the generated accessors serve
     * as the interface methods.
     */
    private record Modern(String getModId, String getDisplayName, ArtifactVersion getVersion) implements IModInfo {}

    /**
     * Uses the same accessor naming for IModFileInfo; the config is passed as null here.
     */
    private record File(List<IModInfo> getMods, IConfigurable getConfig) implements IModFileInfo {}

    /**
     * Returns the first child widget of the given type and throws if there is none; it is called
     * again after the screen rebuilds its widgets.
     */
    private static <T> T child(ModListScreen screen, Class<T> type) {
        return screen.m_6702_().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /**
     * Returns the display names in the list's current order, which reflects both sorting and
     * search.
     */
    private static List<String> names(ModListWidget list) {
        return list.m_6702_().stream().map(entry -> entry.getInfo().getDisplayName()).toList();
    }

    @Test
    void legacyEntriesJoinTheNativeListForSortSearchDetailsAndLogos(@TempDir Path dir) throws Exception {
        Language original = Language.m_128107_();
        try (var lang = LegacyModListScreenTest.class.getResourceAsStream("/assets/mfcl/lang/en_us.json")) {
            Map<String, String> table = new Gson().fromJson(new String(lang.readAllBytes(), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() {}.getType());
            Language.m_128114_(new Language(table));
            run(dir);
        } finally {
            // This runs even when the test fails, so the swapped table never outlives this test.
            Language.m_128114_(original);
        }
    }

    private static void run(Path dir) throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        // ModList is seeded with these two native mods only; the size check further down relies on
        // that.
        ModList.setModFiles(List.of(new File(List.of(
                new Modern("forge", "Forge", new DefaultArtifactVersion("47.2.0")),
                new Modern("mfcl", "MFCL", new DefaultArtifactVersion("1.0.0"))), null)));

        // No legacy entries: the native screen is left alone.
        LegacyModListScreen.install(new LegacyModCatalog("1.20.1", "1.7.10", List.of(), ""));
        mc.m_91152_(new ModListScreen(null));
        assertSame(ModListScreen.class, mc.f_91080_.getClass());

        // A 4 by 2 PNG is written into a real jar, so the logo has to be read out of the archive.
        Path archive = dir.resolve("thaumcraft.jar");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(archive))) {
            jar.putNextEntry(new JarEntry("assets/logo.png"));
            ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", (OutputStream) jar);
            jar.closeEntry();
        }
        // The logo path uses backslashes and a leading separator, yet the logo still loads from
        // the jar's assets/logo.png below.
        var thaumcraft = new LegacyModCatalog.Entry(new LegacyMod("thaumcraft", "Thaumcraft", "4.2", "1.7.10", "", "",
                List.of(), "\\assets\\logo.png"), "thaumcraft.jar", true, archive);
        // This entry has a blank name and loaded set to false, so the list has to fall back to its
        // id; the long diagnostic text becomes its details.
        var broken = new LegacyModCatalog.Entry(new LegacyMod("agave", "", "", "1.7.10", "", "", List.of()),
                "agave.jar", false);
        LegacyModListScreen.install(new LegacyModCatalog("1.20.1", "1.7.10", List.of(thaumcraft, broken),
                "Long diagnostic text for scroll testing. ".repeat(200)));

        mc.m_91152_(null);
        // After the current screen is cleared, a fresh ModListScreen now comes back as the legacy
        // subclass, because the catalog has entries.
        mc.m_91152_(new ModListScreen(null));
        var screen = (LegacyModListScreen) mc.f_91080_;
        ModListWidget list = child(screen, ModListWidget.class);
        assertEquals(List.of("Forge", "MFCL", "Thaumcraft", "agave"), names(list), "native first, legacy after; a blank name shows the id");
        // size() is still 2, the two native mods only.
        assertEquals(1, ModList.get().size() - 1, "the legacy entries never join FML's own list");

        // Presses the button whose label is the a_to_z translation key.
        screen.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.m_6035_().equals(Component.m_237115_("fml.menu.mods.a_to_z"))).findFirst().orElseThrow().m_5691_();
        screen.m_86600_();
        // The sort ignores case: agave lands before Forge, whereas plain code-point order would
        // put it last.
        assertEquals(List.of("agave", "Forge", "MFCL", "Thaumcraft"), names(list));

        EditBox search = child(screen, EditBox.class);
        // Search ignores case too: the lower-case query matches the capitalised legacy name and
        // nothing else.
        search.m_94144_("thaum");
        screen.m_86600_();
        assertEquals(List.of("Thaumcraft"), names(list));

        // Selecting a legacy entry shows the panel right of the list; the logo comes from the archive.
        ScrollPanel panel = child(screen, ScrollPanel.class);
        // barX lies 9 pixels in from the right edge, where the details panel's scroll bar sits;
        // the test reads panel.m_5953_ at that point to tell whether the legacy panel is up.
        int barX = screen.f_96543_ - 9;
        assertFalse(panel.m_5953_(barX, 40));
        screen.setSelected(list.m_6702_().get(0));
        screen.m_86600_();
        assertTrue(panel.m_5953_(barX, 40));
        // The selection is also set on the list widget itself.
        assertSame(list.m_6702_().get(0), list.m_93511_());
        // While a legacy entry is selected, its logo is registered under this dynamic texture id.
        var logo = new ResourceLocation("minecraft", "dynamic/mfcl_mod_logo_1");
        assertNotNull(mc.m_91097_().m_118506_(logo));
        assertFalse(screen.m_6375_(barX, 40, 0), "short details take no click");

        // A resize rebuilds the screen and keeps the legacy details.
        screen.m_6574_(mc, screen.f_96543_, screen.f_96544_);
        assertTrue(child(screen, ScrollPanel.class).m_5953_(barX, 40));

        // Filtering the selection away clears it; the failing entry's long details scroll.
        search = child(screen, EditBox.class);
        list = child(screen, ModListWidget.class);
        search.m_94144_("agave");
        screen.m_86600_();
        // The panel is looked up again after the filter; this same instance is checked later, when
        // a native mod is chosen.
        panel = child(screen, ScrollPanel.class);
        assertFalse(panel.m_5953_(barX, 40));
        screen.setSelected(list.m_6702_().get(0));
        assertTrue(screen.m_6375_(barX, 40, 0), "the scroll bar of long details takes the click");
        // A drag to y 10040 with a delta of 10000 is handled while the scroll bar is held.
        assertTrue(screen.m_7979_(barX, 10040, 0, 0, 10000));
        // Releasing ends the drag, so the next drag is refused.
        screen.m_6348_(0, 0, 0);
        assertFalse(screen.m_7979_(barX, 40, 0, 0, -100), "no drag after the release");

        // Choosing a native mod hides the legacy panel.
        search.m_94144_("");
        screen.m_86600_();
        screen.setSelected(list.m_6702_().stream().filter(e -> e.getInfo().getModId().equals("forge")).findFirst().orElseThrow());
        assertFalse(panel.m_5953_(barX, 40));

        // Closing returns to the parent and frees the logo textures.
        screen.m_7379_();
        assertNull(mc.f_91080_);
        assertNull(mc.m_91097_().m_118506_(logo));
    }
}
