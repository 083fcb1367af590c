/*
 * Drives a scripted client-side acceptance run one step per client tick. It starts a level built
 * from LevelSettings and WorldOptions, places an "ExtraUtilities:extractor_base" block beside the
 * player and opens its GUI through LegacyDeviceScreen. It then clicks and closes in several
 * scenarios and checks that client and server inventories agree afterward. define() and its
 * helpers resetAndOpen and verifyClosed queue lambdas into steps in order, and tick runs the
 * current one until it returns true. Server-side work goes through server(), whose future is held
 * in pending so that the next step waits for it; results collect in proof and finish writes them
 * as JSON.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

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
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

final class GuiInventorySyncHostSmokeProbe {
    /**
     * Returning false leaves stage unchanged, so the same step is retried on each later tick;
     * throwing fails the whole run through tick's catch.
     */
    private interface Step {
        boolean run(Minecraft mc) throws Exception;
    }

    private final ModernContentBridge content;
    /**
     * Insertion-ordered, so the JSON lists scenario flags in the order they passed, followed by
     * status and, on failure, stage and failure.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    private final List<Step> steps = new ArrayList<>();
    /**
     * Fixed when the probe is built and checked on every tick, including ticks spent waiting on
     * pending, so a stalled step still ends the run after five minutes.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);

    /**
     * join rethrows an exception from the server-side task, so a require that fails on the server
     * thread fails the run on the next tick.
     */
    private CompletableFuture<?> pending;
    /**
     * Written by the server half of verifyClosed and read by its client half; the wait on pending
     * between them keeps the value from being read before it is set.
     */
    private List<CompoundTag> expected;
    /**
     * Set on the server thread when the block is placed and later used by resetAndOpen to aim the
     * interaction.
     */
    private BlockPos node;
    private int stage;
    private int frames;
    private boolean done;

    private GuiInventorySyncHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
        define();
    }

    static void install(ModernContentBridge content) {
        GuiInventorySyncHostSmokeProbe probe = new GuiInventorySyncHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    /**
     * Runs only in the END phase. The order is deadline, then waiting on pending, then a settle
     * delay, then the step. frames restarts at 0 only when a step advances, so after an advance
     * ticks 1 to 9 return early and tick 10 runs the next step. A step that returns false is then
     * retried on every tick.
     */
    private void tick(TickEvent.ClientTickEvent event) {
        if (done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (System.nanoTime() > deadline) throw new IllegalStateException("GUI sync acceptance timed out at " + stage);
            if (pending != null) {
                if (!pending.isDone()) return;
                pending.join();
                pending = null;
            }
            if (++frames < 10) return;
            if (steps.get(stage).run(mc)) {
                stage++;
                frames = 0;
            }
            // Checked after the increment, so PASS is recorded on the same tick the last step
            // succeeds.
            if (stage == steps.size()) {
                proof.put("status", "PASS");
                finish(mc, null);
            }
        } catch (Throwable throwable) {
            finish(mc, throwable);
        }
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Submits the action to the integrated server against the player at index 0 of its list,
     * replacing any earlier future in pending.
     */
    private void server(Minecraft mc, Consumer<ServerPlayer> action) {
        pending = mc.m_91092_().m_18707_(() -> action.accept(mc.m_91092_().m_6846_().m_11314_().get(0)));
    }

    /**
     * Turns each stack of the f_35974_ list into a CompoundTag; List.equals then compares slot by
     * slot, so item, count and tag must all match at the same index.
     */
    private static List<CompoundTag> snapshot(Player player) {
        return player.m_150109_().f_35974_.stream().map(stack -> stack.m_41739_(new CompoundTag())).toList();
    }

    /**
     * Assumes the player inventory is the last 36 menu slots, with the hotbar last. In a 37-slot
     * menu, player slot 1 maps to 37 - 9 + 1 = 29, and slot 12 maps to 37 - 9 + 12 - 36 = 4. Only
     * valid for player slots 0 to 35.
     */
    private static int inventorySlot(Minecraft mc, int playerSlot) {
        return mc.f_91074_.f_36096_.f_38839_.size() - 9 + (playerSlot < 9 ? playerSlot : playerSlot - 36);
    }

    private static void click(Minecraft mc, int slot, int button, ClickType type) {
        mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, slot, button, type, mc.f_91074_);
    }

    /**
     * Waits until the screen is a LegacyDeviceScreen whose menu reports receivedContents; once it
     * is, the wrapped GUI must be GuiTransferNode or the run fails.
     */
    private boolean opened(Minecraft mc) {
        if (!(mc.f_91080_ instanceof LegacyDeviceScreen screen) || !((LegacyDeviceMenu) screen.m_6262_()).receivedContents()) return false;
        require(screen.originalGui().getClass().getSimpleName().equals("GuiTransferNode"), "Wrong original GUI");
        return true;
    }

    /**
     * Queues three steps: require no GUI, reset the server inventory to a known layout, use the
     * node, then wait in opened. The sentinel adds a tagged stack in main-inventory slot 12.
     */
    private void resetAndOpen(boolean sentinel) {
        steps.add(mc -> {
            require(mc.f_91080_ == null, "Previous GUI still open");
            server(mc, player -> {
                player.m_150109_().m_6211_();
                player.m_150109_().f_35977_ = 0;
                player.m_150109_().m_6836_(1, new ItemStack(Items.f_42398_, 17));
                player.m_150109_().m_6836_(2, new ItemStack(Items.f_42415_, 3));
                if (sentinel) {
                    ItemStack stone = new ItemStack(Items.f_42418_, 7);
                    stone.m_41784_().m_128359_("GuiSyncSentinel", "preserve");
                    player.m_150109_().m_6836_(12, stone);
                }
                player.f_36095_.m_38946_();
            });
            return true;
        });
        steps.add(mc -> {
            mc.f_91072_.m_233732_(mc.f_91074_, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(node), Direction.UP, node, false));
            return true;
        });
        steps.add(this::opened);
    }

    /**
     * Queues a server check followed by a client check. The item counts are totals over the whole
     * inventory, so a moved stack passes while a lost or duplicated one fails. The client half
     * runs only after the server snapshot has completed, and a pass records the label as true in
     * proof.
     */
    private void verifyClosed(String label) {
        steps.add(mc -> {
            require(mc.f_91080_ == null, "GUI did not close");
            server(mc, player -> {
                require(player.f_36096_ == player.f_36095_ && player.f_36096_.m_142621_().m_41619_(),
                        label + ": server cursor not returned");
                require(player.m_150109_().m_18947_(Items.f_42398_) == 17
                        && player.m_150109_().m_18947_(Items.f_42415_) == 3, label + ": server lost/duplicated items");
                expected = snapshot(player);
            });
            return true;
        });
        steps.add(mc -> {
            require(mc.f_91074_.f_36096_ == mc.f_91074_.f_36095_
                    && mc.f_91074_.f_36096_.m_142621_().m_41619_(), label + ": stale cursor survived close");
            require(snapshot(mc.f_91074_).equals(expected), label + ": client inventory differs from server after close");
            proof.put(label, true);
            return true;
        });
    }

    private void define() {
        steps.add(mc -> {
            // Retried until the title screen is up and m_91265_ returns null.
            if (!(mc.f_91080_ instanceof TitleScreen) || mc.m_91265_() != null) return false;
            GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
            mc.f_91066_.f_92126_ = false;
            mc.f_91066_.m_231984_().m_231514_(2);
            // The current-time suffix gives each run its own level name; the seed is fixed at 42.
            mc.m_231466_().m_233157_("mfcl-gui-sync-" + System.currentTimeMillis(),
                    new LevelSettings("MFCL GUI sync acceptance", GameType.SURVIVAL, false, Difficulty.PEACEFUL,
                            true, new GameRules(), WorldDataConfiguration.f_244649_),
                    new WorldOptions(42, false, false), access -> access.m_175515_(Registries.f_256729_)
                            .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            return true;
        });
        steps.add(mc -> {
            // Waits until a player exists and no screen is open before placing the block.
            if (mc.f_91074_ == null || mc.f_91080_ != null) return false;
            server(mc, player -> {
                // The block goes at offset (2, 0, 0) from the player's position with METADATA 0.
                node = player.m_20183_().m_7918_(2, 0, 0);
                player.m_284548_().m_46597_(node, content.blocks().get(
                        "ExtraUtilities:extractor_base").m_49966_().m_61124_(ModernContentBridge.METADATA, 0));
            });
            return true;
        });
        resetAndOpen(false);
        // Acknowledged move: pick up the 17-stack from player slot 1 and check it on the cursor
        // and gone from native slot 1, then drop it in slot 4.
        steps.add(mc -> {
            click(mc, inventorySlot(mc, 1), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            require(mc.f_91074_.f_36096_.m_142621_().m_150930_(Items.f_42398_),
                    "Node GUI pickup not acknowledged");
            require(mc.f_91074_.m_150109_().m_8020_(1).m_41619_(),
                    "Acknowledged node GUI pickup left stale native inventory slot");
            proof.put("acknowledgedPickupUpdatesNativeInventory", true);
            click(mc, inventorySlot(mc, 4), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            require(mc.f_91074_.m_150109_().m_8020_(4).m_41613_() == 17,
                    "Node GUI placement not reflected in native inventory");
            mc.f_91080_.m_7379_();
            return true;
        });
        verifyClosed("acknowledgedMoveAndClose");

        resetAndOpen(false);
        // Moves the stack into menu slot 0, the node buffer, then takes it back out with
        // QUICK_MOVE.
        steps.add(mc -> {
            click(mc, inventorySlot(mc, 1), 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            click(mc, 0, 0, ClickType.PICKUP);
            return true;
        });
        steps.add(mc -> {
            require(mc.f_91074_.f_36096_.m_38853_(0).m_7993_().m_41613_() == 17
                    && mc.f_91074_.f_36096_.m_142621_().m_41619_(),
                    "Node buffer insert did not synchronize");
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

        // Each scenario closes while the server is stalled. Scenario 0 is a left pickup, 1 is a
        // pickup then a place in slot 4, 2 is a SWAP with button 4, 3 is a pickup with button 1,
        // and 4 is a QUICK_CRAFT drag over slots 4 and 5, opened and closed at -999.
        for (int scenario = 0; scenario < 5; scenario++) {
            // A per-iteration copy, because the lambda cannot capture the changing loop variable.
            int id = scenario;
            resetAndOpen(false);
            steps.add(mc -> {
                // Stall the integrated server so the clicks and the close below
                // are all sent before the server processes any of them.
                pending = mc.m_91092_().m_18707_(() -> {
                    try {
                        Thread.sleep(600);
                    } catch (InterruptedException exception) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(exception);
                    }
                });
                if (id == 2) {
                    click(mc, inventorySlot(mc, 1), 4, ClickType.SWAP);
                } else {
                    click(mc, inventorySlot(mc, 1), id == 3 ? 1 : 0, ClickType.PICKUP);
                    if (id == 1) click(mc, inventorySlot(mc, 4), 0, ClickType.PICKUP);
                    if (id == 4) {
                        click(mc, -999, 0, ClickType.QUICK_CRAFT);
                        click(mc, inventorySlot(mc, 4), 1, ClickType.QUICK_CRAFT);
                        click(mc, inventorySlot(mc, 5), 1, ClickType.QUICK_CRAFT);
                        click(mc, -999, 2, ClickType.QUICK_CRAFT);
                    }
                }
                mc.f_91080_.m_7379_();
                // Confirms the whole click-and-close sequence fell inside the 600 ms stall;
                // otherwise the scenario would not test delayed processing.
                require(!pending.isDone(), "Server stall ended before close");
                return true;
            });
            verifyClosed("delayedCloseScenario" + id);
        }

        // Closing must not erase a stack that exists only in the native inventory.
        resetAndOpen(true);
        steps.add(mc -> {
            mc.f_91080_.m_7379_();
            return true;
        });
        verifyClosed("unmappedInventoryClose");
        // After the close, slot 12 must still hold 7 of f_42418_ with GuiSyncSentinel set to
        // "preserve".
        steps.add(mc -> {
            require(mc.f_91074_.m_150109_().m_8020_(12).m_150930_(Items.f_42418_)
                    && mc.f_91074_.m_150109_().m_8020_(12).m_41613_() == 7
                    && "preserve".equals(mc.f_91074_.m_150109_().m_8020_(12)
                    .m_41783_().m_128461_("GuiSyncSentinel")),
                    "Close erased native-only inventory stack");
            proof.put("nativeOnlyStackPreserved", true);
            return true;
        });
    }

    /**
     * Sets done first, so later ticks are ignored even if writing the proof throws. On failure it
     * records the stage index and the throwable text before writing the JSON under the directory
     * from f_91069_.
     */
    private void finish(Minecraft mc, Throwable failure) {
        done = true;
        if (failure != null) {
            proof.put("status", "FAIL");
            proof.put("stage", stage);
            proof.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL_GUI_SYNC_SMOKE_FAIL", failure);
        }
        try {
            Path proofPath = mc.f_91069_.toPath().resolve("logs/mfcl/gui-sync-smoke.json");
            Files.createDirectories(proofPath.getParent());
            Files.writeString(proofPath, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        LogUtils.getLogger().info("MFCL_GUI_SYNC_SMOKE_DONE: {}", proof);
        // The level-related calls run only when f_91073_ is non-null, as it is after the level is
        // created in the first step.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91395_();
    }
}
