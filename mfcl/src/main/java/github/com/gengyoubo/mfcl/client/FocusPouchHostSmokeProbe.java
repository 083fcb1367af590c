/*
 * Runs an unattended acceptance test of the focus pouch as a stage machine, advanced once per
 * client tick at the end phase. install registers tick on the Forge event bus. Each tick, tick
 * first waits for any future left in pending, then for at least 12 ticks, then runs the current
 * stage; stage advances only when that stage body finishes without returning early. The stages
 * create a world, stock the player, open the pouch screen, and click slots to check predicted
 * moves; server and stored confirm the server-side inventory. Outcomes collect in proof, which
 * finish writes as JSON on success, failure or timeout.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyGuiGraphics;
import github.com.gengyoubo.mfcl.bridge.LegacyPlayerInventory;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.LegacyDeviceMenu;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

final class FocusPouchHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Insertion order is kept so the written JSON lists results in the order the stages recorded
     * them.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Computed once when install builds the probe, so the eight-minute budget covers the whole run
     * rather than any one stage.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(8);
    private String world;
    private HoverHarnessHostAcceptance harness;
    /**
     * Future of the last queued server task; while it is unfinished, tick does nothing, and a task
     * that threw resurfaces through join on a later tick.
     */
    private CompletableFuture<?> pending;
    private int stage;
    /**
     * Counts ticks since the stage last advanced; every stage waits until this reaches 12, and
     * polling stages then retry on each later tick.
     */
    private int frames;
    /**
     * Starts at -1 so stage 0 is logged on the first tick that reaches the logging check.
     */
    private int reportedStage = -1;
    private boolean done;

    private FocusPouchHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    /**
     * Only this lambda keeps the probe alive, and nothing unregisters it; finish sets done
     * instead, so later ticks return immediately.
     */
    static void install(ModernContentBridge content) {
        FocusPouchHostSmokeProbe probe = new FocusPouchHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) ->
                probe.tick(event));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        // Only the end phase is handled so each stage runs at most once per tick; after finish
        // sets done, every event is ignored.
        if (event.phase != TickEvent.Phase.END || done) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            if (reportedStage != stage) {
                reportedStage = stage;
                LogUtils.getLogger().info("MFCL_POUCH_STAGE {}", stage);
            }
            // Checked before waiting on pending, so a server task that never completes still ends
            // in a FAIL report naming the stuck stage.
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("Pouch acceptance timed out at " + stage);
            }
            if (pending != null) {
                if (!pending.isDone()) {
                    return;
                }
                // join rethrows a failed server task's exception (wrapped), which the outer catch
                // turns into a FAIL result for this stage.
                pending.join();
                pending = null;
            }
            // Pre-increment means the 12th tick after a reset is the first to run the stage; early
            // returns inside a stage do not reset frames.
            if (++frames < 12) {
                return;
            }
            switch (stage) {
                case 0 -> {
                    // Polls until the title screen is current and m_91265_ is null before building
                    // the test world.
                    if (!(minecraft.f_91080_ instanceof TitleScreen) || minecraft.m_91265_() != null) {
                        return;
                    }
                    GLFW.glfwHideWindow(minecraft.m_91268_().m_85439_());
                    minecraft.f_91066_.f_92126_ = false;
                    minecraft.f_91066_.m_231984_().m_231514_(2);
                    // The timestamp keeps the world name unique across runs.
                    world = "mfcl-pouch-" + System.currentTimeMillis();
                    minecraft.m_231466_().m_233157_(world,
                            new LevelSettings("MFCL pouch acceptance", GameType.SURVIVAL, false,
                                    Difficulty.PEACEFUL, true, new GameRules(),
                                    WorldDataConfiguration.f_244649_),
                            new WorldOptions(42L, false, false),
                            access -> access.m_175515_(Registries.f_256729_)
                                    .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
                }
                // Waits until f_91074_ is set and no screen is open before stocking the inventory.
                case 1 -> {
                    if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
                        return;
                    }
                    // The inventory is stocked through a task so that the ServerPlayer's slots are
                    // changed; the next stage starts only after this task completes.
                    pending = minecraft.m_91092_().m_18707_(() -> {
                        ServerPlayer player = minecraft.m_91092_().m_6846_().m_11314_().get(0);
                        player.m_150109_().m_6211_();
                        player.m_150109_().f_35977_ = 0;
                        // Slots 0, 1 and 2 receive the pouch, a fire focus and a plain item; later
                        // stages rely on this layout, with menu slots 45, 46 and 47 showing these
                        // three.
                        player.m_150109_().m_6836_(0,
                                content.stack("Thaumcraft:FocusPouch", 0, 1, ""));
                        player.m_150109_().m_6836_(1,
                                content.stack("Thaumcraft:FocusFire", 0, 1, ""));
                        player.m_150109_().m_6836_(2, new ItemStack(Items.f_42398_));
                        player.f_36095_.m_38946_();
                    });
                }
                case 2 -> minecraft.f_91072_.m_233721_(minecraft.f_91074_,
                        InteractionHand.MAIN_HAND);
                // Polls until the pouch screen exists and its menu reports receivedContents, so
                // clicks below act on synced slots.
                case 3 -> {
                    if (!(minecraft.f_91080_ instanceof LegacyDeviceScreen screen) ||
                            !screen.m_6262_().receivedContents()) {
                        return;
                    }
                    if (!screen.originalGui().getClass().getSimpleName().equals("GuiFocusPouch")) {
                        throw new IllegalStateException("Unexpected screen");
                    }
                    List<LegacyGuiGraphics.Command> commands =
                            ClientContainerBridge.active().commands(screen);
                    // Checks that the captured draw commands include the pouch background texture,
                    // which shows the legacy GUI actually drew.
                    boolean original = commands.stream().anyMatch(command ->
                            command instanceof LegacyGuiGraphics.Texture texture &&
                            texture.resource().endsWith("gui_focuspouch.png"));
                    require(original, "Original pouch background was not captured");
                    proof.put("originalGuiRendered", true);
                    proof.put("commands", commands.size());
                    Path image = minecraft.f_91069_.toPath()
                            .resolve("screenshots/focus-pouch.png");
                    Files.createDirectories(image.getParent());
                    try (NativeImage screenshot = Screenshot.m_92279_(
                            minecraft.m_91385_())) {
                        screenshot.m_85066_(image);
                    }
                    // This task only sleeps 600 ms, holding back server-side work while the client
                    // clicks; pending stays set, so the next stage also waits for it.
                    pending = minecraft.m_91092_().m_18707_(() -> {
                        try { Thread.sleep(600); } catch (InterruptedException error) {
                            Thread.currentThread().interrupt();
                            throw new IllegalStateException(error);
                        }
                    });
                    long started = System.nanoTime();
                    // Picks up the focus from slot 46 onto the cursor, then drops it into pouch
                    // cell 0; both results are checked at once, before any server reply could
                    // arrive.
                    click(minecraft, 46, 0, ClickType.PICKUP);
                    require(!minecraft.f_91074_.f_36096_.m_142621_().m_41619_(),
                            "Pickup did not predict immediately");
                    click(minecraft, 0, 0, ClickType.PICKUP);
                    require(minecraft.f_91074_.f_36096_.m_142621_().m_41619_() &&
                            !minecraft.f_91074_.f_36096_.m_38853_(0).m_7993_().m_41619_(),
                            "Insert did not predict immediately");
                    // If the sleep task had already finished, the server could have answered, and
                    // the checks above would not prove local prediction.
                    require(!pending.isDone(), "Server delay ended before prediction was checked");
                    proof.put("simulatedServerStallMs", 600);
                    proof.put("localPickupAndInsertMs",
                            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
                }
                // Runs only after pending from stage 3 has joined, so reaching it means the
                // stalled server task completed without error.
                case 4 -> proof.put("pickupAndInsertBeforeServerAcknowledgement", true);
                // Confirms on the server that the pouch now holds one item, then checks that the
                // legacy inventory array keeps the same stack object in slot 0 across ten m_38946_
                // calls on the menu.
                case 5 -> server(minecraft, player -> {
                    require(stored(player.m_150109_().m_8020_(0)) == 1,
                            "Pouch did not persist before close");
                    LegacyDeviceMenu menu = (LegacyDeviceMenu) player.f_36096_;
                    Object actor = menu.originalPlayer();
                    LegacyServices services = content.services();
                    // The legacy player class is loaded through the services loader, and its
                    // inventory field is then read by reflection from the menu's original player.
                    Object realInventory = services.loader()
                            .loadClass("net.minecraft.entity.player.EntityPlayer")
                            .getField("field_71071_by").get(actor);
                    Object selectedPouch = ((Object[]) realInventory.getClass()
                            .getField("field_70462_a").get(realInventory))[0];
                    for (int index = 0; index < 10; index++) {
                        menu.m_38946_();
                    }
                    require(selectedPouch == ((Object[]) realInventory.getClass()
                            .getField("field_70462_a").get(realInventory))[0],
                            "Idle inventory sync detached pouch");
                    verifyInventoryExposure(actor);
                    proof.put("committedBeforeCloseAndIdentityRetained", true);
                });
                // Picks up the plain item from slot 47 and tries to place it into pouch cell 1;
                // the cursor must still hold it, with the cell empty, and a second click on 47
                // puts it back.
                case 6 -> {
                    click(minecraft, 47, 0, ClickType.PICKUP);
                    click(minecraft, 1, 0, ClickType.PICKUP);
                    require(minecraft.f_91074_.f_36096_.m_142621_().m_150930_(Items.f_42398_) &&
                            minecraft.f_91074_.f_36096_.m_38853_(1).m_7993_().m_41619_(),
                            "Pouch accepted a non-focus");
                    click(minecraft, 47, 0, ClickType.PICKUP);
                    proof.put("nonFocusRejected", true);
                    // SWAP with button 0 targets hotbar slot 0, where the open pouch sits; the
                    // check that slot 45 still shows the pouch proves it was not moved.
                    click(minecraft, 46, 0, ClickType.SWAP);
                    require(content.renderSnapshot(minecraft.f_91074_.f_36096_
                            .m_38853_(45).m_7993_()).key().equals(
                                    "Thaumcraft:FocusPouch"),
                            "Number key moved the opening pouch");
                }
                case 7 -> {
                    // Shift-clicks the focus out of pouch cell 0; only the local slot state is
                    // checked here.
                    click(minecraft, 0, 0, ClickType.QUICK_MOVE);
                    require(minecraft.f_91074_.f_36096_.m_38853_(0).m_7993_().m_41619_(),
                            "Shift removal did not predict");
                }
                case 8 -> {
                    int moved = -1;
                    // Menu slots 18 through 53 are the 36 player slots; exactly one must hold the
                    // fire focus, which is then shift-clicked back into the pouch.
                    for (int slot = 18; slot < 54; slot++) {
                        LegacyClientData.Stack rendered = content.renderSnapshot(
                                minecraft.f_91074_.f_36096_.m_38853_(slot).m_7993_());
                        if (rendered != null && rendered.key().equals("Thaumcraft:FocusFire")) {
                            require(moved == -1, "Duplicate focus after shift click");
                            moved = slot;
                        }
                    }
                    require(moved >= 0, "Shift removal lost focus");
                    click(minecraft, moved, 0, ClickType.QUICK_MOVE);
                    require(!minecraft.f_91074_.f_36096_.m_38853_(0).m_7993_()
                            .m_41619_(), "Shift insertion did not predict");
                    proof.put("shiftTransferBothDirections", true);
                }
                // Server check that the shift moves left one stored item and that the plain item
                // never reached pouch cell 1, followed by a swap while the menu is open: the
                // loaded pouch moves to slot 3 and a fresh empty pouch goes into slot 0.
                case 9 -> server(minecraft, player -> {
                    require(stored(player.m_150109_().m_8020_(0)) == 1,
                            "Server shift result diverged");
                    require(player.m_150109_().m_8020_(1).m_41619_() &&
                            player.m_150109_().m_8020_(2).m_150930_(Items.f_42398_),
                            "Server slot restriction diverged");
                    ItemStack showing = player.m_150109_().m_8020_(0);
                    player.m_150109_().m_6836_(3, showing);
                    player.m_150109_().m_6836_(0,
                            content.stack("Thaumcraft:FocusPouch", 0, 1, ""));
                });
                // Waits for the client to have no screen, then checks that the fresh pouch in slot
                // 0 stayed empty and the moved pouch in slot 3 still holds its one item.
                case 10 -> {
                    if (minecraft.f_91080_ != null) {
                        return;
                    }
                    server(minecraft, player -> {
                        require(stored(player.m_150109_().m_8020_(0)) == 0 &&
                                stored(player.m_150109_().m_8020_(3)) == 1,
                                "Stale menu rewrote replacement pouch");
                        proof.put("replacedPouchClosesWithoutRecreation", true);
                    });
                }
                // Setting f_35977_ to 3 points at the moved pouch before using the main hand, so
                // stage 12 reopens that pouch.
                case 11 -> {
                    minecraft.f_91074_.m_150109_().f_35977_ = 3;
                    minecraft.f_91072_.m_233721_(minecraft.f_91074_,
                            InteractionHand.MAIN_HAND);
                }
                case 12 -> {
                    if (!(minecraft.f_91080_ instanceof LegacyDeviceScreen screen) ||
                            !screen.m_6262_().receivedContents()) {
                        return;
                    }
                    // The reopened pouch must still show its focus in cell 0; commands is called
                    // again to draw the reopened screen.
                    require(!screen.m_6262_().m_38853_(0)
                            .m_7993_().m_41619_(), "Reopened pouch lost contents");
                    ClientContainerBridge.active().commands(screen);
                    proof.put("reopenRetainedContents", true);
                    // The selection changes to slot 2 and the main hand is used before the screen
                    // closes, so stage 13 can check that the close wrote back to slot 3, where the
                    // pouch was opened, and not to slot 2.
                    minecraft.f_91074_.m_150109_().f_35977_ = 2;
                    minecraft.f_91072_.m_233721_(minecraft.f_91074_,
                            InteractionHand.MAIN_HAND);
                    minecraft.f_91080_.m_7379_();
                }
                case 13 -> server(minecraft, player -> {
                    require(stored(player.m_150109_().m_8020_(3)) == 1 &&
                            player.m_150109_().m_8020_(2).m_150930_(Items.f_42398_),
                            "Close wrote pouch into newly selected slot");
                    proof.put("selectionChangeCloseKeepsOpeningSlot", true);
                });
                case 14 -> {
                    minecraft.f_91074_.m_150109_().f_35977_ = 3;
                    minecraft.f_91072_.m_233721_(minecraft.f_91074_,
                            InteractionHand.MAIN_HAND);
                }
                // After the third opening, the focus is picked onto the cursor and the screen is
                // closed at once, with no stage in between.
                case 15 -> {
                    if (!(minecraft.f_91080_ instanceof LegacyDeviceScreen screen) ||
                            !screen.m_6262_().receivedContents()) {
                        return;
                    }
                    click(minecraft, 0, 0, ClickType.PICKUP);
                    minecraft.f_91080_.m_7379_();
                }
                case 16 -> server(minecraft, player -> {
                    require(stored(player.m_150109_().m_8020_(3)) == 0,
                            "Close restored the removed focus");
                    int focuses = 0;
                    // Counts fire-focus items across f_35974_, adding stack counts; exactly 1 with
                    // an empty cursor means the focus was neither duplicated nor lost on close.
                    for (ItemStack stack : player.m_150109_().f_35974_) {
                        LegacyClientData.Stack rendered = content.renderSnapshot(stack);
                        if (rendered != null && rendered.key().equals(
                                "Thaumcraft:FocusFire")) {
                            focuses += stack.m_41613_();
                        }
                    }
                    require(focuses == 1 && player.f_36096_.m_142621_().m_41619_(),
                            "Cursor close duplicated or lost focus: " + focuses);
                    proof.put("rapidPickupAndCloseReturnsFocusExactlyOnce", true);
                });
                case 17 -> {
                    // The hover harness is built once and then ticked each time until it reports
                    // completion; it shares proof and the world name.
                    if (harness == null) {
                        harness = new HoverHarnessHostAcceptance(content, proof, world);
                    }
                    if (!harness.tick(minecraft)) {
                        return;
                    }
                    finish(minecraft, null);
                    return;
                }
                default -> { }
            }
            ++stage;
            frames = 0;
        } catch (Throwable failure) {
            finish(minecraft, failure);
        }
    }

    /**
     * Throws so the failing step ends in tick's catch block, which records the message as the
     * run's failure.
     */
    private static void require(boolean condition, String failure) {
        if (!condition) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Swaps the player's legacy main-inventory array for a copy of copied stacks, so the checks
     * below change only copies, then restores the real array in finally. It checks that
     * LegacyPlayerInventory keeps a slot's stack when the host value is equal, reports each
     * in-place change exactly once, and replaces the stack for real host changes without echoing
     * them back.
     */
    private void verifyInventoryExposure(Object actor) throws Exception {
        LegacyServices services = content.services();
        services.items().inLegacy(() -> {
            Object realInventory = actor.getClass().getField("field_71071_by").get(actor);
            Field mainField = realInventory.getClass().getField("field_70462_a");
            Object[] real = (Object[]) mainField.get(realInventory);
            Object[] copy = real.clone();
            for (int index = 0; index < copy.length; index++) {
                if (copy[index] != null) {
                    copy[index] = services.items().copyLegacyStack(copy[index]);
                }
            }
            mainField.set(realInventory, copy);
            try {
                LegacyPlayerInventory exposure = new LegacyPlayerInventory(services);
                List<LegacyClientData.Stack> host = exposure.read(actor);
                Object originalFirst = copy[0];
                // The host list was just read from the same stacks, so exposing it must leave the
                // exact object in slot 0.
                exposure.expose(actor, host);
                require(copy[0] == originalFirst,
                        "First exposure replaced an equal pouch");
                // An equal but distinct stack is put in place; exposing again must keep it, and
                // changes must be empty, so tracking has adopted the new object as its baseline.
                copy[0] = services.items().copyLegacyStack(originalFirst);
                Object equalReplacement = copy[0];
                exposure.expose(actor, host);
                require(copy[0] == equalReplacement && exposure.changes(actor).isEmpty(),
                        "Equal replacement did not refresh exposure tracking");
                Field countField = equalReplacement.getClass().getField("field_77994_a");
                // Count becomes 2, then is read and exposed back; host and legacy agree, so
                // nothing should be replaced or left pending.
                countField.setInt(equalReplacement, 2);
                host = exposure.read(actor);
                exposure.expose(actor, host);
                require(copy[0] == equalReplacement && exposure.changes(actor).isEmpty(),
                        "Converged in-place change detached pouch or left a stale baseline");
                // Count becomes 3 without a new read, so changes must report only slot 0 with
                // count 3, and a second call must return nothing.
                countField.setInt(equalReplacement, 3);
                Map<Integer, LegacyClientData.Stack> changes = exposure.changes(actor);
                require(changes.size() == 1 && changes.get(0).count() == 3 &&
                        exposure.changes(actor).isEmpty(),
                        "In-place change was lost or reported twice");
                LegacyClientData.Stack pouch = host.get(0);
                // The first candidate is the stack read at count 2, while the real stack now has
                // count 3, so even it is a real difference; the other two add metadata + 1, and
                // the last one also a tag.
                List<LegacyClientData.Stack> replacements = List.of(pouch,
                        new LegacyClientData.Stack(pouch.key(), pouch.metadata() + 1,
                                pouch.count(), pouch.name(), pouch.tag()),
                        new LegacyClientData.Stack(pouch.key(), pouch.metadata() + 1,
                                pouch.count(), pouch.name(), "{mfclExposure:1}"));
                for (LegacyClientData.Stack replacement : replacements) {
                    Object before = copy[0];
                    // The list is copied before each set so that set works even if read returned
                    // an unmodifiable list.
                    host = new ArrayList<>(host);
                    host.set(0, replacement);
                    exposure.expose(actor, host);
                    require(copy[0] != before && exposure.changes(actor).isEmpty(),
                            "Real host change was ignored or echoed back");
                }
                // A null host entry must clear legacy slot 0 without being reported back as a
                // change.
                host.set(0, null);
                exposure.expose(actor, host);
                require(copy[0] == null && exposure.changes(actor).isEmpty(),
                        "Host removal was ignored or echoed back");
                proof.put("inventoryExposureIdentityAndChangeTracking", true);
            } finally {
                mainField.set(realInventory, real);
            }
            return null;
        });
    }

    /**
     * Sends a click for the given slot, button and type with the open menu's f_38840_ and the
     * local player, the same path the stages use for normal clicks.
     */
    private static void click(Minecraft minecraft, int slot, int button, ClickType type) {
        minecraft.f_91072_.m_171799_(minecraft.f_91074_.f_36096_.f_38840_,
                slot, button, type, minecraft.f_91074_);
    }

    /**
     * Queues the step for the first player on the server list and stores the future in pending;
     * checked exceptions are wrapped so join surfaces them on a later tick.
     */
    private void server(Minecraft minecraft, ServerStep action) {
        pending = minecraft.m_91092_().m_18707_(() -> {
            try {
                action.run(minecraft.m_91092_().m_6846_().m_11314_().get(0));
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        });
    }

    /**
     * Totals the item counts in the legacy pouch's inventory, skipping null cells; for example, a
     * pouch holding one focus in one cell returns 1, and an empty pouch returns 0.
     */
    private int stored(ItemStack pouch) throws Exception {
        return content.services().items().inLegacy(() -> {
            Object item = content.services().items().materialize(
                    content.gameplayStack(pouch));
            // The legacy item is taken from the materialized stack, and its getInventory is then
            // called with that stack to get the cell array.
            Object legacy = item.getClass().getMethod("func_77973_b").invoke(item);
            Object[] cells = (Object[]) legacy.getClass()
                    .getMethod("getInventory", item.getClass()).invoke(legacy, item);
            int total = 0;
            for (Object cell : cells) {
                if (cell != null) {
                    total += cell.getClass().getField("field_77994_a").getInt(cell);
                }
            }
            return total;
        });
    }

    private void finish(Minecraft minecraft, Throwable failure) {
        // Set first, so even if writing the report throws, later ticks do nothing.
        done = true;
        proof.put("status", failure == null ? "PASS" : "FAIL");
        if (failure != null) {
            // Stage is recorded only on failure, naming the stage whose step threw or timed out.
            proof.put("stage", stage);
            proof.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL_POUCH_SMOKE_FAIL", failure);
        }
        try {
            Path result = minecraft.f_91069_.toPath()
                    .resolve("logs/mfcl/focus-pouch-smoke.json");
            Files.createDirectories(result.getParent());
            Files.writeString(result, new GsonBuilder().setPrettyPrinting().create()
                    .toJson(proof));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        LogUtils.getLogger().info("MFCL_POUCH_SMOKE_RESULT {}", proof);
        // m_7462_ and m_91399_ are called only while f_91073_ is set, and m_91395_ is then called
        // either way.
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91399_();
        }
        minecraft.m_91395_();
    }

    /**
     * Unlike Runnable, the step may throw checked exceptions, which the reflective checks need.
     */
    @FunctionalInterface
    private interface ServerStep {
        void run(ServerPlayer player) throws Exception;
    }
}
