/*
 * Drives an automated client-side acceptance run for the legacy filing cabinet: it creates a fresh
 * world, places two cabinets, replays real menu clicks, mouse presses, wheel turns and scrollbar
 * drags, and checks both the client menu and the legacy tile's `itemSlots`. `install` hooks `tick`
 * onto the Forge client tick, and `tick` runs the `Step` list built in `define` one stage at a
 * time. Work on the server side goes through `server`, whose future must complete before the next
 * step can run. Results collect in `proof`, and `finish` writes them to
 * `logs/mfcl/filing-smoke.json` under `mc.f_91069_` and then calls `m_91395_`.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.LegacyBlockEntity;
import github.com.gengyoubo.mfcl.content.LegacyDeviceMenu;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

import org.lwjgl.glfw.GLFW;

final class FilingCabinetHostSmokeProbe {

    /**
     * Gives access to the cabinet block, the `METADATA` property, `gameplayStack` conversion and
     * the legacy `services` used by the server-side checks.
     */
    private final ModernContentBridge content;

    /**
     * Insertion-ordered map, so the JSON lists keys in the order the steps recorded them.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();

    /**
     * Computed once when the probe is built in `install`, so the whole run, world creation
     * included, shares one five-minute budget.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5L);

    /**
     * Filled once by `define`; `stage` indexes into it, and reaching its size means the run
     * passed.
     */
    private final List<Step> steps = new ArrayList<>();

    /**
     * Future from the last `server` call; while it is set and unfinished, `tick` does nothing
     * further.
     */
    private CompletableFuture<?> pending;

    /**
     * Index of the step to run next; it only advances when a step returns true.
     */
    private int stage;

    /**
     * Ticks since the last completed step; a step runs only once this reaches 8, giving the client
     * and server time to exchange the previous action.
     */
    private int frames;

    /**
     * Set by `finish` so later ticks return at once; the tick listener itself stays registered.
     */
    private boolean done;

    /**
     * Both positions are set together in the second step, so `finish` can use them whenever
     * `basic` is non-null.
     */
    private BlockPos basic;

    private BlockPos advanced;

    /**
     * Cabinet slot indices shown before and after the wheel scroll; the scrollbar steps compare
     * against these.
     */
    private Set<Integer> visibleBeforeScroll;

    private Set<Integer> visibleAfterScroll;

    private FilingCabinetHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
        define();
    }

    /**
     * The listener only ever acts on the client tick's END phase, and only until `done` is set.
     */
    static void install(ModernContentBridge content) {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        FilingCabinetHostSmokeProbe probe = new FilingCabinetHostSmokeProbe(content);
        bus.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    /**
     * Order per tick: deadline check, wait for any pending server future, wait 8 frames, then run
     * the current step. When a step returns false, `frames` is not reset, so the step is retried
     * on every following tick until it succeeds or the deadline passes. Any throwable, including
     * one rethrown by `join`, ends the run as a failure.
     */
    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || done) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("Filing cabinet acceptance timed out at step " + stage);
            }
            if (pending != null) {
                if (!pending.isDone()) {
                    return;
                }
                // `join` rethrows an exception from the server action, so a failed server-side
                // check fails the run here.
                pending.join();
                pending = null;
            }
            if (++frames < 8) {
                return;
            }
            if (steps.get(stage).run(mc)) {
                ++stage;
                frames = 0;
            }
            // Checked right after the increment, so the last step's success finishes the run on
            // the same tick.
            if (stage == steps.size()) {
                proof.put("status", "PASS");
                finish(mc, null);
            }
        } catch (Throwable e) {
            finish(mc, e);
        }
    }

    private void define() {
        // Waits for the title screen with nothing returned by `m_91265_`. It then hides the
        // window, changes two options and starts a new survival, peaceful world with seed 42. The
        // world name carries the current time, so repeated runs do not reuse a save.
        steps.add(mc -> {
            if (!(mc.f_91080_ instanceof TitleScreen) || mc.m_91265_() != null) {
                return false;
            }
            GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
            mc.f_91066_.f_92126_ = false;
            mc.f_91066_.m_231984_().m_231514_(2);
            mc.m_231466_().m_233157_("mfcl-filing-" + System.currentTimeMillis(),
                    new LevelSettings("MFCL filing cabinet acceptance", GameType.SURVIVAL, false,
                            Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_),
                    new WorldOptions(42L, false, false),
                    access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            return true;
        });
        steps.add(mc -> {
            // Retries until a player and level exist and no screen is open. The world is then
            // ready for the test setup.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) {
                return false;
            }
            server(mc, player -> {
                ServerLevel level = player.m_284548_();
                // Both cabinets sit two blocks east of the player, the second one two blocks
                // further south; `METADATA` 2 and 8 are the basic and advanced variants the later
                // steps expect.
                basic = player.m_20183_().m_7918_(2, 0, 0);
                advanced = player.m_20183_().m_7918_(2, 0, 2);
                BlockState block = content.blocks().get("ExtraUtilities:filing").m_49966_();
                level.m_7731_(basic, block.m_61124_(ModernContentBridge.METADATA, 2), 3);
                level.m_7731_(advanced, block.m_61124_(ModernContentBridge.METADATA, 8), 3);
                Inventory inventory = player.m_150109_();
                // Inventory is cleared and then seeded by index. Slots 0, 1 and 5 hold 64
                // `f_42594_`, slot 2 holds 64 `f_42329_`, slot 3 one `f_42383_`, slot 4 one
                // `f_42390_` and slot 7 sixteen `f_42402_`; slot 6 stays empty. The later `hotbar`
                // indices refer to these slots.
                inventory.m_6211_();
                inventory.m_6836_(0, new ItemStack(Items.f_42594_, 64));
                inventory.m_6836_(1, new ItemStack(Items.f_42594_, 64));
                inventory.m_6836_(2, new ItemStack(Items.f_42329_, 64));
                inventory.m_6836_(3, new ItemStack(Items.f_42383_));
                inventory.m_6836_(4, new ItemStack(Items.f_42390_));
                inventory.m_6836_(5, new ItemStack(Items.f_42594_, 64));
                inventory.m_6836_(7, new ItemStack(Items.f_42402_, 16));
            });
            return true;
        });
        steps.add(mc -> {
            open(mc, basic);
            return true;
        });
        steps.add(mc -> {
            // A 1764-slot menu means 1728 cabinet slots plus the 36 player slots that
            // `cabinetSlots` and `playerCount` split off at the end.
            LegacyDeviceScreen screen = screen(mc);
            if (!screen.originalGui().getClass().getName().equals("com.rwtema.extrautils.gui.GuiFilingCabinet")) {
                throw new IllegalStateException("Unexpected original GUI " + screen.originalGui().getClass().getName());
            }
            if (screen.m_6262_().f_38839_.size() != 1764) {
                throw new IllegalStateException("Original cabinet slot layout was not mirrored: "
                        + screen.m_6262_().f_38839_.size());
            }
            proof.put("basicGuiOpened", true);
            click(mc, hotbar(mc, 0), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            // Each click step first checks what the previous click left on the cursor, then makes
            // the next click. An action's effect is therefore verified one step later, after the
            // 8-frame wait.
            carried(mc, Items.f_42594_, 64);
            click(mc, 0, 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_41852_, 0);
            click(mc, hotbar(mc, 1), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_42594_, 64);
            // The second stack goes to cabinet slot 7 rather than 0, and the third arrives by
            // shift-click from hotbar slot 5. The next step checks that all three land as one 192
            // entry in slot 0.
            click(mc, 7, 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_41852_, 0);
            click(mc, hotbar(mc, 5), 0, ClickType.QUICK_MOVE);
            return true;
        });
        steps.add(mc -> {
            // 192 is three full stacks. Slot 0 must show that count both in the client menu and in
            // the original GUI's container, read by `legacyCount`, with the slot placed at (8,
            // 18).
            stored(mc, basic, List.of(new ItemStack(Items.f_42594_, 192)));
            LegacyDeviceScreen screen = screen(mc);
            Slot slot = screen.m_6262_().f_38839_.get(0);
            if (!slot.m_7993_().m_150930_(Items.f_42594_) || slot.m_7993_().m_41613_() != 192) {
                throw new IllegalStateException("Client cabinet count is not the original count: " + slot.m_7993_());
            }
            if (legacyCount(screen, 0) != 192) {
                throw new IllegalStateException("Original client GUI did not receive the stored count");
            }
            if (!slot.m_6659_() || slot.f_40220_ != 8 || slot.f_40221_ != 18) {
                throw new IllegalStateException("Native slot did not follow the original layout: "
                        + slot.f_40220_ + "," + slot.f_40221_);
            }
            proof.put("basicInsertPickupAndShift", 192);
            proof.put("countBeyondByteProtocol", true);
            click(mc, hotbar(mc, 2), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_42329_, 64);
            click(mc, 1, 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_41852_, 0);
            // The second kind is listed after the first, because `stored` compares in order.
            stored(mc, basic, List.of(new ItemStack(Items.f_42594_, 192), new ItemStack(Items.f_42329_, 64)));
            proof.put("basicOriginalOreNameMatch", true);
            click(mc, 1, 0, ClickType.QUICK_MOVE);
            return true;
        });
        steps.add(mc -> {
            stored(mc, basic, List.of(new ItemStack(Items.f_42594_, 192)));
            if (playerCount(mc, Items.f_42329_) != 64) {
                throw new IllegalStateException("Dirt did not return to the player");
            }
            click(mc, hotbar(mc, 7), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_42402_, 16);
            // The basic cabinet must refuse this stack: the next step expects all 16 still on the
            // cursor and the contents unchanged.
            click(mc, 1, 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_42402_, 16);
            stored(mc, basic, List.of(new ItemStack(Items.f_42594_, 192)));
            proof.put("basicRejectsOtherItem", true);
            click(mc, hotbar(mc, 7), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_41852_, 0);
            // Picking up from slot 0 takes one full stack, leaving 128; a shift-click then takes
            // another, leaving 64.
            click(mc, 0, 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_42594_, 64);
            stored(mc, basic, List.of(new ItemStack(Items.f_42594_, 128)));
            click(mc, hotbar(mc, 0), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_41852_, 0);
            click(mc, 0, 0, ClickType.QUICK_MOVE);
            return true;
        });
        steps.add(mc -> {
            stored(mc, basic, List.of(new ItemStack(Items.f_42594_, 64)));
            // 128 = the stack returned to hotbar slot 0 plus the one moved by shift-click, because
            // hotbar slots 1 and 5 were emptied earlier.
            if (playerCount(mc, Items.f_42594_) != 128) {
                throw new IllegalStateException("Extracted cobblestone did not return to the player");
            }
            if (screen(mc).m_6262_().f_38839_.get(0)
                    .m_7993_().m_41613_() != 64) {
                throw new IllegalStateException("Client count did not drop back to a vanilla count");
            }
            proof.put("basicExtractPickupAndShift", true);
            // `m_6915_` is called here on the player before the advanced cabinet is opened.
            mc.f_91074_.m_6915_();
            return true;
        });
        steps.add(mc -> {
            open(mc, advanced);
            return true;
        });
        steps.add(mc -> {
            screen(mc);
            click(mc, hotbar(mc, 3), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_42383_, 1);
            click(mc, 0, 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_41852_, 0);
            click(mc, hotbar(mc, 4), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_42390_, 1);
            click(mc, 0, 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_41852_, 0);
            click(mc, hotbar(mc, 0), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_42594_, 64);
            // The advanced cabinet must refuse the 64-item stack: the next step expects it still
            // on the cursor and only the two single items stored.
            click(mc, 2, 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_42594_, 64);
            stored(mc, advanced, List.of(new ItemStack(Items.f_42383_), new ItemStack(Items.f_42390_)));
            proof.put("advancedRejectsStackable", true);
            click(mc, hotbar(mc, 0), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_41852_, 0);
            LegacyDeviceScreen screen = screen(mc);
            Slot pickaxe = cabinetSlots(screen).stream()
                    .filter(slot -> slot.m_7993_().m_150930_(Items.f_42390_)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Pickaxe is not shown"));
            // Bounds are a 9 by 6 grid of 18-unit cells starting at (8, 18): the last column is at
            // 8 + 8 × 18 = 152, the last row at 18 + 5 × 18 = 108.
            if (!pickaxe.m_6659_() || pickaxe.f_40220_ < 8 || pickaxe.f_40220_ > 152
                    || pickaxe.f_40221_ < 18 || pickaxe.f_40221_ > 108) {
                throw new IllegalStateException("Sorted original slot is outside the grid: "
                        + pickaxe.f_40220_ + "," + pickaxe.f_40221_);
            }
            mouse(screen, pickaxe);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_42390_, 1);
            stored(mc, advanced, List.of(new ItemStack(Items.f_42383_)));
            proof.put("advancedInsertAndMouseExtract", true);
            click(mc, hotbar(mc, 4), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_41852_, 0);
            // Adds 59 more `f_42383_` stacks with damage 1 to 59, so together with the undamaged
            // one already stored the cabinet should list 60 kinds. Each is written through
            // `func_70299_a` at the index one below `func_70302_i_`, and `handleInput` is called
            // once after the loop. `markLegacyDirty` runs outside `inLegacy`.
            server(mc, player -> {
                LegacyServices services = content.services();
                services.items().inLegacy(() -> {
                    Object advancedTile = ((LegacyBlockEntity) player.m_284548_().m_7702_(advanced)).legacy();
                    Method set = advancedTile.getClass().getMethod("func_70299_a", int.class,
                            services.loader().loadClass("net.minecraft.item.ItemStack"));
                    for (int damage = 1; damage < 60; ++damage) {
                        ItemStack sword = new ItemStack(Items.f_42383_);
                        sword.m_41721_(damage);
                        set.invoke(advancedTile,
                                (Integer) advancedTile.getClass().getMethod("func_70302_i_").invoke(advancedTile) - 1,
                                services.items().materialize(content.gameplayStack(sword)));
                    }
                    advancedTile.getClass().getMethod("handleInput").invoke(advancedTile);
                    return null;
                });
                ((LegacyBlockEntity) player.m_284548_().m_7702_(advanced)).markLegacyDirty();
            });
            return true;
        });
        steps.add(mc -> {
            LegacyDeviceScreen screen = screen(mc);
            List<Slot> filled = cabinetSlots(screen).stream().filter(slot -> !slot.m_7993_().m_41619_()).toList();
            // Returns false until the client menu shows 60 filled cabinet slots, so this step
            // retries on every tick until the sync arrives.
            if (filled.size() != 60) {
                return false;
            }
            visibleBeforeScroll = visible(screen);
            if (visibleBeforeScroll.size() != 54) {
                throw new IllegalStateException("Original page should show 54 of 60 kinds, shows "
                        + visibleBeforeScroll.size());
            }
            // The wheel point is 80 and 60 units into the GUI. Twenty notches of -1 are sent so
            // that the page should be fully scrolled.
            double x = screen.getGuiLeft() + 80;
            double y = screen.getGuiTop() + 60;
            for (int notch = 0; notch < 20; ++notch) {
                screen.m_6050_(x, y, -1.0);
            }
            return true;
        });
        steps.add(mc -> {
            LegacyDeviceScreen screen = screen(mc);
            Set<Integer> after = visible(screen);
            if (after.size() != 54 || after.equals(visibleBeforeScroll)) {
                throw new IllegalStateException("Mouse wheel did not scroll the original page");
            }
            visibleAfterScroll = after;
            HashSet<Integer> revealed = new HashSet<>(after);
            revealed.removeAll(visibleBeforeScroll);
            proof.put("wheelScrollRevealed", revealed.size());
            // Dragging from offset 144 back to 0 on the scrollbar should return to the first page,
            // which the next step checks.
            dragScrollbar(screen, 144, 0);
            return true;
        });
        steps.add(mc -> {
            if (!visible(screen(mc)).equals(visibleBeforeScroll)) {
                throw new IllegalStateException("Dragging the original scrollbar did not return to the first page");
            }
            // Dragging from 0 to 150 should reach the same page the wheel scroll reached.
            dragScrollbar(screen(mc), 0, 150);
            return true;
        });
        steps.add(mc -> {
            LegacyDeviceScreen screen = screen(mc);
            if (!visible(screen).equals(visibleAfterScroll)) {
                throw new IllegalStateException("Dragging the original scrollbar did not reach the last page");
            }
            proof.put("scrollbarDrag", true);
            HashSet<Integer> revealed = new HashSet<>(visibleAfterScroll);
            revealed.removeAll(visibleBeforeScroll);
            // Clicks a slot that only becomes visible after scrolling, so the extraction exercises
            // a scrolled page.
            mouse(screen, screen.m_6262_().f_38839_
                    .get(revealed.iterator().next()));
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_42383_, 1);
            server(mc, player -> {
                Object advancedTile = ((LegacyBlockEntity) player.m_284548_().m_7702_(advanced)).legacy();
                int kinds = content.services().items().inLegacy(() -> (int) ((List<?>)
                        advancedTile.getClass().getField("itemSlots").get(advancedTile)).stream()
                        .filter(Objects::nonNull).count());
                // 59 non-null entries mean exactly one of the 60 kinds was removed.
                if (kinds != 59) {
                    throw new IllegalStateException("Scrolled extraction did not remove one original stack: " + kinds);
                }
            });
            proof.put("scrolledMouseExtract", true);
            // `size - 36` is the first of the player's 36 menu slots, so the extracted item goes
            // into the player's main inventory.
            click(mc, mc.f_91074_.f_36096_.f_38839_.size() - 36, 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            carried(mc, Items.f_41852_, 0);
            mc.f_91074_.m_6915_();
            return true;
        });
    }

    /**
     * Runs `action` on the server through `m_18691_` for the first player in the list and keeps
     * the future in `pending`, so `tick` holds the next step until it completes. Checked
     * exceptions are wrapped so they surface through `join`. Only one future is kept, so each step
     * makes at most one `server` call.
     */
    private void server(Minecraft mc, ServerAction action) {
        pending = mc.m_91092_().m_18691_(() -> {
            try {
                action.run(mc.m_91092_().m_6846_().m_11314_().get(0));
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            return true;
        });
    }

    /**
     * Uses the block at `position` for the player with the main hand, hitting the block centre
     * from above. The menu must be a `LegacyDeviceMenu` and `m_19077_` must be true, otherwise the
     * step fails.
     */
    private void open(Minecraft mc, BlockPos position) {
        server(mc, player -> {
            ServerLevel level = player.m_284548_();
            if (!level.m_8055_(position).m_60664_(level, player, InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.m_82512_(position), Direction.UP, position, false))
                    .m_19077_()
                    || !(player.f_36096_ instanceof LegacyDeviceMenu)) {
                throw new IllegalStateException("Filing cabinet did not open its original menu at " + position);
            }
        });
    }

    private interface ServerAction {
        void run(ServerPlayer player) throws Exception;
    }

    private interface Step {
        boolean run(Minecraft mc) throws Exception;
    }

    /**
     * Reads the legacy tile's public `itemSlots` inside `inLegacy`, skips nulls and converts each
     * entry with `gameplayStack`. Comparison is by position, item and count only. For example, 192
     * of one item then 64 of another fails if the tile lists them in the other order.
     */
    private void stored(Minecraft mc, BlockPos position, List<ItemStack> expected) {
        server(mc, player -> {
            Object tile = ((LegacyBlockEntity) player.m_284548_().m_7702_(position)).legacy();
            LegacyServices services = content.services();
            List<ItemStack> actual = services.items().inLegacy(() -> {
                List<ItemStack> stacks = new ArrayList<>();
                for (Object stack : (List<?>) tile.getClass().getField("itemSlots").get(tile)) {
                    if (stack != null) {
                        stacks.add(content.gameplayStack(services.items().snapshot(stack)));
                    }
                }
                return stacks;
            });
            boolean same = actual.size() == expected.size();
            for (int index = 0; same && index < actual.size(); ++index) {
                same = actual.get(index).m_150930_(expected.get(index).m_41720_())
                        && actual.get(index).m_41613_() == expected.get(index).m_41613_();
            }
            if (!same) {
                throw new IllegalStateException("Original cabinet holds " + actual + ", expected " + expected);
            }
        });
    }

    private static LegacyDeviceScreen screen(Minecraft mc) {
        if (mc.f_91080_ instanceof LegacyDeviceScreen specificScreen) {
            return specificScreen;
        }
        throw new IllegalStateException("Original cabinet GUI is not open");
    }

    /**
     * The last nine menu slots belong to the hotbar. With the cabinet's 1764 slots, `hotbar(mc,
     * 0)` is 1755 and `hotbar(mc, 8)` is 1763.
     */
    private static int hotbar(Minecraft mc, int index) {
        return mc.f_91074_.f_36096_.f_38839_.size() - 9 + index;
    }

    /**
     * Drops the trailing 36 player slots, so 1764 slots give 1728 cabinet slots.
     */
    private static List<Slot> cabinetSlots(LegacyDeviceScreen screen) {
        NonNullList<Slot> slots = screen.m_6262_().f_38839_;
        return slots.subList(0, slots.size() - 36);
    }

    /**
     * Collects `f_40219_` for cabinet slots that pass `m_6659_` and hold something. This lets two
     * scroll positions be compared as sets of slot indices.
     */
    private static Set<Integer> visible(LegacyDeviceScreen screen) {
        HashSet<Integer> result = new HashSet<>();
        for (Slot slot : cabinetSlots(screen)) {
            if (slot.m_6659_() && !slot.m_7993_().m_41619_()) {
                result.add(slot.f_40219_);
            }
        }
        return result;
    }

    /**
     * Sums only the 36 player slots, so whatever is on the cursor is not counted.
     */
    private static int playerCount(Minecraft mc, Item item) {
        NonNullList<Slot> slots = mc.f_91074_.f_36096_.f_38839_;
        int count = 0;
        for (Slot slot : slots.subList(slots.size() - 36, slots.size())) {
            if (slot.m_7993_().m_150930_(item)) {
                count += slot.m_7993_().m_41613_();
            }
        }
        return count;
    }

    private static void click(Minecraft mc, int slot, int button, ClickType type) {
        mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, slot, button, type, mc.f_91074_);
    }

    /**
     * Presses and releases at the slot's position plus 8 on each axis, relative to the GUI origin.
     * For slot (8, 18) that is (left + 16, top + 26).
     */
    private static void mouse(LegacyDeviceScreen screen, Slot slot) {
        double x = screen.getGuiLeft() + slot.f_40220_ + 8;
        double y = screen.getGuiTop() + slot.f_40221_ + 8;
        screen.m_6375_(x, y, 0);
        screen.m_6348_(x, y, 0);
    }

    /**
     * Offsets are along a track starting 17 units in, at height 131. Press, one drag with the full
     * delta, then release: from 0 to 150 goes from left + 17 to left + 167 with delta 150.
     */
    private static void dragScrollbar(LegacyDeviceScreen screen, int from, int to) {
        double y = screen.getGuiTop() + 131;
        double start = screen.getGuiLeft() + 17 + from;
        double end = screen.getGuiLeft() + 17 + to;
        screen.m_6375_(start, y, 0);
        screen.m_7979_(end, y, 0, end - start, 0.0);
        screen.m_6348_(end, y, 0);
    }

    private static void carried(Minecraft mc, Item item, int count) {
        ItemStack carried = mc.f_91074_.f_36096_.m_142621_();
        // For `f_41852_` only emptiness is checked and `count` is ignored; for any other item,
        // both item and exact count must match.
        if (item == Items.f_41852_ ? carried.m_41619_()
                : carried.m_150930_(item) && carried.m_41613_() == count) {
            return;
        }
        throw new IllegalStateException("Cursor holds " + carried + ", expected " + count + " " + item);
    }

    /**
     * Walks the original GUI's `field_147002_h` container to its `field_75151_b` slot list. It
     * then reads `field_77994_a` from that slot's stack, giving 0 when the stack is null.
     */
    private int legacyCount(LegacyDeviceScreen screen, int index) throws Exception {
        Object container = screen.originalGui().getClass().getField("field_147002_h").get(screen.originalGui());
        Object slot = ((List<?>) container.getClass().getField("field_75151_b").get(container)).get(index);
        Object stack = slot.getClass().getMethod("func_75211_c").invoke(slot);
        return stack == null ? 0 : stack.getClass().getField("field_77994_a").getInt(stack);
    }

    private void finish(Minecraft mc, Throwable failure) {
        if (failure != null) {
            proof.put("status", "FAIL");
            proof.put("step", stage);
            proof.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL_FILING_SMOKE_FAIL", failure);
            // On failure, it collects diagnostics on the server within 10 seconds: each cabinet's
            // raw entries, the player's `f_35974_` and the `getOreIDs` result for three items.
            // Errors inside or around that lookup are stored as text, so the report is still
            // written.
            if (mc.m_91092_() != null && basic != null) {
                try {
                    proof.put("originalContents", mc.m_91092_().m_18691_(() -> {
                        try {
                            Map<String, Object> result = new LinkedHashMap<>();
                            ServerLevel level = mc.m_91092_().m_129783_();
                            LegacyServices services = content.services();
                            for (BlockPos position : List.of(basic, advanced)) {
                                Object tile = ((LegacyBlockEntity) level.m_7702_(position)).legacy();
                                result.put(position.m_123344_(), services.items().inLegacy(() -> {
                                    List<String> stacks = new ArrayList<>();
                                    for (Object stack : (List<?>) tile.getClass().getField("itemSlots").get(tile)) {
                                        stacks.add(String.valueOf(stack == null ? null : services.items().snapshot(stack)));
                                    }
                                    return stacks;
                                }));
                            }
                            result.put("player", mc.m_91092_().m_6846_().m_11314_().get(0)
                                    .m_150109_().f_35974_.toString());
                            result.put("oreIds", services.items().inLegacy(() -> {
                                Class<?> oreDictionary = services.loader()
                                        .loadClass("net.minecraftforge.oredict.OreDictionary");
                                Class<?> stackType = services.loader().loadClass("net.minecraft.item.ItemStack");
                                LinkedHashMap<String, String> ids = new LinkedHashMap<>();
                                for (Item item : List.of(Items.f_42594_, Items.f_42329_, Items.f_42383_)) {
                                    ids.put(item.toString(), Arrays.toString((int[])
                                            oreDictionary.getMethod("getOreIDs", stackType)
                                                    .invoke(null, services.items().materialize(
                                                            content.gameplayStack(new ItemStack(item))))));
                                }
                                return ids;
                            }));
                            return result;
                        } catch (Exception ex) {
                            return Map.<String, Object>of("error", ex.toString());
                        }
                    }).get(10L, TimeUnit.SECONDS));
                } catch (Exception error) {
                    proof.put("originalContents", error.toString());
                }
            }
        }
        // Set before writing, so no later tick re-enters the run even if the write throws.
        done = true;
        try {
            Path output = mc.f_91069_.toPath().resolve("logs/mfcl/filing-smoke.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        LogUtils.getLogger().info("MFCL_FILING_SMOKE_RESULT {}", proof);
        // `m_7462_` and `m_91399_` are called only while a level exists. `m_91395_` follows in
        // every case.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91395_();
    }
}
