/*
 * Puts legacy mods from a LegacyModCatalog into Forge's own mod list screen, next to the modern
 * mods. install wraps each catalog entry in a LegacyInfo record that implements IModInfo. It then
 * registers a listener that swaps in this subclass whenever exactly ModListScreen is about to
 * open. The constructor adds those records to the parent's private mods and unsortedMods lists by
 * reflection, so the inherited search and sorting work on one combined list. Selecting a legacy
 * entry shows a scrollable DetailsPanel whose logo is read from the mod's archive and cached until
 * m_7861_ releases it. A probe, switched on by a system property, drives the screen through ticked
 * stages and checks the result.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.legacy.LegacyMod;
import github.com.gengyoubo.mfcl.legacy.LegacyModCatalog;
import github.com.gengyoubo.mfcl.legacy.RuntimeModAccounting;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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

/**
 * Merges legacy entries into Forge 47's native mod list while delegating search,
 * sorting, filtering, selection and entry rendering to the Forge screen.
 */
public final class LegacyModListScreen extends ModListScreen {
    /**
     * Immutable copy of the records handed to the constructor; the probe checks that each one is
     * present as a row in the widget.
     */
    private final List<LegacyInfo> legacyMods;
    /**
     * First ModListWidget found among the screen's children once super.m_7856_ has run; it stays
     * null before that.
     */
    private ModListWidget list;
    /**
     * Added in m_7856_, so every input handler checks it for null before using it.
     */
    private DetailsPanel details;
    /**
     * Legacy entry currently shown in the panel, or null; it is cleared whenever a native entry is
     * chosen. It survives a rebuild in m_7856_, which is how the panel reappears after a resize.
     */
    private LegacyInfo selection;
    /**
     * Counts finished render calls; the probe uses it to wait for a few frames between its steps.
     */
    private int renderedFrames;
    /**
     * Per-record logo cache. Logo.NONE is stored too, so a missing or broken logo is not looked up
     * again on every set call. Keys use record equality, so two records that differ in any
     * component get separate entries.
     */
    private final Map<LegacyInfo, Logo> logos = new HashMap<>();

    /**
     * Texture id plus the source pixel size used when scaling the image; NONE has a null texture,
     * which means draw nothing and reserve no height.
     */
    private record Logo(ResourceLocation texture, int width, int height) {
        static final Logo NONE = new Logo(null, 0, 0);
    }

    /**
     * Failure text from the catalog is attached only to entries that did not load; loaded entries
     * get an empty string. With no entries the method returns before registering anything, so the
     * native screen stays unchanged.
     */
    public static void install(LegacyModCatalog catalog) {
        var entries = catalog.entries().stream()
                .map(entry -> new LegacyInfo(entry.mod(), entry.file(), catalog.sourceMinecraft(),
                        entry.loaded(), entry.loaded() ? "" : catalog.failure(), entry.archive()))
                .toList();
        if (entries.isEmpty()) return;

        LegacyRuntimeNotice.install(catalog);
        MinecraftForge.EVENT_BUS.addListener((ScreenEvent.Opening event) -> {
            // Compares the exact class, so a LegacyModListScreen or any other subclass is left
            // alone and the replacement is not wrapped again when it opens.
            if (event.getNewScreen() != null && event.getNewScreen().getClass() == ModListScreen.class) {
                // The screen being left becomes the parent of the replacement.
                event.setNewScreen(new LegacyModListScreen(event.getCurrentScreen(), entries));
            }
        });
        // Boolean.getBoolean is true only when the system property holds "true", so the probe is
        // off by default.
        if (Boolean.getBoolean("mfcl.test.modListSmoke")) {
            // The probe targets one fixed mod id if it is present and otherwise the first entry;
            // entries is non-empty here, so get(0) cannot fail.
            LegacyInfo selected = entries.stream()
                    .filter(e -> e.mod().id().equals("thaumcraft"))
                    .findFirst()
                    .orElse(entries.get(0));
            ModListSmokeProbe.install(catalog, selected);
        }
    }

    private LegacyModListScreen(Screen parent, List<LegacyInfo> entries) {
        super(parent);
        legacyMods = List.copyOf(entries);
        // Forge 47 builds these sorted lists in its constructor. Updating both references
        // before init makes the native search widget and sorting operate on a single list.
        try {
            // Both names must match fields declared on ModListScreen itself; if either is absent,
            // NoSuchFieldException becomes the IllegalStateException below and the screen cannot
            // open.
            var mods = field("mods");
            var unsorted = field("unsortedMods");
            @SuppressWarnings("unchecked")
            List<IModInfo> original = (List<IModInfo>) mods.get(this);
            // Legacy records go after the native ones; the order only matters until a sort button
            // is pressed.
            List<IModInfo> combined = new ArrayList<>(original);
            combined.addAll(legacyMods);
            mods.set(this, combined);
            // unsortedMods gets its own immutable snapshot, so sorting the mutable combined list
            // never reorders it.
            unsorted.set(this, List.copyOf(combined));
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot integrate legacy entries into Forge 47's mod screen", failure);
        }
    }

    /**
     * getDeclaredField searches only ModListScreen, not its superclasses, and setAccessible lets
     * private fields be read and written.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field field = ModListScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Override
    public void m_7856_() {
        // super runs first so the widgets exist; orElseThrow fails the rebuild if no ModListWidget
        // was added.
        super.m_7856_();
        list = m_6702_().stream().filter(ModListWidget.class::isInstance).map(ModListWidget.class::cast)
                .findFirst().orElseThrow();
        // The panel starts 6 px right of the list and keeps a 6 px right margin, so width = screen
        // width - list right - 12. For example, a screen width of 960 with list right at 200 gives
        // left 206 and width 748; height is screen height - 38.
        details = m_142416_(new DetailsPanel(list.getRight() + 6, this.f_96543_ - list.getRight() - 12,
                this.f_96544_ - 38));
        // Reapplies the remembered legacy selection to the new panel, so the details survive any
        // rebuild, such as the resize the probe performs.
        details.set(selection);
    }

    @Override
    public void setSelected(ModListWidget.ModEntry entry) {
        if (entry != null && entry.getInfo() instanceof LegacyInfo info) {
            // The inherited selection is cleared before the legacy record takes over the panel.
            super.setSelected(null);
            // Compared by reference: choosing the already shown legacy entry again deselects it,
            // and the row highlight below follows.
            selection = selection == info ? null : info;
            details.set(selection);
            list.m_6987_(selection == null ? null : entry);
        } else {
            // Forge 47's ModListWidget handles clicks directly; a legacy panel must not
            // remain visible when it chooses a native modern mod.
            selection = null;
            // details can still be null if this runs before m_7856_ has created the panel.
            if (details != null) details.set(null);
            super.setSelected(entry);
        }
    }

    @Override
    public void m_86600_() {
        // After the inherited tick, the highlight is moved to the row whose info is the selected
        // record, matched by identity. When a search filter leaves no such row, the selection is
        // dropped and the panel hidden. For example, typing a name that matches only a modern mod
        // clears the legacy details on the next tick.
        super.m_86600_();
        if (selection != null) {
            var selected = list.m_6702_().stream().filter(e -> e.getInfo() == selection).findFirst().orElse(null);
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
        // Incremented only after the full inherited render, so a counted frame has drawn the whole
        // screen.
        renderedFrames++;
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Wheel events go to the panel only while the pointer is over it and it is visible; its
        // result is returned as is, without falling back to super.
        if (details != null && details.m_5953_(x, y)) return details.m_6050_(x, y, delta);
        return super.m_6050_(x, y, delta);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Clicks over the visible panel go to it alone; a false result there does not reach the
        // list behind it.
        if (details != null && details.m_5953_(x, y)) return details.m_6375_(x, y, button);
        return super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // The panel gets drags first and super sees them only if the panel declines them.
        if (details != null && details.visible && details.m_7979_(x, y, button, dx, dy)) return true;
        return super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // The release goes to the panel before super and is never short-circuited, so a drag that
        // began on the scrollbar still ends when the mouse is released elsewhere.
        boolean handledDetails = details != null && details.m_6348_(x, y, button);
        return super.m_6348_(x, y, button) || handledDetails;
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Each cached texture is released through the texture manager, with NONE entries skipped
        // by the null filter. Clearing the map afterwards lets a reopened screen load its logos
        // again.
        logos.values().stream().map(Logo::texture).filter(Objects::nonNull)
                .forEach(Minecraft.m_91087_().m_91097_()::m_118513_);
        logos.clear();
    }

    /**
     * Returns NONE without touching the disk when there is no archive or the logo name is blank.
     * Backslashes become slashes and leading slashes are dropped, so "\\assets\\logo.png" is
     * looked up as "assets/logo.png".
     */
    private Logo logo(LegacyInfo info) {
        return logos.computeIfAbsent(info, key -> {
            if (key.archive == null || key.mod.logoFile().isBlank()) return Logo.NONE;
            String path = key.mod.logoFile().replace('\\', '/');
            while (path.startsWith("/")) path = path.substring(1);
            // The jar is closed when the try block ends; the image has been fully read into a
            // NativeImage by then, so the texture does not depend on the open file.
            try (JarFile jar = new JarFile(key.archive.toFile())) {
                JarEntry entry = jar.getJarEntry(path);
                if (entry == null || entry.isDirectory()) return Logo.NONE;
                try (InputStream input = jar.getInputStream(entry)) {
                    NativeImage image = NativeImage.m_85058_(input);
                    int width = image.m_84982_();
                    int height = image.m_85084_();
                    // If registering the texture throws, it is closed here and the error is
                    // rethrown to the outer catch, which logs it and caches NONE.
                    DynamicTexture texture = new DynamicTexture(image);
                    try {
                        ResourceLocation id = Minecraft.m_91087_().m_91097_()
                                .m_118490_("mfcl_mod_logo", texture);
                        // This id is what drawPanel draws and what m_7861_ releases.
                        return new Logo(id, width, height);
                    } catch (RuntimeException failure) {
                        texture.close();
                        throw failure;
                    }
                }
            } catch (IOException | RuntimeException failure) {
                // Any I/O or runtime failure, such as an unreadable image, is logged, and NONE is
                // cached for this record until the cache is cleared.
                LogUtils.getLogger().warn("MFCL could not load logo {} from {}", path, key.archive, failure);
                return Logo.NONE;
            }
        });
    }

    /**
     * Scrollable panel of wrapped text with an optional logo on top; while visible is false it
     * neither draws, reports hits nor accepts drags.
     */
    private final class DetailsPanel extends ScrollPanel {
        private List<FormattedCharSequence> lines = List.of();
        private boolean visible;
        private Logo logo = Logo.NONE;

        DetailsPanel(int left, int width, int height) {
            super(Minecraft.m_91087_(), width, height, 6, left);
        }

        void set(LegacyInfo info) {
            // Calls the inherited release handler first, so a scrollbar drag in progress does not
            // carry over to the new content; the probe checks this after switching records.
            super.m_6348_(0, 0, 0);
            visible = info != null;
            // New content always starts at the top.
            scrollDistance = 0;
            logo = info == null ? Logo.NONE : logo(info);
            if (info == null) {
                lines = List.of();
                return;
            }
            // The status line picks loaded when the mod loaded, discovered when it did not and has
            // no failure text, and runtime_failed otherwise. For example, loaded=false with
            // failure "" shows discovered.
            var text = new ArrayList<Component>(List.of(
                    Component.m_237113_(info.getDisplayName()),
                    Component.m_237110_("mfcl.mods.version", info.mod().version()),
                    Component.m_237110_("mfcl.mods.game_version", info.gameVersion()),
                    Component.m_237113_("Mod ID: " + info.mod().id()),
                    Component.m_237110_("mfcl.mods.status", Component.m_237115_(info.loaded()
                            ? "mfcl.mods.loaded"
                            : info.failure().isBlank() ? "mfcl.mods.discovered" : "mfcl.mods.runtime_failed")),
                    Component.m_237115_("mfcl.mods.loader"),
                    Component.m_237110_("mfcl.mods.file", info.file())));
            // An extra failure line appears only when there is failure text, so loaded entries
            // never show one.
            if (!info.failure().isBlank())
                text.add(Component.m_237110_("mfcl.mods.failure", info.failure()));
            var wrapped = new ArrayList<FormattedCharSequence>();
            // Text wraps to the panel width minus 18, but never below 20 px: a width of 748 wraps
            // at 730, and a width of 30 wraps at 20.
            for (Component line : text) wrapped.addAll(f_96547_.m_92923_(line, Math.max(20, width - 18)));
            lines = List.copyOf(wrapped);
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int x, int y, float partialTick) {
            if (!visible) return;
            // Content can shrink after set or a resize, so the offset is clamped before the
            // inherited render uses it.
            clampScroll();
            super.m_88315_(graphics, x, y, partialTick);
        }

        @Override
        public boolean m_5953_(double x, double y) {
            // A hidden panel never reports the pointer inside, so the screen's handlers pass
            // events on to super.
            return visible && super.m_5953_(x, y);
        }

        private int maxScroll() {
            // How far the content can scroll, never below 0. For example, content 600, border 4
            // and height 502 give 102; content shorter than the panel gives 0, which turns the
            // scroll handlers off.
            return Math.max(0, getContentHeight() + border - height);
        }

        /**
         * Read by the probe to check scroll bounds.
         */
        private float scrollOffset() {
            return scrollDistance;
        }

        private int scrollBarX() {
            // Used by the probe as a pointer x that lands on the scrollbar.
            return this.right - 3;
        }

        private void clampScroll() {
            // Keeps the offset within [0, maxScroll()].
            scrollDistance = Math.max(0F, Math.min(maxScroll(), scrollDistance));
        }

        @Override
        public boolean m_6050_(double x, double y, double delta) {
            // Returns false outside the panel, for a zero delta or when nothing can scroll. A
            // positive delta moves toward the top, and huge deltas such as ±10000 are pinned to
            // the limits by the clamp.
            if (!m_5953_(x, y) || delta == 0 || maxScroll() == 0) return false;
            scrollDistance = (float) (scrollDistance - delta * getScrollAmount());
            clampScroll();
            return true;
        }

        @Override
        public boolean m_6375_(double x, double y, int button) {
            // Short content rejects clicks, so no scrollbar drag can start when there is nothing
            // to scroll.
            if (!m_5953_(x, y) || maxScroll() == 0) return false;

            return super.m_6375_(x, y, button);
        }

        @Override
        public boolean m_7979_(double x, double y, int button, double dx, double dy) {
            // Only left-button drags on scrollable content count; the clamp keeps a drag from
            // moving the offset past either end.
            if (!visible || button != 0 || maxScroll() == 0) return false;
            boolean handled = super.m_7979_(x, y, button, dx, dy);
            clampScroll();
            return handled;
        }

        @Override
        protected int getContentHeight() {
            // Lines times font line height plus 12 padding, plus 56 when a logo exists: a 50 px
            // image and a 6 px gap. This must match the y steps in drawPanel, or the last lines
            // become unreachable.
            return lines.size() * f_96547_.f_92710_ + 12 + (logo.texture == null ? 0 : 56);
        }

        @Override
        protected void drawPanel(GuiGraphics graphics, int right, int y, Tesselator tess, int mouseX, int mouseY) {
            if (logo.texture != null) {
                RenderSystem.enableBlend();
                RenderSystem.setShaderColor(1, 1, 1, 1);
                // The stored pixel size is passed so the image can be scaled into a box as wide as
                // the panel minus 18, never under 1, and 50 px high.
                graphics.blitInscribed(logo.texture, left + 6, y, Math.max(1, width - 18), 50,
                        logo.width, logo.height, false, true);
                y += 56;
            }
            for (FormattedCharSequence line : lines) {
                // Each wrapped line is drawn in white at a fixed inset and moves down one font
                // line height.
                graphics.m_280649_(f_96547_, line, left + 6, y, 0xFFFFFF, false);
                y += f_96547_.f_92710_;
            }
        }

        @Override
        public NarratableEntry.NarrationPriority m_142684_() {
            // The panel takes no part in narration, and m_142291_ below adds no output.
            return NarratableEntry.NarrationPriority.NONE;
        }

        @Override
        public void m_142291_(NarrationElementOutput output) {}
    }

    /**
     * Lets legacy mods sit in Forge's IModInfo lists. Absent metadata becomes defaults: the name
     * falls back to the id, a blank version becomes "unknown", and URLs, dependencies, features,
     * properties and config are empty. Equality covers all six components, which matters for the
     * logo cache.
     */
    private record LegacyInfo(LegacyMod mod, String file, String gameVersion, boolean loaded,
                              String failure, Path archive) implements IModInfo {
        @Override public String getModId() { return mod.id(); }
        @Override public String getDisplayName() { return mod.name().isBlank() ? mod.id() : mod.name(); }
        @Override public ArtifactVersion getVersion() {
            return new DefaultArtifactVersion(mod.version().isBlank() ? "unknown" : mod.version());
        }
        @Override public String getDescription() { return ""; }
        @Override public IModFileInfo getOwningFile() { return null; }
        @Override public List<? extends ModVersion> getDependencies() { return List.of(); }
        @Override public List<? extends ForgeFeature.Bound> getForgeFeatures() { return List.of(); }
        @Override public String getNamespace() { return mod.id(); }
        @Override public Map<String, Object> getModProperties() { return Map.of(); }
        @Override public Optional<URL> getUpdateURL() { return Optional.empty(); }
        @Override public Optional<URL> getModURL() { return Optional.empty(); }
        /**
         * A blank logo name becomes an empty Optional rather than an empty string.
         */
        @Override public Optional<String> getLogoFile() {
            return Optional.of(mod.logoFile()).filter(value -> !value.isBlank());
        }
        @Override public boolean getLogoBlur() { return false; }
        @Override public IConfigurable getConfig() {
            // A new config with no elements is returned on each call.
            return new IConfigurable() {
                @Override public <T> Optional<T> getConfigElement(String... key) { return Optional.empty(); }
                @Override public List<? extends IConfigurable> getConfigList(String... key) { return List.of(); }
            };
        }
    }

    /**
     * Test driver run on client ticks. The stages go 0, 10, 11, then 1 to 6, and end at 99, which
     * turns the listener off. Static counters hold progress between ticks.
     */
    private static final class ModListSmokeProbe {
        private static int stage, frames;
        /**
         * volatile, so a write made by the screenshot callback is seen by the tick listener even
         * if that callback runs on another thread.
         */
        private static volatile boolean screenshotSaved;

        static void install(LegacyModCatalog catalog, LegacyInfo target) {
            String screenshotPrefix = System.getProperty("mfcl.test.smokePrefix", "mfcl");
            // The prefix goes into screenshot file names, so only letters, digits, underscore and
            // hyphen are accepted.
            if (!screenshotPrefix.matches("[A-Za-z0-9_-]+"))
                throw new IllegalArgumentException("Invalid smoke screenshot prefix");
            MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
                // Runs once per tick, at the END phase, and does nothing after stage 99.
                if (event.phase != TickEvent.Phase.END || stage == 99) return;
                Minecraft mc = Minecraft.m_91087_();
                try {
                    if (stage == 0) {
                        if (mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                            // The title screen must stay in this state for 15 qualifying ticks
                            // before the first count check.
                            if (++frames < 15) return;
                            verifyCounts(catalog);
                            // Reloads the branding, then stage 10 checks the counts again after 10
                            // more ticks, so a second copy of a line would be detected.
                            BrandingControl.resourceManagerReloadListener().m_6213_(mc.m_91098_());
                            stage = 10;
                            frames = 0;
                        }
                        return;
                    }
                    // Let the native TitleScreen perform its first branding pass before
                    // verifying that MFCL does not append its counts a second time.
                    if (stage == 10) {
                        if (mc.f_91080_ instanceof TitleScreen && ++frames >= 10) {
                            verifyCounts(catalog);
                            // Saving is reported through the callback; stage 11 waits for the flag
                            // before going on.
                            Screenshot.m_92295_(mc.f_91069_, screenshotPrefix + "-mod-count.png", mc.m_91385_(),
                                    message -> screenshotSaved = true);
                            stage = 11;
                        }
                        return;
                    }
                    if (stage == 11 && screenshotSaved) {
                        screenshotSaved = false;
                        // Opens a plain ModListScreen on purpose: the listener from install should
                        // replace it, which stage 1 confirms with its instanceof check.
                        mc.m_91152_(new ModListScreen(mc.f_91080_));
                        stage = 1;
                        return;
                    }
                    // More than 3 rendered frames means the widgets are built and drawn before the
                    // checks.
                    if (stage == 1 && mc.f_91080_ instanceof LegacyModListScreen screen
                            && screen.renderedFrames > 3) {
                        for (LegacyInfo info : screen.legacyMods) {
                            require(screen.list.m_6702_().stream().anyMatch(e -> e.getInfo() == info), "Legacy entry missing");
                        }
                        // The records must live only in this screen's lists, never in the global
                        // ModList.
                        require(ModList.get().getMods().stream().noneMatch(LegacyInfo.class::isInstance),
                                "Legacy entry leaked into modern FML");
                        var sort = screen.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast)
                                .filter(b -> b.m_6035_().equals(Component.m_237115_("fml.menu.mods.a_to_z"))).findFirst().orElseThrow();
                        // The A-Z button is found by comparing its message to the translatable
                        // component.
                        sort.m_5691_(); // sorts through Forge's native A-Z button.
                        stage = 2;
                        // frames now holds a renderedFrames baseline, and each later stage waits
                        // for more than 3 further renders.
                        frames = screen.renderedFrames;
                    } else if (stage == 2 && mc.f_91080_ instanceof LegacyModListScreen screen
                            && screen.renderedFrames > frames + 3) {
                        // The complete mixed list must end up sorted by display name.
                        List<String> names = screen.list.m_6702_().stream()
                                .map(e -> e.getInfo().getDisplayName().toLowerCase(Locale.ROOT)).toList();
                        require(names.equals(names.stream().sorted().toList()), "Combined list did not sort");
                        var search = screen.m_6702_().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                                .findFirst().orElseThrow();
                        // Searching for the target's display name should leave exactly one row for
                        // stage 3.
                        search.m_94144_(target.getDisplayName());
                        stage = 3;
                        frames = screen.renderedFrames;
                    } else if (stage == 3 && mc.f_91080_ instanceof LegacyModListScreen screen
                            && screen.renderedFrames > frames + 3) {
                        require(screen.list.m_6702_().size() == 1, "Legacy search did not filter native list");
                        // Selecting through the screen should fill selection with the target's
                        // load state and the catalog's source version; m_6574_ then rebuilds the
                        // screen to check that the details survive.
                        screen.setSelected(screen.list.m_6702_().get(0));
                        require(screen.selection != null && screen.selection.loaded() == target.loaded()
                                && screen.selection.gameVersion().equals(catalog.sourceMinecraft()),
                                "Legacy version or load status incorrect");
                        screen.m_6574_(mc, screen.f_96543_, screen.f_96544_);
                        require(screen.details.visible, "Legacy details lost on resize");
                        verifyLogosAndScrolling(screen, target);
                        var search = screen.m_6702_().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow();
                        // Clearing the search restores the full list before stage 4 looks up the
                        // modern "forge" entry.
                        search.m_94144_("");
                        stage = 4;
                        frames = screen.renderedFrames;
                    } else if (stage == 4 && mc.f_91080_ instanceof LegacyModListScreen screen
                            && screen.renderedFrames > frames + 3) {
                        // Selecting a modern mod must hide the legacy panel; the target is then
                        // selected again for the screenshot.
                        var modern = screen.list.m_6702_().stream().filter(e -> e.getInfo().getModId().equals("forge")).findFirst().orElseThrow();
                        screen.setSelected(modern);
                        require(!screen.details.visible, "Legacy panel obscured modern details");
                        screen.setSelected(screen.list.m_6702_().stream().filter(e -> e.getInfo() == target).findFirst().orElseThrow());
                        screen.list.m_93410_(Double.MAX_VALUE);
                        stage = 5;
                        frames = screen.renderedFrames;
                    } else if (stage == 5 && mc.f_91080_ instanceof LegacyModListScreen screen
                            && screen.renderedFrames > frames + 3) {
                        // Stage 6 waits for the saved flag before closing.
                        Screenshot.m_92295_(mc.f_91069_, screenshotPrefix + "-mod-list.png", mc.m_91385_(), message -> screenshotSaved = true);
                        stage = 6;
                    } else if (stage == 6 && screenshotSaved && mc.f_91080_ instanceof LegacyModListScreen screen) {
                        // After m_7379_, the logo cache must be empty and the title screen must be
                        // current again.
                        screen.m_7379_();
                        require(screen.logos.isEmpty(), "Logo textures retained after closing the screen");
                        require(mc.f_91080_ instanceof TitleScreen, "Mod list did not return to its parent");
                        LogUtils.getLogger().info("MFCL_MOD_LIST_SMOKE_PASS: combined entries, sort, search, version/load details, real archive logos, bounded short/long scrolling, drag release, resize, texture cleanup, modern details and return");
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
         * Each declared logo must load with a positive size, and a mod without one must get no
         * texture. The screen is then resized to 960x540 to check scrolling on short and long
         * content: wheel, scrollbar drag, release and reset. Finally the original size is restored
         * and the logo must come from the cache.
         */
        private static void verifyLogosAndScrolling(LegacyModListScreen screen, LegacyInfo target) {
            Minecraft mc = Minecraft.m_91087_();
            for (LegacyInfo info : screen.legacyMods) {
                Logo logo = screen.logo(info);
                if (!info.mod().logoFile().isBlank()) {
                    require(logo.texture != null && logo.width > 0 && logo.height > 0,
                            "Declared logo was not loaded: " + info.mod().id());
                } else {
                    require(logo.texture == null, "A mod without a declared logo borrowed another mod's image");
                }
            }
            // Captured before any resize so reuse can be checked at the end.
            var targetLogo = screen.logo(target).texture;
            int width = screen.f_96543_;
            int height = screen.f_96544_;
            screen.m_6574_(mc, 960, 540);

            require(screen.details.maxScroll() == 0, "Short details unexpectedly overflow");
            // x is the scrollbar column and y = 40 falls inside the panel, which starts 6 px from
            // the top.
            double x = screen.details.scrollBarX(), y = 40;
            // On short content every one of these inputs must leave the offset at 0.
            screen.m_6050_(x, y, -1000);
            screen.m_6050_(x, y, 1000);
            screen.m_6375_(x, y, 0);
            screen.m_7979_(x, y + 100, 0, 0, 100);
            screen.m_6348_(0, 0, 0);
            require(screen.details.scrollOffset() == 0, "Non-scrollable details moved");

            // Repeating the text 200 times makes the content overflow. Because the failure text
            // differs, this record is a new cache key and loads its own logo.
            LegacyInfo longInfo = new LegacyInfo(target.mod(), target.file(), target.gameVersion(),
                    target.loaded(), "Long diagnostic text for scroll testing. ".repeat(200), target.archive());
            screen.details.set(longInfo);
            require(screen.details.maxScroll() > 0, "Long details did not overflow");
            // ScrollPanel starts a drag only from the scrollbar, x = right - 3.
            require(screen.m_6375_(x, y, 0), "Could not grab scrollbar");
            // A drag far past the bottom must stop exactly at maxScroll, and a drag far upward
            // must stop at 0.
            screen.m_7979_(x, y + 10000, 0, 0, 10000);
            require(screen.details.scrollOffset() == screen.details.maxScroll(), "Dragging past bottom escaped scroll limit");
            screen.m_7979_(x, y, 0, 0, -10000);
            require(screen.details.scrollOffset() == 0, "Could not drag back to top");
            // After the release, a drag with no press must be refused and must not move the
            // offset.
            screen.m_6348_(0, 0, 0);
            require(!screen.m_7979_(x, y + 100, 0, 0, 100) && screen.details.scrollOffset() == 0,
                    "Dragging continued after release outside panel");
            screen.m_6050_(x, y, -10000);
            require(screen.details.scrollOffset() == screen.details.maxScroll(), "Wheel escaped bottom limit");
            screen.m_6050_(x, y, 10000);
            require(screen.details.scrollOffset() == 0, "Wheel did not return to top");
            // Starts a drag, then set(target) must end it, so the next drag is refused.
            screen.m_6375_(x, y, 0);
            screen.details.set(target);
            require(!screen.m_7979_(x, y + 100, 0, 0, 100) && screen.details.scrollOffset() == 0,
                    "Selection retained old drag state");
            // Restoring the size rebuilds the panel, which should reuse the cached texture of the
            // target.
            screen.m_6574_(mc, width, height);
            require(Objects.equals(targetLogo, screen.details.logo.texture),
                    "Resize did not reuse the logo texture");
            LogUtils.getLogger().info("MFCL_MOD_LIST_LOGO_SCROLL_PASS: archive logos, no-logo fallback, short content, bottom/top drag and wheel bounds, outside release, selection reset and resize");
        }

        /**
         * Checks the startup completion message and the title branding lines against the catalog's
         * counts. With no legacy mods loaded, there must be no completion message and the native
         * loading label.
         */
        private static void verifyCounts(LegacyModCatalog catalog) {
            int modern = ModList.get().size();
            String completion = "Mod loading complete - " + catalog.totalLoaded(modern) + " mods loaded";
            // The expected message is built from totalLoaded(modern), so it includes both modern
            // and loaded legacy mods.
            require(catalog.loadedCount() == 0
                            ? RuntimeModAccounting.completionMessage() == null
                            : completion.equals(RuntimeModAccounting.completionMessage()),
                    "Startup notification did not use the completed runtime count");
            String label = catalog.loadedCount() == 0
                    ? ForgeI18n.parseMessage("fml.menu.loadingmods", modern)
                    : Component.m_237110_("mfcl.mods.total_loaded", catalog.totalLoaded(modern),
                            catalog.targetMinecraft(), modern, catalog.sourceMinecraft(),
                            catalog.loadedCount()).getString();
            var lines = new ArrayList<String>();
            BrandingControl.forEachLine(true, false, (index, line) -> lines.add(line));
            // The count label must appear exactly once; more would mean the count was appended
            // twice.
            require(lines.stream().filter(label::equals).count() == 1, "Title did not count loaded legacy mods exactly once");
            String mfcl = "MFCL " + ModList.get().getModContainerById("mfcl")
                    .orElseThrow().getModInfo().getVersion();
            String legacyForge = "Forge " + catalog.sourceMinecraft() + " 10.13.4.1614";
            // The legacy Forge line must come first and the MFCL version line second.
            require(lines.size() >= 3 && lines.get(0).equals(legacyForge) && lines.get(1).equals(mfcl),
                    "Version branding is missing or out of order: " + lines);
            // Each version line must appear exactly once, also after the branding reload.
            require(lines.stream().filter(mfcl::equals).count() == 1
                            && lines.stream().filter(legacyForge::equals).count() == 1,
                    "Version branding duplicated after reload: " + lines);
            var shortLines = new ArrayList<String>();
            // The second flag combination must also show the combined label rather than the
            // modern-only one.
            BrandingControl.forEachLine(false, true, (index, line) -> shortLines.add(line));
            require(shortLines.contains(label), "Alternate branding still used the native-only count");
            LogUtils.getLogger().info("MFCL_MOD_COUNT_SMOKE_PASS: modern={}, legacy={}, total={}, title={}",
                    modern, catalog.loadedCount(), catalog.totalLoaded(modern), label);
        }
        /**
         * Throws, so the first failed check ends the current stage; the tick listener's catch
         * turns it into a failure report.
         */
        private static void require(boolean condition, String message) {
            if (!condition) throw new IllegalStateException(message);
        }
    }
}
