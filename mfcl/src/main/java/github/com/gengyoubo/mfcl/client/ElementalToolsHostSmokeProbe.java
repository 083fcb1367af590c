/*
 * Runs a scripted end-to-end check of three elemental tools inside a live client and writes the
 * outcome as JSON before shutting the game down. install builds one probe and hooks its tick
 * method and a block-use counter onto the Forge event bus. The stages create a fresh world and run
 * server-side audits of the sword and axe plus a direct pickaxe scan. They then repeat the scan
 * and the sword lift through client input and compare both sides. Server work is sent as tasks
 * whose future is kept in pending, and the next stage waits for it; failures caught in tick end in
 * finish with status FAIL.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.lwjgl.glfw.GLFW;

/**
 * Client smoke test for the elemental sword, axe and pickaxe: lift, entity
 * repulsion and attraction, durability and the original Thaumcraft prospecting scan.
 */
final class ElementalToolsHostSmokeProbe {

    private final ModernContentBridge content;
    /**
     * Insertion-ordered evidence map that becomes the JSON report, so entries appear in the order
     * the stages record them.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Five-minute limit counted from construction, not from world load; tick throws once it
     * passes, naming the current stage.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);

    /**
     * Future of the last task sent to the server; while it is set and unfinished, tick does
     * nothing.
     */
    private CompletableFuture<?> pending;
    private BlockPos origin;
    private BlockPos ore;
    /**
     * 99 marks the probe as finished, so later ticks return at once.
     */
    private int stage;
    /**
     * Ticks since the stage last advanced; each stage needs at least 15 before it runs.
     */
    private int frames;
    /**
     * Recorded when held sword use starts in stage 5 and read in stage 6 on the client and inside
     * the server task.
     */
    private int heldFromTick;
    private double heldFromY;
    /**
     * Atomic because the RightClickBlock listener increments it while the stage 3 server task
     * reads it.
     */
    private final AtomicInteger blockUses = new AtomicInteger();

    private ElementalToolsHostSmokeProbe(ModernContentBridge content) { this.content = content; }

    static void install(ModernContentBridge content) {
        ElementalToolsHostSmokeProbe probe = new ElementalToolsHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener(probe::tick);
        // Counts only events whose level has f_46443_ false; the total appears in the stage 3
        // diagnostics.
        MinecraftForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock event) -> {
            if (!event.getLevel().f_46443_) probe.blockUses.incrementAndGet();
        });
    }

    /**
     * Throws IllegalStateException with the message; tick's catch turns it into a FAIL report.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    private void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so stage logic runs once per client tick.
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (System.nanoTime() > deadline) throw new IllegalStateException("Elemental tools probe timed out at " + stage);
            if (pending != null) {
                if (!pending.isDone()) return;
                // join rethrows a server task failure wrapped in CompletionException, which
                // reaches the catch below, so a failed server check stops the run before the stage
                // advances.
                pending.join();
                pending = null;
            }
            // frames keeps counting while a stage returns early, so once 15 ticks have passed a
            // waiting stage is retried every tick until its conditions hold.
            if (++frames < 15) return;

            if (stage == 0) {
                // Waits for the title screen with m_91265_ null, then hides the window and creates
                // a survival, peaceful world with seed 42; the timestamp gives each run its own
                // save folder.
                if (!(mc.f_91080_ instanceof TitleScreen) || mc.m_91265_() != null) return;
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(2);
                mc.m_231466_().m_233157_("mfcl-elemental-" + System.currentTimeMillis(),
                        new LevelSettings("MFCL elemental tools", GameType.SURVIVAL, false,
                                Difficulty.PEACEFUL, true, new GameRules(),
                                WorldDataConfiguration.f_244649_),
                        new WorldOptions(42L, false, false),
                        access -> access.m_175515_(net.minecraft.core.registries.Registries.f_256729_)
                                .m_246971_(net.minecraft.world.level.levelgen.presets.WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
            } else if (stage == 1) {
                // Once a local player exists and no screen is open, audit and prepareScan run back
                // to back on the server thread, with checked exceptions wrapped so the future
                // completes exceptionally.
                if (mc.f_91074_ == null || mc.f_91080_ != null) return;
                pending = mc.m_91092_().m_18707_(() -> {
                    try {
                        audit(player(mc));
                        prepareScan(player(mc));
                    } catch (Exception exception) { throw new IllegalStateException(exception); }
                });
            } else if (stage == 2) {
                // Waits until the block placed at ore by prepareScan has reached the client and
                // the client main hand holds the pickaxe, so the client-side use hits the prepared
                // layout.
                if (!mc.f_91073_.m_8055_(ore).m_60713_(net.minecraft.world.level.block.Blocks.f_50089_)
                        || !mc.f_91074_.m_21205_().m_150930_(
                                content.items().get("Thaumcraft:ItemPickaxeElemental"))) return;
                // Same hit as in prepareScan: the NORTH face of origin, with the point shifted
                // -0.5 on z; this time the use goes through the client.
                BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(origin).m_82520_(0, 0, -.5),
                        Direction.NORTH, origin, false);
                mc.f_91072_.m_233732_(mc.f_91074_, InteractionHand.MAIN_HAND, hit);
            } else if (stage == 3) {
                // The server task then expects damage 5, which is one prospecting cost, because
                // prepareScan reset the damage to 0 after its own use.
                verifyScan(mc);
                pending = mc.m_91092_().m_18707_(() -> {
                    ServerPlayer serverPlayer = player(mc);
                    int damage = serverPlayer.m_21205_().m_41773_();
                    proof.put("prospectingServerWear", damage);
                    // Diagnostics are stored before the check, so they reach the report even when
                    // the wear check fails.
                    proof.put("scanPacketDiagnostics", Map.of("serverBlockUses", blockUses.get(),
                            "serverPosition", serverPlayer.m_20182_().toString(),
                            "canReach", serverPlayer.canReach(origin, 1.5),
                            "mayInteract", serverPlayer.m_9236_().m_7966_(serverPlayer, origin)));
                    check(damage == 5, "Prospecting must cost five durability exactly once: damage=" + damage);
                });
            } else if (stage == 4) {
                net.minecraft.client.player.LocalPlayer player = mc.f_91074_;
                // Repeats the sword lift on the client with motion zeroed and use started; one use
                // tick with remaining count 72000 - 1 must leave vertical velocity at 0.08 within
                // 0.00001.
                player.m_21008_(InteractionHand.MAIN_HAND, content.stack("Thaumcraft:ItemSwordElemental", 0, 1, ""));
                player.m_20334_(0, 0, 0);
                player.m_21205_().m_41682_(mc.f_91073_, player, InteractionHand.MAIN_HAND);
                ItemStack stack = player.m_21205_();
                stack.m_41720_().m_5929_(mc.f_91073_, player, stack, 72000 - 1);
                check(Math.abs(player.m_20184_().f_82480_ - .08) < .00001,
                        "Client sword lift was discarded: " + player.m_20184_());
                player.m_21253_();
                proof.put("swordClientLift", true);
                // On the server, a fresh sword is handed over and stone is set at (0, 5, 0); the
                // player is moved to (0.5, 6, 0.5), which stands on that block, ready for real
                // held input in stage 5.
                pending = mc.m_91092_().m_18707_(() -> {
                    ServerPlayer serverPlayer = player(mc);
                    hold(serverPlayer, "Thaumcraft:ItemSwordElemental");
                    serverPlayer.m_284548_().m_46597_(new BlockPos(0, 5, 0),
                            net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
                    serverPlayer.f_8906_.m_9774_(.5, 6, .5, 0, -60);
                    serverPlayer.f_36095_.m_38946_();
                });
            } else if (stage == 5) {
                // Waits until the sword reaches the client hand and the client height is within
                // 0.1 of 6 before recording the start and pressing the key.
                if (!mc.f_91074_.m_21205_().m_150930_(
                        content.items().get("Thaumcraft:ItemSwordElemental"))
                        || Math.abs(mc.f_91074_.m_20186_() - 6) > .1) return;
                heldFromTick = mc.f_91074_.f_19797_;
                heldFromY = mc.f_91074_.m_20186_();
                mc.f_91066_.f_92095_.m_7249_(true);
                mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
            } else if (stage == 6) {
                // After 30 client ticks of holding, the client must still be using and more than
                // 0.2 above the start; starting at 6.0, for example, Y must exceed 6.2. The server
                // task checks the same plus wear above 0.
                if (mc.f_91074_.f_19797_ - heldFromTick < 30) return;
                check(mc.f_91074_.m_6117_() && mc.f_91074_.m_20186_() > heldFromY + .2,
                        "Natural held-use ticks did not lift the client: " + mc.f_91074_.m_20186_());
                pending = mc.m_91092_().m_18707_(() -> {
                    ServerPlayer serverPlayer = player(mc);
                    check(serverPlayer.m_6117_() && serverPlayer.m_20186_() > heldFromY + .2
                            && serverPlayer.m_21205_().m_41773_() > 0,
                            "Natural held-use ticks did not retain server lift/wear");
                    proof.put("naturalClientAndServerHeldTicks", Map.of("serverY", serverPlayer.m_20186_(),
                            "startingY", heldFromY, "damage", serverPlayer.m_21205_().m_41773_()));
                });
                // Key and use are released after the task is submitted; the task runs on the
                // server on its own schedule.
                mc.f_91066_.f_92095_.m_7249_(false);
                mc.f_91072_.m_105277_(mc.f_91074_);
            } else if (stage == 7) {
                // Returns before ++stage because finish has already set stage to 99.
                proof.put("status", "PASS");
                finish(mc);
                return;
            }
            ++stage;
            frames = 0;
        } catch (Throwable failure) {
            LogUtils.getLogger().error("MFCL elemental tools acceptance failed", failure);
            proof.put("status", "FAIL");
            proof.put("failure", failure.toString());
            try { finish(mc); } catch (Exception ex) { throw new IllegalStateException(ex); }
        }
    }

    /**
     * Takes the first entry of the server player list as the probe's player; an empty list makes
     * get(0) throw.
     */
    private ServerPlayer player(Minecraft mc) {
        return mc.m_91092_().m_6846_().m_11314_().get(0);
    }

    /**
     * Resets the player to a known state before each tool test: use stopped, a fresh one-item
     * stack of the key in the main hand, motion zeroed and f_19789_ cleared, so later checks
     * measure only the new use.
     */
    private void hold(ServerPlayer player, String key) {
        player.m_21253_();
        player.m_150109_().f_35977_ = 0;
        player.m_21008_(InteractionHand.MAIN_HAND, content.stack(key, 0, 1, ""));
        player.m_20334_(0, 0, 0);
        player.f_19789_ = 0;
    }

    /**
     * Calls the item's per-tick use hook with a remaining count of m_41779_ minus elapsed; if
     * m_41779_ returns 72000, elapsed 20 passes 71980.
     */
    private void using(ServerPlayer player, int elapsed) {
        ItemStack stack = player.m_21205_();
        stack.m_41720_().m_5929_(player.m_9236_(), player, stack, stack.m_41779_() - elapsed);
    }

    /**
     * Spawns a still stack of three items offset by x and z and raised 0.5, so the tools' push or
     * pull shows up as velocity along x.
     */
    private ItemEntity drop(ServerPlayer player, double x, double z) {
        ItemEntity item = new ItemEntity(player.m_9236_(),
                player.m_20185_() + x, player.m_20186_() + .5, player.m_20189_() + z,
                new ItemStack(Items.f_42398_, 3));
        item.m_20334_(0, 0, 0);
        item.m_20242_(true);
        item.m_32010_(100);
        player.m_284548_().m_7967_(item);
        return item;
    }

    /**
     * Server-side sword and axe audit on the first world tick: clears inventory and the two
     * ability flags, places the player at (0.5, 5, 0.5), then starts each tool through the game
     * mode's use path and drives ticks by hand with using.
     */
    private void audit(ServerPlayer player) throws Exception {
        player.m_150109_().m_6211_();
        player.m_150110_().f_35937_ = false;
        player.m_150110_().f_35935_ = false;
        player.m_6021_(.5, 5, .5);
        player.m_6853_(true);
        hold(player, "Thaumcraft:ItemSwordElemental");
        // Dropped 1.5 blocks along +x, so repulsion must show as positive x velocity.
        ItemEntity pushed = drop(player, 1.5, 0);
        player.f_8941_.m_6261_(player, player.m_9236_(),
                player.m_21205_(), InteractionHand.MAIN_HAND);
        check(player.m_6117_(), "Sword did not start native use");
        using(player, 1);
        check(Math.abs(player.m_20184_().f_82480_ - .08) < .00001,
                "Server sword lift was discarded: " + player.m_20184_());
        check(pushed.m_20184_().f_82479_ > 0, "Sword did not push the real dropped entity");
        proof.put("swordServerLiftAndEntityRepulsion", Map.of(
                "lift", player.m_20184_().f_82480_,
                "pushX", pushed.m_20184_().f_82479_));

        // Looks up the private connection field by the name given and makes it accessible; it is
        // set to 79, and an END player tick event must bring it back to 0.
        Field floating = ObfuscationReflectionHelper.findField(
                ServerGamePacketListenerImpl.class, "f_9737_");
        floating.setInt(player.f_8906_, 79);
        MinecraftForge.EVENT_BUS.post(
                new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        check(floating.getInt(player.f_8906_) == 0,
                "Sword reset only the old connection's floating counter");
        proof.put("swordResetsRealServerFloatingCounter", true);

        // Falling at -0.24 with f_19789_ at 6, one use tick must halve the speed to -0.12 and
        // lower f_19789_ to 5.
        player.m_20334_(0, -.24, 0);
        player.f_19789_ = 6;
        using(player, 2);
        check(Math.abs(player.m_20184_().f_82480_ + .12F) < .00001
                && Math.abs(player.f_19789_ - 5) < .00001, "Original sword fall reduction missing");
        using(player, 20);
        check(player.m_21205_().m_41773_() > 0, "Sword use did not retain durability cost");
        proof.put("swordFallReductionAndWear", true);
        pushed.m_146870_();

        hold(player, "Thaumcraft:ItemAxeElemental");
        // Dropped 5 blocks along +x, so attraction must show as negative x velocity of at most
        // 0.35 in size, with 0.00001 of slack.
        ItemEntity pulled = drop(player, 5, 0);
        player.f_8941_.m_6261_(player, player.m_9236_(),
                player.m_21205_(), InteractionHand.MAIN_HAND);
        check(player.m_6117_(), "Axe did not start native use");
        using(player, 1);
        check(pulled.m_20184_().f_82479_ < 0, "Axe attraction did not reach real item entity");
        check(Math.abs(pulled.m_20184_().f_82479_) <= .35001,
                "Original axe speed cap was lost");
        proof.put("axeAuthoritativeDropAttraction", Map.of(
                "velocityX", pulled.m_20184_().f_82479_,
                "stackCount", pulled.m_32055_().m_41613_()));
        // After release, velocity is zeroed and the player ticked once; any new motion would mean
        // the axe still pulls.
        player.m_21253_();
        pulled.m_20334_(0, 0, 0);
        player.m_8119_();
        check(pulled.m_20184_().m_82556_() == 0, "Released axe kept pulling");
        check(pulled.m_32055_().m_41613_() == 3, "Attraction changed item count");
        pulled.m_146870_();
        proof.put("axeReleaseAndStackConservation", true);
    }

    /**
     * Builds the scan layout: stone under the player at y 4, stone at origin (0, 5, 3) and the ore
     * block at ore; it then uses the pickaxe on the server directly and expects exactly 5 damage.
     */
    private void prepareScan(ServerPlayer player) {
        hold(player, "Thaumcraft:ItemPickaxeElemental");
        origin = new BlockPos(0, 5, 3);
        ore = origin.m_122030_(2);
        player.m_284548_().m_46597_(new BlockPos(0, 4, 0),
                net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
        player.m_284548_().m_46597_(origin,
                net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
        player.m_284548_().m_46597_(ore,
                net.minecraft.world.level.block.Blocks.f_50089_.m_49966_());
        player.f_8906_.m_9774_(.5, 5, .5, 0, 0);
        player.f_36095_.m_38946_();
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(origin).m_82520_(0, 0, -.5),
                Direction.NORTH, origin, false);
        player.f_8941_.m_7179_(player, player.m_9236_(), player.m_21205_(),
                InteractionHand.MAIN_HAND, hit);
        int damage = player.m_21205_().m_41773_();
        proof.put("directNativeProspectingWear", damage);
        check(damage == 5, "Native server prospecting cost mismatch: " + damage);
        // Damage is reset to 0 so the stage 3 check measures only the client-driven use.
        player.m_21205_().m_41721_(0);
        player.f_36095_.m_38946_();
    }

    private void verifyScan(Minecraft mc) throws Exception {
        LegacyServices services = content.services();
        // Runs inside the legacy context and returns the scan expiry, a millisecond timestamp
        // because it is compared with currentTimeMillis.
        long end = services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Object tc = loader.loadClass("thaumcraft.common.Thaumcraft").getField("instance").get(null);
            Object renderer = tc.getClass().getField("renderEventHandler").get(tc);
            long expiry = renderer.getClass().getField("scanCount").getLong(renderer);
            check(expiry > System.currentTimeMillis(), "Pickaxe did not start original client scan");
            java.lang.reflect.Field field = renderer.getClass().getDeclaredField("scannedBlocks");
            field.setAccessible(true);
            int[][][] result = (int[][][]) field.get(renderer);
            // Reads the scan grid with origin at index 8 on each axis, so an x offset of d from
            // origin reads slot d + 8; a negative value means nothing was found there.
            check(result[ore.m_123341_() - origin.m_123341_() + 8][8][8] >= 0,
                    "Original scan failed to identify diamond ore");
            return expiry;
        });
        List<LegacyVertexStream.Primitive> geometry =
                github.com.gengyoubo.mfcl.compat.thaumcraft.ThaumcraftProspecting.capture(services, 0, end - 2500);
        check(!geometry.isEmpty(), "Prospecting overlay generated no geometry");
        // Every primitive must disable both depth test and depth write, so markers draw over
        // surrounding stone.
        check(geometry.stream().allMatch(p -> !p.state().depthTest() && !p.state().depthWrite()),
                "Ore markers would be hidden by surrounding stone");
        ItemStack held = mc.f_91074_.m_21205_();
        try {
            // Holding a modern-only item must not hide the scan; the original stack is restored in
            // finally even if the check throws.
            mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42393_));
            check(!github.com.gengyoubo.mfcl.compat.thaumcraft.ThaumcraftProspecting
                            .capture(services, 0, end - 2500).isEmpty(),
                    "Switching to a modern-only item hid the active scan");
        } finally {
            mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, held);
        }
        // One millisecond after expiry the capture must be empty.
        check(github.com.gengyoubo.mfcl.compat.thaumcraft.ThaumcraftProspecting
                        .capture(services, 0, end + 1).isEmpty(), "Expired prospecting overlay remained visible");
        proof.put("originalProspectingOreGeometryThroughWallsAndExpiry",
                Map.of("primitives", geometry.size(), "ore", ore.m_123344_()));
    }

    private void finish(Minecraft mc) throws Exception {
        // Releases the use key in case a failure happened while stage 5 or 6 held it pressed.
        mc.f_91066_.f_92095_.m_7249_(false);
        java.nio.file.Path path = mc.f_91069_.toPath().resolve("logs/mfcl/elemental-tools-smoke.json");
        java.nio.file.Files.createDirectories(path.getParent());
        java.nio.file.Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        LogUtils.getLogger().info("MFCL_ELEMENTAL_TOOLS_SMOKE {}", proof);
        // Set before disconnecting, so ticks during shutdown return at once.
        stage = 99;
        if (mc.f_91073_ != null) { mc.f_91073_.m_7462_(); mc.m_91399_(); }
        mc.m_91395_();
    }
}
