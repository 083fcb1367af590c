/*
 * Drives a scripted, self-checking client session that creates a fresh world, exercises legacy
 * wand behaviour end to end and writes every result into a JSON report. A tick handler advances an
 * integer stage machine once per client tick. It waits a few frames between steps and hands
 * server-side work to CompletableFutures, whose completion gates the next stage. Server-side
 * helpers build fixtures through reflection on the legacy class loader, record findings in the
 * shared report map and throw IllegalStateException on any broken expectation. Any throwable, or
 * running past the eight-minute deadline, marks the report FAIL; otherwise the last stage hands
 * off to ArcaneWorkbenchHostAcceptance before finish writes the report.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyBlockRendering;
import github.com.gengyoubo.mfcl.bridge.LegacyBlockScene;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.content.LegacyBlockEntity;
import github.com.gengyoubo.mfcl.content.LegacyDeviceMenu;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Stateful probe driven only by its tick listener. The server-side callables also write report,
 * focusItemKey and focusFixture, and tick only touches those again after the matching future is
 * done.
 */
final class WandHostAuditProbe {
    /**
     * Insertion-ordered so the JSON report lists results in the order the steps ran; values mix
     * booleans, strings, stacks and maps, all serialized by Gson in finish.
     */
    private final Map<String, Object> report = new LinkedHashMap<>();
    /**
     * Fixed when install builds the probe, so the eight-minute budget covers the whole run,
     * including the wait for the title screen.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(8);
    private final ModernContentBridge content;
    /**
     * Current step: 0 waits for the title screen, 1 through 13 (with 20 between 2 and 3) run the
     * audit, and 99 means finish has run and tick ignores further events.
     */
    private int stage;
    /**
     * Tick counter reset on most stage changes. Conditions like ++frames > 8 only advance it once
     * their earlier conditions hold, so the delay counts ticks after the future completed, not
     * ticks since the stage began.
     */
    private int frames;
    /**
     * Future of the last server-side step; a later stage polls isDone, and join then rethrows any
     * failure into tick's catch block.
     */
    private CompletableFuture<?> pending;
    /**
     * Timestamped name of the world created in stage 0, passed on to the workbench acceptance.
     */
    private String worldName;
    /**
     * Registry key of the focus chosen by prepareFocus; verifyFocus checks the equipped focus and
     * counts inventory copies against it.
     */
    private String focusItemKey;
    /**
     * Fixture kind last prepared, used as the prefix of per-fixture report keys such as
     * wandFocusEquipped or staffFocusInInventory.
     */
    private String focusFixture = "wand";

    /**
     * Registers one listener for every client tick; the probe does nothing visible until stage 0's
     * title-screen condition holds.
     */
    static void install(ModernContentBridge content) {
        WandHostAuditProbe probe = new WandHostAuditProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private WandHostAuditProbe(ModernContentBridge content) {
        this.content = content;
    }

    /**
     * Runs one step of the audit per END-phase client tick. Each branch checks its stage and
     * readiness, then either performs client-side input or schedules server work, and moves stage
     * on. Because the branches form one else-if chain, at most one step runs per tick.
     */
    private void tick(TickEvent.ClientTickEvent event) {
        // Stage 99 stops the probe for good once finish has run.
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            // The deadline check sits inside the try, so a timeout is reported as FAIL with the
            // stage it stalled at, for example "timed out at 4" if a verify future never finished.
            if (System.nanoTime() > deadline) throw new IllegalStateException("Wand host audit timed out at " + stage);
            // Stage 0 fires once a TitleScreen is showing and m_91265_() returns null. It hides
            // the window, sets f_92126_ to false and m_231984_ to 2, and then asks for a new
            // world.
            if (stage == 0 && minecraft.f_91080_ instanceof TitleScreen && minecraft.m_91265_() == null) {
                GLFW.glfwHideWindow(minecraft.m_91268_().m_85439_());
                minecraft.f_91066_.f_92126_ = false;
                minecraft.f_91066_.m_231984_().m_231514_(2);
                stage = 1;
                // The millisecond timestamp keeps each run's world name distinct from earlier
                // audit worlds.
                worldName = "mfcl-wand-audit-" + System.currentTimeMillis();
                // Survival mode, peaceful difficulty and seed 42 below give a repeatable world for
                // the fixtures.
                LevelSettings settings = new LevelSettings("Wand audit", GameType.SURVIVAL,
                        false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                minecraft.m_231466_().m_233157_(worldName, settings,
                        new WorldOptions(42, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } else if (stage == 1 && minecraft.f_91074_ != null && minecraft.f_91073_ != null && minecraft.f_91080_ == null) {
                // Stage 1 waits for a player, a level and no open screen. The node, crafting and
                // first focus fixtures then run in one server callable, so they execute in order
                // against the same world state.
                pending = server(minecraft, () -> {
                    audit(minecraft);
                    verifyNode(minecraft);
                    prepareFocus(minecraft);
                    return true;
                });
                stage = 2;
                frames = 0;
            } else if (stage == 2 && pending.isDone() && ++frames > 12 && minecraft.f_91080_ == null) {
                // Stage 2 first shows that pressing F with focus slot 1 emptied opens nothing. It
                // then restores the focus and expects the Selector screen.
                pending.join();
                // Kept so that the same stack can be put back into slot 1 after the
                // empty-inventory press.
                ItemStack focus = minecraft.f_91074_.m_150109_().m_8020_(1);
                minecraft.f_91074_.m_150109_().m_6836_(1, ItemStack.f_41583_);
                pressFocusKey(minecraft);
                check(minecraft.f_91080_ == null, "Empty focus inventory opened selector");
                minecraft.f_91074_.m_150109_().m_6836_(1, focus);
                report.put("emptyFocusInventoryDoesNotOpen", true);
                pressFocusKey(minecraft);
                check(minecraft.f_91080_ != null && minecraft.f_91080_.getClass().getSimpleName().equals("Selector"),
                        "Focus selector did not open");
                // Stage 20 sits between 2 and 3 so the selector gets a few ticks to render before
                // the screenshot and the click.
                stage = 20;
                frames = 0;
            } else if (stage == 20 && ++frames > 6) {
                // The screenshot callback is ignored, and nothing in the audit reads the image.
                Screenshot.m_92295_(minecraft.f_91069_, "wand-focus-selector.png", minecraft.m_91385_(), message -> {});
                // Click slightly above the screen centre, over the focus icon.
                check(minecraft.f_91080_.m_6375_(minecraft.f_91080_.f_96543_ / 2.0,
                        minecraft.f_91080_.f_96544_ / 2.0 - 18.5, 0), "Focus icon click was not handled");
                stage = 3;
                frames = 0;
            } else if (stage == 3 && ++frames > 8) {
                // Stage 3 confirms on the server, after the click, that the wand holds the focus
                // and that no copy remains in the inventory.
                pending = server(minecraft, () -> {
                    verifyFocus(minecraft, true);
                    return true;
                });
                stage = 4;
                frames = 0;
            } else if (stage == 4 && pending.isDone() && ++frames > 8 && minecraft.f_91080_ == null) {
                pending.join();
                // A sneak-press removes the focus from the basic wand; stage 5 then checks that it
                // came back exactly once.
                selectFocus(minecraft, true);
                stage = 5;
                frames = 0;
            } else if (stage == 5 && ++frames > 8) {
                pending = server(minecraft, () -> {
                    verifyFocus(minecraft, false);
                    return true;
                });
                stage = 6;
            } else if (stage == 6 && pending.isDone()) {
                pending.join();
                // After the wand cycle, the same callable checks preview rebasing and swaps the
                // fixture to a sceptre, so stage 7's key press meets the sceptre.
                pending = server(minecraft, () -> {
                    verifyPreviewScene();
                    prepareFocus(minecraft, "sceptre");
                    return true;
                });
                stage = 7;
                frames = 0;
            } else if (stage == 7 && pending.isDone() && ++frames > 12 && minecraft.f_91080_ == null) {
                pending.join();
                // A sceptre must not open the selector; stage 8 then checks on the server that the
                // focus is still unequipped, with one copy.
                pressFocusKey(minecraft);
                check(minecraft.f_91080_ == null, "Sceptre opened the focus selector");
                stage = 8;
                frames = 0;
            } else if (stage == 8 && ++frames > 8) {
                pending = server(minecraft, () -> {
                    verifyFocus(minecraft, false);
                    report.put("sceptreSelectorBlockedWithoutInventoryChanges", true);
                    // The staff fixture repeats the equip-and-remove cycle in stages 9 through 12,
                    // reusing selectFocus.
                    prepareFocus(minecraft, "staff");
                    return true;
                });
                stage = 9;
                frames = 0;
            } else if (stage == 9 && pending.isDone() && ++frames > 12 && minecraft.f_91080_ == null) {
                pending.join();
                // A plain press opens the selector and clicks the icon, equipping the focus on the
                // staff.
                selectFocus(minecraft, false);
                stage = 10;
                frames = 0;
            } else if (stage == 10 && ++frames > 8) {
                pending = server(minecraft, () -> {
                    verifyFocus(minecraft, true);
                    return true;
                });
                stage = 11;
                frames = 0;
            } else if (stage == 11 && pending.isDone() && ++frames > 8 && minecraft.f_91080_ == null) {
                pending.join();
                // Removing again with the sneak press; stage 12 expects exactly one copy back in
                // the inventory.
                selectFocus(minecraft, true);
                stage = 12;
                frames = 0;
            } else if (stage == 12 && ++frames > 8) {
                pending = server(minecraft, () -> {
                    verifyFocus(minecraft, false);
                    return true;
                });
                stage = 13;
            } else if (stage == 13 && pending.isDone()) {
                pending.join();
                // Created lazily on the first stage-13 tick and then ticked every tick until it
                // returns true. It shares this report map, so its results land in the same JSON.
                if (workbench == null) workbench = new ArcaneWorkbenchHostAcceptance(content, report, worldName);
                if (workbench.tick(minecraft)) {
                    // PASS is written only here, after every stage and the workbench acceptance
                    // completed without throwing.
                    report.put("status", "PASS");
                    finish(minecraft);
                }
            }
        } catch (Throwable failure) {
            // Any failure, including check messages and the timeout, is recorded through toString,
            // so the JSON names both the exception type and its message.
            report.put("status", "FAIL");
            report.put("failure", failure.toString());
            try {
                finish(minecraft);
            } catch (Exception write) {
                // A failure to write the report itself is rethrown out of the listener, wrapped in
                // IllegalStateException.
                throw new IllegalStateException(write);
            }
        }
    }

    /**
     * Runs action through m_18691_ on the object returned by m_91092_(). Checked exceptions are
     * wrapped so the future completes exceptionally, and a later join rethrows into tick's catch
     * block.
     */
    private <T> CompletableFuture<T> server(Minecraft minecraft, Callable<T> action) {
        return minecraft.m_91092_().m_18691_(() -> {
            try {
                return action.call();
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        });
    }

    /**
     * Assertion helper used throughout; the message becomes the report's failure text.
     */
    private void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Presses F once through both input paths, then requires that m_90859_ on the f_92093_ mapping
     * returns false. The failure message treats a true result as an offhand swap that the focus
     * key must not also trigger while a wand is held.
     */
    private void pressFocusKey(Minecraft minecraft) {
        // Simulate an F press through both the key mapping and Forge's input event.
        InputConstants.Key key = InputConstants.m_84827_(GLFW.GLFW_KEY_F, 0);
        KeyMapping.m_90835_(key);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_F, 0, GLFW.GLFW_PRESS, 0));
        check(!minecraft.f_91066_.f_92093_.m_90859_(), "F also queued an offhand swap while holding a wand");
    }

    /**
     * With remove true, sets the f_108573_ flag on f_108618_ around the press, which the message
     * calls sneaking, and expects no screen. Otherwise it presses F, requires the Selector screen
     * and clicks 18.5 pixels above its centre, the same point stage 20 uses.
     */
    private void selectFocus(Minecraft minecraft, boolean remove) {
        if (remove) {
            minecraft.f_91074_.f_108618_.f_108573_ = true;
            try {
                pressFocusKey(minecraft);
            } finally {
                minecraft.f_91074_.f_108618_.f_108573_ = false;
            }
            check(minecraft.f_91080_ == null, "Sneaking opened the focus selector");
        } else {
            pressFocusKey(minecraft);
            check(minecraft.f_91080_ != null && minecraft.f_91080_.getClass().getSimpleName().equals("Selector"),
                    "F did not open the focus selector");
            check(minecraft.f_91080_.m_6375_(minecraft.f_91080_.f_96543_ / 2.0,
                    minecraft.f_91080_.f_96544_ / 2.0 - 18.5, 0), "Focus icon click was not handled");
        }
        // Reached only when the branch's checks passed, so the entry records that the selector and
        // offhand behaviour held for this press.
        report.put("nativeFocusSelectorAndOffhandConflict", true);
    }

    /**
     * Built at stage 13 and null until then.
     */
    private ArcaneWorkbenchHostAcceptance workbench;

    /**
     * Wand fixture used for the first focus cycle in stage 1.
     */
    private void prepareFocus(Minecraft minecraft) throws Exception {
        prepareFocus(minecraft, "wand");
    }

    /**
     * Gives the first server player a casting wand of the requested kind in the main hand, plus
     * one focus in slot 1. Reflection runs inside inLegacy with classes from services.loader().
     * The tag switch picks rod and cap: sceptre and staff use silverwood variants, and any other
     * kind falls back to the wood and iron wand. The wand must report isSceptre and isStaff
     * exactly as the kind asks, so a mismatched tag fails here rather than during the key presses.
     */
    private void prepareFocus(Minecraft minecraft, String kind) throws Exception {
        focusFixture = kind;
        // Takes the first listed server player; with none, get(0) throws and the stage fails.
        ServerPlayer player = minecraft.m_91092_().m_6846_().m_11314_().get(0);
        player.m_6915_();
        player.m_150109_().m_6211_();
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        // Pick the first catalog entry whose legacy item is a wand focus.
        LegacyClientData.Stack focus = services.items().inLegacy(() -> {
            for (LegacyClientData.Stack entry : services.items().catalog()) {
                Object legacy = services.items().materialize(entry);
                // Catalog order decides which focus is used; entries whose materialized item is
                // not an ItemFocusBasic are skipped.
                Object item = loader.loadClass("net.minecraft.item.ItemStack").getMethod("func_77973_b").invoke(legacy);
                if (loader.loadClass("thaumcraft.api.wands.ItemFocusBasic").isInstance(item)) return entry;
            }
            throw new IllegalStateException("No focus fixture");
        });
        String tag = switch (kind) {
            case "sceptre" -> "{rod:\"silverwood\",cap:\"thaumium\",sceptre:1b}";
            case "staff" -> "{rod:\"silverwood_staff\",cap:\"thaumium\"}";
            default -> "{rod:\"wood\",cap:\"iron\"}";
        };
        focusItemKey = focus.key();
        // Index 0 is set before the wand is placed, keeping it apart from the focus that goes into
        // slot 1 below.
        player.m_150109_().f_35977_ = 0;
        player.m_21008_(InteractionHand.MAIN_HAND, content.stack("Thaumcraft:WandCasting", 0, 1, tag));
        services.items().inLegacy(() -> {
            Object legacy = services.items().materialize(content.gameplayStack(player.m_21205_()));
            Class<?> stack = loader.loadClass("net.minecraft.item.ItemStack");
            Object wand = stack.getMethod("func_77973_b").invoke(legacy);
            // Comparing against kind.equals(...) checks both directions: a staff fixture must
            // report isSceptre false as well as isStaff true.
            check((Boolean) wand.getClass().getMethod("isSceptre", stack).invoke(wand, legacy) == kind.equals("sceptre"),
                    "Invalid sceptre fixture");
            check((Boolean) wand.getClass().getMethod("isStaff", stack).invoke(wand, legacy) == kind.equals("staff"),
                    "Invalid staff fixture");
            return null;
        });
        player.m_150109_().m_6836_(1, content.stack(focus.key(), focus.metadata(), 1, focus.tag()));
        // m_38946_ runs on f_36095_ after the inventory edits, as audit does after filling the
        // crafting grid.
        player.f_36095_.m_38946_();
    }

    /**
     * Reads the server-side main-hand wand through the legacy API. getFocusItem must be non-null
     * exactly when equipped is true, an equipped focus must have focusItemKey, and the inventory
     * count of that item must be 0 when equipped and 1 when not. For example, after stage 4
     * removes the focus, a count of 2 or 0 fails as duplicated or lost.
     */
    private void verifyFocus(Minecraft minecraft, boolean equipped) throws Exception {
        ServerPlayer player = minecraft.m_91092_().m_6846_().m_11314_().get(0);
        LegacyServices services = content.services();
        Object legacy = services.items().materialize(content.gameplayStack(player.m_21205_()));
        Class<?> stack = services.loader().loadClass("net.minecraft.item.ItemStack");
        Object wand = stack.getMethod("func_77973_b").invoke(legacy);
        Object equippedFocus = wand.getClass().getMethod("getFocusItem", stack).invoke(wand, legacy);
        check((equippedFocus != null) == equipped, "Focus request did not reach the authoritative held wand");
        if (equipped) {
            check(services.items().snapshot(equippedFocus).key().equals(focusItemKey),
                    "Wrong focus equipped");
        }
        check(player.m_150109_().m_18947_(content.items().get(focusItemKey)) == (equipped ? 0 : 1),
                "Focus was duplicated or lost");
        // Two report keys per call: a generic one that later calls set to true again, and one
        // prefixed by focusFixture, for example sceptreFocusInInventory.
        report.put(equipped ? "nativeFocusEquippedViaPacket" : "nativeFocusReturnedExactlyOnce", true);
        report.put(focusFixture + (equipped ? "FocusEquipped" : "FocusInInventory"), true);
    }

    /**
     * Checks that a block preview built from a tile snapshot rebases the tile to the local origin
     * and leaves the snapshot bytes untouched. When the extractor base item is absent, the check
     * is recorded as SKIP and the method returns without failing.
     */
    private void verifyPreviewScene() throws Exception {
        if (!content.items().containsKey("ExtraUtilities:extractor_base")) {
            report.put("previewTileCoordinates", "SKIP: Extra Utilities not installed");
            return;
        }
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        services.items().inLegacy(() -> {
            // Metadata 12 is used for both the block and the created tile, so the two agree.
            HostWorldAccess.Block authoritative = new HostWorldAccess.Block("ExtraUtilities:extractor_base", 12);
            try (LegacyBlockScene source = new LegacyBlockScene(services, (x, y, z) -> authoritative)) {
                // The source tile sits at far-from-origin coordinates -41, -60, -64, so a preview
                // that reused them instead of local ones would trip the view's range check.
                Object sourceTile = services.tiles().create(authoritative.legacyKey(), 12,
                        source.world(), -41, -60, -64);
                byte[] original = services.tiles().save(sourceTile);
                // A clone is kept because tileData hands out the original array itself; comparing
                // the two afterwards shows whether the preview wrote into it.
                byte[] before = original.clone();
                // Preview view centred on the block; anything outside the 3x3x3 neighbourhood fails the audit.
                LegacyBlockRendering.View view = new LegacyBlockRendering.View() {
                    // check throws from inside the scene, so a lookup such as (-41, -60, -64)
                    // aborts the whole callable with those coordinates in the message.
                    public HostWorldAccess.Block block(int x, int y, int z) {
                        check(Math.abs(x) <= 1 && Math.abs(y) <= 1 && Math.abs(z) <= 1,
                                "Preview used absolute snapshot coordinates: " + List.of(x, y, z));
                        return x == 0 && y == 0 && z == 0 ? authoritative : new HostWorldAccess.Block("minecraft:air", 0);
                    }
                    public boolean legacyTile(int x, int y, int z) { return x == 0 && y == 0 && z == 0; }
                    public byte[] tileData(int x, int y, int z) {
                        return legacyTile(x, y, z) ? original : null;
                    }
                };
                try (LegacyBlockScene preview = new LegacyBlockScene(services, view)) {
                    // Fetches the tile at local 0, 0, 0 through func_147438_o on the preview
                    // world; all three coordinate fields checked below must read 0.
                    Object shared = loader.loadClass("net.minecraft.world.World")
                            .getMethod("func_147438_o", int.class, int.class, int.class).invoke(preview.world(), 0, 0, 0);
                    Class<?> tile = loader.loadClass("net.minecraft.tileentity.TileEntity");
                    check(shared != null && tile.getField("field_145851_c").getInt(shared) == 0
                            && tile.getField("field_145848_d").getInt(shared) == 0
                            && tile.getField("field_145849_e").getInt(shared) == 0,
                            "Preview tile was not rebased");
                    check(Arrays.equals(original, before), "Preview modified the authoritative snapshot");
                }
                // capture runs with the same view, so rendering is held to the same 3x3x3 range
                // check.
                content.blockRendering().capture(authoritative.legacyKey(), 12, view);
                report.put("previewTileCoordinates", "PASS");
            }
            return null;
        });
    }

    /**
     * Places a node block holding 20 aer, aims a basic wand at it and charges for 50 use ticks. It
     * then checks that vis is conserved and that release clears the target.
     */
    private void verifyNode(Minecraft minecraft) throws Exception {
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        ServerLevel level = minecraft.m_91092_().m_129783_();
        ServerPlayer player = minecraft.m_91092_().m_6846_().m_11314_().get(0);
        player.m_6915_();
        player.m_150109_().m_6211_();
        // The node goes three blocks away in the m_122020_ direction. The player is then moved
        // half a block in x and two blocks back in z, with rotations 0 and 24, so the wand's own
        // ray trace should pick the node.
        BlockPos pos = player.m_20183_().m_122020_(3);
        level.m_46597_(pos, content.modernBlock(new HostWorldAccess.Block("Thaumcraft:blockAiry", 0)));
        Object node = ((LegacyBlockEntity) level.m_7702_(pos)).legacy();
        Class<?> aspect = loader.loadClass("thaumcraft.api.aspects.Aspect");
        Object air = aspect.getMethod("getAspect", String.class).invoke(null, "aer");
        Object aspects = loader.loadClass("thaumcraft.api.aspects.AspectList").getConstructor().newInstance();
        aspects.getClass().getMethod("add", aspect, int.class).invoke(aspects, air, 20);
        node.getClass().getMethod("setAspects", aspects.getClass()).invoke(node, aspects);
        player.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() - 2);
        player.m_146922_(0.0F);
        player.m_146926_(24.0F);
        player.m_150109_().f_35977_ = 0;
        player.m_21008_(InteractionHand.MAIN_HAND,
                content.stack("Thaumcraft:WandCasting", 0, 1, "{rod:\"wood\",cap:\"iron\"}"));
        // m_6261_ on f_8941_ uses the held wand; the tag must then contain IIUX, which the check
        // message ties to selecting the node.
        player.f_8941_.m_6261_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND);
        check(content.gameplayStack(player.m_21205_()).tag().contains("IIUX"),
                "Native wand ray trace did not select the node");
        ItemStack charging = player.m_21205_();
        // left counts from 100 down to 51, giving 50 m_5929_ calls on the same stack object.
        for (int left = 100; left > 50; left--) {
            charging.m_41720_().m_5929_(level, player, charging, left);
        }
        // Reference equality: the hand must still hold the exact stack object, not a replacement
        // written back by charging.
        check(player.m_21205_() == charging, "Charging replaced the live held-use stack");
        Class<?> stackClass = loader.loadClass("net.minecraft.item.ItemStack");
        Object legacyWand = services.items().materialize(content.gameplayStack(charging));
        Object wand = stackClass.getMethod("func_77973_b").invoke(legacyWand);
        int storedAir = (Integer) wand.getClass().getMethod("getVis", stackClass, aspect).invoke(wand, legacyWand, air);
        // aspects is the AspectList given to setAspects, read back after charging.
        int nodeAir = (Integer) aspects.getClass().getMethod("getAmount", aspect).invoke(aspects, air);
        // The node started with 20 aer, so each point drawn must appear as 100 raw vis in the
        // wand. For example, 18 left in the node pairs with 200 in the wand, and any other pair
        // fails. storedAir > 0 rules out nothing having moved.
        check(storedAir > 0 && nodeAir * 100 + storedAir == 2_000,
                "Native node charging did not conserve vis: node=" + nodeAir + ", wand=" + storedAir);
        report.put("nativeNodeChargeConserved", Map.of("nodeAirRemaining", nodeAir, "heldRawAirVis", storedAir));
        // m_21253_ ends the use; the IIUX marker must then be gone from the same stack.
        player.m_21253_();
        check(!content.gameplayStack(charging).tag().contains("IIUX"),
                "Releasing the wand retained its old node target");
        report.put("nativeWandReleaseAndStackIdentity", true);
    }

    /**
     * Writes the report as pretty-printed JSON to logs/mfcl/wand-host-audit.json under f_91069_,
     * creating the directories if needed. It logs the report with the MFCL_WAND_HOST_AUDIT prefix
     * and sets stage 99 before the closing calls.
     */
    private void finish(Minecraft minecraft) throws Exception {
        Path output = minecraft.f_91069_.toPath().resolve("logs/mfcl/wand-host-audit.json");
        Files.createDirectories(output.getParent());
        Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        LogUtils.getLogger().info("MFCL_WAND_HOST_AUDIT: {}", report);
        // Set before the calls below so tick ignores further events even if one of them throws.
        stage = 99;
        // The level calls are skipped when there is no client level, for example after a timeout
        // before stage 1 ever saw a world.
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91399_();
        }
        minecraft.m_91395_();
    }

    /**
     * Server-side crafting audit. It runs a vanilla basic wand craft whose failure is only
     * recorded, then an arcane workbench craft with the research granted and a charged wand. It
     * checks exact vis accounting and a save and load round trip, then finishes with
     * verifyAdvanced.
     */
    private void audit(Minecraft minecraft) throws Exception {
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        ServerLevel level = minecraft.m_91092_().m_129783_();
        ServerPlayer player = minecraft.m_91092_().m_6846_().m_11314_().get(0);
        Class<?> stackClass = loader.loadClass("net.minecraft.item.ItemStack");
        Class<?> aspectClass = loader.loadClass("thaumcraft.api.aspects.Aspect");

        // Craft a basic wand from an iron cap and wooden rod in a vanilla crafting table.
        try {
            // Puts a crafting table next to the player and opens its menu for the server player;
            // slot 0 is the result and slots 1 to 9 are the grid.
            BlockPos crafting = player.m_20183_().m_122030_(2);
            level.m_46597_(crafting, Blocks.f_50091_.m_49966_());
            player.m_5893_(level.m_8055_(crafting).m_60750_(level, crafting));
            CraftingMenu menu = (CraftingMenu) (Object) player.f_36096_;
            Object capType = ((Map<?, ?>) loader.loadClass("thaumcraft.api.wands.WandCap").getField("caps").get(null))
                    .get("iron");
            Object rodType = ((Map<?, ?>) loader.loadClass("thaumcraft.api.wands.WandRod").getField("rods").get(null))
                    .get("wood");
            ItemStack cap = content.gameplayStack(services.items().snapshot(capType.getClass().getMethod("getItem").invoke(capType)));
            ItemStack rod = content.gameplayStack(services.items().snapshot(rodType.getClass().getMethod("getItem").invoke(rodType)));
            // Caps go in grid slots 1 and 9 and the rod in 5, the top-left to bottom-right
            // diagonal; each slot gets its own m_41777_ copy.
            menu.m_38853_(1).m_5852_(cap.m_41777_());
            menu.m_38853_(5).m_5852_(rod.m_41777_());
            menu.m_38853_(9).m_5852_(cap.m_41777_());
            menu.m_38946_();
            report.put("ordinaryWandPreview", menu.m_38853_(0).m_7993_().toString());
            // One PICKUP click on result slot 0 moves the crafted wand into the stack m_142621_
            // returns.
            menu.m_150399_(0, 0, ClickType.PICKUP, player);
            // Every crafting slot must be empty after one take.
            boolean ordinaryConsumed = true;
            for (int slot = 1; slot <= 9; slot++) {
                ordinaryConsumed &= menu.m_38853_(slot).m_7993_().m_41619_();
            }
            // PASS needs a non-empty taken stack keyed Thaumcraft:WandCasting and an empty grid;
            // otherwise FAIL is recorded without stopping the audit.
            report.put("nativeBasicWandCraft",
                    !menu.m_142621_().m_41619_()
                            && content.gameplayStack(menu.m_142621_()).key().equals("Thaumcraft:WandCasting")
                            && ordinaryConsumed ? "PASS" : "FAIL");
            if (!menu.m_142621_().m_41619_()) {
                report.put("ordinaryWandResult", content.gameplayStack(menu.m_142621_()));
            }
        } catch (Exception ordinaryWand) {
            // This craft is reported rather than asserted, so the arcane checks below still run
            // when it fails.
            report.put("nativeBasicWandCraft", "FAIL: " + ordinaryWand);
        }
        player.m_6915_();

        // Find a shaped arcane recipe whose every aspect costs at most 15.
        Object recipe = services.items().inLegacy(() -> {
            for (Object candidate : (List<?>) loader.loadClass("thaumcraft.api.ThaumcraftApi")
                    .getMethod("getCraftingRecipes").invoke(null)) {
                if (candidate.getClass().getSimpleName().equals("ShapedArcaneRecipe")) {
                    Object output = candidate.getClass().getMethod("getRecipeOutput").invoke(candidate);
                    Object aspects = candidate.getClass().getMethod("getAspects").invoke(candidate);
                    Object[] parts = (Object[]) aspects.getClass().getMethod("getAspects").invoke(aspects);
                    // Starting from parts.length > 0 rejects recipes with no aspect cost. Any
                    // single amount above 15 also rejects the candidate, so costs of 10 and 20
                    // fail on the 20.
                    boolean exactAspects = parts.length > 0;
                    for (Object part : parts) {
                        Object amount = aspects.getClass().getMethod("getAmount", aspectClass).invoke(aspects, part);
                        if ((Integer) amount > 15) exactAspects = false;
                    }
                    if (output != null && exactAspects) return candidate;
                }
            }
            throw new IllegalStateException("No small original arcane recipe found");
        });
        // The output key and the research both come from the chosen recipe; the final arcane check
        // compares the taken item against wandKey.
        String wandKey = services.items().snapshot(recipe.getClass().getMethod("getRecipeOutput").invoke(recipe)).key();
        String research = (String) recipe.getClass().getMethod("getResearch").invoke(recipe);
        report.put("recipeOutput", wandKey);
        report.put("recipeResearch", research);
        Object world = services.worlds().bound(level);
        services.items().inLegacy(() -> {
            // playerState().enter scopes the legacy player state to the bound world, and
            // try-with-resources closes that scope even if reflection fails.
            try (AutoCloseable ignored = services.playerState().enter(world)) {
                Object actor = content.itemUse().clientActor(world,
                        new LegacyTiles.Placer(player.m_20148_(), player.m_7755_().getString(),
                                player.m_20185_(), player.m_20186_(), player.m_20189_(), 0.0F, 0.0F), null);
                // Mark the recipe's research as completed in Thaumcraft's player knowledge.
                Object proxy = loader.loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
                Object knowledge = loader.loadClass("thaumcraft.common.CommonProxy")
                        .getField("playerKnowledge").get(proxy);
                Map<String, ArrayList<String>> completed = (Map<String, ArrayList<String>>)
                        knowledge.getClass().getField("researchCompleted").get(knowledge);
                // Keyed by the player's display name; computeIfAbsent creates the list on first
                // use, and the contains check keeps the research from being added twice.
                ArrayList<String> list = completed.computeIfAbsent(player.m_7755_().getString(), ignored2 -> new ArrayList<>());
                if (!list.contains(research)) list.add(research);
                // The legacy actor's player data is read back and stored under mfcl_legacy_entity
                // in the server player's persistent data.
                player.getPersistentData().m_128382_("mfcl_legacy_entity",
                        services.playerData().read(actor));
                return null;
            }
        });

        // Same offset as the crafting table, so the workbench block takes its place.
        BlockPos table = player.m_20183_().m_122030_(2);
        level.m_46597_(table, content.modernBlock(new HostWorldAccess.Block("Thaumcraft:blockTable", 15)));
        LegacyBlockEntity tileEntity = (LegacyBlockEntity) level.m_7702_(table);
        Object tile = tileEntity.legacy();
        // Kept uncharged; it is used for the empty-wand check, while its materialized copy is
        // charged below.
        LegacyClientData.Stack snapshot = new LegacyClientData.Stack("Thaumcraft:WandCasting", 0, 1, "",
                "{rod:\"wood\",cap:\"iron\"}");
        Object charged = services.items().materialize(snapshot);
        Object wand = stackClass.getMethod("func_77973_b").invoke(charged);
        // Stores 2500 of each of the six aspects into the materialized copy only.
        for (String tag : List.of("aer", "ignis", "aqua", "terra", "ordo", "perditio")) {
            wand.getClass().getMethod("storeVis", stackClass, aspectClass, int.class).invoke(
                    wand, charged, aspectClass.getMethod("getAspect", String.class).invoke(null, tag), 2_500);
        }
        Object[] input = (Object[]) recipe.getClass().getMethod("getInput").invoke(recipe);
        int width = recipe.getClass().getField("width").getInt(recipe);
        // Maps recipe index i to the 3x3 grid: row i / width, column i % width, slot row * 3 +
        // column. With width 2, index 3 lands on row 1, column 1, which is slot 4. A list of
        // alternatives uses its first entry, and null or empty positions leave the slot unset.
        for (int i = 0; i < input.length; i++) {
            Object expected = input[i];
            if (expected instanceof List<?> choices) expected = choices.isEmpty() ? null : choices.get(0);
            if (expected != null) {
                LegacyClientData.Stack item = services.items().snapshot(expected);
                // 32767 is the legacy wildcard metadata.
                int metadata = item.metadata() == 32767 ? 0 : item.metadata();
                services.inventories().set(tile, (i / width) * 3 + (i % width),
                        new LegacyClientData.Stack(item.key(), metadata, 1, "", item.tag()));
            }
        }
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(table), Direction.UP, table, false);
        player.m_150109_().m_6211_();
        InteractionResult result = level.m_8055_(table).m_60664_(level, player, InteractionHand.MAIN_HAND, hit);
        // Both m_19077_ on the result and the LegacyDeviceMenu type are required before the menu
        // is cast.
        check(result.m_19077_() && player.f_36096_ instanceof LegacyDeviceMenu,
                "Native workbench menu did not open");
        LegacyDeviceMenu menu = (LegacyDeviceMenu) player.f_36096_;
        // With no wand in the menu, the output slot must be empty.
        report.put("withoutWandOutputEmpty", menu.m_38853_(0).m_7993_().m_41619_());
        // The carried stack is set and clicked into slot 1; a second click on slot 1 follows
        // before the charged wand is set as carried and clicked in.
        menu.m_142503_(content.gameplayStack(snapshot));
        menu.m_150399_(1, 0, ClickType.PICKUP, player);
        report.put("emptyWandOutputEmpty", menu.m_38853_(0).m_7993_().m_41619_());
        menu.m_150399_(1, 0, ClickType.PICKUP, player);
        menu.m_142503_(content.gameplayStack(services.items().snapshot(charged)));
        menu.m_150399_(1, 0, ClickType.PICKUP, player);
        report.put("chargedWandOutput", menu.m_38853_(0).m_7993_().toString());
        // When a charged wand still gives no output, it is written straight to tile slot 10 under
        // an explicit player-state scope. The code records whether output appears and whether
        // taking it changes the slot-10 tag, then fails with a message naming the missing research
        // scope.
        if (menu.m_38853_(0).m_7993_().m_41619_()) {
            report.put("nativeArcaneCraft", "FAIL: charged wand produced no output");
            services.items().inLegacy(() -> {
                try (AutoCloseable ignored = services.playerState().enter(world)) {
                    services.inventories().set(tile, 10, services.items().snapshot(charged));
                    menu.m_38946_();
                    return null;
                }
            });
            report.put("outputWithExplicitServerKnowledge", menu.m_38853_(0).m_7993_().toString());
            if (!menu.m_38853_(0).m_7993_().m_41619_()) {
                LegacyClientData.Stack beforePickup = services.inventories().get(tile, 10);
                menu.m_150399_(0, 0, ClickType.PICKUP, player);
                LegacyClientData.Stack afterPickup = services.inventories().get(tile, 10);
                report.put("controlledOutputPickup", menu.m_142621_().toString());
                report.put("controlledPickupVisChanged", !beforePickup.tag().equals(afterPickup.tag()));
            }
            throw new IllegalStateException("Native arcane menu required an explicit research scope");
        }
        // Computed before the pickup from a materialized copy of slot 10, so the live wand is not
        // charged by the prediction; after the pickup, slot 10 must hold exactly these amounts.
        Map<String, Integer> expectedVis = expectedCraftingVis(tile, menu.originalPlayer(), level);
        var before = services.inventories().get(tile, 10);
        menu.m_150399_(0, 0, ClickType.PICKUP, player);
        var after = services.inventories().get(tile, 10);
        List<LegacyClientData.Stack> remaining = new ArrayList<>();
        for (int i = 0; i < 9; i++) remaining.add(services.inventories().get(tile, i));
        report.put("takenOutput", menu.m_142621_().toString());
        report.put("beforeWand", before);
        report.put("afterWand", after);
        report.put("remainingIngredients", remaining);
        // Passing needs the taken item keyed as wandKey, a changed wand tag, all nine grid slots
        // read back as null, and vis equal to the predicted charge.
        boolean passed = !menu.m_142621_().m_41619_()
                && content.gameplayStack(menu.m_142621_()).key().equals(wandKey)
                && !before.tag().equals(after.tag())
                && remaining.stream().allMatch(Objects::isNull)
                && vis(after).equals(expectedVis);
        report.put("nativeArcaneCraft", passed ? "PASS" : "FAIL");
        check(passed, "Native arcane output, ingredient consumption or exact vis charge failed");
        report.put("nativeArcaneVisChargedExactlyOnce", true);

        // Round-trip the workbench through save/load and compare the stored wand NBT.
        byte[] saved = services.tiles().save(tile);
        // A fresh tile at the same position with metadata 15 loads the saved bytes. Only the
        // slot-10 tag is compared, and the result is reported rather than asserted.
        Object restored = services.tiles().create("Thaumcraft:blockTable", 15, services.worlds().bound(level),
                table.m_123341_(), table.m_123342_(), table.m_123343_());
        services.tiles().load(restored, saved);
        report.put("savedWandNbtPreserved", after.tag().equals(services.inventories().get(restored, 10).tag()));
        player.m_6915_();

        verifyAdvanced(minecraft);
    }

    /**
     * Reads the six aspect amounts from a wand snapshot in a fixed order. Maps compare equal by
     * their entries, so an expected map matches only if every amount matches.
     */
    private Map<String, Integer> vis(LegacyClientData.Stack stack) throws Exception {
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        Class<?> stackClass = loader.loadClass("net.minecraft.item.ItemStack");
        Class<?> aspectClass = loader.loadClass("thaumcraft.api.aspects.Aspect");
        Object legacy = services.items().materialize(stack);
        Object wand = stackClass.getMethod("func_77973_b").invoke(legacy);
        LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
        for (String tag : List.of("aer", "ignis", "aqua", "terra", "ordo", "perditio")) {
            values.put(tag, (Integer) wand.getClass().getMethod("getVis", stackClass, aspectClass).invoke(
                    wand, legacy, aspectClass.getMethod("getAspect", String.class).invoke(null, tag)));
        }
        return values;
    }

    /**
     * Predicts the vis the current grid will cost. findMatchingArcaneRecipeAspects resolves the
     * cost for tile and player, and consumeAllVisCrafting is run with the flag true on a
     * materialized copy of slot 10. The returned map is what the live wand should hold after one
     * pickup.
     */
    private Map<String, Integer> expectedCraftingVis(Object tile, Object player, ServerLevel level) throws Exception {
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        return services.items().inLegacy(() -> {
            try (AutoCloseable ignored = services.playerState().enter(services.worlds().bound(level))) {
                Class<?> stackClass = loader.loadClass("net.minecraft.item.ItemStack");
                Object legacy = services.items().materialize(services.inventories().get(tile, 10));
                Object wand = stackClass.getMethod("func_77973_b").invoke(legacy);
                Object cost = loader.loadClass("thaumcraft.common.lib.crafting.ThaumcraftCraftingManager")
                        .getMethod("findMatchingArcaneRecipeAspects", loader.loadClass("net.minecraft.inventory.IInventory"),
                                loader.loadClass("net.minecraft.entity.player.EntityPlayer")).invoke(null, tile, player);
                wand.getClass().getMethod("consumeAllVisCrafting", stackClass,
                        loader.loadClass("net.minecraft.entity.player.EntityPlayer"), cost.getClass(), boolean.class)
                        .invoke(wand, legacy, player, cost, true);
                return vis(services.items().snapshot(legacy));
            }
        });
    }

    /**
     * Second workbench case. It grants research for the gold cap and greatwood rod, places a new
     * table, fills slots 4 and 8 with gold caps and slot 6 with the rod, and inserts a silverwood
     * and thaumium wand holding 10000 of each aspect. The output must keep its rod and cap in the
     * tag, charge exactly the predicted vis and consume every grid ingredient.
     */
    private void verifyAdvanced(Minecraft minecraft) throws Exception {
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        ServerLevel level = minecraft.m_91092_().m_129783_();
        ServerPlayer player = minecraft.m_91092_().m_6846_().m_11314_().get(0);
        Class<?> stackClass = loader.loadClass("net.minecraft.item.ItemStack");
        Object gold = ((Map<?, ?>) loader.loadClass("thaumcraft.api.wands.WandCap").getField("caps").get(null))
                .get("gold");
        Object greatwood = ((Map<?, ?>) loader.loadClass("thaumcraft.api.wands.WandRod").getField("rods").get(null))
                .get("greatwood");
        // The research list is edited as in audit, keyed by the display name and skipping keys
        // already present.
        content.withApiPlayer(player, actor -> {
            try {
                Object proxy = loader.loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
                Object knowledge = loader.loadClass("thaumcraft.common.CommonProxy")
                        .getField("playerKnowledge").get(proxy);
                Map<String, ArrayList<String>> completed = (Map<String, ArrayList<String>>)
                        knowledge.getClass().getField("researchCompleted").get(knowledge);
                ArrayList<String> list = completed.computeIfAbsent(player.m_7755_().getString(), ignored -> new ArrayList<>());
                for (Object entry : List.of(gold, greatwood)) {
                    String key = (String) entry.getClass().getMethod("getResearch").invoke(entry);
                    if (!list.contains(key)) list.add(key);
                }
                return null;
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        });

        player.m_150109_().m_6211_();
        // Three blocks out, one further than the first workbench, so that table is not
        // overwritten.
        BlockPos table = player.m_20183_().m_122030_(3);
        level.m_46597_(table, content.modernBlock(new HostWorldAccess.Block("Thaumcraft:blockTable", 15)));
        Object tile = ((LegacyBlockEntity) level.m_7702_(table)).legacy();
        level.m_8055_(table).m_60664_(level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(table), Direction.UP, table, false));
        LegacyDeviceMenu menu = (LegacyDeviceMenu) player.f_36096_;
        LegacyClientData.Stack goldStack = services.items().snapshot(gold.getClass().getMethod("getItem").invoke(gold));
        LegacyClientData.Stack rodStack = services.items().snapshot(greatwood.getClass().getMethod("getItem").invoke(greatwood));
        // Each gold cap is placed by setting it as the carried stack and clicking its slot, one
        // stack per slot.
        for (int slot : List.of(4, 8)) {
            menu.m_142503_(content.stack(goldStack.key(), goldStack.metadata(), 1, goldStack.tag()));
            menu.m_150399_(slot, 0, ClickType.PICKUP, player);
        }
        menu.m_142503_(content.stack(rodStack.key(), rodStack.metadata(), 1, rodStack.tag()));
        menu.m_150399_(6, 0, ClickType.PICKUP, player);

        LegacyClientData.Stack thaumiumWand = new LegacyClientData.Stack("Thaumcraft:WandCasting", 0, 1, "",
                "{rod:\"silverwood\",cap:\"thaumium\"}");
        Object legacyWand = services.items().materialize(thaumiumWand);
        Object wandItem = stackClass.getMethod("func_77973_b").invoke(legacyWand);
        Class<?> aspectClass = loader.loadClass("thaumcraft.api.aspects.Aspect");
        for (String tag : List.of("aer", "ignis", "aqua", "terra", "ordo", "perditio")) {
            wandItem.getClass().getMethod("storeVis", stackClass, aspectClass, int.class)
                    .invoke(wandItem, legacyWand, aspectClass.getMethod("getAspect", String.class).invoke(null, tag), 10_000);
        }
        // As in audit, the carried wand is clicked into slot 1 so the output slot can fill.
        menu.m_142503_(content.gameplayStack(services.items().snapshot(legacyWand)));
        menu.m_150399_(1, 0, ClickType.PICKUP, player);
        check(!menu.m_38853_(0).m_7993_().m_41619_(), "Native advanced wand assembly produced no result");
        // Predicted before the pickup, as in audit, because consumeAllVisCrafting is replayed on a
        // copy of the wand still in slot 10.
        Map<String, Integer> expectedVis = expectedCraftingVis(tile, menu.originalPlayer(), level);
        menu.m_150399_(0, 0, ClickType.PICKUP, player);
        LegacyClientData.Stack taken = content.gameplayStack(menu.m_142621_());
        check(taken.key().equals("Thaumcraft:WandCasting") && taken.tag().contains("greatwood")
                && taken.tag().contains("gold"), "Native advanced wand lost its rod/cap NBT");
        check(vis(services.inventories().get(tile, 10)).equals(expectedVis), "Advanced wand assembly charged the wrong vis");
        // Tile slots 0 to 8 are the grid; each must read null after the pickup.
        for (int i = 0; i < 9; i++) {
            check(services.inventories().get(tile, i) == null, "Advanced wand assembly left a consumed ingredient");
        }
        report.put("nativeAdvancedWandCraft", "PASS");
        report.put("nativeAdvancedWandResult", taken);
        report.put("nativeAdvancedToolVis", expectedVis);
        player.m_6915_();
    }
}
