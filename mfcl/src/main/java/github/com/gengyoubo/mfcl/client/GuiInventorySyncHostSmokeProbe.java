/*
 * Runs a scripted client-side acceptance check that creates a new world, places a legacy device
 * block, opens its GUI and performs clicks, closes and delayed closes, then checks that server and
 * client inventories agree and that tagged, damaged and untagged stacks come through unchanged.
 * define builds an ordered list of Step lambdas once, at construction, and tick, registered by
 * install on the Forge client tick bus, runs them one at a time. Work for the integrated server is
 * queued through server or a sleeping task, and its future is kept in pending so the next step
 * waits for it. Each passed check is recorded in proof, which finish writes as JSON before ending
 * the run.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.content.LegacyDeviceMenu;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

final class GuiInventorySyncHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Insertion-ordered, so the written JSON lists checks in the order they passed, followed by
     * status and, on failure, the stage and error text.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    private final List<Step> steps = new ArrayList<>();
    /**
     * Five-minute budget counted from construction, not from world load; once System.nanoTime
     * passes it, tick fails the whole run.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);

    /**
     * Future of the last task queued on the server thread; while it is unfinished tick does
     * nothing, and join rethrows any exception the task threw so the run fails.
     */
    private CompletableFuture<?> pending;
    /**
     * Written on the server by the first step of verifyClosed and compared on the client by the
     * second, so those two steps must stay adjacent.
     */
    private List<CompoundTag> expected;
    /**
     * Set on the server in the second step and reused by every later interaction and block-state
     * change.
     */
    private BlockPos node;
    /**
     * Index of the next step to run; reaching steps.size() means every step passed.
     */
    private int stage;
    /**
     * Reset only when a step advances, so a step that returns false is retried on every following
     * tick rather than after another ten.
     */
    private int frames;
    /**
     * Set first thing in finish, so no later tick does any work even though the listener stays
     * registered.
     */
    private boolean done;

    private GuiInventorySyncHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
        // Steps must exist before the first tick reads steps.get(stage).
        define();
    }

    static void install(ModernContentBridge content) {
        GuiInventorySyncHostSmokeProbe probe = new GuiInventorySyncHostSmokeProbe(content);
        // The listener is never removed; done is what silences it after the run ends.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            // The stage in the message identifies which step was running when time ran out.
            if (System.nanoTime() > deadline) throw new IllegalStateException("GUI sync acceptance timed out at " + stage);
            if (pending != null) {
                if (!pending.isDone()) return;
                // join rethrows a failed server task's exception into the catch below.
                pending.join();
                pending = null;
            }
            // Only ticks with no outstanding server task are counted, so each step starts at least
            // ten such ticks after the previous one advanced.
            if (++frames < 10) return;
            // A step returning false leaves stage unchanged and is polled again on the next tick.
            if (steps.get(stage).run(mc)) {
                stage++;
                frames = 0;
            }
            // Checked after advancing, so PASS is recorded on the same tick the last step
            // succeeds.
            if (stage == steps.size()) {
                proof.put("status", "PASS");
                finish(mc, null);
            }
        } catch (Throwable t) {
            finish(mc, t);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private void server(Minecraft mc, Consumer<ServerPlayer> action) {
        // Runs action on the server thread against the ServerPlayer at index 0 of that list, which
        // relies on a single-player world; the future goes into pending so tick holds the next
        // step until the task ends.
        pending = mc.m_91092_().m_18707_(() -> action.accept(mc.m_91092_().m_6846_().m_11314_().get(0)));
    }

    private static List<CompoundTag> snapshot(Player player) {
        // Saves each stack of f_35974_ into its own fresh CompoundTag, so two snapshots compare
        // equal only if every slot's saved data matches in slot order.
        return player.m_150109_().f_35974_.stream().map(item -> item.m_41739_(new CompoundTag())).toList();
    }

    // Maps a player inventory index (hotbar 0-8, main 9-35) to a slot index of the open menu
    private static int inventorySlot(Minecraft mc, int unified) {
        // With 37 menu slots, index 1 maps to 37 - 9 + 1 = 29 and index 12 maps to 37 - 9 + 12 -
        // 36 = 4, so the player inventory is taken to be the last 36 menu slots with the main rows
        // before the hotbar.
        return mc.f_91074_.f_36096_.f_38839_.size() - 9 + (unified < 9 ? unified : unified - 36);
    }

    private static void click(Minecraft mc, int slot, int button, ClickType type) {
        mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, slot, button, type, mc.f_91074_);
    }

    private static void requireNative(ItemStack stack, int count, String message) {
        // Matches the tagged sentinel placed by resetAndOpen: same item, the given count, and
        // "preserve" under GuiSyncSentinel.
        require(stack.m_150930_(Items.f_42418_) && stack.m_41613_() == count && stack.m_41782_()
                && "preserve".equals(stack.m_41783_().m_128461_("GuiSyncSentinel")), message);
    }

    private boolean opened(Minecraft mc) {
        // False until the screen is a LegacyDeviceScreen whose menu reports receivedContents, so
        // the open step keeps polling until contents arrive.
        if (mc.f_91080_ instanceof LegacyDeviceScreen screen && screen.m_6262_().receivedContents()) {
            // The wrapped GUI is identified only by its class simple name.
            require(screen.originalGui().getClass().getSimpleName().equals("GuiTransferNode"), "Wrong original GUI");
            return true;
        }
        return false;
    }

    private void resetAndOpen(boolean sentinel) {
        // Adds three steps: reset the inventory on the server, interact with node, then wait until
        // the screen has opened with contents.
        steps.add(mc -> {
            // Ensures the previous scenario's close completed before the inventory is rewritten.
            require(mc.f_91080_ == null, "Previous GUI still open");
            server(mc, player -> {
                // Clearing first and resetting f_35977_ to 0 gives every scenario the same
                // 17-count stack at index 1 and 3-count stack at index 2, the counts verifyClosed
                // checks.
                player.m_150109_().m_6211_();
                player.m_150109_().f_35977_ = 0;
                player.m_150109_().m_6836_(1, new ItemStack(Items.f_42398_, 17));
                player.m_150109_().m_6836_(2, new ItemStack(Items.f_42415_, 3));
                // Slots 12 and 14 to 16 get the native-only stacks later checks look for: 7 tagged
                // "preserve", one with m_41721_ set to 987 tagged "sword", a 16-count stack, and 5
                // untagged.
                if (sentinel) {
                    ItemStack native_ = new ItemStack(Items.f_42418_, 7);
                    native_.m_41784_().m_128359_("GuiSyncSentinel", "preserve");
                    player.m_150109_().m_6836_(12, native_);
                    ItemStack damaged = new ItemStack(Items.f_42393_);
                    damaged.m_41721_(987);
                    damaged.m_41784_().m_128359_("GuiSyncSentinel", "sword");
                    player.m_150109_().m_6836_(14, damaged);
                    player.m_150109_().m_6836_(15, new ItemStack(Items.f_42787_, 16));
                    player.m_150109_().m_6836_(16, new ItemStack(Items.f_151052_, 5));
                }
                player.f_36095_.m_38946_();
            });
            return true;
        });
        steps.add(mc -> {
            // The hit result targets node's centre with Direction.UP; the next step waits for the
            // resulting screen.
            mc.f_91072_.m_233732_(mc.f_91074_, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(node), Direction.UP, node, false));
            return true;
        });
        // Polled until opened returns true or the deadline passes.
        steps.add(this::opened);
    }

    private void verifyClosed(String name) {
        steps.add(mc -> {
            // Runs right after the step that closed the screen, so the close must already have
            // taken effect on the client.
            require(mc.f_91080_ == null, "GUI did not close");
            server(mc, player -> {
                // The server must have switched back to f_36095_ and emptied the cursor, so
                // nothing is left held after close.
                require(player.f_36096_ == player.f_36095_ && player.f_36096_.m_142621_().m_41619_(),
                        name + ": server cursor not returned");
                // Totals of 17 and 3 show nothing was lost or duplicated, whichever slots the
                // stacks ended up in.
                require(player.m_150109_().m_18947_(Items.f_42398_) == 17
                        && player.m_150109_().m_18947_(Items.f_42415_) == 3,
                        name + ": server lost/duplicated items");
                // Captured only after both checks pass, for the client-side comparison in the next
                // step.
                expected = snapshot(player);
            });
            return true;
        });
        steps.add(mc -> {
            require(mc.f_91074_.f_36096_ == mc.f_91074_.f_36095_ && mc.f_91074_.f_36096_.m_142621_().m_41619_(),
                    name + ": stale cursor survived close");
            // The whole client inventory must equal the server's, slot by slot.
            require(snapshot(mc.f_91074_).equals(expected), name + ": client inventory differs from server after close");
            proof.put(name, true);
            return true;
        });
    }

    private void define() {
        steps.add(mc -> {
            // Polled each tick until the title screen is shown and m_91265_ returns null.
            if (!(mc.f_91080_ instanceof TitleScreen) || mc.m_91265_() != null) return false;
            GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
            mc.f_91066_.f_92126_ = false;
            mc.f_91066_.m_231984_().m_231514_(2);
            // The world name carries the current millisecond time so each run creates a separate
            // save; seed 42 and the preset stay fixed.
            mc.m_231466_().m_233157_("mfcl-gui-sync-" + System.currentTimeMillis(),
                    new LevelSettings("MFCL GUI sync acceptance", GameType.SURVIVAL, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_),
                    new WorldOptions(42L, false, false), access -> access.m_175515_(Registries.f_256729_)
                            .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            return true;
        });
        steps.add(mc -> {
            if (mc.f_91074_ == null || mc.f_91080_ != null) return false;
            server(mc, player -> {
                // node sits at an offset of (2, 0, 0) from the player's position.
                node = player.m_20183_().m_7918_(2, 0, 0);
                player.m_284548_().m_46597_(node, content.blocks().get("ExtraUtilities:extractor_base").m_49966_()
                        .m_61124_(ModernContentBridge.METADATA, 0));
            });
            return true;
        });
        resetAndOpen(false);
        steps.add(mc -> {
            // Picks up the 17-count stack at inventory index 1.
            click(mc, inventorySlot(mc, 1), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            // Both the cursor and the client's own inventory must reflect the pickup once the
            // server has acknowledged it.
            require(mc.f_91074_.f_36096_.m_142621_().m_150930_(Items.f_42398_), "Node GUI pickup not acknowledged");
            require(mc.f_91074_.m_150109_().m_8020_(1).m_41619_(),
                    "Acknowledged node GUI pickup left stale native inventory slot");
            proof.put("acknowledgedPickupUpdatesNativeInventory", true);
            // Places the held stack into the empty inventory index 4.
            click(mc, inventorySlot(mc, 4), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            require(mc.f_91074_.m_150109_().m_8020_(4).m_41613_() == 17,
                    "Node GUI placement not reflected in native inventory");
            // verifyClosed, added next, expects this close to have taken effect within the
            // ten-tick gap.
            mc.f_91080_.m_7379_();
            return true;
        });
        verifyClosed("acknowledgedMoveAndClose");
        resetAndOpen(false);
        steps.add(mc -> {
            click(mc, inventorySlot(mc, 1), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            // Menu slot 0 is the node's buffer, which receives the 17 held on the cursor.
            click(mc, 0, 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            require(mc.f_91074_.f_36096_.m_38853_(0).m_7993_().m_41613_() == 17
                    && mc.f_91074_.f_36096_.m_142621_().m_41619_(), "Node buffer insert did not synchronize");
            // A shift-click on the filled buffer must move the stack back out.
            click(mc, 0, 0, ClickType.QUICK_MOVE);
            return true;
        });
        steps.add(mc -> {
            require(mc.f_91074_.f_36096_.m_38853_(0).m_7993_().m_41619_(),
                    "Node buffer shift removal did not synchronize");
            mc.f_91080_.m_7379_();
            return true;
        });
        verifyClosed("nodeBufferInsertAndShiftRemoval");
        // Five delayed-close cases: 0 holds the picked stack on the cursor, 1 moves it to index 4,
        // 2 swaps index 1 with hotbar button 4, 3 right-click picks up, 4 drags the held stack
        // over indices 4 and 5; each closes while the server is stalled.
        for (int scenario = 0; scenario < 5; scenario++) {
            // Effectively final copy for the lambda.
            int scenarioId = scenario;
            resetAndOpen(false);
            steps.add(mc -> {
                // Stall the server so the close is sent before the clicks are processed
                pending = mc.m_91092_().m_18707_(() -> {
                    try {
                        // 600 ms stall; pending holds this task, so tick waits for it before the
                        // next step.
                        Thread.sleep(600L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(e);
                    }
                });
                if (scenarioId == 2) {
                    click(mc, inventorySlot(mc, 1), 4, ClickType.SWAP);
                } else {
                    click(mc, inventorySlot(mc, 1), scenarioId == 3 ? 1 : 0, ClickType.PICKUP);
                    if (scenarioId == 1) click(mc, inventorySlot(mc, 4), 0, ClickType.PICKUP);
                    if (scenarioId == 4) {
                        // The drag starts and ends with slot -999 and buttons 0 and 2, adding
                        // indices 4 and 5 with button 1 in between.
                        click(mc, -999, 0, ClickType.QUICK_CRAFT);
                        click(mc, inventorySlot(mc, 4), 1, ClickType.QUICK_CRAFT);
                        click(mc, inventorySlot(mc, 5), 1, ClickType.QUICK_CRAFT);
                        click(mc, -999, 2, ClickType.QUICK_CRAFT);
                    }
                }
                mc.f_91080_.m_7379_();
                // If the stall had already ended, clicks and close would not have queued behind it
                // and the case would not test a delayed close.
                require(!pending.isDone(), "Server stall ended before close");
                return true;
            });
            verifyClosed("delayedCloseScenario" + scenario);
        }
        // Opens with the native-only stacks and closes at once without touching them.
        resetAndOpen(true);
        steps.add(mc -> {
            mc.f_91080_.m_7379_();
            return true;
        });
        verifyClosed("unmappedInventoryClose");
        steps.add(mc -> {
            // Slot 12 must still hold the 7-count "preserve" stack on the client after close.
            require(mc.f_91074_.m_150109_().m_8020_(12).m_150930_(Items.f_42418_)
                    && mc.f_91074_.m_150109_().m_8020_(12).m_41613_() == 7
                    && "preserve".equals(mc.f_91074_.m_150109_().m_8020_(12).m_41783_().m_128461_("GuiSyncSentinel")),
                    "Close erased native-only inventory stack");
            proof.put("nativeOnlyStackPreserved", true);
            return true;
        });
        // Every native-stack check runs twice: with METADATA 0 under the prefix itemNode and with
        // 12 under energyNode.
        for (int metadata : new int[] {0, 12}) {
            String prefix = metadata == 12 ? "energyNode" : "itemNode";
            steps.add(mc -> {
                // Rewrites the block state at node before the next open, so the GUI is reopened on
                // the new metadata.
                server(mc, player -> player.m_284548_().m_46597_(node,
                        content.blocks().get("ExtraUtilities:extractor_base").m_49966_()
                                .m_61124_(ModernContentBridge.METADATA, metadata)));
                return true;
            });
            resetAndOpen(true);
            steps.add(mc -> {
                // Stacks are checked both through the open menu's slots and through the client's
                // own inventory.
                requireNative(mc.f_91074_.f_36096_.m_38853_(inventorySlot(mc, 12)).m_7993_(), 7,
                        prefix + ": native stack hidden while open");
                requireNative(mc.f_91074_.m_150109_().m_8020_(12), 7, prefix + ": native inventory erased on open");
                ItemStack sword = mc.f_91074_.f_36096_.m_38853_(inventorySlot(mc, 14)).m_7993_();
                require(sword.m_150930_(Items.f_42393_) && sword.m_41773_() == 987
                        && "sword".equals(sword.m_41783_().m_128461_("GuiSyncSentinel")),
                        prefix + ": damaged native tool hidden or changed");
                require(mc.f_91074_.f_36096_.m_38853_(inventorySlot(mc, 15)).m_7993_().m_41613_() == 16,
                        prefix + ": 16-stack item hidden");
                require(mc.f_91074_.f_36096_.m_38853_(inventorySlot(mc, 16)).m_7993_().m_150930_(Items.f_151052_),
                        prefix + ": untagged native item hidden");
                proof.put(prefix + "NativeItemsVisible", true);
                // Picks up the 17-count stack at index 1 for the occupied-slot swap.
                click(mc, inventorySlot(mc, 1), 0, ClickType.PICKUP);
                return true;
            });
            steps.add(mc -> {
                // Clicking the held 17 onto occupied slot 12 should exchange the two: the cursor
                // gets the 7-count sentinel.
                click(mc, inventorySlot(mc, 12), 0, ClickType.PICKUP);
                return true;
            });
            steps.add(mc -> {
                requireNative(mc.f_91074_.f_36096_.m_142621_(), 7,
                        prefix + ": placing into occupied native slot destroyed the original item");
                require(mc.f_91074_.m_150109_().m_8020_(12).m_150930_(Items.f_42398_),
                        prefix + ": replacement not synchronized");
                // Places the sentinel from the cursor into the empty index 4.
                click(mc, inventorySlot(mc, 4), 0, ClickType.PICKUP);
                return true;
            });
            steps.add(mc -> {
                requireNative(mc.f_91074_.m_150109_().m_8020_(4), 7, prefix + ": native cursor placement lost data");
                mc.f_91080_.m_7379_();
                return true;
            });
            verifyClosed(prefix + "OccupiedSlotSwap");
            resetAndOpen(true);
            steps.add(mc -> {
                // A right-click on the 7-count stack picks up 4 and leaves 3, as the next check on
                // the cursor expects.
                click(mc, inventorySlot(mc, 12), 1, ClickType.PICKUP);
                return true;
            });
            steps.add(mc -> {
                requireNative(mc.f_91074_.f_36096_.m_142621_(), 4, prefix + ": split pickup failed");
                // The next three clicks put the 4 into index 13, pick up the 3 left at 12, and
                // drop them on 13, which must merge back to 7.
                click(mc, inventorySlot(mc, 13), 0, ClickType.PICKUP);
                return true;
            });
            steps.add(mc -> {
                click(mc, inventorySlot(mc, 12), 0, ClickType.PICKUP);
                return true;
            });
            steps.add(mc -> {
                click(mc, inventorySlot(mc, 13), 0, ClickType.PICKUP);
                return true;
            });
            steps.add(mc -> {
                requireNative(mc.f_91074_.m_150109_().m_8020_(13), 7, prefix + ": split stacks did not merge");
                require(mc.f_91074_.f_36096_.m_142621_().m_41619_(), prefix + ": unexpected cursor after merge");
                mc.f_91080_.m_7379_();
                return true;
            });
            verifyClosed(prefix + "NativeSplitMerge");
            resetAndOpen(true);
            steps.add(mc -> {
                // SWAP with button 2 exchanges index 12 with hotbar index 2, which holds the
                // 3-count stack.
                click(mc, inventorySlot(mc, 12), 2, ClickType.SWAP);
                return true;
            });
            steps.add(mc -> {
                requireNative(mc.f_91074_.m_150109_().m_8020_(2), 7, prefix + ": number-key swap lost native item");
                require(mc.f_91074_.m_150109_().m_8020_(12).m_150930_(Items.f_42415_), prefix + ": number-key swap lost diamond");
                mc.f_91080_.m_7379_();
                return true;
            });
            verifyClosed(prefix + "NativeHotbarSwap");
            resetAndOpen(true);
            steps.add(mc -> {
                // Converting each native stack to a legacy stack with containerStack and back with
                // gameplayStack must reproduce it, and stackLimit must equal m_41741_ for the same
                // slot.
                server(mc, player -> {
                    try {
                        for (int slot : new int[] {12, 14, 15, 16}) {
                            LegacyClientData.Stack old = content.containerStack(player.m_150109_().m_8020_(slot));
                            require(content.services().items().stackLimit(old) == player.m_150109_().m_8020_(slot).m_41741_(),
                                    prefix + ": proxy stack limit mismatch at " + slot);
                            require(ItemStack.m_41728_(player.m_150109_().m_8020_(slot), content.gameplayStack(old)),
                                    prefix + ": serialization changed native data at " + slot);
                        }
                    } catch (Exception e) {
                        // Exceptions the bridge calls may throw are wrapped so join fails the run.
                        throw new IllegalStateException(e);
                    }
                });
                return true;
            });
            steps.add(mc -> {
                // Same 600 ms stall as the delayed-close cases, here with the sentinel picked up
                // before the close.
                pending = mc.m_91092_().m_18707_(() -> {
                    try {
                        Thread.sleep(600L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(e);
                    }
                });
                click(mc, inventorySlot(mc, 12), 0, ClickType.PICKUP);
                mc.f_91080_.m_7379_();
                return true;
            });
            verifyClosed(prefix + "NativeDelayedClose");
            steps.add(mc -> {
                // Exactly 7 of the sentinel item must remain after the delayed close.
                require(mc.f_91074_.m_150109_().m_18947_(Items.f_42418_) == 7,
                        prefix + ": delayed close lost/duplicated native items");
                return true;
            });
        }
    }

    private void finish(Minecraft mc, Throwable failure) {
        // Set before anything can throw, so a failed write cannot make later ticks retry.
        done = true;
        if (failure != null) {
            proof.put("status", "FAIL");
            proof.put("stage", stage);
            proof.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL_GUI_SYNC_SMOKE_FAIL", failure);
        }
        try {
            // Resolved against mc.f_91069_ and overwritten on each run.
            Path path = mc.f_91069_.toPath().resolve("logs/mfcl/gui-sync-smoke.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception e) {
            // A write failure is rethrown to the caller, tick or its catch block.
            throw new IllegalStateException(e);
        }
        LogUtils.getLogger().info("MFCL_GUI_SYNC_SMOKE_DONE: {}", proof);
        // m_7462_ and m_91399_ run only when f_91073_ is set; m_91395_ is called in every case.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91395_();
    }

    private interface Step {
        /**
         * True advances to the next step, false polls the same step again; any exception thrown
         * ends the run as FAIL.
         */
        boolean run(Minecraft mc) throws Exception;
    }
}
