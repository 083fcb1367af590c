/*
 * Runs a scripted audit of legacy item callbacks against the host game, driven entirely by client
 * END ticks through the `stage` counter. On the first tick that shows the title screen, it hides
 * the window, classifies every declared item variant by reflecting on which legacy callbacks its
 * item class overrides, and creates a fresh creative, peaceful world with seed 42. Stage 2 then
 * runs one catalog case per server task, adding a row to `rows` and rewriting the JSON report each
 * time. If any ExtraUtilities key is present, stages 3 to 18 script fixed scenarios; each one
 * submits server work through `pending` and waits a number of `frames` before checking with
 * `require`. Any thrown failure lands in `finish`, which records it, saves the report and parks
 * the audit at stage 99.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyContent;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import github.com.gengyoubo.mfcl.content.LegacyDeviceMenu;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

import org.lwjgl.glfw.GLFW;

/** Audits legacy item callbacks against native host interactions in a throwaway creative world. */
final class ItemUseHostAudit {
    /**
     * Supplies item declarations, the legacy services and class loader, and the host stacks that
     * every scenario places in the player's hand.
     */
    private final ModernContentBridge content;
    /**
     * One catalog entry per item variant; `block` means the declaration has a block key, `entity`
     * and `weapon` only add notes to the row, and `air`, `use`, `first`, `tick` and `finish`
     * choose which actions `audit` performs.
     */
    private record Case(String key, int meta, boolean block, boolean air, boolean use, boolean first,
            boolean tick, boolean entity, boolean weapon, boolean finish) {}
    /**
     * Filled once by `profile` before the world exists; stage 2 consumes it in order through
     * `index`.
     */
    private final List<Case> cases = new ArrayList<>();
    /**
     * The same list object is stored in `report` under "cases", so every save includes rows added
     * after `profile` ran.
     */
    private final List<Map<String, Object>> rows = new ArrayList<>();
    /**
     * Insertion order is kept, so the JSON lists scope and catalog size before the later scenario
     * flags and status.
     */
    private final Map<String, Object> report = new LinkedHashMap<>();
    /**
     * Zero means the time budget has not started yet.
     */
    private long deadline;
    /**
     * Future of the most recent task submitted through `m_91092_().m_18691_`; stages poll `isDone`
     * before starting the next step, and a failed future is rethrown on the next tick.
     */
    private CompletableFuture<?> pending;
    /**
     * 0 to 18 are scenario steps, 98 ends a run with catalog cases only, and 99 means finished so
     * `tick` returns at once.
     */
    private int stage;
    /**
     * Index of the next case stage 2 will audit; it also names the position reported when the time
     * budget runs out.
     */
    private int index;
    /**
     * Ticks waited in the current stage; every transition resets it to 0 so each wait is counted
     * from the stage start.
     */
    private int frames;
    /**
     * Class name of the last logged screen, so a screen line is logged only when it changes.
     */
    private String lastScreen;
    /**
     * Set once in stage 1 to two blocks above the player's position; `fixture` rebuilds the same
     * box around it for every case.
     */
    private BlockPos anchor;
    /**
     * UUID of the pig spawned in stage 13, used by stage 14 to find it again on the next server
     * task.
     */
    private UUID combatTarget;
    /**
     * Value of the wing render counter when stage 16 ended, so stage 17 can count only new frames.
     */
    private long wingFramesBefore;
    /**
     * Flipped by the screenshot callback; stage 18 waits on it before writing the final status.
     */
    private final AtomicBoolean screenshotSaved = new AtomicBoolean();

    /**
     * Only `install` creates an instance.
     */
    private ItemUseHostAudit(ModernContentBridge content) { this.content = content; }

    /**
     * Registers the tick listener with no unregistering; once `finish` sets stage 99, each later
     * call returns straight away.
     */
    static void install(ModernContentBridge content) {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        var audit = new ItemUseHostAudit(content);
        bus.addListener((TickEvent.ClientTickEvent event) -> audit.tick(event));
    }

    /**
     * Advances at most one stage per call and returns after each transition, so every later step
     * runs no earlier than the next tick.
     */
    private void tick(TickEvent.ClientTickEvent event) {
        // The START phase is ignored so each game tick is counted once.
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            // The 10-minute budget starts on the first END tick, not at install. Past it, the next
            // tick with no server task running throws and the audit ends with the current case index.
            if (deadline == 0L) deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(10L);
            // Screen changes are logged with the current stage to help trace where a stalled run
            // stopped.
            String screenState = mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getName();
            if (!screenState.equals(lastScreen)) { lastScreen = screenState;
                LogUtils.getLogger().info("MFCL_ITEM_AUDIT_SCREEN stage={} {}", stage, screenState); }
            // `join` rethrows the server-side failure, for example a failed `require` inside a
            // task, so the catch below ends the audit.
            if (pending != null && pending.isCompletedExceptionally()) pending.join();
            if (System.nanoTime() > deadline && (pending == null || pending.isDone()))
                throw new IllegalStateException("Item audit timed out at " + index);
            // `profile` runs before the world is created, so `cases` is complete before stage 2
            // reads it; a reflection failure there ends the run before any world exists. The
            // millisecond suffix gives every run its own save folder.
            if (stage == 0 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92126_ = false; mc.f_91066_.m_231984_().m_231514_(2);
                profile(); mc.m_231466_().m_233157_("mfcl-item-audit-" + System.currentTimeMillis(),
                    new LevelSettings("MFCL item audit", GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                        new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(42L, false, false),
                    access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_()
                        .m_247748_());
                // Stage 1 waits for the world to load on a later tick.
                stage = 1; return;
            }
            // Waits until a player and level exist and no screen is open.
            if (stage == 1 && mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
                // The anchor is computed inside the server task, and stage 2 waits for this
                // future, so the first case never sees a null anchor.
                pending = mc.m_91092_().m_18691_(() -> { ServerPlayer p = player(mc);
                    anchor = p.m_20183_().m_7918_(0, 2, 0); return true; });
                stage = 2; return;
            }
            // Each completed task leads to exactly one new case. Saving after every case keeps
            // partial results if a later case hangs or the time budget runs out.
            if (stage == 2 && (pending == null || pending.isDone())) {
                if (index < cases.size()) { Case item = cases.get(index++);
                    pending = mc.m_91092_().m_18691_(() -> { audit(player(mc), item); save(mc); return true; });
                } else { stage = cases.stream().anyMatch(c -> c.key().startsWith("ExtraUtilities:")) ? 3 : 98; }
                return;
            }
            if (stage == 3) {
                // Sets up the bag GUI test. `orElseThrow` ends the audit if golden_bag is missing
                // from the catalog.
                pending = mc.m_91092_().m_18691_(() -> {
                    ServerPlayer p = player(mc);
                    Case bag = cases.stream().filter(c -> c.key().equals("ExtraUtilities:golden_bag")).findFirst().orElseThrow();
                    fixture(p, bag); ItemStack held = p.m_21205_();
                    // Moves the bag from slot 0 to slot 5 and selects slot 5, then puts 3 test
                    // items in slot 9 so stage 5 can find them by item type.
                    p.m_150109_().m_6836_(0, ItemStack.f_41583_); p.m_150109_().f_35977_ = 5;
                    p.m_150109_().m_6836_(5, held); p.m_150109_().m_6836_(9,
                        new ItemStack(Items.f_41905_, 3)); p.f_36095_.m_38946_();
                    return true; });
                // The server task is only submitted here; stage 4 waits for it and for 20 more
                // ticks before touching the client.
                stage = 4; frames = 0; return;
            }
            if (stage == 4) {
                if (!pending.isDone() || ++frames <= 20) return;
                // Mirrors the server-side selection so the client's main-hand stack is the bag
                // before the use call below.
                mc.f_91074_.m_150109_().f_35977_ = 5;
                require(mc.f_91074_.m_21205_().m_150930_(content.items().get("ExtraUtilities:golden_bag")),
                        "Bag fixture did not reach client");
                // Opens the bag through the client's main-hand use path rather than calling the
                // legacy callback directly.
                mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
                stage = 5; frames = 0; return;
            }
            if (stage == 5) {
                // Waits until the device screen is open and 25 more ticks have passed, so slot
                // contents have synced.
                if (!(mc.f_91080_ instanceof LegacyDeviceScreen screen) || ++frames <= 25) return;
                // 90 is the slot count the bag menu is expected to expose on the client.
                require(screen.m_6262_().f_38839_.size() == 90, "Bag client slot layout differs");
                report.put("bagClientScreenAndValidity", true);
                // Finds the slot holding the 3 test items placed in slot 9 by stage 3 and picks
                // the stack up with the cursor.
                Slot player = screen.m_6262_().f_38839_.stream().filter(slot ->
                        slot.m_7993_().m_150930_(Items.f_41905_)).findFirst().orElseThrow();
                mc.f_91072_.m_171799_(screen.m_6262_().f_38840_, player.f_40219_, 0, ClickType.PICKUP, mc.f_91074_);
                stage = 6; frames = 0; return;
            }
            if (stage == 6) {
                if (++frames <= 10) return;
                // After 10 ticks the carried stack must be the test item, which proves the pickup
                // reached the server and came back.
                require(mc.f_91074_.f_36096_.m_142621_().m_150930_(Items.f_41905_),
                        "Bag inventory pickup failed");
                // Puts the carried stack into menu slot 0, the first bag storage slot.
                mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, 0, 0, ClickType.PICKUP, mc.f_91074_);
                stage = 7; frames = 0; return;
            }
            if (stage == 7) {
                if (++frames <= 10) return;
                // All 3 items must now sit in slot 0; a count of 1 or 2 would mean the click was
                // split or lost.
                require(mc.f_91074_.f_36096_.m_38853_(0).m_7993_().m_150930_(Items.f_41905_)
                        && mc.f_91074_.f_36096_.m_38853_(0).m_7993_().m_41613_() == 3,
                        "Bag storage click failed");
                // Closes the bag so stage 9 can check that the contents persist across a fresh
                // open.
                mc.f_91074_.m_6915_(); stage = 8; frames = 0; return;
            }
            if (stage == 8) {
                if (++frames <= 10) return;
                mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
                stage = 9; frames = 0; return;
            }
            if (stage == 9) {
                // Same check as stage 7, but after reopening, so it verifies the stored contents
                // rather than the old menu's state.
                if (!(mc.f_91080_ instanceof LegacyDeviceScreen) || ++frames <= 10) return;
                require(mc.f_91074_.f_36096_.m_38853_(0).m_7993_().m_150930_(Items.f_41905_)
                        && mc.f_91074_.f_36096_.m_38853_(0).m_7993_().m_41613_() == 3,
                        "Bag contents did not survive reopening");
                report.put("bagNativeSlotClicksAndReopen", true);
                mc.f_91074_.m_6915_(); stage = 10; frames = 0; return;
            }
            if (stage == 10) {
                if (++frames <= 10) return;
                // Golden lasso scenario. The pig gets a custom name, age -1234, health 3 and a
                // persistent data tag, so the release check can tell whether each piece of state
                // survived capture.
                pending = mc.m_91092_().m_18691_(() -> {
                    ServerPlayer p = player(mc); Case lasso = cases.stream()
                        .filter(c -> c.key().equals("ExtraUtilities:golden_lasso")).findFirst().orElseThrow();
                    fixture(p, lasso); Pig pig = EntityType.f_20510_.m_20615_(p.m_284548_());
                    pig.m_6027_(p.m_20185_() + 1.0D, p.m_20186_(), p.m_20189_()); pig.m_6593_(Component.m_237113_("Captured Pig"));
                    pig.m_146762_(-1234); pig.m_21153_(3.0F); pig.getPersistentData().m_128359_("mfcl_capture_fixture", "preserve");
                    // Switches to survival mode before using the lasso, so the interaction does
                    // not run under creative rules.
                    p.m_284548_().m_7967_(pig); UUID pigId = pig.m_20148_(); p.m_143403_(GameType.SURVIVAL);
                    InteractionResult captured = p.m_21205_().m_41647_(p, pig, InteractionHand.MAIN_HAND);
                    require(captured.m_19077_() && pig.m_213877_(), "Golden lasso did not capture native pig");
                    // Places a stone one block down and diagonal, at offset (1,-1,1), and uses the
                    // lasso on its top face to release the pig.
                    BlockPos releaseTarget = p.m_20183_().m_7918_(1, -1, 1); p.m_284548_().m_46597_(releaseTarget,
                        Blocks.f_50069_.m_49966_());
                    InteractionResult released = p.f_8941_.m_7179_(p, p.m_284548_(), p.m_21205_(), InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.m_82512_(releaseTarget),
                            Direction.UP, releaseTarget, false));
                    require(released.m_19077_(), "Golden lasso did not release captured pig");
                    // Lookup by the original UUID, so the released pig must be the same entity
                    // identity, not just any pig.
                    require(p.m_284548_().m_8791_(pigId) instanceof Pig, "Released pig was not restored as a native entity");
                    Pig restored = (Pig) p.m_284548_().m_8791_(pigId); require(restored.m_21223_() == 3.0F
                            && restored.m_146764_() == -1234 && restored.m_7755_().getString().equals("Captured Pig")
                            && restored.getPersistentData().m_128461_("mfcl_capture_fixture").equals("preserve"),
                            "Lasso lost native entity state");
                    // Removes the pig, runs the soul checks, then puts the angel ring in hand in
                    // survival mode; the next stages observe flight after ticks have passed.
                    restored.m_146870_(); report.put("goldenLassoCaptureReleasePreservesNativeState", true);
                    soul(p); p.m_143403_(GameType.SURVIVAL); p.m_150109_().m_6211_();
                    p.m_21008_(InteractionHand.MAIN_HAND, content.stack("ExtraUtilities:angelRing", 0, 1, ""));
                    return true; });
                stage = 11; frames = 0; return;
            }
            if (stage == 11) {
                // The 30-tick wait gives the ring's per-tick logic time to set the ability flag
                // before it is checked.
                if (!pending.isDone() || ++frames <= 30) return;
                pending = mc.m_91092_().m_18691_(() -> {
                    ServerPlayer p = player(mc); require(p.m_150110_().f_35936_,
                            "Angel ring did not grant native survival flight");
                    // Clearing the inventory removes the ring; stage 12 waits 35 ticks and then
                    // expects the flag to be gone.
                    report.put("angelRingGrantsFlight", true); p.m_150109_().m_6211_(); return true; });
                stage = 12; frames = 0; return;
            }
            if (stage == 12) {
                if (!pending.isDone() || ++frames <= 35) return;
                pending = mc.m_91092_().m_18691_(() -> {
                    require(!player(mc).m_150110_().f_35936_, "Removed angel ring retained flight");
                    report.put("angelRingRemovalRevokesFlight", true); return true; });
                stage = 13; return;
            }
            // Runs the shear checks, then spawns a pig with its max health attribute and current
            // health both set to 200, so one sword hit cannot kill it.
            if (stage == 13) {
                if (!pending.isDone()) return;
                pending = mc.m_91092_().m_18691_(() -> {
                    ServerPlayer p = player(mc); shears(p);
                    p.m_150109_().m_6211_();
                    p.m_21008_(InteractionHand.MAIN_HAND, content.stack("ExtraUtilities:ethericsword", 0, 1, ""));
                    Pig victim = EntityType.f_20510_.m_20615_(p.m_284548_()); victim.m_6027_(p.m_20185_() + 1.0D, p.m_20186_(), p.m_20189_());
                    victim.m_21051_(Attributes.f_22276_).m_22100_(200.0D);
                    victim.m_21153_(200.0F); p.m_284548_().m_7967_(victim); combatTarget = victim.m_20148_(); return true; });
                stage = 14; frames = 0; return;
            }
            if (stage == 14) {
                if (!pending.isDone() || ++frames <= 20) return;
                pending = mc.m_91092_().m_18691_(() -> {
                    ServerPlayer p = player(mc); LivingEntity victim = (LivingEntity) p.m_284548_().m_8791_(combatTarget);
                    // The attribute must exceed 1.0, so the sword contributes damage beyond a base
                    // value of 1.
                    require(p.m_21133_(Attributes.f_22281_) > 1.0D, "Original sword damage attribute was missing");
                    // A drop below 199 proves at least 1 point of damage; for example, 200 to 193
                    // passes.
                    p.m_5706_(victim); require(victim.m_21223_() < 199.0F, "Native sword attack did not apply original damage");
                    victim.m_146870_(); report.put("swordNativeDamageAndCallback", true);
                    // The pickaxe is placed in hand now; stage 15 waits 15 ticks before testing
                    // it.
                    p.m_21008_(InteractionHand.MAIN_HAND, content.stack("ExtraUtilities:destructionpickaxe", 0, 1, ""));
                    return true; });
                stage = 15; frames = 0; return;
            }
            if (stage == 15) {
                if (!pending.isDone() || ++frames <= 15) return;
                pending = mc.m_91092_().m_18691_(() -> {
                    ServerPlayer p = player(mc); BlockState stone = Blocks.f_50069_.m_49966_();
                    // Requires a mining speed above 1.0 on stone and a correct-tool check that
                    // passes.
                    ItemStack pickaxe = p.m_21205_(); require(pickaxe.m_41691_(stone) > 1.0F
                            && pickaxe.m_41735_(stone), "Original pickaxe efficiency/harvest capability missing");
                    // Mines a stone at offset (1,0,1); success needs both the mining call
                    // returning true and the block check afterwards.
                    BlockPos mined = p.m_20183_().m_7918_(1, 0, 1); p.m_284548_().m_46597_(mined, stone);
                    require(p.f_8941_.m_9280_(mined) && p.m_284548_().m_8055_(mined).m_60795_(),
                            "Native pickaxe mining failed");
                    // Zero damage after a successful mine is the destruction pickaxe's expected
                    // behavior.
                    require(p.m_21205_().m_41773_() == 0,
                            "Destruction pickaxe lost its original no-wear mining behavior");
                    report.put("pickaxeHarvestEfficiencyAndOriginalDurability", true);
                    // Angel ring metadata 4 is the variant whose wings stage 16 expects to use the
                    // golden texture.
                    p.m_150109_().m_6211_(); p.m_21008_(InteractionHand.MAIN_HAND,
                        content.stack("ExtraUtilities:angelRing", 4, 1, "")); return true; });
                stage = 16; frames = 0; return;
            }
            if (stage == 16) {
                if (!pending.isDone() || ++frames <= 30) return;
                // Captures the wing geometry for the local player at partial tick 0.5 without
                // drawing it.
                List<LegacyVertexStream.Primitive> primitives =
                    ExtraUtilitiesWings.capture(content, mc.f_91074_, 0.5F);
                int vertices = primitives.stream().mapToInt(primitive -> primitive.vertices().size()).sum();
                // At least 8 vertices are required across all primitives; an empty capture fails
                // here before the texture check.
                require(vertices >= 8, "Golden wing style did not generate original geometry");
                report.put("goldenWingVertices", vertices);
                report.put("goldenWingTextures", primitives.stream().map(LegacyVertexStream.Primitive::texture).distinct().toList());
                require(primitives.stream().allMatch(primitive ->
                    primitive.texture().equals("extrautils:textures/wing_golden.png")),
                    "Golden ring selected the wrong original texture");
                wingFramesBefore = ExtraUtilitiesWings.renderedFrames;
                // Switches to third-person back view with a 10-degree pitch so the player model,
                // and any wing layer, is rendered during the next ticks.
                mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); mc.f_91074_.m_146926_(10.0F); stage = 17; frames = 0; return;
            }
            if (stage == 17) {
                if (++frames <= 20) return;
                // The counter must grow while third person is active; for example, 100 before and
                // 120 after records 20 frames.
                require(ExtraUtilitiesWings.renderedFrames > wingFramesBefore,
                    "Original wings were captured but native player render layer never drew them");
                report.put("goldenWingNativeRenderFrames",
                    ExtraUtilitiesWings.renderedFrames - wingFramesBefore);
                // Writes the image under the game directory's screenshots folder; the callback
                // sets the flag stage 18 waits on.
                Screenshot.m_92295_(mc.f_91069_, "mfcl-golden-wings.png", mc.m_91385_(),
                    message -> screenshotSaved.set(true));
                stage = 18; frames = 0; return;
            }
            if (stage == 18) {
                // Waits for the callback plus 3 more ticks before closing the run.
                if (!screenshotSaved.get() || ++frames <= 3) return;
                report.put("goldenWingScreenshot", "screenshots/mfcl-golden-wings.png");
                // Scenario checks fail by throwing, so only catalog rows can carry FAIL when the
                // status is computed here.
                report.put("status", rows.stream().anyMatch(row -> String.valueOf(row.get("status")).equals("FAIL"))
                    ? "FAILURES_FOUND" : "COMPLETED");
                finish(mc, null);
                return;
            }
            // End of a catalog-only run, with the same status rule as stage 18.
            if (stage == 98) {
                report.put("status", rows.stream().anyMatch(row -> String.valueOf(row.get("status")).equals("FAIL"))
                        ? "FAILURES_FOUND" : "COMPLETED");
                finish(mc, null);
            }
        }
        catch (Throwable failure) { finish(mc, failure); }
    }

    /**
     * Failures are thrown instead of returned; inside server tasks they surface through
     * `pending.join()`, and on the client thread they reach the catch in `tick` directly.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Checks that using the soul item lowers maximum health through a persistent modifier and that
     * consuming it puts the cap back. The base value is read before the item is given, so the
     * final comparison uses the original cap.
     */
    private void soul(ServerPlayer p) {
        p.m_150109_().m_6211_(); p.m_150109_().f_35977_ = 0; double base = p.m_21233_();
        p.m_21008_(InteractionHand.MAIN_HAND, content.stack("ExtraUtilities:mini-soul", 2, 1, ""));
        // Calls `m_41666_` for slot 0 with the selected flag set, before reading maximum health
        // again.
        p.m_21205_().m_41666_(p.m_284548_(), p, 0, true);
        require(p.m_21233_() < base, "Split soul did not reduce native maximum health");
        CompoundTag tag = p.m_21051_(Attributes.f_22276_).m_22136_();
        // Tag type 10 asks for a list of compound entries; an empty list means the modifier was
        // not saved with the attribute.
        require(!tag.m_128437_("Modifiers", 10).isEmpty(), "Soul health modifier was not persistent");
        p.m_21205_().m_41720_().m_7203_(p.m_284548_(), p, InteractionHand.MAIN_HAND);
        // A tolerance of 0.001 allows for floating-point drift, and the hand must be empty
        // afterwards, showing the item was consumed.
        require(Math.abs(p.m_21233_() - base) < 0.001D && p.m_21205_().m_41619_(),
            "Soul consumption did not restore native health cap");
        report.put("soulHealthModifierAndRestoration", true);
    }

    /**
     * Checks the precision shears on a blue sheep: the interaction must work, the shears must take
     * wear, and wool must reach the inventory exactly once.
     */
    private void shears(ServerPlayer p) {
        p.m_150109_().m_6211_(); p.m_150109_().f_35977_ = 0;
        p.m_21008_(InteractionHand.MAIN_HAND, content.stack("ExtraUtilities:shears", 0, 1, ""));
        Sheep sheep = EntityType.f_20520_.m_20615_(p.m_284548_()); sheep.m_6027_(p.m_20185_() + 1.0D, p.m_20186_(), p.m_20189_());
        sheep.m_29855_(DyeColor.BLUE); p.m_284548_().m_7967_(sheep);
        InteractionResult result = p.m_21205_().m_41647_(p, sheep, InteractionHand.MAIN_HAND);
        require(result.m_19077_() && sheep.m_29875_(), "Precision shears did not update native sheep");
        require(p.m_21205_().m_41773_() > 0, "Original shearing callback did not wear precision shears");
        // Counts wool across all inventory stacks, so drops spread over several slots still add
        // up.
        int wool = p.m_150109_().f_35974_.stream()
            .filter(stack -> stack.m_150930_(Items.f_41934_)).mapToInt(ItemStack::m_41613_).sum();
        require(wool > 0, "Precision shears did not collect the correct wool into inventory");
        // A second use on the already shorn sheep must leave the count unchanged; for example, 2
        // wool before must stay at 2.
        p.m_21205_().m_41647_(p, sheep, InteractionHand.MAIN_HAND);
        require(p.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(Items.f_41934_))
            .mapToInt(ItemStack::m_41613_).sum() == wool, "Repeated shearing duplicated wool");
        sheep.m_146870_(); report.put("precisionShearsNativeStateAndPickup", true);
    }

    /**
     * Takes the first entry in the server's player list, which in this single-player world is the
     * local player.
     */
    private ServerPlayer player(Minecraft mc) { return mc.m_91092_().m_6846_().m_11314_().get(0); }

    /**
     * Builds `cases` by reflection in the legacy class loader. One stack per item, using the first
     * variant's metadata, decides the flags for all its variants; an item with no variants fails
     * at `get(0)` and ends the whole audit.
     */
    private void profile() throws Exception {
        ClassLoader loader = content.services().loader();
        Class<?> item = loader.loadClass("net.minecraft.item.Item"); Class<?> stack = loader.loadClass("net.minecraft.item.ItemStack");
        Class<?> world = loader.loadClass("net.minecraft.world.World"); Class<?> player = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Class<?> entity = loader.loadClass("net.minecraft.entity.Entity"); Class<?> living = loader.loadClass("net.minecraft.entity.EntityLivingBase");
        for (LegacyContent.Item def : content.declarations().items()) {
            Object legacy = content.services().items().materialize(new LegacyClientData.Stack(def.key(), def.variants().get(0).metadata(), 1, "", ""));
            // Classify the stack's legacy item class, not the stack itself
            Class<?> type = stack.getMethod("func_77973_b").invoke(legacy).getClass();
            // `getMethod` also finds inherited public methods, so a flag is true when any class
            // below the base item class declares the method, including an intermediate superclass.
            boolean air = type.getMethod("func_77659_a", stack, world, player).getDeclaringClass() != item;
            Class<?>[] onUseType = {stack, player, world, int.class, int.class, int.class, int.class, float.class, float.class, float.class};
            boolean use = type.getMethod("func_77648_a", onUseType).getDeclaringClass() != item;
            boolean first = type.getMethod("onItemUseFirst", onUseType).getDeclaringClass() != item;
            boolean tick = type.getMethod("func_77663_a", stack, world, entity, int.class, boolean.class).getDeclaringClass() != item;
            boolean entityUse = type.getMethod("func_111207_a", stack, player, living).getDeclaringClass() != item;
            boolean attack = type.getMethod("func_77644_a", stack, living, living).getDeclaringClass() != item;
            boolean finish = type.getMethod("func_77654_b", stack, world, player).getDeclaringClass() != item;
            for (LegacyContent.Variant variant : def.variants()) cases.add(new Case(def.key(), variant.metadata(),
                def.blockKey() != null, air, use, first, tick, entityUse, attack, finish));
        }
        // Entity and weapon flags only add notes to rows; they are not counted as passes, as this
        // text records in the report.
        report.put("scope", "Original item callback classification plus native server air use, stone-target use and inventory update; entity/tool/completion scenarios are listed separately, not counted as functional passes.");
        // Putting the live `rows` list in the report lets every later save include the newly added
        // rows.
        report.put("catalogVariants", cases.size()); report.put("cases", rows);
    }

    /**
     * Resets the player and arena before each action so actions do not affect each other: it
     * closes any menu, clears the inventory, selects slot 0 and gives a fresh stack of the case's
     * item.
     */
    private void fixture(ServerPlayer player, Case item) {
        player.m_6915_(); player.m_5810_(); player.m_150109_().m_6211_(); player.m_150109_().f_35977_ = 0;
        ServerLevel level = player.m_284548_();
        // Rebuilds the 5×5×5 box from anchor+(-2,-1,-2) to anchor+(2,3,2); only the layer below
        // the anchor becomes stone, and the four layers from anchor height upward are set to the
        // other block.
        for (BlockPos pos : BlockPos.m_121940_(anchor.m_7918_(-2, -1, -2), anchor.m_7918_(2, 3, 2))) {
            level.m_7731_(pos, pos.m_123342_() < anchor.m_123342_() ? Blocks.f_50069_.m_49966_()
                : Blocks.f_50016_.m_49966_(), 2);
        }
        // Teleports to the center of the anchor block, standing on the stone floor.
        player.m_8999_(level, anchor.m_123341_() + 0.5D, anchor.m_123342_(), anchor.m_123343_() + 0.5D, 0.0F, 0.0F);
        player.m_21008_(InteractionHand.MAIN_HAND, content.stack(item.key(), item.meta(), 1, ""));
        player.f_36095_.m_38946_();
    }

    /**
     * Produces one row per case. Each enabled action starts from a fresh fixture, so a stack
     * consumed or changed by one action cannot affect the next.
     */
    private void audit(ServerPlayer player, Case item) {
        Map<String, Object> row = new LinkedHashMap<>(); row.put("key", item.key()); row.put("metadata", item.meta());
        row.put("block", item.block()); Map<String, Object> actions = new LinkedHashMap<>(); row.put("actions", actions);
        // Empty notes are filtered out, so a case with neither flag gets an empty list.
        row.put("additionalScenarios", List.of(item.entity() ? "entity interaction requires target-specific scenario" : "",
            item.weapon() ? "weapon hit requires combat scenario" : "").stream().filter(value -> !value.isEmpty()).toList());
        LogUtils.getLogger().info("MFCL_ITEM_AUDIT_CASE {}@{}", item.key(), item.meta());
        try {
            if (item.air()) {
                fixture(player, item); InteractionResultHolder<ItemStack> air = player.m_21205_().m_41720_()
                    .m_7203_(player.m_284548_(), player, InteractionHand.MAIN_HAND); actions.put("air", air.m_19089_().toString());
                // A FAIL result marks the row but the remaining actions still run; the
                // `putIfAbsent` below then keeps the FAIL.
                if (air.m_19089_() == InteractionResult.FAIL) row.put("status", "FAIL");
                if (player.f_36096_ instanceof LegacyDeviceMenu menu) actions.put("menu", menu.descriptor().toString());
            }
            if (item.use() || item.first()) {
                // Target one block east at anchor height, inside the cleared area, turned into
                // stone and hit on its top face.
                fixture(player, item); BlockPos target = anchor.m_7918_(1, 0, 0);
                player.m_284548_().m_46597_(target, Blocks.f_50069_.m_49966_());
                InteractionResult result = player.f_8941_.m_7179_(player, player.m_284548_(), player.m_21205_(),
                    InteractionHand.MAIN_HAND, new BlockHitResult(
                        Vec3.m_82512_(target), Direction.UP, target, false));
                actions.put("stone", result.toString());
                if (result == InteractionResult.FAIL) row.put("status", "FAIL");
            }
            if (item.block()) {
                fixture(player, item); BlockPos support = anchor.m_7918_(1, 0, 0);
                player.m_284548_().m_46597_(support, Blocks.f_50069_.m_49966_());
                // The hit point is moved half a block along x onto the stone's east face, and the
                // result text gains the registry id and METADATA value found at the neighbor
                // position returned by `m_122029_`, or "-" when the block has no such property.
                InteractionResult result = player.f_8941_.m_7179_(player, player.m_284548_(), player.m_21205_(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(support).m_82520_(0.5D, 0, 0),
                        Direction.EAST, support, false)); BlockPos placed = support.m_122029_();
                BlockState state = player.m_284548_().m_8055_(placed); actions.put("side", result + (state.m_60795_() ? ""
                    : ":" + BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()) + "@" + (state.m_61138_(ModernContentBridge.METADATA)
                    ? state.m_61143_(ModernContentBridge.METADATA) : "-")));
                if (result == InteractionResult.FAIL) row.put("status", "FAIL");
            }
            if (item.tick()) {
                // Runs the legacy inventory tick path on a 36-slot legacy inventory whose slot 0
                // holds the case's item, passing the player's tick count; the row records only
                // that the call returned.
                fixture(player, item); LegacyServices services = content.services();
                Object legacyWorld = services.worlds().bound(player.m_284548_());
                LegacyTiles.Placer placer = new LegacyTiles.Placer(player.m_20148_(), player.m_36316_().getName(),
                    player.m_20185_(), player.m_20186_(), player.m_20189_(), 0.0F, 0.0F, true, false);
                Object actor = content.itemUse().clientActor(legacyWorld, placer, null);
                ArrayList<LegacyClientData.Stack> inventory = new ArrayList<>(Collections.nCopies(36, null));
                inventory.set(0, new LegacyClientData.Stack(item.key(), item.meta(), 1, "", ""));
                services.playerInventory().write(actor, inventory);
                content.itemUse().inventoryTick(legacyWorld, placer, 0, player.f_19797_, true);
                actions.put("inventory", "CALLBACK_RETURNED");
            }
            if (item.finish()) {
                // The copy is taken before the call so an in-place change to the held stack still
                // shows up as CHANGED or CONSUMED.
                fixture(player, item); ItemStack before = player.m_21205_().m_41777_();
                ItemStack result = player.m_21205_().m_41720_().m_5922_(player.m_21205_(), player.m_284548_(), player);
                actions.put("finish", result.m_41619_() ? "CONSUMED"
                    : ItemStack.m_41728_(before, result) ? "UNCHANGED" : "CHANGED:" + BuiltInRegistries.f_257033_.m_7981_(result.m_41720_()));
            }
            // NO_DIRECT_USE means no action flag was set; an existing FAIL is never overwritten.
            row.putIfAbsent("status", actions.isEmpty() ? "NO_DIRECT_USE" : "CALLBACKS_RETURNED");
        } catch (Throwable failure) {
            while (failure.getCause() != null) failure = failure.getCause(); row.put("status", "FAIL");
            row.put("failure", failure.toString());
        } finally { player.m_6915_(); player.m_5810_(); player.m_150109_().m_6211_(); }
        rows.add(row);
    }

    /**
     * Rewrites the whole report as pretty-printed JSON under the game directory; I/O errors are
     * rethrown unchecked, which fails the enclosing server task or the final `finish` call.
     */
    private void save(Minecraft mc) {
        try {
            Path out = mc.f_91069_.toPath().resolve("logs/mfcl/item-use-audit.json");
            Files.createDirectories(out.getParent()); Files.writeString(out, new GsonBuilder()
                .setPrettyPrinting().create().toJson(report));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Sets stage 99 before saving, so later ticks are ignored even if the report write or shutdown
     * calls below throw. Failure details are added to the report first, so they appear in the
     * saved file.
     */
    private void finish(Minecraft mc, Throwable failure) {
        if (failure != null) { report.put("status", "FAIL"); report.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL_ITEM_AUDIT_FAIL", failure); }
        stage = 99; save(mc); LogUtils.getLogger().info("MFCL_ITEM_AUDIT_RESULT {} cases, {}", rows.size(), report.get("status"));
        // Level teardown runs only when a level exists, so a failure during `profile` on the title
        // screen skips it and goes straight to `m_91395_`.
        if (mc.f_91073_ != null) { mc.f_91073_.m_7462_(); mc.m_91399_(); } mc.m_91395_();
    }
}
