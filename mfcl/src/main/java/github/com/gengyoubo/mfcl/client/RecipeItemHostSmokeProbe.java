/*
 * Drives a client-side acceptance run as a small state machine, fed by client tick and
 * post-screen-render events. Stage 0 checks creative tab order on the title screen and creates a
 * creative world. Stage 1 opens the inventory and asks JEI, reached only by reflection, for the
 * recipes that produce the unstable ingot. Stage 2 screenshots that view and switches to a
 * comparison screen, and stage 3 samples the pixels of each icon drawn three ways. Findings gather
 * in one proof map that finish writes as JSON; any throwable in either listener ends the run as
 * FAIL.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyContent;
import github.com.gengyoubo.mfcl.bridge.LegacyCreativeTabs;
import github.com.gengyoubo.mfcl.content.CreativeTabBridge;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.CreativeModeTabRegistry;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/** Opens original recipe/list hosts and compares native/JEI icon rendering. */
final class RecipeItemHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Insertion-ordered, so the JSON report lists keys in the order the steps recorded them.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Stages 0 to 3 advance in order; 99 is terminal, is set only by finish, and every handler
     * returns early on it.
     */
    private int stage;
    /**
     * Counts frames so a stage can wait a settle period; it is reset to 0 whenever a stage that
     * counts begins.
     */
    private int frames;
    /**
     * An absolute System.nanoTime deadline; 0 means not yet started, so it is set lazily on the
     * first END tick.
     */
    private long deadline;

    private RecipeItemHostSmokeProbe(ModernContentBridge content) { this.content = content; }

    /**
     * Both listeners are bound to one instance, so they share stage, frames and proof.
     */
    static void install(ModernContentBridge content) {
        RecipeItemHostSmokeProbe probe = new RecipeItemHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener(probe::tick);
        MinecraftForge.EVENT_BUS.addListener(probe::render);
    }

    private void tick(TickEvent.ClientTickEvent event) {
        // Only END-phase ticks act, so each client tick is handled once.
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            // The eight-minute budget covers the whole run, world creation included; running past
            // it fails with the current stage in the message.
            if (deadline == 0L) deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(8);
            if (System.nanoTime() > deadline) throw new IllegalStateException("Recipe item acceptance timed out at " + stage);
            if (stage == 0 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                List<CreativeModeTab> tabs = CreativeModeTabRegistry.getSortedCreativeModeTabs();
                // The spawn-egg tab must sit at index 9, the tenth sorted tab, and the other
                // vanilla tab checked must be absent from the sorted list.
                int lastVanilla = tabs.indexOf(BuiltInRegistries.f_279662_.m_6246_(CreativeModeTabs.f_256731_));
                if (lastVanilla != 9 || tabs.contains(BuiltInRegistries.f_279662_.m_6246_(CreativeModeTabs.f_256837_))) {
                    throw new IllegalStateException("Vanilla creative tabs no longer fill page one: spawn eggs at " + lastVanilla);
                }
                // Non-builtin legacy tabs must follow in declaration order: with spawn eggs at 9,
                // tabs at 10 then 12 pass, while a tab at 8, or one missing from the list (indexOf
                // gives -1), fails.
                for (LegacyCreativeTabs.Tab declaration : content.declarations().tabs()) {
                    if (declaration.builtin()) continue;
                    int current = tabs.indexOf(BuiltInRegistries.f_279662_.m_7745_(CreativeTabBridge.id(declaration)));
                    if (current <= lastVanilla) throw new IllegalStateException("Legacy creative tab precedes vanilla/predecessor: " + declaration.key());
                    lastVanilla = current;
                }
                proof.put("creativeTabsAfterVanillaInOriginalOrder", true);
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(2);
                // The world name carries the current millis so repeated runs do not share a
                // folder; seed 42, creative and peaceful keep the run repeatable.
                mc.m_231466_().m_233157_("mfcl-recipe-items-" + System.currentTimeMillis(), new LevelSettings("MFCL recipe items", GameType.CREATIVE, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(42L, false, false), access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
                stage = 1;
            } else if (stage == 1 && mc.f_91074_ != null && mc.f_91080_ == null && ++frames > 30) {
                // Open the inventory first, then ask JEI to show the recipes that produce the unstable ingot.
                mc.m_91152_(new InventoryScreen(mc.f_91074_));
                // Every JEI step is reflective, so a missing class, method or field throws and
                // ends the run through the catch below.
                Object runtime = Class.forName("mezz.jei.common.Internal").getMethod("getJeiRuntime").invoke(null);
                Object helpers = Class.forName("mezz.jei.api.runtime.IJeiRuntime").getMethod("getJeiHelpers").invoke(runtime);
                Object factory = Class.forName("mezz.jei.api.helpers.IJeiHelpers").getMethod("getFocusFactory").invoke(helpers);
                Class<?> roleType = Class.forName("mezz.jei.api.recipe.RecipeIngredientRole");
                Class<?> ingredientType = Class.forName("mezz.jei.api.ingredients.IIngredientType");
                Object itemType = Class.forName("mezz.jei.api.constants.VanillaTypes").getField("ITEM_STACK").get(null);
                // Takes the first declared item whose key contains "unstableingot" in any case; if
                // none matches, orElseThrow fails the run.
                LegacyContent.Item item = content.declarations().items().stream().filter(candidate -> candidate.key().toLowerCase(Locale.ROOT).contains("unstableingot")).findFirst().orElseThrow();
                ItemStack output = content.stack(item.key(), 0, 1, "");
                proof.put("recipeOutput", item.key());
                // An OUTPUT-role focus asks JEI for the recipes that produce this stack, not those
                // that consume it.
                Object focus = Class.forName("mezz.jei.api.recipe.IFocusFactory").getMethod("createFocus", roleType, ingredientType, Object.class).invoke(factory, roleType.getField("OUTPUT").get(null), itemType, output);
                Object gui = Class.forName("mezz.jei.api.runtime.IJeiRuntime").getMethod("getRecipesGui").invoke(runtime);
                Class.forName("mezz.jei.api.runtime.IRecipesGui").getMethod("show", List.class).invoke(gui, List.of(focus));
                // Resetting frames lets the render handler count its own 30 frames for stage 2.
                stage = 2;
                frames = 0;
            }
        } catch (Throwable failure) {
            // Throwable is caught so reflection errors, timeouts and failed checks all end through
            // finish.
            finish(failure);
        }
    }

    /**
     * Stages 2 and 3 run here, after a screen has drawn, so each screenshot captures a finished
     * frame.
     */
    private void render(ScreenEvent.Render.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (stage == 99) return;
        try {
            if (stage == 2 && ++frames > 30) {
                // The screen class is recorded before the check, so a FAIL report still shows
                // which screen was open.
                proof.put("recipeScreen", mc.f_91080_.getClass().getName());
                if (!mc.f_91080_.getClass().getName().contains("RecipesGui")) throw new IllegalStateException("JEI did not open original ingot recipe");
                // The screenshot is taken before the screen changes, so it shows JEI's recipe
                // view.
                saveImage("recipe-ingots-jei.png");
                mc.m_91152_(new Comparison());
                stage = 3;
                frames = 0;
            } else if (stage == 3 && ++frames > 10) {
                saveImage("recipe-ingots-comparison.png");
                ((Comparison) mc.f_91080_).verify(event.getGuiGraphics());
                finish(null);
            }
        } catch (Throwable failure) {
            finish(failure);
        }
    }

    private void saveImage(String name) throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        Path path = mc.f_91069_.toPath().resolve("screenshots/" + name);
        // Creates the screenshots folder if needed; try-with-resources closes the NativeImage even
        // if saving throws.
        Files.createDirectories(path.getParent());
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) { image.m_85066_(path); }
    }

    /**
     * Draws one row per stack with three icons: the vanilla item call at x 12, JEI single at 82
     * and JEI batch at 152. Rows start at y 40 and step 23 pixels. verify finds each icon from
     * these same numbers, so both methods must change together.
     */
    private final class Comparison extends Screen {
        /**
         * Row order here is both the drawing order and the verification order.
         */
        private final List<ItemStack> stacks = new ArrayList<>();
        private Object renderer;
        private Method single;
        private Method batch;
        private Constructor<?> element;

        Comparison() { super(Component.m_237113_("Native / JEI recipe / JEI list")); }

        @Override
        protected void m_7856_() {
            try {
                renderer = Class.forName("mezz.jei.library.render.ItemStackRenderer").getConstructor().newInstance();
                single = renderer.getClass().getMethod("render", GuiGraphics.class, ItemStack.class, int.class, int.class);
                batch = renderer.getClass().getMethod("renderBatch", GuiGraphics.class, List.class);
                element = Class.forName("mezz.jei.api.ingredients.rendering.BatchRenderElement").getConstructor(Object.class, int.class, int.class);
                stacks.add(new ItemStack(Items.f_42416_));
                stacks.add(new ItemStack(Items.f_42417_));
                // After the two vanilla items come every variant of each legacy item whose key
                // contains "ingot", then any metadata-0 unstable-ingot catalog entries with a
                // non-empty tag, so tagged forms are compared too.
                for (LegacyContent.Item item : content.declarations().items()) if (item.key().toLowerCase(Locale.ROOT).contains("ingot")) for (LegacyContent.Variant variant : item.variants()) stacks.add(content.stack(item.key(), variant.metadata(), 1, ""));
                for (LegacyClientData.Stack old : content.services().items().catalog()) if (old.key().toLowerCase(Locale.ROOT).contains("unstableingot") && old.metadata() == 0 && !old.tag().isEmpty()) stacks.add(content.stack(old.key(), old.metadata(), 1, old.tag()));
            } catch (Exception failure) { throw new IllegalStateException(failure); }
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            try {
                graphics.m_280262_();
                // 256 is GL_DEPTH_BUFFER_BIT, so only depth is cleared before the flat fill.
                RenderSystem.clear(256, Minecraft.f_91002_);
                // Grey 0xFF404040, channels 64/64/64, is the background that verify measures
                // colour distance from.
                graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF404040);
                graphics.m_280262_();
                graphics.m_280430_(this.f_96547_, this.f_96539_, 8, 8, 0xFFFFFF);
                graphics.m_280488_(this.f_96547_, "Native        JEI single     JEI batch", 8, 23, 0xFFFFFF);
                for (int row = 0; row < stacks.size(); row++) {
                    ItemStack stack = stacks.get(row);
                    // For example, row 2 sits at y 86; icons are 16 pixels tall, so rows never
                    // overlap.
                    int y = 40 + row * 23;
                    graphics.m_280480_(stack, 12, y);
                    single.invoke(renderer, graphics, stack, 82, y);
                    batch.invoke(renderer, graphics, List.of(element.newInstance(stack, 152, y)));
                    graphics.m_280430_(this.f_96547_, stack.m_41786_(), 180, y + 3, 0xFFFFFF);
                }
                graphics.m_280262_();
            } catch (Exception failure) {
                // A drawing error ends the run as FAIL rather than repeating on every frame.
                finish(failure);
            }
        }

        /**
         * For each row and column it scans that 16x16 GUI box, scaled to screenshot pixels.
         * visible counts pixels whose summed channel distance from 64/64/64 exceeds 30; missing
         * counts magenta-like pixels (red and blue above 110, green below 50). Fewer than 8
         * visible pixels, or any missing pixel, fails the run. Red is read from the lowest byte
         * and blue from bits 16 to 23.
         */
        void verify(GuiGraphics graphics) throws Exception {
            List<Map<String, Object>> rendered = new ArrayList<>();
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
                // Scales convert GUI coordinates to image pixels: a 1708-pixel image over a GUI
                // width of 854 gives 2.0, so the box for row 0, column 0 becomes x 24..55 and y
                // 80..111.
                double scaleX = (double) image.m_84982_() / graphics.m_280182_();
                double scaleY = (double) image.m_85084_() / graphics.m_280206_();
                for (int row = 0; row < stacks.size(); row++) {
                    ItemStack stack = stacks.get(row);
                    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
                    result.put("stack", stack.toString());
                    LegacyClientData.Stack old = content.renderSnapshot(stack);
                    // Metadata and tag are recorded only when a snapshot exists; otherwise just
                    // the stack string is kept.
                    if (old != null) { result.put("metadata", old.metadata()); result.put("originalTag", old.tag()); }
                    for (int mode = 0; mode < 3; mode++) {
                        int visible = 0;
                        int missing = 0;
                        for (int py = (int) ((40 + row * 23) * scaleY); py < (int) ((56 + row * 23) * scaleY); py++)
                            for (int px = (int) ((12 + mode * 70) * scaleX); px < (int) ((28 + mode * 70) * scaleX); px++) {
                                int color = image.m_84985_(px, py);
                                int red = color & 255;
                                int green = (color >> 8) & 255;
                                int blue = (color >> 16) & 255;
                                if (Math.abs(red - 64) + Math.abs(green - 64) + Math.abs(blue - 64) > 30) visible++;
                                if (red > 110 && blue > 110 && green < 50) missing++;
                            }
                        String mode_name = List.of("native", "jeiSingle", "jeiBatch").get(mode);
                        result.put(mode_name + "Pixels", visible);
                        // The first bad column throws, so later rows go unchecked and
                        // renderedIngots is never stored.
                        if (visible < 8 || missing > 0) throw new IllegalStateException("Missing ingot icon: " + mode_name + " " + stack + " pixels=" + visible + " missing=" + missing);
                    }
                    rendered.add(result);
                }
            }
            proof.put("renderedIngots", rendered);
        }
    }

    private void finish(Throwable failure) {
        // Stage becomes 99 before any other work, so errors raised while writing or closing cannot
        // re-enter finish.
        if (stage == 99) return;
        stage = 99;
        Minecraft mc = Minecraft.m_91087_();
        proof.put("status", failure == null ? "PASS" : "FAIL");
        if (failure != null) {
            proof.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL_RECIPE_ITEMS_FAIL", failure);
        }
        try {
            Path path = mc.f_91069_.toPath().resolve("logs/mfcl/recipe-items-smoke.json");
            Files.createDirectories(path.getParent());
            // The report is overwritten on every run at the same path under logs/mfcl.
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception problem) { throw new IllegalStateException(problem); }
        // The two level calls run only when f_91073_ is set; m_91395_ runs in either case.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91395_();
    }
}
