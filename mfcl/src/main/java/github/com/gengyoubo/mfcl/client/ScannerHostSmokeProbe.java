/*
 * Runs an end-to-end check of the legacy scanner item inside the running client, as a stage
 * machine that advances on the client tick. install registers three listeners on one probe
 * instance. tick walks through world creation, held and cancelled scans, dropped-item checks, a
 * save and reload, block-mapping cases and an aura node. renderNbt runs a one-off item NBT
 * rendering check, and soundStarted counts sounds that reach a channel. Server work is queued
 * through server(), and its future is kept in pending until a later stage joins it. Results go
 * into proof, which finish writes as JSON and logs; stage 99 ends the run for every listener.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.bridge.UnmappedLegacyBlockException;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix4f;

/**
 * One instance holds all run state. Its fields are touched from the tick, GUI-render and sound
 * listeners, and also from lambdas run through server(); stage 20's lambda writes awarded and
 * nodeScanned's lambda writes proof.
 */
final class ScannerHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Evidence for the result file. The linked map keeps insertion order, so the JSON lists checks
     * in the order they were recorded.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Current step of the tick state machine. Values are not consecutive: the full path runs 0–11,
     * 20–21, 12–16 (looping 15/16 per target case), then 30–33. The node-only path jumps from 2 to
     * 30 and then 32. 99 is terminal and is set only by finish.
     */
    private int stage;
    /**
     * Tick counter reset when a waiting stage is entered. Stages pre-increment it, so stage 3
     * moves on at the 35th tick after entry, and stages 32 and 33 give up once it reaches 100.
     */
    private int frames;
    /**
     * Earth aspect pool read from the server just before the first held scan; stage 3 requires the
     * pool to have grown beyond this value.
     */
    private int before;
    /**
     * Pool value after the first successful scan. Stages 5–10 require it unchanged, proving that
     * repeats, cancels and missing prerequisites add nothing. Stage 20 overwrites it with the pool
     * after the dropped-item checks, and the reload checks compare against that newer value.
     */
    private int awarded;
    /**
     * Save name chosen at stage 0 and reused at stage 12 to reopen the same world after leaving
     * it.
     */
    private String world;
    /**
     * Future of the latest server() submission. Stages poll isDone() before join(), and join()
     * rethrows a server-side exception into tick's catch, which ends the run as FAIL.
     */
    private CompletableFuture<?> pending;
    /**
     * Set once the render check has passed, so renderNbt does the work at most once per run.
     */
    private boolean renderNbtChecked;
    /**
     * Created at stage 11 with the shared proof map and ticked at stage 20 until it reports done;
     * after the reload, stages 13 and 14 ask it to verify persisted state on server and client.
     */
    private DroppedItemScannerAcceptance drops;
    /**
     * Per-sound-id count of sounds that got a channel; stage 4 requires the camera tick and reward
     * ids to be present.
     */
    private final ConcurrentMap<String, AtomicInteger> playedSounds = new ConcurrentHashMap<>();
    /**
     * A block state to put at the target, together with the legacy key and metadata that
     * content.legacyBlock must report for it; a null oldKey means the state must have no legacy
     * mapping.
     */
    private record TargetCase(BlockState state, String oldKey, int metadata) {}
    /**
     * Thirteen cases, checked one per pass through stages 15 and 16. Mapped cases are compared
     * against "minecraft:" plus the key, so the second entry must give minecraft:log with metadata
     * 4. The two null-key cases must throw UnmappedLegacyBlockException.
     */
    private final List<TargetCase> targetCases = List.of(
            new TargetCase(Blocks.f_50132_.m_49966_().m_61124_(BlockStateProperties.f_61369_, true), "fence", 0),
            new TargetCase(Blocks.f_49999_.m_49966_().m_61124_(BlockStateProperties.f_61365_, Direction.Axis.X), "log", 4),
            new TargetCase(Blocks.f_50000_.m_49966_().m_61124_(BlockStateProperties.f_61365_, Direction.Axis.Z), "log", 9),
            new TargetCase(Blocks.f_50105_.m_49966_(), "wool", 11),
            new TargetCase(Blocks.f_50371_.m_49966_().m_61124_(BlockStateProperties.f_61368_, true), "stained_glass_pane", 15),
            new TargetCase(Blocks.f_50398_.m_49966_().m_61124_(BlockStateProperties.f_61397_, SlabType.TOP), "wooden_slab", 8),
            new TargetCase(Blocks.f_50157_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.WEST)
                            .m_61124_(BlockStateProperties.f_61402_, Half.TOP), "stone_stairs", 5),
            new TargetCase(Blocks.f_50283_.m_49966_().m_61124_(BlockStateProperties.f_61365_, Direction.Axis.Z), "quartz_block", 4),
            new TargetCase(Blocks.f_50440_.m_49966_().m_61124_(BlockStateProperties.f_61451_, true), "grass", 0),
            new TargetCase(Blocks.f_50127_.m_49966_(), "snow", 0),
            new TargetCase(Blocks.f_152550_.m_49966_(), null, 0),
            new TargetCase(Blocks.f_220852_.m_49966_(), null, 0),
            new TargetCase(Blocks.f_50069_.m_49966_(), "stone", 0));
    /**
     * Index into targetCases for stages 15 and 16; stage 16 increments it, and the loop ends when
     * it reaches the list size.
     */
    private int targetCase;

    /**
     * The one block position every scan aims at. Stage 1 puts the player at (0.5, -59, 0.5), and
     * nodeScanned matches node records ending in :0:-58:3, which are these coordinates.
     */
    private final BlockPos target = new BlockPos(0, -58, 3);
    /**
     * Computed when the probe is built, five minutes ahead. tick throws once it is passed, naming
     * the stage reached, which bounds every open-ended wait.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);

    /**
     * Only install creates a probe, so all three listeners share this instance.
     */
    private ScannerHostSmokeProbe(ModernContentBridge content) { this.content = content; }

    /**
     * Creates the probe and subscribes its tick, render and sound handlers on the Forge event bus;
     * no other set-up is needed before the title screen appears.
     */
    static void install(ModernContentBridge content) {
        ScannerHostSmokeProbe probe = new ScannerHostSmokeProbe(content);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(probe::tick);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(probe::renderNbt);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(probe::soundStarted);
    }

    /**
     * Counts a sound only when the event carries a channel, so stage 4 can tell sounds that
     * reached audio apart from ones that were only requested.
     */
    private void soundStarted(net.minecraftforge.client.event.sound.PlaySoundSourceEvent event) {
        if (event.getChannel() != null) {
            playedSounds.computeIfAbsent(event.getSound().m_7904_().toString(), k -> new AtomicInteger())
                    .incrementAndGet();
        }
    }

    /**
     * One-time rendering check, run on the first GUI frame that has a level. An edited copy of the
     * cultist robe stack must keep the base's tint and survive rendering with an unchanged tag.
     * content.snapshot must still reject it. Then every tagged Thaumcraft catalog variant is
     * rendered with the same tint check.
     */
    private void renderNbt(RenderGuiEvent.Post event) {
        // Skips after success or after finish. A failed attempt calls finish, which sets stage 99,
        // so this listener never retries after a failure.
        if (renderNbtChecked || stage == 99) return;
        Minecraft mc = Minecraft.m_91087_();
        // Waits until f_91073_ is set, so the check runs only once a world is loaded.
        if (mc.f_91073_ == null) return;
        try {
            ItemStack base = content.stack("Thaumcraft:ItemChestplateCultistRobe", 0, 1, "");
            // Edits go to the copy so that base stays as the reference for the tint comparison.
            ItemStack anvil = base.m_41777_();
            anvil.m_41784_().m_128405_("RepairCost", 7);
            anvil.m_41714_(Component.m_237113_("JEI anvil preview"));
            anvil.m_41784_().m_128359_("host_only_probe", "preserved");
            // Copy of the tag taken after all edits and before drawing, so the comparison below
            // catches any change made by rendering itself.
            CompoundTag prior = anvil.m_41783_().m_6426_();
            // Tint layers 0 and 1 are compared; the extra repair cost, name and marker tag must
            // not change either colour.
            for (int tint = 0; tint < 2; tint++) {
                if (mc.getItemColors().m_92676_(anvil, tint) != mc.getItemColors().m_92676_(base, tint))
                    throw new IllegalStateException("Anvil preview changed robe tint");
            }
            event.getGuiGraphics().m_280203_(anvil, 2, 2);
            event.getGuiGraphics().m_280262_();
            if (!prior.equals(anvil.m_41783_())) throw new IllegalStateException("Rendering mutated host NBT");
            // content.snapshot must throw UnsupportedOperationException for a stack carrying the
            // extra marker tag; if it accepts the stack, the run fails.
            boolean strict = false;
            try { content.snapshot(anvil); } catch (UnsupportedOperationException expected) { strict = true; }
            if (!strict) throw new IllegalStateException("Gameplay NBT validation was weakened");
            int variants = 0;
            // Only entries with the Thaumcraft: prefix and a non-empty tag are drawn. Zero matches
            // still passes and records a count of 0.
            for (var original : content.services().items().catalog()) {
                if (!original.key().startsWith("Thaumcraft:") || original.tag().isEmpty()) continue;
                ItemStack baseVariant = content.stack(original.key(), original.metadata(), 1, original.tag());
                ItemStack preview = baseVariant.m_41777_();
                preview.m_41784_().m_128405_("RepairCost", 3);
                preview.m_41714_(Component.m_237113_("NBT preview"));
                for (int tint = 0; tint < 2; tint++) {
                    if (mc.getItemColors().m_92676_(preview, tint) != mc.getItemColors().m_92676_(baseVariant, tint))
                        throw new IllegalStateException("Preview lost original tint: " + original.key() + " " + original.tag());
                }
                event.getGuiGraphics().m_280203_(preview, 2, 20);
                variants++;
            }
            event.getGuiGraphics().m_280262_();
            proof.put("originalNbtVariantsRendered", variants);
            proof.put("jeiAnvilPreviewRenderedWithHostNbt", true);
            proof.put("renderPreservedHostNbtAndGameplayValidation", true);
            renderNbtChecked = true;
        } catch (Throwable failure) {
            finish(mc, failure);
        }
    }

    /**
     * Advances at most one stage per client tick. Each branch tests its stage plus readiness
     * conditions, so a stage whose conditions are not yet met simply waits for a later tick.
     */
    private void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, and nothing runs after finish sets stage 99.
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (System.nanoTime() > deadline) throw new IllegalStateException("Scanner acceptance timed out: " + stage);
            // Stage 0 waits for the title screen while m_91265_ returns null, then hides the
            // window, sets the options below and creates a creative, peaceful world with seed 42.
            if (stage == 0 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                org.lwjgl.glfw.GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92075_ = "zh_cn";
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(2);
                // The millisecond suffix gives each run its own save name.
                world = "mfcl-scanner-smoke-" + System.currentTimeMillis();
                // The stage is advanced before the world-creation call, so a later tick can never
                // re-enter this branch.
                stage = 1;
                mc.m_231466_().m_233157_(world, new LevelSettings(
                                "MFCL original scanner",
                                GameType.CREATIVE,
                                false,
                                net.minecraft.world.Difficulty.PEACEFUL,
                                true,
                                new GameRules(), WorldDataConfiguration.f_244649_),
                        new WorldOptions(42L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
                return;
            }
            // Waits until player, level and an empty screen are all present before seeding the
            // world on the server.
            if (stage == 1 && mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
                pending = server(mc, () -> {
                    // Uses the first server player. The lambda places blocks below the player and
                    // at the target, moves the player above the first one, and puts a thaumometer
                    // into inventory slot 0.
                    var player = mc.m_91092_().m_6846_().m_11314_().get(0);
                    var level = player.m_284548_();
                    level.m_46597_(new BlockPos(0, -60, 0), Blocks.f_50069_.m_49966_());
                    level.m_46597_(target, Blocks.f_50069_.m_49966_());
                    player.m_6021_(0.5, -59, 0.5);
                    player.m_146922_(0); player.m_146926_(0);
                    player.m_150109_().m_6836_(0, content.stack("Thaumcraft:ItemThaumometer", 0, 1, ""));
                    player.f_36095_.m_38946_();
                    return true;
                });
                stage = 2;
            } else if (stage == 2 && pending.isDone() && ready(mc, Blocks.f_50069_)
                    && Boolean.getBoolean("mfcl.test.scannerNodeOnly")) {
                pending.join();
                pending = server(mc, () -> { setupNode(mc); return true; });
                stage = 30; frames = 0;
            } else if (stage == 2 && pending.isDone() && ready(mc, Blocks.f_50069_)) {
                pending.join();
                // Checks the low-pose eye height on the client, then blocks on the same check run
                // on the server.
                verifyEyeHeight(mc.f_91074_, true);
                server(mc, () -> { verifyEyeHeight(mc.m_91092_().m_6846_().m_11314_().get(0), false); return true; }).join();
                proof.put("lowPoseEyeHeightClientAndServer", true);
                // The baseline read must come before hold, so stage 3 measures what this scan
                // adds.
                before = pool(mc, true);
                proof.put("initialTerra", before);
                hold(mc);
                stage = 3; frames = 0;
            } else if (stage == 3 && ++frames >= 35) {
                release(mc);
                pending = server(mc, () -> {
                    int amount = pool(mc, true);
                    if (amount <= before || !scanned(mc, true, "minecraft:stone"))
                        throw new IllegalStateException("Original scan did not award terra: " + before + " -> " + amount);
                    return amount;
                });
                stage = 4;
            } else if (stage == 4 && pending.isDone()) {
                // The cast holds because stage 3's lambda returns the pool value. The early return
                // waits, with no frame limit, until the client pool catches up; only the deadline
                // bounds this wait.
                awarded = (int) pending.join();
                if (pool(mc, false) != awarded) return;
                if (!playedSounds.containsKey("thaumcraft:cameraticks")
                        || !playedSounds.containsKey("minecraft:entity.experience_orb.pickup"))
                    throw new IllegalStateException("Scan sounds never reached an audio channel: " + playedSounds);
                proof.put("scanTicksPlayedOnAudioChannel", playedSounds.get("thaumcraft:cameraticks").get());
                proof.put("scanRewardSoundPlayed", true);
                // Captures the held thaumometer's first-person drawing; the scanned earth aspect
                // must appear as the terra aspect texture.
                var drawing = content.services().dynamicItems().capture(
                        content.renderSnapshot(mc.f_91074_.m_21205_()), "EQUIPPED_FIRST_PERSON").orElseThrow();
                if (drawing.primitives().stream().noneMatch(p -> p.texture().contains("textures/aspects/terra.png")))
                    throw new IllegalStateException("Live lens did not show the scanned terra icon");
                proof.put("nativeHeldScanAwarded", true);
                proof.put("serverTerraAfterScan", awarded);
                proof.put("clientTerraAfterScan", pool(mc, false));
                proof.put("liveLensContainsAspect", true);
                // Screenshot of the lens with the aspect shown; the callback ignores the result
                // message.
                Screenshot.m_92295_(mc.f_91069_, "mfcl-scanner-aspects.png", mc.m_91385_(), message -> {});
                // A second held scan on the same block, which must not award anything again.
                hold(mc);
                stage = 5; frames = 0;
            } else if (stage == 5 && ++frames >= 35) {
                release(mc);
                pending = server(mc, () -> {
                    if (pool(mc, true) != awarded) throw new IllegalStateException("Repeated scan awarded duplicate points");
                    // Swaps the target to Blocks.f_50493_ for the cancelled-scan check, once the
                    // repeat has been shown to leave the pool at awarded.
                    mc.m_91092_().m_129783_().m_46597_(target, Blocks.f_50493_.m_49966_());
                    return true;
                });
                stage = 6;
            } else if (stage == 6 && pending.isDone() && ready(mc, Blocks.f_50493_)) {
                pending.join();
                // Holding for only 5 ticks, far short of the 35 used for completed scans, lets the
                // scan be cut off. Stage 8 then waits 10 more ticks before checking that nothing
                // was awarded or recorded.
                hold(mc); stage = 7; frames = 0;
            } else if (stage == 7 && ++frames >= 5) {
                release(mc); stage = 8; frames = 0;
            } else if (stage == 8 && ++frames >= 10) {
                pending = server(mc, () -> {
                    if (pool(mc, true) != awarded || scanned(mc, true, "minecraft:dirt"))
                        throw new IllegalStateException("Cancelled scan completed or changed points");
                    // The next target is Blocks.f_50440_, which is scanned in full but must be
                    // refused for a missing prerequisite.
                    mc.m_91092_().m_129783_().m_46597_(target, Blocks.f_50440_.m_49966_());
                    return true;
                });
                stage = 9;
            } else if (stage == 9 && pending.isDone() && ready(mc, Blocks.f_50440_)) {
                pending.join(); hold(mc); stage = 10; frames = 0;
            } else if (stage == 10 && ++frames >= 35) {
                release(mc);
                var loader = content.services().loader();
                // The legacy client's notificationList must be non-empty after the refused scan,
                // as evidence that feedback was shown to the player.
                var notifications = (java.util.List<?>) loader.loadClass("thaumcraft.client.lib.PlayerNotifications")
                        .getField("notificationList").get(null);
                if (notifications.isEmpty()) throw new IllegalStateException("Missing original prerequisite feedback");
                pending = server(mc, () -> {
                    if (pool(mc, true) != awarded || scanned(mc, true, "minecraft:grass"))
                        throw new IllegalStateException("Unknown prerequisite was bypassed");
                    var level = mc.m_91092_().m_129783_();
                    // Restores the original target block and calls m_195514_ before the proof
                    // entries for this phase are written.
                    level.m_46597_(target, Blocks.f_50069_.m_49966_());
                    mc.m_91092_().m_195514_(false, true, true);
                    return true;
                });
                stage = 11;
            } else if (stage == 11 && pending.isDone()) {
                pending.join();
                proof.put("repeatScanNoDuplicateReward", true);
                proof.put("cancelledScanRejected", true);
                proof.put("originalPrerequisiteAndFeedback", true);
                // The dropped-item checks share proof and write their own entries; stage 20 ticks
                // them until they report done.
                drops = new DroppedItemScannerAcceptance(content, proof);
                stage = 20;
            } else if (stage == 20 && drops.tick(mc)) {
                // awarded is refreshed here because the dropped-item checks may change the pool;
                // the reload check compares against this value.
                pending = server(mc, () -> { awarded = pool(mc, true); mc.m_91092_().m_195514_(false, true, true); return true; });
                stage = 21;
            } else if (stage == 21 && pending.isDone()) {
                // Leaves the world and returns to the title screen; stage 12 waits until m_91092_
                // returns null before reopening.
                pending.join(); mc.f_91073_.m_7462_(); mc.m_91399_(); mc.m_91152_(new TitleScreen());
                stage = 12;
            } else if (stage == 12 && mc.m_91092_() == null) {
                var loader = content.services().loader();
                // Wipes the "Dev" knowledge held by the legacy proxy before reopening the save, so
                // research seen after reload cannot be left over from the last session.
                Object proxy = loader.loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
                Object knowledge = proxy.getClass().getMethod("getPlayerKnowledge").invoke(proxy);
                knowledge.getClass().getMethod("wipePlayerKnowledge", String.class).invoke(knowledge, "Dev");
                mc.m_231466_().m_233133_(mc.f_91080_, world);
                stage = 13;
            } else if (stage == 13 && mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
                // After the reload, the server must report the saved pool and the stone scan, and
                // the dropped-item state must have persisted too.
                pending = server(mc, () -> {
                    if (pool(mc, true) != awarded || !scanned(mc, true, "minecraft:stone"))
                        throw new IllegalStateException("Original research was lost on reload");
                    drops.verifyPersisted(mc, true);
                    return true;
                });
                stage = 14;
                frames = 0;
            } else if (stage == 14 && pending.isDone() && ++frames > 20) {
                pending.join();
                if (pool(mc, false) != awarded || !scanned(mc, false, "minecraft:stone"))
                    throw new IllegalStateException("Reloaded scan state did not reach the client");
                drops.verifyPersisted(mc, false);
                proof.put("dropKnowledgeSurvivedReload", true);
                proof.put("knowledgeSurvivedReload", true);
                stage = 15;
            } else if (stage == 15) {
                var check = targetCases.get(targetCase);
                if (check.oldKey() != null) {
                    var old = content.legacyBlock(check.state());
                    if (!old.legacyKey().equals("minecraft:" + check.oldKey()) || old.metadata() != check.metadata())
                        throw new IllegalStateException("Wrong block flattening: " + check + " -> " + old);
                } else {
                    boolean unmapped = false;
                    try { content.legacyBlock(check.state()); } catch (UnmappedLegacyBlockException expected) { unmapped = true; }
                    if (!unmapped) throw new IllegalStateException("New block was aliased to an unrelated old block: " + check.state());
                }
                pending = server(mc, () -> { mc.m_91092_().m_129783_().m_46597_(target, check.state()); return true; });
                stage = 16; frames = 0;
            } else if (stage == 16 && pending.isDone()
                    && ready(mc, targetCases.get(targetCase).state().m_60734_()) && ++frames > 5) {
                // Renders the held item in first person into the buffer source and flushes it, so
                // a render-time crash on this target fails the run. Unmapped cases need only this
                // render to succeed.
                pending.join();
                var immediate = mc.m_91269_().m_110104_();
                mc.m_91291_().m_269128_(mc.f_91074_.m_21205_(),
                        ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, 15728880,
                        OverlayTexture.f_118083_, new PoseStack(), immediate, mc.f_91073_, 0);
                immediate.m_109911_();
                if (targetCases.get(targetCase).oldKey() != null) {
                    var drawing = content.services().dynamicItems().capture(
                            content.renderSnapshot(mc.f_91074_.m_21205_()),
                            "EQUIPPED_FIRST_PERSON").orElseThrow();
                    if (drawing.primitives().isEmpty())
                        throw new IllegalStateException("Mapped target lost the lens: " + targetCases.get(targetCase));
                }
                // Loops back to stage 15 for the next case; after the last case the node fixture
                // is built.
                if (++targetCase < targetCases.size()) { stage = 15; return; }
                proof.put("blockTargetsRenderedWithoutCrash", targetCases.size());
                proof.put("oldBlockNamesAndMetadataVerified", true);
                proof.put("newBlocksUseIdleLensWithoutInventedAspects", true);
                pending = server(mc, () -> { setupNode(mc); return true; });
                stage = 30;
                frames = 0;
            } else if (stage == 30 && pending.isDone()
                    && ready(mc, content.blocks().get("Thaumcraft:blockMagicalLog")) && ++frames > 15) {
                pending.join();
                if (Boolean.getBoolean("mfcl.test.scannerNodeOnly")) {
                    // In node-only mode the scan record is seeded directly, and the lambda's
                    // nodeScanned result becomes the value stage 32 joins.
                    pending = server(mc, () -> { seedNodeScanForDisplay(mc); return nodeScanned(mc, true); });
                    proof.put("nodeDisplayFixtureSeeded", true);
                    stage = 32;
                    frames = 0;
                } else {
                    // A real held scan of the node, kept up for 65 ticks before release.
                    hold(mc); stage = 31; frames = 0;
                }
            } else if (stage == 31 && ++frames >= 65) {
                release(mc);
                pending = server(mc, () -> nodeScanned(mc, true));
                stage = 32;
                frames = 0;
            } else if (stage == 32 && pending.isDone() && ++frames > 15) {
                if (!(boolean) pending.join()) {
                    throw new IllegalStateException("Actual held scan did not record the aura node");
                }
                if (!nodeScanned(mc, false)) {
                    if (frames < 100) return;
                    throw new IllegalStateException("Node scan record did not reach the client");
                }
                var drawing = content.services().dynamicItems().capture(
                        content.renderSnapshot(mc.f_91074_.m_21205_()),
                        "EQUIPPED_FIRST_PERSON").orElseThrow();
                proof.put("nodeLensTextures", drawing.primitives().stream()
                        .map(p -> p.texture()).distinct().toList());
                proof.put("nodeLensTexts", drawing.texts().stream().map(t -> t.text()).toList());
                // The node was given 20 air aspect in setupNode, so the lens must draw the aer
                // texture.
                if (drawing.primitives().stream().noneMatch(p -> p.texture().contains("textures/aspects/aer.png")))
                    throw new IllegalStateException("Scanned node's air aspect not rendered inside the lens");
                Path image = mc.f_91069_.toPath()
                        .resolve("screenshots/scanner-node-aspects.png");
                Files.createDirectories(image.getParent());
                try (var screenshot = Screenshot.m_92279_(mc.m_91385_())) {
                    screenshot.m_85066_(image);
                }
                // The proof key tells whether the record came from a seeded fixture or an actual
                // scan.
                proof.put(Boolean.getBoolean("mfcl.test.scannerNodeOnly")
                        ? "previouslyScannedNodeLensAspect" : "nodeScanAndLensAspect", true);
                // Switches the node to PURE type and BRIGHT modifier on the server and
                // synchronizes the tile, to test that the state and its label reach the client.
                pending = server(mc, () -> {
                    var level = mc.m_91092_().m_129783_();
                    content.services().items().inLegacy(() -> {
                        var loader = content.services().loader();
                        var tile = (github.com.gengyoubo.mfcl.content.LegacyBlockEntity) level.m_7702_(target);
                        Object node = tile.legacy();
                        Class<?> nodeType = loader.loadClass("thaumcraft.api.nodes.NodeType");
                        Class<?> nodeModifier = loader.loadClass("thaumcraft.api.nodes.NodeModifier");
                        node.getClass().getMethod("setNodeType", nodeType)
                                .invoke(node, nodeType.getField("PURE").get(null));
                        node.getClass().getMethod("setNodeModifier", nodeModifier)
                                .invoke(node, nodeModifier.getField("BRIGHT").get(null));
                        tile.synchronize();
                        return null;
                    });
                    return true;
                });
                stage = 33;
                frames = 0;
            } else if (stage == 33 && pending.isDone() && ++frames > 20) {
                pending.join();
                var services = content.services();
                ClassLoader loader = services.loader();
                // Reads the client tile's node state inside the legacy scope. A missing node
                // counts as not synchronized, and the check is retried until frames reaches 100.
                boolean synchronizedState = (boolean) services.items().inLegacy(() -> {
                    var tile = (github.com.gengyoubo.mfcl.content.LegacyBlockEntity)
                            mc.f_91073_.m_7702_(target);
                    Object node = tile.legacyOrNull();
                    return node != null && "PURE".equals(String.valueOf(node.getClass()
                                    .getMethod("getNodeType").invoke(node)))
                            && "BRIGHT".equals(String.valueOf(node.getClass()
                                    .getMethod("getNodeModifier").invoke(node)));
                });
                if (!synchronizedState) {
                    if (frames < 100) return;
                    throw new IllegalStateException("PURE/BRIGHT node state did not synchronize to client");
                }
                // Both names are translated through the legacy StatCollector, and the lens must
                // show them joined as "type, modifier".
                String type = (String) loader.loadClass("net.minecraft.util.StatCollector")
                        .getMethod("func_74838_a", String.class).invoke(null, "nodetype.PURE.name");
                String modifier = (String) loader.loadClass("net.minecraft.util.StatCollector")
                        .getMethod("func_74838_a", String.class).invoke(null, "nodemod.BRIGHT.name");
                String expected = type + ", " + modifier;
                var drawing = services.dynamicItems().capture(
                        content.renderSnapshot(mc.f_91074_.m_21205_()), "EQUIPPED_FIRST_PERSON").orElseThrow();
                var labels = drawing.texts().stream().map(t -> t.text()).toList();
                if (!labels.contains(expected)) {
                    throw new IllegalStateException("Scanned PURE/BRIGHT node label missing: expected " + expected + ", got " + labels);
                }
                proof.put("pureBrightNodeStateSynced", true);
                proof.put("pureBrightNodeLabel", expected);
                Path image = mc.f_91069_.toPath().resolve("screenshots/scanner-node-pure-bright.png");
                Files.createDirectories(image.getParent());
                try (var screenshot = Screenshot.m_92279_(mc.m_91385_())) {
                    screenshot.m_85066_(image);
                }
                // Reached only after every earlier stage has passed; finish writes the proof and
                // stops the client.
                proof.put("status", "PASS");
                finish(mc, null);
            }
        } catch (Throwable failure) {
            finish(mc, failure);
        }
    }

    /**
     * True when a player exists, no screen is open, the client level's target matches block, and
     * the main-hand item is the thaumometer. Stages use it to wait for server changes to reach the
     * client.
     */
    private boolean ready(Minecraft mc, Block block) {
        return mc.f_91074_ != null && mc.f_91080_ == null && mc.f_91073_.m_8055_(target).m_60713_(block)
                && mc.f_91074_.m_21205_().m_41720_() == content.items().get("Thaumcraft:ItemThaumometer");
    }

    /**
     * Queues action through m_18691_ on the server object and returns its future. Checked
     * exceptions are wrapped in IllegalStateException so the future completes exceptionally and a
     * later join() surfaces the failure.
     */
    private <T> CompletableFuture<T> server(Minecraft mc, Callable<T> action) {
        return mc.m_91092_().m_18691_(() -> {
            try { return action.call(); } catch (Exception failure) { throw new IllegalStateException(failure); }
        });
    }

    /**
     * Forces the SWIMMING pose and requires an eye height below 1.2. Then, for three legacy actors
     * built from the player, the legacy ray origin must match the host's m_20188_ within 0.0001.
     * The prior pose is restored in finally even when a check throws.
     */
    private void verifyEyeHeight(net.minecraft.world.entity.player.Player player, boolean client) throws Exception {
        var prior = player.m_20089_();
        try {
            player.m_20124_(net.minecraft.world.entity.Pose.SWIMMING);
            float height = player.m_20192_();
            if (height >= 1.2f) throw new IllegalStateException("Low-pose fixture did not change eye height: " + height);
            var source = new LegacyTiles.Placer(player.m_20148_(), player.m_7755_().getString(),
                    player.m_20185_(), player.m_20186_(), player.m_20189_(), 0f, 0f);
            var services = content.services();
            services.items().inLegacy(() -> {
                Object world = services.worlds().bound(player.m_9236_());
                // One tile actor and two actors from identical clientActor calls, all checked
                // against the same host value.
                for (Object actor : new Object[] {
                        services.tiles().actor(world, source, null),
                        content.itemUse().clientActor(world, source, null),
                        content.itemUse().clientActor(world, source, null)}) {
                    Class<?> entity = services.loader().loadClass("net.minecraft.entity.Entity");
                    Class<?> oldPlayer = services.loader().loadClass("net.minecraft.entity.player.EntityPlayer");
                    double y = entity.getField("field_70163_u").getDouble(actor);
                    float oldEye = (float) oldPlayer.getMethod("func_70047_e").invoke(actor);
                    float defaultEye = (float) oldPlayer.getMethod("getDefaultEyeHeight").invoke(actor);
                    // On the client the legacy default eye height is subtracted, so rayY = y +
                    // oldEye - defaultEye; on the server it is y + oldEye. Either must equal the
                    // host's value.
                    double rayY = y + oldEye - (client ? defaultEye : 0f);
                    if (Math.abs(rayY - player.m_20188_()) > 0.0001D)
                        throw new IllegalStateException("Legacy ray eye " + rayY
                                + " differs from host " + player.m_20188_() + " client=" + client);
                }
                return null;
            });
        } finally { player.m_20124_(prior); }
    }

    private void hold(Minecraft mc) {
        // Hold the use key and start item use through Minecraft's own right-click path.
        mc.f_91074_.m_146922_(0); mc.f_91074_.m_146926_(0);
        // Sets both view angles and the two further fields to 0 before pressing the use key, so
        // every hold starts from the same state.
        mc.f_91074_.f_19859_ = 0; mc.f_91074_.f_19860_ = 0; mc.f_91066_.f_92095_.m_7249_(true);
        // Ray of reach 4.5 must end on a block. It is stored in f_91077_ so that startUseItem acts
        // on that hit.
        var hit = mc.f_91074_.m_19907_(4.5, 0f, false);
        if (!(hit instanceof net.minecraft.world.phys.BlockHitResult) || hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.BLOCK)
            throw new IllegalStateException("Scanner test is not looking at a block");
        mc.f_91077_ = hit;
        try {
            // Calls startUseItem by name through reflection, so this relies on the method keeping
            // that runtime name.
            var click = Minecraft.class.getDeclaredMethod("startUseItem");
            click.setAccessible(true); click.invoke(mc);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot exercise the real right-click path", failure);
        }
        if (!mc.f_91074_.m_6117_())
            throw new IllegalStateException("Scanner did not enter held-use state");
        // Applies the held item's client hand transform with equip progress 1. It must report that
        // it handled the transform, and the resulting translation must be (0.56, -0.52, -0.72)
        // within 1e-4 for a right arm, or x = -0.56 for the left.
        var pose = new PoseStack();
        ItemStack held = mc.f_91074_.m_21205_();
        if (!net.minecraftforge.client.extensions.common.IClientItemExtensions.of(held)
                .applyForgeHandTransform(pose, mc.f_91074_, mc.f_91074_.m_5737_(), held, 0f, 1f, 0f))
            throw new IllegalStateException("Held scanner did not suppress the right-click equip dip");
        Matrix4f position = pose.m_85850_().m_252922_();
        float expectedX = mc.f_91074_.m_5737_() == net.minecraft.world.entity.HumanoidArm.RIGHT ? 0.56F : -0.56F;
        if (Math.abs(position.m30() - expectedX) > 1.0e-4F
                || Math.abs(position.m31() + 0.52F) > 1.0e-4F
                || Math.abs(position.m32() + 0.72F) > 1.0e-4F)
            throw new IllegalStateException("Held scanner grip moved with equip progress");
        proof.put("heldUseSkipsEquipDip", true);
        proof.put("rightClickBlockStartsHeldUse", true);
    }

    /**
     * Lifts the use key and calls m_105277_ for the player, ending the held use that hold started.
     */
    private void release(Minecraft mc) {
        mc.f_91066_.f_92095_.m_7249_(false); mc.f_91072_.m_105277_(mc.f_91074_);
    }

    /**
     * Runs action inside the legacy item scope and returns its value. For server reads, if
     * m_18695_ reports false, the call is resubmitted through m_18691_ and joined, so it runs
     * within that executor. Server reads also enter player state bound to the server level, and
     * try-with-resources closes it after action; client reads use a no-op closeable.
     */
    private <T> T knowledge(Minecraft mc, boolean server, Callable<T> action) throws Exception {
        if (server && !mc.m_91092_().m_18695_())
            return mc.m_91092_().m_18691_(() -> {
                try { return knowledge(mc, true, action); } catch (Exception failure) { throw new IllegalStateException(failure); }
            }).join();
        return content.services().items().inLegacy(() -> {
            try (AutoCloseable ignored = server
                    ? content.services().playerState().enter(content.services().worlds()
                    .bound(mc.m_91092_().m_129783_()))
                    : () -> {}) {
                return action.call();
            }
        });
    }

    /**
     * Reads the "Dev" player's EARTH aspect pool through the legacy proxy's knowledge object;
     * server selects which side's proxy data is read.
     */
    private int pool(Minecraft mc, boolean server) throws Exception {
        return knowledge(mc, server, () -> {
            var loader = content.services().loader();
            Object proxy = loader.loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
            Object knowledge = proxy.getClass().getMethod("getPlayerKnowledge").invoke(proxy);
            Class<?> aspect = loader.loadClass("thaumcraft.api.aspects.Aspect");
            return ((Number) knowledge.getClass().getMethod("getAspectPoolFor", String.class, aspect)
                    .invoke(knowledge, "Dev", aspect.getField("EARTH").get(null))).intValue();
        });
    }

    /**
     * Builds a legacy stack for key at metadata 0 and hashes its item with
     * ScanManager.generateItemHash. It is scanned when the "Dev" entry of getScannedObjects is a
     * list containing "@" plus that hash. A missing entry gives false.
     */
    private boolean scanned(Minecraft mc, boolean server, String key) throws Exception {
        return knowledge(mc, server, () -> {
            var loader = content.services().loader();
            Object old = content.services().items().materialize(new LegacyClientData.Stack(key, 0, 1, "", ""));
            Object item = loader.loadClass("net.minecraft.item.ItemStack").getMethod("func_77973_b").invoke(old);
            int hash = (int) loader.loadClass("thaumcraft.common.lib.research.ScanManager")
                    .getMethod("generateItemHash", loader.loadClass("net.minecraft.item.Item"), int.class)
                    .invoke(null, item, 0);
            Object proxy = loader.loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
            var map = (java.util.Map<?, ?>) proxy.getClass().getMethod("getScannedObjects").invoke(proxy);
            return map.get("Dev") instanceof java.util.List<?> list && list.contains("@" + hash);
        });
    }

    /**
     * Must run on the server. It places the magical log block with metadata 2 at the target, gives
     * the legacy node 20 air aspect and NORMAL type, then synchronizes the tile.
     */
    private void setupNode(Minecraft mc) throws Exception {
        var level = mc.m_91092_().m_129783_();
        level.m_46597_(target, content.modernBlock(new HostWorldAccess.Block("Thaumcraft:blockMagicalLog", 2)));
        content.services().items().inLegacy(() -> {
            var loader = content.services().loader();
            var tile = (github.com.gengyoubo.mfcl.content.LegacyBlockEntity) level.m_7702_(target);
            Object node = tile.legacy();
            Class<?> aspect = loader.loadClass("thaumcraft.api.aspects.Aspect");
            Object list = loader.loadClass("thaumcraft.api.aspects.AspectList").getConstructor().newInstance();
            list.getClass().getMethod("add", aspect, int.class).invoke(list, aspect.getField("AIR").get(null), 20);
            node.getClass().getMethod("setAspects", list.getClass()).invoke(node, list);
            node.getClass().getMethod("setNodeType", loader.loadClass("thaumcraft.api.nodes.NodeType"))
                    .invoke(node, loader.loadClass("thaumcraft.api.nodes.NodeType").getField("NORMAL").get(null));
            tile.synchronize(); return null;
        });
    }

    private void seedNodeScanForDisplay(Minecraft mc) throws Exception {
        var player = mc.m_91092_().m_6846_().m_11314_().get(0);
        var services = content.services();
        content.players().callback(player, actor -> {
            ClassLoader loader = services.loader();
            var tile = (github.com.gengyoubo.mfcl.content.LegacyBlockEntity)
                    player.m_284548_().m_7702_(target);
            String id = (String) tile.legacy().getClass().getMethod("getId").invoke(tile.legacy());
            Object proxy = loader.loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
            Object manager = proxy.getClass().getMethod("getResearchManager").invoke(proxy);
            manager.getClass().getMethod("completeScannedPhenomena",
                            loader.loadClass("net.minecraft.entity.player.EntityPlayer"), String.class)
                    .invoke(manager, actor, "@NODE" + id);
            services.playerState().synchronize(actor);
        });
    }

    private boolean nodeScanned(Minecraft mc, boolean server) throws Exception {
        return knowledge(mc, server, () -> {
            var loader = content.services().loader();
            Object proxy = loader.loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
            var map = (Map<?, ?>) proxy.getClass().getMethod("getScannedPhenomena").invoke(proxy);
            Object devPhenomena = map.get("Dev");
            boolean result = devPhenomena instanceof java.util.List<?> list
                    && list.stream().anyMatch(value -> value.toString().startsWith("@NODE")
                    && value.toString().endsWith(":0:-58:3"));
            if (server && !result) {
                var level = mc.m_91092_().m_129783_();
                var tile = (github.com.gengyoubo.mfcl.content.LegacyBlockEntity)
                        level.m_7702_(target);
                Object node = tile.legacy();
                String id = (String) node.getClass().getMethod("getId").invoke(node);
                Map<?, ?> locations = (Map<?, ?>) loader.loadClass("thaumcraft.common.tiles.TileNode")
                        .getField("locations").get(null);
                proof.put("nodeScanDiagnostic", Map.of("id", id,
                        "location", String.valueOf(locations.get(id)), "scanned", String.valueOf(map.get("Dev"))));
            }
            return result;
        });
    }

    /**
     * Ends the run. Stage 99 stops all listeners and the use key is lifted. A failure sets status
     * FAIL with its text and is logged. proof is written to a JSON file named by the node-only
     * flag, then the level is closed if present and m_91395_ is called.
     */
    private void finish(Minecraft mc, Throwable failure) {
        stage = 99; mc.f_91066_.f_92095_.m_7249_(false);
        if (failure != null) {
            proof.put("status", "FAIL"); proof.put("failure", failure.toString());
            org.slf4j.LoggerFactory.getLogger(ScannerHostSmokeProbe.class)
                    .error("MFCL_SCANNER_SMOKE_FAIL", failure);
        }
        try {
            Path path = mc.f_91069_.toPath().resolve(Boolean.getBoolean("mfcl.test.scannerNodeOnly")
                    ? "logs/mfcl/scanner-node-smoke.json" : "logs/mfcl/scanner-smoke.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception error) {
            // A write failure is rethrown, so the result log and shutdown calls below do not run
            // in that case.
            throw new IllegalStateException(error);
        }
        org.slf4j.LoggerFactory.getLogger(ScannerHostSmokeProbe.class)
                .info("MFCL_SCANNER_SMOKE_RESULT: {}", proof);
        if (mc.f_91073_ != null) { mc.f_91073_.m_7462_(); mc.m_91399_(); }
        mc.m_91395_();
    }
}
