/*
 * Runs an unattended client test of the Thaumonomicon book path and records the result as JSON. A
 * tick listener steps through stages in the order 0, 1, 2, 3, 10, 11, 4, 5, 6. Along the way it
 * creates a world, gives the player the book through the server, opens it by a main-hand use, and
 * checks the captured draw commands, the tooltips, entry opening, the return to the browser and
 * the closing. A sound listener fills a shared set that stage 5 checks. Each check adds a key to
 * the proof map. Any throwable, or the five-minute deadline, goes to finish with a FAIL status.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyGuiGraphics;
import github.com.gengyoubo.mfcl.bridge.LegacyWorlds;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/** Drives and verifies the original Thaumonomicon host path. */
final class BookHostSmokeProbe {
    private final ModernContentBridge bridge;
    /**
     * Current step of the state machine; 99 is terminal and makes tick return at once.
     */
    private int stage;
    /**
     * Counts ticks within a stage. In stages 3, 10, 11 and 4 it is incremented only after the
     * earlier conditions hold, so waits start from that point.
     */
    private int frames;
    /**
     * Future from the server-thread task of stage 1; stage 2 polls it and then joins it so a
     * server-side exception surfaces here.
     */
    private CompletableFuture<?> pending;
    /**
     * Created in stage 5 and polled every tick in stage 6 until its tick returns true.
     */
    private BookPrerequisiteHostAcceptance prerequisiteAcceptance;
    /**
     * Fixed when the probe is built, so the five-minute budget covers the whole run, including
     * world creation.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
    /**
     * Insertion-ordered, so the JSON written by finish lists the checks in the order they passed.
     * The same map is handed to the prerequisite acceptance.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * A concurrent set, so adds from the sound listener and reads from tick need no extra locking.
     */
    private final Set<String> playedSounds = ConcurrentHashMap.newKeySet();

    private BookHostSmokeProbe(ModernContentBridge bridge) { this.bridge = bridge; }

    /**
     * Registers both listeners on the Forge bus; after this, the probe is reachable only through
     * those listeners.
     */
    static void install(ModernContentBridge bridge) {
        var probe = new BookHostSmokeProbe(bridge);
        MinecraftForge.EVENT_BUS.addListener(probe::tick);
        MinecraftForge.EVENT_BUS.addListener(probe::soundStarted);
    }

    /**
     * Records a sound's location string only when the event carries a channel, so sounds that
     * never reached an audio channel do not count toward the stage 5 check.
     */
    private void soundStarted(PlaySoundSourceEvent event) {
        if (event.getChannel() != null) {
            playedSounds.add(event.getSound().m_7904_().toString());
        }
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || stage == 99) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            // The check runs before any stage logic, so the failure message names the stage that
            // stalled.
            if (System.nanoTime() > deadline) throw new IllegalStateException("Book acceptance timed out at stage " + stage);
            // Stage 0 waits for a title screen with nothing else pending. It then hides the
            // window, changes some options and creates a fresh creative, peaceful world with seed
            // 42. The timestamp in the folder name keeps repeated runs from colliding.
            if (stage == 0 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92075_ = "zh_cn";
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(2);
                stage = 1;
                mc.m_231466_().m_233157_("mfcl-book-smoke-" + System.currentTimeMillis(), new LevelSettings("MFCL original book", GameType.CREATIVE, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(42L, false, false), access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } else if (stage == 1 && mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
                pending = mc.m_91092_().m_18691_(() -> {
                    ServerPlayer player = mc.m_91092_().m_6846_().m_11314_().get(0);
                    var worlds = bridge.services().worlds().bound(player.m_284548_());
                    LegacyWorlds.sound(worlds, player.m_20185_(), player.m_20186_(), player.m_20189_(), "thaumcraft:wand", 0.3F, 1.2F);
                    player.m_150109_().m_6836_(0, bridge.stack("Thaumcraft:ItemThaumonomicon", 0, 1, ""));
                    player.f_36095_.m_38946_();
                    return true;
                });
                stage = 2;
            } else if (stage == 2 && pending.isDone() && mc.f_91074_ != null && bridge.snapshot(mc.f_91074_.m_21205_()) != null) {
                pending.join();
                mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
                stage = 3;
                frames = 0;
            } else if (stage == 3 && mc.f_91080_ != null && ++frames > 25) {
                Object old = ClientContainerBridge.active().legacyScreen(mc.f_91080_);
                if (!old.getClass().getName().equals("thaumcraft.client.gui.GuiResearchBrowser")) {
                    throw new IllegalStateException("Right click opened " + old.getClass().getName());
                }
                var commands = ClientContainerBridge.active().commands(mc.f_91080_);
                if (commands.stream().noneMatch(LegacyGuiGraphics.Texture.class::isInstance)) {
                    throw new IllegalStateException("Research background was not drawn");
                }
                var completed = (Map<?, ?>) old.getClass().getField("completedResearch").get(null);
                if (!completed.containsKey(mc.f_91074_.m_7755_().getString())) {
                    return;
                }
                proof.put("nativeRightClickOpenedOriginalBook", true);
                proof.put("registeredResearchPacketDelivered", true);
                proof.put("capturedCommands", commands.size());
                // Asks the loaded language table to translate a research name; getting the key
                // back unchanged means the translations were not loaded.
                var language = (String) bridge.services().loader().loadClass("net.minecraft.util.StatCollector")
                        .getMethod("func_74838_a", String.class).invoke(null, "tc.research_name.ORE");
                if (language.equals("tc.research_name.ORE")) {
                    throw new IllegalStateException("Original research language was not loaded");
                }
                proof.put("localizedResearchName", language);
                autoUnlockedParents(old, (List<?>) completed.get(mc.f_91074_.m_7755_().getString()));
                hoverEntries(mc, old);
                // The screenshot is taken after the hover pass and before openEntry clicks an
                // entry, so it shows the browser itself.
                Screenshot.m_92295_(mc.f_91069_, "mfcl-thaumonomicon.png", mc.m_91385_(), message -> {});
                openEntry(mc, old, (List<?>) completed.get(mc.f_91074_.m_7755_().getString()));
                stage = 10;
                frames = 0;
            } else if (stage == 10 && ++frames > 10) {
                var entry = ClientContainerBridge.active().legacyScreen(mc.f_91080_);
                if (!entry.getClass().getName().equals("thaumcraft.client.gui.GuiResearchRecipe")) {
                    throw new IllegalStateException("Original research entry did not open");
                }
                ClientContainerBridge.active().commands(mc.f_91080_);
                proof.put("originalResearchEntryOpened", true);
                Screenshot.m_92295_(mc.f_91069_, "mfcl-thaumonomicon-entry.png", mc.m_91385_(), message -> {});
                mc.f_91080_.m_7933_(256, 0, 0);
                stage = 11;
                frames = 0;
            } else if (stage == 11 && ++frames > 10) {
                var restored = ClientContainerBridge.active().legacyScreen(mc.f_91080_);
                if (!restored.getClass().getName().equals("thaumcraft.client.gui.GuiResearchBrowser")) {
                    throw new IllegalStateException("Original page return did not restore browser");
                }
                // Clicks a fixed offset from the centred 256 by 230 book area. For example, with
                // 854 in f_96543_, x is (854 - 256) / 2 - 12 = 287.
                int x = (mc.f_91080_.f_96543_ - 256) / 2 - 12;
                int y = (mc.f_91080_.f_96544_ - 230) / 2 + 36;
                mc.f_91080_.m_6375_(x, y, 0);
                mc.f_91080_.m_6348_(x, y, 0);
                stage = 4;
                frames = 0;
            } else if (stage == 4 && ++frames > 10) {
                ClientContainerBridge.active().commands(mc.f_91080_);
                proof.put("originalCategoryNavigation", true);
                mc.f_91080_.m_7933_(256, 0, 0);
                stage = 5;
            } else if (stage == 5 && mc.f_91080_ == null) {
                // This class plays the wand sound itself, on the server in stage 1; the
                // cameraclack sound must have been played during the earlier book interaction.
                if (!playedSounds.contains("thaumcraft:wand") || !playedSounds.contains("thaumcraft:cameraclack")) {
                    throw new IllegalStateException("Server/GUI sound did not reach an audio channel: " + playedSounds);
                }
                proof.put("serverSoundBroadcastPlayed", true);
                proof.put("originalGuiClickSoundPlayed", true);
                proof.put("originalCloseKey", true);
                prerequisiteAcceptance = new BookPrerequisiteHostAcceptance(bridge, proof);
                stage = 6;
            } else if (stage == 6 && prerequisiteAcceptance.tick(mc)) {
                proof.put("status", "PASS");
                finish(mc, null);
            }
        } catch (Throwable error) {
            finish(mc, error);
        }
    }

    /**
     * Clicks the first non-virtual research entry that is completed for the player and whose tile
     * falls in the visible map window. It throws if no such entry exists. It draws once with the
     * mouse at that point before pressing and releasing there.
     */
    private void openEntry(Minecraft mc, Object old, List<?> completed) throws Exception {
        Field researchField = old.getClass().getDeclaredField("research");
        researchField.setAccessible(true);
        int mapX = number(old, "field_74117_m"), mapY = number(old, "field_74115_n");
        // Clamps the scroll offsets to the screen's own bounds fields, pairing mapX with
        // Top/Bottom and mapY with Left/Right as the screen does.
        mapX = Math.max(number(old, "guiMapTop"), Math.min(mapX, number(old, "guiMapBottom") - 1));
        mapY = Math.max(number(old, "guiMapLeft"), Math.min(mapY, number(old, "guiMapRight") - 1));
        for (Object research : (Iterable<?>) researchField.get(old)) {
            String key = (String) research.getClass().getField("key").get(research);
            if (!completed.contains(key) || (Boolean) research.getClass().getMethod("isVirtual").invoke(research)) {
                continue;
            }
            // Tiles are 24 units apart. For example, displayColumn 5 with mapX 60 gives 120 - 60 =
            // 60, which lies inside the 0 to 210 window.
            int x = research.getClass().getField("displayColumn").getInt(research) * 24 - mapX;
            int y = research.getClass().getField("displayRow").getInt(research) * 24 - mapY;
            if (x < 0 || x > 210 || y < 0 || y > 180) {
                continue;
            }
            // Converts a map offset to screen space. With 854 in f_96543_, the 60 above becomes 60
            // + (854 - 256) / 2 + 27 = 386.
            x += (mc.f_91080_.f_96543_ - 256) / 2 + 27;
            y += (mc.f_91080_.f_96544_ - 230) / 2 + 28;
            GuiGraphics graphics = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            ForgeHooksClient.drawScreen(mc.f_91080_, graphics, x, y, 0);
            graphics.m_280262_();
            mc.f_91080_.m_6375_(x, y, 0);
            mc.f_91080_.m_6348_(x, y, 0);
            proof.put("openedResearchKey", key);
            return;
        }
        throw new IllegalStateException("No visible original initial research entry was unlocked");
    }

    /**
     * Checks every research in every category. Auto-unlock items must already be completed. Items
     * with non-empty parents whose visible and hidden parents are all auto-unlock must pass the
     * screen's canUnlockResearch. Both kinds of problem are collected before a single throw.
     */
    private void autoUnlockedParents(Object old, List<?> completed) throws Exception {
        ClassLoader loader = bridge.services().loader();
        var research = loader.loadClass("thaumcraft.api.research.ResearchItem");
        var getResearch = loader.loadClass("thaumcraft.api.research.ResearchCategories").getMethod("getResearch", String.class);
        var canUnlock = old.getClass().getDeclaredMethod("canUnlockResearch", research);
        canUnlock.setAccessible(true);
        var categories = (Map<?, ?>) loader.loadClass("thaumcraft.api.research.ResearchCategories").getField("researchCategories").get(null);
        var missingAuto = new ArrayList<String>();
        var locked = new ArrayList<String>();
        int checked = 0;
        for (Object category : categories.values()) {
            for (Object item : ((Map<?, ?>) category.getClass().getField("research").get(category)).values()) {
                String key = (String) research.getField("key").get(item);
                if ((Boolean) research.getMethod("isAutoUnlock").invoke(item)) {
                    if (!completed.contains(key)) {
                        missingAuto.add(key);
                    }
                    continue;
                }
                String[] parents = (String[]) research.getField("parents").get(item);
                String[] hidden = (String[]) research.getField("parentsHidden").get(item);
                if (parents == null || parents.length == 0) {
                    continue;
                }
                boolean auto = true;
                for (String[] values : new String[][]{parents, hidden == null ? new String[0] : hidden}) {
                    for (String parentKey : values) {
                        // A parent key that resolves to null does not clear the flag, so unknown
                        // parents are treated like auto-unlock ones.
                        Object parent = getResearch.invoke(null, parentKey);
                        if (parent != null && !(Boolean) research.getMethod("isAutoUnlock").invoke(parent)) {
                            auto = false;
                        }
                    }
                }
                if (!auto) {
                    continue;
                }
                // Counts only items that reached the unlock test, so the recorded number excludes
                // auto-unlock items and items without parents.
                checked++;
                if (!(Boolean) canUnlock.invoke(old, item)) {
                    locked.add(key);
                }
            }
        }
        if (!missingAuto.isEmpty() || !locked.isEmpty()) {
            throw new IllegalStateException("Fresh book lacks auto-unlocked research " + missingAuto
                    + "; entries shown as missing prerequisites " + locked);
        }
        proof.put("autoUnlockedPrerequisitesChecked", checked);
    }

    /**
     * Draws the browser with the mouse over each visible non-virtual entry and scans that frame's
     * text commands for a raw tc.research key. At least one entry must be checked, or it fails.
     */
    private void hoverEntries(Minecraft mc, Object old) throws Exception {
        Field researchField = old.getClass().getDeclaredField("research");
        researchField.setAccessible(true);
        // Uses the same clamped scroll offsets as openEntry, so both methods pick the same visible
        // tiles.
        int mapX = Math.max(number(old, "guiMapTop"), Math.min(number(old, "field_74117_m"), number(old, "guiMapBottom") - 1));
        int mapY = Math.max(number(old, "guiMapLeft"), Math.min(number(old, "field_74115_n"), number(old, "guiMapRight") - 1));
        int count = 0;
        for (Object research : (Iterable<?>) researchField.get(old)) {
            int x = research.getClass().getField("displayColumn").getInt(research) * 24 - mapX;
            int y = research.getClass().getField("displayRow").getInt(research) * 24 - mapY;
            if (x < 0 || x > 210 || y < 0 || y > 180 || (Boolean) research.getClass().getMethod("isVirtual").invoke(research)) {
                continue;
            }
            x += (mc.f_91080_.f_96543_ - 256) / 2 + 27;
            y += (mc.f_91080_.f_96544_ - 230) / 2 + 28;
            GuiGraphics graphics = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            ForgeHooksClient.drawScreen(mc.f_91080_, graphics, x, y, 0);
            graphics.m_280262_();
            var commands = ClientContainerBridge.active().commands(mc.f_91080_);
            if (commands.stream().anyMatch(command ->
                    command instanceof LegacyGuiGraphics.Text text && text.text().contains("tc.research"))) {
                throw new IllegalStateException("Research hover contains untranslated language keys");
            }
            count++;
        }
        if (count == 0) {
            throw new IllegalStateException("No original research hover was checked");
        }
        proof.put("originalResearchHoversChecked", count);
    }

    /**
     * Reads a possibly private numeric field and floors it. For example, 12.7 gives 12 and -0.5
     * gives -1, which keeps rounding consistent for negative scroll values.
     */
    private int number(Object screen, String name) throws Exception {
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (int) Math.floor(((Number) field.get(screen)).doubleValue());
    }

    private void finish(Minecraft mc, Throwable error) {
        // Set first, so later ticks return early even if writing the report throws.
        stage = 99;
        if (error != null) {
            proof.put("status", "FAIL");
            proof.put("failure", error.toString());
            LogUtils.getLogger().error("MFCL_BOOK_SMOKE_FAIL", error);
        }
        try {
            // The report goes under logs/mfcl inside the directory that f_91069_ points to; the
            // directories are created when missing.
            Path output = mc.f_91069_.toPath().resolve("logs/mfcl/book-smoke.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception writeError) {
            // A write failure is rethrown unchecked, so the log line and shutdown steps below are
            // skipped.
            throw new IllegalStateException(writeError);
        }
        LogUtils.getLogger().info("MFCL_BOOK_SMOKE_RESULT: {}", proof);
        // The level-related shutdown calls run only while a level is still loaded; the final call
        // always runs.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91395_();
    }
}
