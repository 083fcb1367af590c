/*
 * Runs a scripted acceptance test of a legacy arcane workbench from the client tick, pacing itself
 * by frames. Each tick call first waits for any queued server task, then for twelve frames, then
 * performs one step of a stage machine. Setup on the server thread grants the recipe's research,
 * places the workbench, and fills the player's inventory with the ingredients and three wands.
 * Later stages click menu slots, screenshot the GUI, and compare the rendered cost with a cost
 * recomputed through reflection on both client and server. Findings go into the shared proof map,
 * and any failed check throws IllegalStateException.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyGuiGraphics;
import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.LegacyBlockEntity;
import github.com.gengyoubo.mfcl.content.LegacyDeviceMenu;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * tick runs on the client thread, while lambdas passed to server read and write pos,
 * expectedOutput, expectedWand, inputs and proof on the server thread. Their ordering holds only
 * because tick does nothing until pending completes.
 */
final class ArcaneWorkbenchHostAcceptance {
  private final ModernContentBridge content;
  private final Map<String, Object> proof;
  private final String world;
  /**
   * Grid indices (0–8) of the recipe's non-empty cells. setup also puts each ingredient into the
   * inventory slot with the same number, and stage 2 and warp phase 5 iterate this list.
   */
  private final List<Integer> inputs = new ArrayList<>();
  /**
   * Future of the last task queued by server. tick returns early until it completes, and join
   * rethrows any failure from the server thread there.
   */
  private CompletableFuture<?> pending;
  /**
   * Workbench position chosen in setup. Every open call and every server-side tile lookup uses it,
   * so setup must run first.
   */
  private BlockPos pos;
  /**
   * Server-side snapshots taken after the craft, later compared through same with client copies
   * and with the reloaded world.
   */
  private LegacyClientData.Stack expectedWand, expectedOutput;
  /**
   * Sub-steps 0–4 of stage 3, each followed by a frame reset and, where needed, a server task.
   */
  private int comparisonPhase;
  /**
   * Step index for warpChecks, advanced only at its tail, so an early return repeats the same step
   * on a later call.
   */
  private int warpPhase;
  private int stage;
  /**
   * Calls counted since the last step acted. It is reset to 0 whenever a step acts, so each step
   * waits for 12 calls.
   */
  private int frames;
  /**
   * Next position in inputs to move during stage 2.
   */
  private int input;

  ArcaneWorkbenchHostAcceptance(
      ModernContentBridge content, Map<String, Object> proof, String world) {
    this.content = content;
    this.proof = proof;
    this.world = world;
  }

  /**
   * Called once per frame and returns true only at stage 14. Each case either returns false to
   * retry the same stage later, or falls through to the tail, which logs and advances stage.
   * Exceptions from require or from join propagate to the caller.
   */
  boolean tick(Minecraft mc) throws Exception {
    if (pending != null) {
      if (!pending.isDone()) return false;
      // join rethrows here an exception thrown inside the server lambda, wrapped in a
      // CompletionException.
      pending.join();
      pending = null;
    }
    if (++frames < 12) return false;
    switch (stage) {
      // The stage advances immediately after queuing setup; the next call waits on pending before
      // stage 1 runs.
      case 0 -> server(mc, this::setup);
      case 1 -> {
        // Opens the workbench only once no screen is shown.
        if (mc.f_91080_ != null) return false;
        open(mc);
      }
      case 2 -> {
        if (!ready(mc)) return false;
        // Moves one ingredient per pass and then waits another 12 frames. For grid index 4 it
        // picks up menu slot 42 and drops it into slot 6.
        if (input < inputs.size()) {
          int i = inputs.get(input++);
          click(mc, 38 + i);
          click(mc, 2 + i);
          frames = 0;
          return false;
        }
        // Once all ingredients are placed, the GUI is captured without a wand and must show 20.
        // Then the stack at menu slot 11 is moved into wand slot 1.
        captureGui(mc, "withoutWand", 20);
        click(mc, 11);
        click(mc, 1);
      }
      case 3 -> {
        // With the 2000-entropy iron wand in place, the output must stay empty, the warning must
        // render, and the GUI must show 22. The server must report 2000 stored and 2200 required.
        if (comparisonPhase == 0) {
          require(
              ready(mc) && mc.f_91074_.f_36096_.m_38853_(0).m_7993_().m_41619_(),
              "Deconstruction table accepted an undercharged wand");
          require(
              insufficientVis(mc), "Undercharged deconstruction GUI omitted the vis warning");
          captureGui(mc, "iron20", 22);
          proof.put("deconstructionRejects20VisWithIronCaps", true);
          server(mc, player -> captureServer(player, "iron20", 2000, 2200, false));
          comparisonPhase = 1;
          frames = 0;
          return false;
        }
        // Swaps wands: takes the iron wand out of slot 1, returns it to 11, picks up the gold wand
        // from 13 and places it in 1.
        if (comparisonPhase == 1) {
          click(mc, 1);
          click(mc, 11);
          click(mc, 13);
          click(mc, 1);
          comparisonPhase = 2;
          frames = 0;
          return false;
        }
        // With the gold wand, the required amount falls to the stored 2000, so the output appears
        // and no warning renders.
        if (comparisonPhase == 2) {
          captureGui(mc, "gold20", 20);
          require(
              !insufficientVis(mc) && !mc.f_91074_.f_36096_.m_38853_(0).m_7993_().m_41619_(),
              "Gold-capped wand with 20 vis did not allow the recipe");
          server(mc, player -> captureServer(player, "gold20", 2000, 2000, true));
          comparisonPhase = 3;
          frames = 0;
          return false;
        }
        // Runs the warp and exhaustion sub-machine with the gold wand in place until it returns
        // true. After that, the gold wand goes back to 13 and the 2500 iron wand from 12 goes into
        // slot 1.
        if (comparisonPhase == 3) {
          if (!warpChecks(mc)) {
            frames = 0;
            return false;
          }
          click(mc, 1);
          click(mc, 13);
          click(mc, 12);
          click(mc, 1);
          comparisonPhase = 4;
          frames = 0;
          return false;
        }
        // Final comparison: 2500 stored against 2200 required, so crafting is allowed. The first
        // 11 slots are recorded from both sides, and the server output is saved as expectedOutput
        // for stage 5.
        captureGui(mc, "iron25", 22);
        require(
            !insufficientVis(mc),
            "Fully charged deconstruction GUI still reports insufficient vis");
        proof.put(
            "delayedArcaneClientSlots",
            mc.f_91074_.f_36096_.f_38839_.stream()
                .limit(11)
                .map(slot -> slot.m_7993_().toString())
                .toList());
        server(
            mc,
            player -> {
              captureServer(player, "iron25", 2500, 2200, true);
              LegacyDeviceMenu menu = (LegacyDeviceMenu) player.f_36096_;
              proof.put(
                  "delayedArcaneServerSlots",
                  menu.f_38839_.stream()
                      .limit(11)
                      .map(slot -> slot.m_7993_().toString())
                      .toList());
              require(
                  !menu.m_38853_(0).m_7993_().m_41619_(),
                  "Server lost arcane output between ticks");
              expectedOutput = content.containerStack(menu.m_38853_(0).m_7993_());
            });
      }
      // Clicking slot 0 picks up the output on the client; the next stage checks what ended up
      // carried.
      case 4 -> {
        require(
            ready(mc) && !mc.f_91074_.f_36096_.m_38853_(0).m_7993_().m_41619_(),
            "Delayed arcane slot packets produced no client output");
        click(mc, 0);
      }
      case 5 -> {
        // The carried stack must equal the server's output snapshot. On the server, all nine grid
        // cells must then be empty, and tile slot 10 must hold 300 entropy, which is 2500 minus a
        // single 2200 charge.
        require(
            same(expectedOutput, content.containerStack(mc.f_91074_.f_36096_.m_142621_())),
            "Native arcane output pickup failed");
        server(
            mc,
            player -> {
              LegacyBlockEntity tile =
                  (LegacyBlockEntity) player.m_284548_().m_7702_(pos);
              for (int i = 0; i < 9; i++)
                require(
                    content.services().inventories().get(tile.legacy(), i) == null,
                    "Native arcane ingredient not consumed");
              expectedWand = content.services().inventories().get(tile.legacy(), 10);
              require(
                  expectedWand != null && expectedWand.tag().contains("perditio:300"),
                  "Delayed deconstruction craft did not charge 22 entropy vis exactly once");
              proof.put("arcaneCraftThroughDelayedNativePackets", true);
              proof.put("deconstructionWandAfterCraft", expectedWand);
            });
      }
      // Closes the menu, and stage 7 reopens it once no screen remains, to check that the wand
      // stays in slot 1.
      case 6 -> mc.f_91080_.m_7379_();
      case 7 -> {
        if (mc.f_91080_ != null) return false;
        open(mc);
      }
      case 8 -> {
        if (!ready(mc)) return false;
        require(
            same(expectedWand, content.containerStack(mc.f_91074_.f_36096_.m_38853_(1).m_7993_())),
            "Reopening workbench lost wand");
        proof.put("arcaneWandSurvivesMenuReopen", true);
        // These calls end the session and set a TitleScreen; stage 9 waits until m_91092_ returns
        // null before reloading.
        mc.f_91073_.m_7462_();
        mc.m_91399_();
        mc.m_91152_(new TitleScreen());
      }
      case 9 -> {
        if (mc.m_91092_() != null) return false;
        // Reloads the saved world by its name, passing the current screen along.
        mc.m_231466_().m_233133_(mc.f_91080_, world);
      }
      case 10 -> {
        // Confirm the experimental-settings backup prompt shown when reloading the world
        if (mc.f_91080_ instanceof ConfirmScreen confirm
            && confirm.m_96636_().getString().equals(
                Component.m_237115_("selectWorld.backupQuestion.experimental").getString())) {
          // Only the first matching enabled button is pressed. Returning false keeps stage 10
          // running until a player exists with no screen open.
          for (var child : confirm.m_6702_())
            if (child instanceof Button button
                && button.f_93623_
                && button.m_6035_().equals(CommonComponents.f_130659_)) {
              button.m_5691_();
              return false;
            }
        }
        // A player with no screen open means the reload finished. The server then checks that the
        // saved tile still holds exactly expectedWand.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return false;
        server(
            mc,
            player -> {
              LegacyBlockEntity tile =
                  (LegacyBlockEntity) player.m_284548_().m_7702_(pos);
              require(
                  tile != null
                      && same(expectedWand, content.services().inventories().get(tile.legacy(), 10)),
                  "Saved workbench lost wand or vis after world reload");
              proof.put("arcaneWandSurvivesWorldReloadAndLogin", true);
            });
      }
      case 11 -> open(mc);
      case 12 -> {
        if (!ready(mc)) return false;
        require(
            same(expectedWand, content.containerStack(mc.f_91074_.f_36096_.m_38853_(1).m_7993_())),
            "Reloaded client wand slot differs from server");
        // Picks the wand up from slot 1; stage 13 compares the carried stack.
        click(mc, 1);
      }
      case 13 -> {
        require(
            same(expectedWand, content.containerStack(mc.f_91074_.f_36096_.m_142621_())),
            "Saved wand cannot be retrieved");
        proof.put("arcaneSavedWandRetrievableWithVisIntact", true);
        mc.f_91080_.m_7379_();
      }
      case 14 -> {
        return true;
      }
    }
    LogUtils.getLogger().info("MFCL_ARCANE_STAGE {}", stage);
    stage++;
    frames = 0;
    return false;
  }

  /**
   * True only when the current screen is a LegacyDeviceScreen whose menu reports received
   * contents; any other screen, including none, gives false.
   */
  private boolean ready(Minecraft mc) {
    return mc.f_91080_ instanceof LegacyDeviceScreen s
        && s.m_6262_().receivedContents();
  }

  /**
   * Scans the draw commands recorded for the current screen for a text command exactly equal to
   * the warning; partial or reworded text does not count.
   */
  private boolean insufficientVis(Minecraft mc) {
    return ClientContainerBridge.active().commands(mc.f_91080_).stream()
        .anyMatch(
            command ->
                command instanceof LegacyGuiGraphics.Text text
                    && text.text().equals("Insufficient vis"));
  }

  private void captureGui(Minecraft mc, String label, int expectedCost) throws Exception {
    captureGui(mc, label, expectedCost, true);
  }

  /**
   * Stores the distinct rendered texts, expected cost, warning state and wand in proof under
   * deconstructionGui_ plus the label, and writes a screenshot. When verify is set, the cost must
   * appear as a whole text, so 22 would not match 220.
   */
  private void captureGui(Minecraft mc, String label, int expectedCost, boolean verify)
      throws Exception {
    List<String> texts =
        ClientContainerBridge.active().commands(mc.f_91080_).stream()
            .filter(c -> c instanceof LegacyGuiGraphics.Text)
            .map(c -> ((LegacyGuiGraphics.Text) c).text())
            .distinct()
            .toList();
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    result.put("renderedText", texts);
    result.put("expectedDisplayedCost", expectedCost);
    result.put("insufficientVis", insufficientVis(mc));
    result.put(
        "nativeWand",
        content.containerStack(mc.f_91074_.f_36096_.m_38853_(1).m_7993_()));
    // Reads private fields of the original GUI by reflection to reach its tile and inventory, so
    // the client-side cost can be recomputed. A missing field throws NoSuchFieldException.
    Object gui = ((LegacyDeviceScreen) mc.f_91080_).originalGui();
    var tileField = gui.getClass().getDeclaredField("tileEntity");
    tileField.setAccessible(true);
    Object tile = tileField.get(gui);
    var ipField = gui.getClass().getDeclaredField("ip");
    ipField.setAccessible(true);
    Object inventory = ipField.get(gui);
    Object actor = inventory.getClass().getField("field_70458_d").get(inventory);
    result.put("originalGuiWand", content.services().inventories().get(tile, 10));
    // cost reads tile slot 10, so it is computed only when a wand is there.
    if (content.services().inventories().get(tile, 10) != null)
      result.put("originalClientCost", cost(tile, actor));
    Path path =
        mc.f_91069_.toPath().resolve("screenshots/arcane-deconstructor-" + label + ".png");
    Files.createDirectories(path.getParent());
    // The captured image holds native memory; the try block closes it after writing.
    try (NativeImage screenshot = Screenshot.m_92279_(mc.m_91385_())) {
      screenshot.m_85066_(path);
    }
    result.put("screenshot", path.toAbsolutePath().toString());
    proof.put("deconstructionGui_" + label, result);
    if (verify)
      require(
          texts.contains(Integer.toString(expectedCost)),
          "Deconstruction GUI did not render cost " + expectedCost + " for " + label + ": " + texts);
  }

  /**
   * Each call acts on one warpPhase and returns false, except phase 18, which returns true. Each
   * effect change on the server is its own phase, so the observation that follows runs only after
   * that task is joined and more frames have passed.
   */
  private boolean warpChecks(Minecraft mc) throws Exception {
    switch (warpPhase) {
      // Sets the player's warp values by reflection on the legacy knowledge object, keyed by
      // player name. Phase 1 then expects the cost unchanged: 20 displayed and 2000 required.
      case 0 -> server(
          mc,
          player ->
              content.withApiPlayer(
                  player,
                  actor -> {
                    try {
                      ClassLoader loader = content.services().loader();
                      Object proxy =
                          loader.loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
                      Object knowledge = proxy.getClass().getMethod("getPlayerKnowledge").invoke(proxy);
                      String name = LegacyObjects.playerName(actor);
                      for (var entry :
                          Map.of(
                                  "WarpPerm", 30,
                                  "WarpSticky", 30,
                                  "WarpTemp", 10,
                                  "WarpCounter", 10_000)
                              .entrySet())
                        knowledge
                            .getClass()
                            .getMethod("set" + entry.getKey(), String.class, int.class)
                            .invoke(knowledge, name, entry.getValue());
                      proof.put("deconstructionWarpValues", List.of(30, 30, 10));
                      return null;
                    } catch (Exception error) {
                      throw new IllegalStateException(error);
                    }
                  }));
      case 1 ->
          observeWarpCost(mc, "gold20_highWarp", 20, 2000, true);
      // Adds exhaustion at amplifier 0 for 600 ticks. Phase 3 expects 22 and 2200, so the 2000-vis
      // gold wand can no longer craft.
      case 2 -> server(
          mc,
          player ->
              player.m_7292_(
                  new MobEffectInstance(
                      Objects.requireNonNull(content.potions().effect("thaumcraft:visexhaust")),
                      600,
                      0)));
      case 3 ->
          observeWarpCost(mc, "gold20_visExhaustI", 22, 2200, false);
      // Tries to take the output while exhausted. Phase 5 requires that nothing is carried and
      // that every ingredient is still in the tile.
      case 4 -> click(mc, 0);
      case 5 -> {
        require(
            mc.f_91074_.f_36096_.m_142621_().m_41619_(),
            "Vis exhaustion allowed undercharged output pickup");
        server(
            mc,
            player -> {
              Object tile = ((LegacyBlockEntity) player.m_284548_().m_7702_(pos)).legacy();
              for (int slot : inputs)
                require(
                    content.services().inventories().get(tile, slot) != null,
                    "Rejected exhausted craft consumed an ingredient");
            });
      }
      // Closes and reopens the menu; phase 8 expects the same 22 cost, so the effect still applies
      // after reopening.
      case 6 -> mc.f_91080_.m_7379_();
      case 7 -> {
        if (mc.f_91080_ != null) return false;
        open(mc);
      }
      case 8 -> {
        if (!ready(mc)) return false;
        observeWarpCost(mc, "gold20_visExhaustI_reopened", 22, 2200, false);
      }
      // Replaces plain exhaustion with the infectious effect at amplifier 3. Phase 10 expects 28
      // and 2800, and phase 12 still expects 28 after plain exhaustion at amplifier 1 is added.
      case 9 -> server(
          mc,
          player -> {
            player.m_21195_(content.potions().effect("thaumcraft:visexhaust"));
            player.m_7292_(
                new MobEffectInstance(
                    Objects.requireNonNull(content.potions().effect("thaumcraft:infvisexhaust")),
                    600,
                    3));
          });
      case 10 ->
          observeWarpCost(mc, "gold20_infectiousIV", 28, 2800, false);
      case 11 -> server(
          mc,
          player ->
              player.m_7292_(
                  new MobEffectInstance(
                      Objects.requireNonNull(content.potions().effect("thaumcraft:visexhaust")),
                      600,
                      1)));
      case 12 ->
          observeWarpCost(mc, "gold20_bothExhaustions", 28, 2800, false);
      // Clears the player's effects through the LivingEntity method reference; phase 14 expects 20
      // and 2000 again.
      case 13 -> server(mc, LivingEntity::m_21219_);
      case 14 ->
          observeWarpCost(mc, "gold20_effectsRemoved", 20, 2000, true);
      // A 35-tick exhaustion: phase 16 sees 22, and phase 17 keeps returning false until the
      // client no longer reports the effect, then expects 20.
      case 15 -> server(
          mc,
          player ->
              player.m_7292_(
                  new MobEffectInstance(
                      Objects.requireNonNull(content.potions().effect("thaumcraft:visexhaust")),
                      35,
                      0)));
      case 16 ->
          observeWarpCost(mc, "gold20_shortExhaustI", 22, 2200, false);
      case 17 -> {
        if (mc.f_91074_.m_21023_(content.potions().effect("thaumcraft:visexhaust"))) return false;
        observeWarpCost(mc, "gold20_exhaustionExpired", 20, 2000, true);
      }
      case 18 -> {
        proof.put("arcaneWarpEffectsDisplayAndServerCostStaySynchronized", true);
        return true;
      }
    }
    LogUtils.getLogger().info("MFCL_ARCANE_WARP_STAGE {}", warpPhase);
    warpPhase++;
    return false;
  }

  /**
   * Captures the GUI without verifying and snapshots its texts on the client thread. It then
   * queues the server check: stored 2000 from the gold wand, the given required amount, the output
   * gate, and the displayed number among the captured texts. Failures surface when tick joins
   * pending.
   */
  private void observeWarpCost(
      Minecraft mc, String label, int displayed, int required, boolean output)
      throws Exception {
    captureGui(mc, label, displayed, false);
    List<String> texts =
        ClientContainerBridge.active().commands(mc.f_91080_).stream()
            .filter(c -> c instanceof LegacyGuiGraphics.Text)
            .map(c -> ((LegacyGuiGraphics.Text) c).text())
            .toList();
    server(
        mc,
        player -> {
          captureServer(player, label, 2000, required, output);
          require(
              texts.contains(Integer.toString(displayed)),
              "Warp GUI cost differs for " + label + ": " + texts);
        });
  }

  /**
   * Recomputes the cost on the server inside the legacy item context, with the player's world
   * bound. It adds whether menu slot 0 holds output and stores the result under
   * deconstructionServer_ plus the label. equals boxes stored and required, so the values are
   * compared as Integers.
   */
  private void captureServer(
      ServerPlayer player, String label, int stored, int required, boolean canCraft)
      throws Exception {
    Object tile = ((LegacyBlockEntity) player.m_284548_().m_7702_(pos)).legacy();
    LegacyDeviceMenu menu = (LegacyDeviceMenu) player.f_36096_;
    Map<String, Object> result =
        content
            .services()
            .items()
            .inLegacy(
                () -> {
                  try (var ignored =
                      content
                          .services()
                          .playerState()
                          .enter(content.services().worlds().bound(player.m_284548_()))) {
                    return cost(tile, menu.originalPlayer());
                  }
                });
    result.put("outputAvailable", !menu.m_38853_(0).m_7993_().m_41619_());
    proof.put("deconstructionServer_" + label, result);
    require(
        result.get("storedRawVis").equals(stored)
            && result.get("requiredRawVis").equals(required),
        "Server vis cost differs for " + label + ": " + result);
    // The output being present must equal canCraft; the negation binds before ==.
    require(
        !menu.m_38853_(0).m_7993_().m_41619_() == canCraft,
        "Server output gate differs for " + label);
  }

  /**
   * Works on classes loaded through the services class loader. It reads the stack in tile slot 10,
   * asks the crafting manager for the aspects of the recipe matching tile and actor, and gets the
   * entropy amount and the wand's consumption modifier. For example, base 20 with modifier 1.0
   * gives a displayed 20.0 and a required (int)(20 × 100 × 1.0) = 2000.
   */
  private Map<String, Object> cost(Object tile, Object actor) throws Exception {
    LegacyServices services = content.services();
    return services
        .items()
        .inLegacy(
            () -> {
              ClassLoader loader = services.loader();
              Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
              Class<?> aspectType = loader.loadClass("thaumcraft.api.aspects.Aspect");
              Object entropy =
                  aspectType.getMethod("getAspect", String.class).invoke(null, "perditio");
              Object stack = tile.getClass().getMethod("func_70301_a", int.class).invoke(tile, 10);
              Object wand = stackType.getMethod("func_77973_b").invoke(stack);
              Object aspects =
                  loader
                      .loadClass("thaumcraft.common.lib.crafting.ThaumcraftCraftingManager")
                      .getMethod(
                          "findMatchingArcaneRecipeAspects",
                          loader.loadClass("net.minecraft.inventory.IInventory"),
                          loader.loadClass("net.minecraft.entity.player.EntityPlayer"))
                      .invoke(null, tile, actor);
              int base =
                  (Integer)
                      aspects
                          .getClass()
                          .getMethod("getAmount", aspectType)
                          .invoke(aspects, entropy);
              float modifier =
                  (Float)
                      wand
                          .getClass()
                          .getMethod(
                              "getConsumptionModifier",
                              stackType,
                              loader.loadClass("net.minecraft.entity.player.EntityPlayer"),
                              aspectType,
                              boolean.class)
                          .invoke(wand, stack, actor, entropy, true);
              LinkedHashMap<String, Object> result = new LinkedHashMap<>();
              result.put("baseCost", base);
              result.put("modifier", modifier);
              result.put("displayedCost", base * modifier);
              result.put(
                  "storedRawVis",
                  wand.getClass().getMethod("getVis", stackType, aspectType).invoke(wand, stack, entropy));
              // The cast truncates the float product toward zero rather than rounding it.
              result.put("requiredRawVis", (int) (base * 100 * modifier));
              return result;
            });
  }

  /**
   * Sends a PICKUP click with button 0 on the given slot index of the open menu, using that menu's
   * id field.
   */
  private void click(Minecraft mc, int slot) {
    mc.f_91072_.m_171799_(
        mc.f_91074_.f_36096_.f_38840_, slot, 0, ClickType.PICKUP, mc.f_91074_);
  }

  /**
   * Uses the main hand on the top face of pos, aimed at its centre; the later stages expect this
   * to open the workbench menu.
   */
  private void open(Minecraft mc) {
    mc.f_91072_.m_233732_(
        mc.f_91074_,
        InteractionHand.MAIN_HAND,
        new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
  }

  /**
   * Queues action on the integrated server and keeps the future in pending. The action receives
   * the first player in the server's player list. Checked exceptions are wrapped so the future
   * fails and tick rethrows the failure.
   */
  private void server(Minecraft mc, Checked action) {
    pending =
        mc.m_91092_()
            .m_18707_(
                () -> {
                  try {
                    action.run(mc.m_91092_().m_6846_().m_11314_().get(0));
                  } catch (Exception error) {
                    throw new IllegalStateException(error);
                  }
                });
  }

  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalStateException(message);
  }

  /**
   * Null-safe comparison: two nulls are equal and one null is not; otherwise key, metadata, count
   * and tag must all match.
   */
  private static boolean same(LegacyClientData.Stack a, LegacyClientData.Stack b) {
    return a == null || b == null
        ? a == b
        : a.key().equals(b.key())
            && a.metadata() == b.metadata()
            && a.count() == b.count()
            && a.tag().equals(b.tag());
  }

  /**
   * Runs on the server thread. It finds the first ShapedArcaneRecipe whose research is
   * DECONSTRUCTOR, or throws if there is none, and grants that research before placing anything.
   */
  private void setup(ServerPlayer player) throws Exception {
    player.m_6915_();
    player.m_150109_().m_6211_();
    player.m_150109_().f_35977_ = 8;
    LegacyServices services = content.services();
    ClassLoader loader = services.loader();
    var recipe =
        services.items().inLegacy(() -> {
          for (Object candidate : (List<?>)
              loader.loadClass("thaumcraft.api.ThaumcraftApi").getMethod("getCraftingRecipes").invoke(null))
            if (candidate.getClass().getSimpleName().equals("ShapedArcaneRecipe")
                && candidate.getClass().getMethod("getResearch").invoke(candidate).equals("DECONSTRUCTOR")) return candidate;
          throw new IllegalStateException("DECONSTRUCTOR arcane fixture missing");
        });
    content.withApiPlayer(player,
        actor -> {
          try {
            Object proxy = loader.loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
            Object knowledge = loader.loadClass("thaumcraft.common.CommonProxy").getField("playerKnowledge").get(proxy);
            var completed = (Map<String, ArrayList<String>>) knowledge.getClass().getField("researchCompleted").get(knowledge);
            // Research lists are keyed by the player's name. computeIfAbsent creates an empty
            // list, and the contains check avoids a duplicate entry.
            var learned = completed.computeIfAbsent(player.m_7755_().getString(), name -> new ArrayList<>());
            if (!learned.contains("DECONSTRUCTOR")) learned.add("DECONSTRUCTOR");
            services.playerState().synchronize(actor);
            return null;
          } catch (Exception error) {
            throw new IllegalStateException(error);
          }
        });
    // The workbench sits at an offset of 2 from the player's block position.
    pos = player.m_20183_().m_122030_(2);
    player.m_284548_().m_46597_(pos,
        content.modernBlock(new HostWorldAccess.Block("Thaumcraft:blockTable", 15)));
    Object[] values = (Object[]) recipe.getClass().getMethod("getInput").invoke(recipe);
    int width = recipe.getClass().getField("width").getInt(recipe);
    // Converts the flat recipe input to 3-wide grid indices: with width 2, index 3 maps to 3 / 2 ×
    // 3 + 3 % 2 = 4. List inputs take their first choice, null cells are skipped, and a metadata
    // of 32767 is written as 0.
    for (int i = 0; i < values.length; i++) {
      Object value = values[i];
      if (value instanceof List<?> choices) value = choices.get(0);
      if (value == null) continue;
      LegacyClientData.Stack stack = services.items().snapshot(value);
      int grid = i / width * 3 + i % width;
      inputs.add(grid);
      player.m_150109_().m_6836_(grid,
          content.gameplayStack(new LegacyClientData.Stack(stack.key(),
              stack.metadata() == 32767 ? 0 : stack.metadata(), 1, "", stack.tag())));
    }
    Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
    Class<?> aspectType = loader.loadClass("thaumcraft.api.aspects.Aspect");
    // One legacy wand object is reused. With 2500 in each of the six aspects it is snapshotted
    // into slot 10, then entropy is lowered to 2000 and it is snapshotted into slot 9, so this
    // order decides which slot holds which charge.
    Object wand = services.items().materialize(new LegacyClientData.Stack("Thaumcraft:WandCasting", 0, 1, "", "{rod:\"wood\",cap:\"iron\"}"));
    Object item = stackType.getMethod("func_77973_b").invoke(wand);
    for (String tag : List.of("aer", "ignis", "aqua", "terra", "ordo", "perditio"))
      item.getClass().getMethod("storeVis", stackType, aspectType, int.class)
          .invoke(item, wand, aspectType.getMethod("getAspect", String.class).invoke(null, tag), 2500);
    player.m_150109_().m_6836_(10, content.gameplayStack(services.items().snapshot(wand)));
    item.getClass().getMethod("storeVis", stackType, aspectType, int.class)
        .invoke(item, wand, aspectType.getMethod("getAspect", String.class).invoke(null, "perditio"), 2000);
    player.m_150109_().m_6836_(9, content.gameplayStack(services.items().snapshot(wand)));
    // The gold-capped wand with 2000 entropy goes to slot 11; the stage 3 swaps reach it at menu
    // slot 13.
    Object gold = services.items().materialize(new LegacyClientData.Stack("Thaumcraft:WandCasting", 0, 1, "", "{rod:\"wood\",cap:\"gold\",perditio:2000}"));
    player.m_150109_().m_6836_(11, content.gameplayStack(services.items().snapshot(gold)));
    player.f_36095_.m_38946_();
  }

  /**
   * A server action that may throw checked exceptions; server wraps them in IllegalStateException.
   */
  @FunctionalInterface private interface Checked { void run(ServerPlayer player) throws Exception; }
}
