/*
 * Rewrites Forge's cached title-screen branding lists through reflection each time a title screen
 * opens. The mod-count line is replaced by a label that also counts legacy mods when any are
 * loaded, and a legacy Forge line and an MFCL version line are put at the top. The constructor
 * resolves the two private list fields once. refresh then forces Forge to build its lists, skips
 * the work when neither the list object nor the label has changed, and stores new immutable lists
 * from update for both the full and the short variant.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.legacy.LegacyModCatalog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.ForgeI18n;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.internal.BrandingControl;

/**
 * Replaces Forge's title screen mod count with the runtime count and adds the MFCL and original Forge lines.
 */
public final class LegacyModBranding {
    private final LegacyModCatalog catalog; private final String mfclLine, legacyForgeLine;
    /**
     * lastBrandings is the list this class stored last, so an identity check shows whether Forge
     * has rebuilt its list since then. lastLabel lets update find a line it replaced before.
     */
    private final Field brandings, noMinecraft; private List<String> lastBrandings; private String lastLabel;

    private LegacyModBranding(LegacyModCatalog catalog, Map<String, String> versions) throws ReflectiveOperationException {
        this.catalog = catalog;
        // Throws if no mod with id mfcl is in the mod list.
        this.mfclLine = "MFCL " + ModList.get().getMods().stream().filter(mod -> mod.getModId().equals("mfcl")).findFirst().orElseThrow().getVersion();
        // The built-in Forge version text is used only when versions has no Forge entry.
        legacyForgeLine = "Forge " + catalog.sourceMinecraft() + " " + versions.getOrDefault("Forge", "10.13.4.1614");
        brandings = BrandingControl.class.getDeclaredField("brandings"); noMinecraft = BrandingControl.class.getDeclaredField("brandingsNoMC");
        brandings.setAccessible(true); noMinecraft.setAccessible(true);
    }

    public static void install(LegacyModCatalog catalog, Map<String, String> versions) {
        try {
            LegacyModBranding branding = new LegacyModBranding(catalog, versions);
            MinecraftForge.EVENT_BUS.addListener((ScreenEvent.Opening event) -> { if (event.getScreen() instanceof TitleScreen) branding.refresh(); });
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot integrate runtime counts with Forge 47 title branding", failure);
        }
    }

    @SuppressWarnings("unchecked")
    private void refresh() {
        int modern = ModList.get().size();
        // With no legacy mods loaded, the label equals Forge's own count text, so the only change
        // is the two added lines.
        String label = catalog.loadedCount() == 0 ? ForgeI18n.parseMessage("fml.menu.loadingmods", modern)
                : Component.m_237110_("mfcl.mods.total_loaded", catalog.totalLoaded(modern), catalog.targetMinecraft(), modern, catalog.sourceMinecraft(), catalog.loadedCount()).getString();
        try {
            // Makes Forge compute its branding lists before they are read.
            BrandingControl.forEachLine(true, false, (index, line) -> {});
            List<String> current = (List<String>) brandings.get(null);
            // An unchanged list object with an unchanged label means the stored lists are still
            // current.
            if (current == lastBrandings && label.equals(lastLabel)) return;
            List<String> currentShort = (List<String>) noMinecraft.get(null);
            String nativeLabel = ForgeI18n.parseMessage("fml.menu.loadingmods", modern);
            // Both lists are matched on either the native label or the label written last time,
            // because a list that Forge has not rebuilt still holds the old replacement.
            List<String> snapshot = update(current, nativeLabel, label), shortSnapshot = update(currentShort, nativeLabel, label);
            brandings.set(null, snapshot); noMinecraft.set(null, shortSnapshot); lastBrandings = snapshot; lastLabel = label;
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Cannot update Forge 47 title branding", failure);
        }
    }

    private List<String> update(List<String> current, String nativeLabel, String label) {
        // Removing lines inserted by an earlier refresh first keeps repeated refreshes from
        // stacking duplicates.
        ArrayList<String> lines = new ArrayList<>(current); lines.remove(mfclLine); lines.remove(legacyForgeLine);
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).equals(nativeLabel) || lines.get(i).equals(lastLabel)) { lines.set(i, label); found = true; break; }
        // Failing here leaves Forge's lists untouched, since nothing has been stored yet.
        if (!found) throw new IllegalStateException("Forge's mod count branding was not found");
        lines.add(0, mfclLine);
        // Inserting at index 0 twice leaves the legacy Forge line first and the MFCL line second.
        lines.add(0, legacyForgeLine);
        return List.copyOf(lines);
    }
}
