/*
 * Runs an automated acceptance check of the bridged original content as a stage machine stepped
 * once per client tick end. install registers tick on the Forge event bus. Stage 0 waits for the
 * title screen, hides the window and requests a creative, peaceful world named with the current
 * time. Stage 1 runs the item checks and block placement as one server task, and stage 2 waits for
 * that task plus SYNC_TICKS ticks before comparing the client's view of each placed block. Any
 * failure, including passing the four-minute deadline, records FAIL; either way finish writes the
 * JSON report and sets stage 99 so later ticks return at once.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyContent;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Checks the declared original content in one GUI world session: every declared block and item
 * has its host counterpart, every placeable block placed on the server reads back as itself there
 * and in the client level, and every item's host stack turns back into the original key. The
 * report goes to logs/mfcl/content-smoke.json.
 */
final class ContentHostSmokeProbe {
    /** Client ticks the placed blocks are given to reach the client. */
    private static final int SYNC_TICKS = 40;
    private final ModernContentBridge content;
    /**
     * Insertion-ordered so the JSON report lists keys in the order the steps add them, with status
     * and failure at the end.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /** The original block expected at each position placed on the server. */
    private final Map<BlockPos, HostWorldAccess.Block> placed = new LinkedHashMap<>();
    /**
     * Fixed at construction, so the four minutes include world creation and loading, not just the
     * checks.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(4);
    private CompletableFuture<?> pending;
    /**
     * 0 waits for the title screen, 1 waits for the player with no screen open, 2 waits for the
     * server task and the sync ticks, and 99 means finished.
     */
    private int stage;
    /**
     * Counts ticks in stage 2; it is reset to 0 when the server task is submitted.
     */
    private int frames;

    private ContentHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        ContentHostSmokeProbe probe = new ContentHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each client tick advances at most one stage.
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            // Checked every tick before any stage work, so a stage that never becomes ready still
            // ends in a FAIL report.
            check(System.nanoTime() < deadline, "Content probe timed out at " + stage);
            if (stage == 0 && minecraft.f_91080_ instanceof TitleScreen && minecraft.m_91265_() == null) {
                GLFW.glfwHideWindow(minecraft.m_91268_().m_85439_());
                minecraft.f_91066_.f_92126_ = false;
                minecraft.f_91066_.m_231984_().m_231514_(2);
                minecraft.m_231466_().m_233157_("mfcl-content-" + System.currentTimeMillis(),
                        new LevelSettings("MFCL content", GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                                new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(42, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
                // Set right after the world request, so the request is made once even though
                // loading spans many ticks.
                stage = 1;
            } else if (stage == 1 && minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
                check(content.registered(), "Original content was not registered");
                // Both checks run in one server task, items first, so a failing item check stops
                // block placement, and the future completes exceptionally on any failure.
                pending = server(minecraft, () -> { items(); place(minecraft); return null; });
                stage = 2;
                frames = 0;
            } else if (stage == 2 && pending.isDone() && ++frames >= SYNC_TICKS) {
                // join rethrows a failure of the task, wrapped, so it lands in the catch below as
                // FAIL.
                pending.join();
                client(minecraft);
                proof.put("status", "PASS");
                finish(minecraft);
            }
        } catch (Throwable throwable) {
            proof.put("status", "FAIL");
            proof.put("failure", throwable.toString());
            LogUtils.getLogger().error("MFCL content acceptance failed", throwable);
            // A failure while writing the report is rethrown unchecked from the tick handler;
            // stage is already 99 by then, so the probe does not run again.
            try {
                finish(minecraft);
            } catch (Exception finishFailure) {
                throw new IllegalStateException(finishFailure);
            }
        }
    }

    /** Every declared item has host items, and its host stack maps back to its own key. */
    private void items() throws Exception {
        int count = 0;
        for (LegacyContent.Item item : content.declarations().items()) {
            // The round trip builds a stack from the key with the fixed arguments 0, 1 and "", and
            // only the key that gameplayStack gives back is compared; metadata and count are not.
            check(!content.hostItems(item.key()).isEmpty(), "No host item for " + item.key());
            ItemStack stack = content.stack(item.key(), 0, 1, "");
            check(content.is(stack, item.key()), "Host stack is not " + item.key());
            LegacyClientData.Stack back = content.gameplayStack(stack);
            check(back != null && item.key().equals(back.key()), "Host stack of " + item.key() + " came back as " + back);
            count++;
        }
        proof.put("items", count);
    }

    /** Every declared block has a host block; the placeable ones go in a row above the player. */
    private void place(Minecraft minecraft) {
        ServerLevel level = minecraft.m_91092_().m_129783_();
        BlockPos origin = level.m_6907_().get(0).m_20183_().m_7918_(0, 4, 2);
        int skipped = 0;
        for (LegacyContent.Block block : content.declarations().blocks()) {
            check(content.blocks().containsKey(block.key()), "No host block for " + block.key());
            // Blocks rejected by canPlace still need a host block, checked above, but they are
            // only counted as notPlaceable.
            if (!ModernContentBridge.canPlace(block)) {
                skipped++;
                continue;
            }
            HostWorldAccess.Block original = new HostWorldAccess.Block(block.key(), 0);
            // The placed count picks the cell: column size % 32, row size / 32, so the 33rd
            // placeable block (size 32) goes to column 0 of the second row.
            BlockPos at = origin.m_7918_(placed.size() % 32, 0, placed.size() / 32);
            level.m_46597_(at, content.modernBlock(original));
            // The read-back is compared with metadata 0, the value every block is placed with
            // here.
            check(original.equals(content.legacyBlock(level.m_8055_(at))), "Server reads " + block.key() + " back as "
                    + content.legacyBlock(level.m_8055_(at)));
            // Stored only after the server read-back passes; the client check in stage 2 walks
            // exactly these positions.
            placed.put(at, original);
        }
        proof.put("placedBlocks", placed.size());
        proof.put("notPlaceable", skipped);
    }

    /** The client level shows every placed block as the original placed there. */
    private void client(Minecraft minecraft) {
        for (Map.Entry<BlockPos, HostWorldAccess.Block> entry : placed.entrySet()) {
            // The same positions are read from the client-side level; a block not yet synced shows
            // up as a mismatch, which is why stage 2 waits SYNC_TICKS.
            HostWorldAccess.Block seen = content.legacyBlock(minecraft.f_91073_.m_8055_(entry.getKey()));
            check(entry.getValue().equals(seen), "Client shows " + seen + " instead of " + entry.getValue());
        }
        proof.put("clientBlocks", placed.size());
    }

    private CompletableFuture<?> server(Minecraft minecraft, Callable<?> action) {
        return minecraft.m_91092_().m_18691_(() -> {
            // Checked exceptions from the action are wrapped unchecked so the supplier compiles
            // and the returned future completes exceptionally.
            try { return action.call(); } catch (Exception failure) { throw new IllegalStateException(failure); }
        });
    }

    private void finish(Minecraft minecraft) throws Exception {
        // Set first, so a failure later in finish cannot cause another run of the stages.
        stage = 99;
        Path path = minecraft.f_91069_.toPath().resolve("logs/mfcl/content-smoke.json");
        // Parent directories are created if absent, so the first run can write the report.
        Files.createDirectories(path.getParent());
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        LogUtils.getLogger().info("MFCL_CONTENT_SMOKE {}", proof);
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91399_();
        }
        minecraft.m_91395_();
    }
}
