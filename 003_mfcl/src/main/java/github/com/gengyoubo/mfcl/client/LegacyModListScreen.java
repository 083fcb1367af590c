/*
 * Replaces the stock Forge mod list screen with a subclass that shows the legacy mods from a
 * LegacyModCatalog beside the modern ones. install wraps each catalog entry in a LegacyInfo record
 * and registers a listener that swaps in this class whenever the exact ModListScreen class is
 * about to open. The constructor uses reflection to add those records to the parent's private mod
 * lists, so the parent's own list widget, sorting and search handle them. Selecting a legacy entry
 * fills a separate scrolling DetailsPanel instead of the parent's details view. A smoke probe,
 * enabled by a system property, drives the screen tick by tick and checks the combined list from
 * start to finish.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.legacy.LegacyMod;
import github.com.gengyoubo.mfcl.legacy.LegacyModCatalog;
import github.com.gengyoubo.mfcl.legacy.RuntimeModAccounting;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.ModListScreen;
import net.minecraftforge.client.gui.widget.ModListWidget;
import net.minecraftforge.client.gui.widget.ScrollPanel;
import net.minecraftforge.common.ForgeI18n;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IConfigurable;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.ForgeFeature;
import net.minecraftforge.internal.BrandingControl;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class LegacyModListScreen extends ModListScreen {
    /**
     * Immutable copy of the entries passed in; the smoke probe checks that each one appears in the
     * list widget.
     */
    private final List<LegacyInfo> legacyMods;
    private ModListWidget list;
    private DetailsPanel details;
    /**
     * The legacy record shown in the details panel, or null when a modern entry or nothing is
     * selected; it is kept across widget rebuilds so the panel can be refilled.
     */
    private LegacyInfo selection;
    /**
     * Counts calls to the drawing override; the smoke probe compares snapshots of it to know that
     * frames have passed between steps.
     */
    private int renderedFrames;

    public static void install(LegacyModCatalog catalog) {
        // Records are built once: a loaded entry gets an empty failure string and an unloaded one
        // gets the catalog's failure text, which DetailsPanel.set uses to choose the status line.
        List<LegacyInfo> entries = catalog.entries().stream().map(entry -> new LegacyInfo(
                        entry.mod(), entry.file(), catalog.sourceMinecraft(), entry.loaded(),
                        entry.loaded() ? "" : catalog.failure())).toList();
        // With no legacy entries nothing is registered, so neither the stock screen nor the
        // runtime notice is touched.
        if (entries.isEmpty()) return;
        LegacyRuntimeNotice.install(catalog);
        MinecraftForge.EVENT_BUS.addListener((ScreenEvent.Opening event) -> {
            // The exact class comparison means subclasses, including this one, are never replaced,
            // so opening the substitute does not trigger the listener again.
            if (event.getNewScreen() != null && event.getNewScreen().getClass() == ModListScreen.class) {
                event.setNewScreen(new LegacyModListScreen(event.getCurrentScreen(), entries));
            }
        });
        // The probe runs only when the JVM flag mfcl.test.modListSmoke is true, and it targets the
        // first entry, which exists because the empty case returned above.
        if (Boolean.getBoolean("mfcl.test.modListSmoke")) ModListSmokeProbe.install(catalog, entries.get(0));
    }

    private LegacyModListScreen(Screen parent, List<LegacyInfo> entries) {
        super(parent);
        legacyMods = List.copyOf(entries);
        // The parent screen keeps its mod lists private; splice the legacy entries into both copies.
        try {
            Field mods = field("mods");
            Field unsorted = field("unsortedMods");
            @SuppressWarnings("unchecked")
            List<IModInfo> original = (List<IModInfo>) mods.get(this);
            // Modern entries stay first and legacy entries are appended in catalog order; the
            // working list stays a mutable ArrayList while the unsorted field gets an immutable
            // copy.
            List<IModInfo> combined = new ArrayList<>(original);
            combined.addAll(legacyMods);
            mods.set(this, combined);
            unsorted.set(this, List.copyOf(combined));
        } catch (ReflectiveOperationException failure) {
            // A missing or inaccessible field aborts construction instead of showing a list
            // without legacy entries, and the exception propagates out of the opening listener.
            throw new IllegalStateException(
                    "Cannot integrate legacy entries into Forge 47's mod screen", failure);
        }
    }

    /**
     * Looks up a field declared on ModListScreen itself, not an inherited one, and makes it
     * accessible; an unknown name throws NoSuchFieldException.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field field = ModListScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Override
    public void m_7856_() {
        // The parent's version runs first and creates the child widgets; the first ModListWidget
        // among them is kept, and NoSuchElementException is thrown if there is none.
        super.m_7856_();
        list = m_6702_().stream()
                .filter(ModListWidget.class::isInstance).map(ModListWidget.class::cast)
                .findFirst().orElseThrow();
        // The panel starts 6 pixels right of the list, takes f_96543_ minus the list's right edge
        // minus 12 as its width and f_96544_ minus 38 as its height; with a right edge of 150 and
        // f_96543_ of 400 it starts at 156 and is 238 wide.
        details = m_142416_(new DetailsPanel(list.getRight() + 6,
                f_96543_ - list.getRight() - 12, f_96544_ - 38));
        // Refilling from selection keeps an open legacy entry visible when this runs again, which
        // the probe checks after calling m_6574_.
        details.set(selection);
    }

    @Override
    public void setSelected(ModListWidget.ModEntry entry) {
        // A legacy entry toggles: clicking the record that is already selected deselects it, and
        // the list widget's highlight follows the toggle.
        if (entry != null && entry.getInfo() instanceof LegacyInfo info) {
            // The parent's selection is cleared so its own details view and this panel are never
            // shown at the same time.
            super.setSelected(null);
            selection = selection == info ? null : info;
            details.set(selection);
            list.m_6987_(selection == null ? null : entry);
            return;
        }
        // A modern entry or null hides the legacy panel before the parent handles it; details can
        // still be null if this runs before the widgets exist.
        selection = null;
        if (details != null) details.set(null);
        super.setSelected(entry);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (selection != null) {
            // The highlight is resolved again each tick by matching the same record instance among
            // the list's current children; if no entry holds it, for example after a search
            // filters it out, the selection and panel are cleared.
            ModListWidget.ModEntry selected = list.m_6702_().stream()
                    .filter(entry -> entry.getInfo() == selection)
                    .findFirst().orElse(null);
            list.m_6987_(selected);
            if (selected == null) {
                selection = null;
                details.set(null);
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Counted after the parent draws, so a snapshot plus three means at least that many full
        // frames have been drawn.
        ++renderedFrames;
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Scroll and click events are routed by position to the panel alone; while the panel is
        // hidden, m_5953_ returns false and events fall through to the parent.
        if (details != null && details.m_5953_(x, y)) return details.m_6050_(x, y, delta);
        return super.m_6050_(x, y, delta);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (details != null && details.m_5953_(x, y)) return details.m_6375_(x, y, button);
        return super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Drags go to the visible panel first and fall back to the parent when the panel does not
        // consume them.
        if (details != null && details.visible && details.m_7979_(x, y, button, dx, dy)) {
            return true;
        }
        return super.m_7979_(x, y, button, dx, dy);
    }

    /**
     * Scrollable panel that lists the selected legacy mod's fields as wrapped text; it stays
     * hidden and ignores input while no record is set.
     */
    private final class DetailsPanel extends ScrollPanel {
        /**
         * Pre-wrapped lines drawn by drawPanel; their count sets the content height.
         */
        private List<FormattedCharSequence> lines = List.of();
        private boolean visible;

        DetailsPanel(int left, int width, int height) {
            super(Minecraft.m_91087_(), width, height, 6, left);
        }

        void set(LegacyInfo info) {
            visible = info != null;
            // Every call resets scrolling to the top, and null hides the panel and empties it.
            scrollDistance = 0;
            if (info == null) {
                lines = List.of();
                return;
            }
            // The status line shows loaded, otherwise discovered when the failure text is blank,
            // otherwise runtime_failed; given the rule in install, an unloaded entry shows
            // discovered only when the catalog failure text is blank.
            List<Component> text = new ArrayList<>(List.of(
                    Component.m_237113_(info.getDisplayName()),
                    Component.m_237110_("mfcl.mods.version", info.mod.version()),
                    Component.m_237110_("mfcl.mods.game_version", info.gameVersion),
                    Component.m_237113_("Mod ID: " + info.mod.id()),
                    Component.m_237110_("mfcl.mods.status", Component.m_237115_(
                            info.loaded ? "mfcl.mods.loaded"
                                    : info.failure.isBlank() ? "mfcl.mods.discovered"
                                    : "mfcl.mods.runtime_failed")),
                    Component.m_237115_("mfcl.mods.loader"),
                    Component.m_237110_("mfcl.mods.file", info.file)));
            // Loaded entries carry an empty failure string, so this line never appears for them.
            if (!info.failure.isBlank()) {
                text.add(Component.m_237110_("mfcl.mods.failure", info.failure));
            }
            List<FormattedCharSequence> wrapped = new ArrayList<>();
            for (Component line : text) {
                // Each line wraps at the panel width less 18 but never below 20; a 238-wide panel
                // wraps at 220.
                wrapped.addAll(f_96547_.m_92923_(line, Math.max(20, width - 18)));
            }
            lines = List.copyOf(wrapped);
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int x, int y, float partialTick) {
            if (visible) super.m_88315_(graphics, x, y, partialTick);
        }

        @Override
        public boolean m_5953_(double x, double y) {
            return visible && super.m_5953_(x, y);
        }

        @Override
        public boolean m_6050_(double x, double y, double delta) {
            return visible && super.m_6050_(x, y, delta);
        }

        @Override
        protected int getContentHeight() {
            // Line count times the per-line step f_92713_, plus 12 of padding; 9 lines with a step
            // of 9 give 93.
            return lines.size() * f_96547_.f_92713_ + 12;
        }

        @Override
        protected void drawPanel(GuiGraphics graphics, int right, int y,
                                 Tesselator tess, int mouseX, int mouseY) {
            for (FormattedCharSequence line : lines) {
                // Text starts 6 pixels inside the left edge and moves down by the same step used
                // in getContentHeight, so the scroll range matches what is drawn.
                graphics.m_280649_(f_96547_, line, left + 6, y, 0xffffff, false);
                y += f_96547_.f_92713_;
            }
        }

        /**
         * The panel reports no narration priority and writes nothing to narration output.
         */
        @Override
        public NarratableEntry.NarrationPriority m_142684_() {
            return NarratableEntry.NarrationPriority.NONE;
        }

        @Override
        public void m_142291_(NarrationElementOutput output) {
        }
    }

    /**
     * Lets a legacy mod sit in the parent's IModInfo lists; anything a legacy mod cannot supply
     * comes back empty, and the owning file is null.
     */
    private record LegacyInfo(LegacyMod mod, String file, String gameVersion,
                              boolean loaded, String failure) implements IModInfo {
        @Override
        public String getModId() {
            return mod.id();
        }

        @Override
        public String getDisplayName() {
            // A blank name falls back to the id, which is also the text the probe's sort check
            // sees.
            return mod.name().isBlank() ? mod.id() : mod.name();
        }

        @Override
        public ArtifactVersion getVersion() {
            // A blank version becomes the literal unknown, so DefaultArtifactVersion always
            // receives text.
            return new DefaultArtifactVersion(mod.version().isBlank() ? "unknown" : mod.version());
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        public IModFileInfo getOwningFile() {
            return null;
        }

        @Override
        public List<? extends ModVersion> getDependencies() {
            return List.of();
        }

        @Override
        public List<? extends ForgeFeature.Bound> getForgeFeatures() {
            return List.of();
        }

        @Override
        public String getNamespace() {
            return mod.id();
        }

        @Override
        public Map<String, Object> getModProperties() {
            return Map.of();
        }

        @Override
        public Optional<URL> getUpdateURL() {
            return Optional.empty();
        }

        @Override
        public Optional<URL> getModURL() {
            return Optional.empty();
        }

        @Override
        public Optional<String> getLogoFile() {
            return Optional.empty();
        }

        @Override
        public boolean getLogoBlur() {
            return false;
        }

        @Override
        public IConfigurable getConfig() {
            // A new object on each call that reports no element and no list for any path.
            return new IConfigurable() {
                @Override
                public <T> Optional<T> getConfigElement(String... path) {
                    return Optional.empty();
                }

                @Override
                public List<? extends IConfigurable> getConfigList(String... path) {
                    return List.of();
                }
            };
        }
    }

    /**
     * Test driver that advances through numbered stages at the END phase of client ticks, each
     * stage waiting on a condition before it acts; stage 99 stops it, and any Throwable logs a
     * FAIL marker, sets 99 and calls m_91395_.
     */
    private static final class ModListSmokeProbe {
        /**
         * Static state shared across ticks: stage selects the step, and frames is either a tick
         * counter or a renderedFrames snapshot.
         */
        private static int stage, frames;
        /**
         * Volatile because the screenshot callback writes it while the tick listener reads it; it
         * is reset once consumed.
         */
        private static volatile boolean shotSaved;

        static void install(LegacyModCatalog catalog, LegacyInfo target) {
            String screenshotPrefix = System.getProperty("mfcl.test.smokePrefix", "mfcl");
            // The prefix becomes part of screenshot file names, so only letters, digits,
            // underscore and hyphen are accepted, and anything else fails at install time.
            if (!screenshotPrefix.matches("[A-Za-z0-9_-]+")) {
                throw new IllegalArgumentException("Invalid smoke screenshot prefix");
            }
            MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
                if (event.phase != TickEvent.Phase.END || stage == 99) return;
                Minecraft mc = Minecraft.m_91087_();
                try {
                    // Waits 15 ticks on the title screen while m_91265_ returns null, checks the
                    // counts, then calls the branding reload listener's m_6213_ before the second
                    // check.
                    if (stage == 0 && mc.f_91080_ instanceof TitleScreen
                            && mc.m_91265_() == null) {
                        if (++frames < 15) return;
                        verifyCounts(catalog);
                        BrandingControl.resourceManagerReloadListener().m_6213_(mc.m_91098_());
                        stage = 10;
                        frames = 0;
                    } else if (stage == 10
                            && mc.f_91080_ instanceof TitleScreen) {
                        // After 10 more ticks the counts are checked again and a screenshot is
                        // requested; stage 11 waits for its callback.
                        if (++frames < 10) return;
                        verifyCounts(catalog);
                        Screenshot.m_92295_(mc.f_91069_, screenshotPrefix + "-mod-count.png", mc.m_91385_(),
                                saved -> shotSaved = true);
                        stage = 11;
                    } else if (stage == 11 && shotSaved) {
                        shotSaved = false;
                        // Opening the stock class lets the install listener substitute this
                        // screen, which stage 1 requires.
                        mc.m_91152_(new ModListScreen(mc.f_91080_));
                        stage = 1;
                    } else if (stage == 1 && mc.f_91080_ instanceof LegacyModListScreen screen
                            && screen.renderedFrames > 3) {
                        for (LegacyInfo info : screen.legacyMods) {
                            require(screen.list.m_6702_().stream().anyMatch(entry -> entry.getInfo() == info),
                                    "Legacy entry missing");
                        }
                        // Legacy records must live only in the screen's lists, never in FML's
                        // ModList.
                        require(ModList.get().getMods().stream()
                                        .noneMatch(LegacyInfo.class::isInstance),
                                "Legacy entry leaked into modern FML");
                        // Presses the button whose message equals the a_to_z translation key.
                        screen.m_6702_().stream()
                                .filter(Button.class::isInstance).map(Button.class::cast)
                                .filter(button -> button.m_6035_().equals(
                                        Component.m_237115_("fml.menu.mods.a_to_z")))
                                .findFirst().orElseThrow().m_5691_();
                        stage = 2;
                        frames = screen.renderedFrames;
                    } else if (stage == 2 && mc.f_91080_ instanceof LegacyModListScreen screen
                            && screen.renderedFrames > frames + 3) {
                        List<String> names = screen.list.m_6702_().stream()
                                .map(entry -> entry.getInfo().getDisplayName()
                                        .toLowerCase(Locale.ROOT)).toList();
                        // Lowercased display names must already be in natural string order.
                        require(names.equals(names.stream().sorted().toList()),
                                "Combined list did not sort");
                        screen.m_6702_().stream().filter(EditBox.class::isInstance)
                                .map(EditBox.class::cast).findFirst().orElseThrow()
                                .m_94144_(target.getDisplayName());
                        stage = 3;
                        frames = screen.renderedFrames;
                    } else if (stage == 3 && mc.f_91080_ instanceof LegacyModListScreen screen
                            && screen.renderedFrames > frames + 3) {
                        // A search for the target's display name must leave exactly one row, which
                        // is then selected and checked against the catalog's source game version.
                        require(screen.list.m_6702_().size() == 1,
                                "Legacy search did not filter native list");
                        screen.setSelected(screen.list.m_6702_().get(0));
                        require(screen.selection != null
                                        && screen.selection.loaded == target.loaded
                                        && screen.selection.gameVersion.equals(
                                        catalog.sourceMinecraft()),
                                "Legacy version or load status incorrect");
                        // Calls m_6574_ with the screen's own size fields, then requires the panel
                        // to still be visible.
                        screen.m_6574_(mc, screen.f_96543_, screen.f_96544_);
                        require(screen.details.visible, "Legacy details lost on resize");
                        screen.m_6702_().stream().filter(EditBox.class::isInstance)
                                .map(EditBox.class::cast).findFirst().orElseThrow().m_94144_("");
                        stage = 4;
                        frames = screen.renderedFrames;
                    } else if (stage == 4 && mc.f_91080_ instanceof LegacyModListScreen screen
                            && screen.renderedFrames > frames + 3) {
                        // Selecting the forge entry must hide the legacy panel; the target is then
                        // reselected and the list is scrolled to the end for the final screenshot.
                        screen.setSelected(screen.list.m_6702_().stream()
                                .filter(entry -> entry.getInfo().getModId().equals("forge"))
                                .findFirst().orElseThrow());
                        require(!screen.details.visible, "Legacy panel obscured modern details");
                        screen.setSelected(screen.list.m_6702_().stream()
                                .filter(entry -> entry.getInfo() == target)
                                .findFirst().orElseThrow());
                        screen.list.m_93410_(Double.MAX_VALUE);
                        stage = 5;
                        frames = screen.renderedFrames;
                    } else if (stage == 5 && mc.f_91080_ instanceof LegacyModListScreen screen
                            && screen.renderedFrames > frames + 3) {
                        Screenshot.m_92295_(mc.f_91069_, screenshotPrefix + "-mod-list.png", mc.m_91385_(),
                                saved -> shotSaved = true);
                        stage = 6;
                    } else if (stage == 6 && shotSaved
                            && mc.f_91080_ instanceof LegacyModListScreen screen) {
                        // Closing must land on the title screen, which was the current screen when
                        // the stock list was opened.
                        screen.m_7379_();
                        require(mc.f_91080_ instanceof TitleScreen,
                                "Mod list did not return to its parent");
                        LogUtils.getLogger().info("MFCL_MOD_LIST_SMOKE_PASS: combined modern/legacy entries, sort, search, version/load details, resize, modern details and return");
                        stage = 99;
                        mc.m_91395_();
                    }
                } catch (Throwable failure) {
                    LogUtils.getLogger().error("MFCL_MOD_LIST_SMOKE_FAIL", failure);
                    stage = 99;
                    mc.m_91395_();
                }
            });
        }

        /**
         * With no loaded legacy mods, the completion message must be null and the title must show
         * the stock loadingmods text; otherwise both must report totalLoaded(modern), so if that
         * returns 43 the message must read Mod loading complete - 43 mods loaded.
         */
        private static void verifyCounts(LegacyModCatalog catalog) {
            int modern = ModList.get().size();
            String completion = "Mod loading complete - "
                    + catalog.totalLoaded(modern) + " mods loaded";
            require(catalog.loadedCount() == 0
                            ? RuntimeModAccounting.completionMessage() == null
                            : completion.equals(RuntimeModAccounting.completionMessage()),
                    "Startup notification did not use the completed runtime count");
            String label = catalog.loadedCount() == 0
                    ? ForgeI18n.parseMessage("fml.menu.loadingmods", modern)
                    : Component.m_237110_("mfcl.mods.total_loaded",
                            catalog.totalLoaded(modern), catalog.targetMinecraft(),
                            modern, catalog.sourceMinecraft(),
                            catalog.loadedCount()).getString();
            List<String> lines = new ArrayList<>();
            BrandingControl.forEachLine(true, false, (index, line) -> lines.add(line));
            // The label must appear exactly once among the forEachLine(true, false) lines and at
            // least once among the forEachLine(false, true) lines.
            require(lines.stream().filter(label::equals).count() == 1,
                    "Title did not count loaded legacy mods exactly once");
            List<String> shortLines = new ArrayList<>();
            BrandingControl.forEachLine(false, true, (index, line) -> shortLines.add(line));
            require(shortLines.contains(label), "Alternate branding still used the native-only count");
            LogUtils.getLogger().info("MFCL_MOD_COUNT_SMOKE_PASS: modern={}, legacy={}, total={}, title={}",
                    modern, catalog.loadedCount(), catalog.totalLoaded(modern), label);
        }

        /**
         * Failures are thrown as IllegalStateException and caught by the tick listener's Throwable
         * handler.
         */
        private static void require(boolean condition, String message) {
            if (!condition) throw new IllegalStateException(message);
        }
    }
}
