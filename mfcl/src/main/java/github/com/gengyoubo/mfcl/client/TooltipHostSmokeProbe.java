/*
 * Runs a one-time tooltip acceptance check from client ticks. Stage 0 hides the window and creates
 * a fresh creative world from the title screen. Stage 1 waits 20 in-world frames, then checks
 * every declared item variant on the client thread. tooltips() builds one host stack per variant
 * and passes each to verify(), collecting the failure strings. Any failure, or having no variants
 * to check, throws, and tick turns that into a FAIL report. finish() writes the ordered proof map
 * as JSON and sets stage 99 so later ticks do nothing.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyContent;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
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
 * Reads the tooltip of every declared original item variant through the host's own tooltip path
 * in one GUI world session. Each must have a non-blank first line, keep the original key and
 * metadata out of the normal tooltip and show them exactly once in the advanced one. The report
 * goes to logs/mfcl/tooltip-smoke.json.
 */
final class TooltipHostSmokeProbe {
    /**
     * verify reads every stack's tooltip once with each of these two flags and compares the
     * results.
     */
    private static final TooltipFlag NORMAL = TooltipFlag.f_256752_;
    private static final TooltipFlag ADVANCED = TooltipFlag.f_256730_;
    /** At most this many failing variants are listed in the report. */
    private static final int LISTED_FAILURES = 20;
    private final ModernContentBridge content;
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Counted from construction, so the world creation in stage 0 also uses up the four minutes.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(4);
    private int stage;
    /**
     * Only counts ticks where a player is present and no screen is open, because ++frames is
     * evaluated last in the stage 1 condition.
     */
    private int frames;

    private TooltipHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        TooltipHostSmokeProbe probe = new TooltipHostSmokeProbe(content);
        // The listener is never removed; stage 99 is what keeps later ticks from running the check
        // again.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            // Checked first, so a run stuck in a stage fails with that stage number.
            check(System.nanoTime() < deadline, "Tooltip probe timed out at " + stage);
            if (stage == 0 && minecraft.f_91080_ instanceof TitleScreen && minecraft.m_91265_() == null) {
                GLFW.glfwHideWindow(minecraft.m_91268_().m_85439_());
                minecraft.f_91066_.f_92126_ = false;
                minecraft.f_91066_.m_231984_().m_231514_(2);
                // A creative world with seed 42; the millisecond suffix keeps each run's save name
                // unique.
                minecraft.m_231466_().m_233157_("mfcl-tooltip-" + System.currentTimeMillis(),
                        new LevelSettings("MFCL tooltips", GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                                new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(42, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
                stage = 1;
            } else if (stage == 1 && minecraft.f_91074_ != null && minecraft.f_91080_ == null && ++frames >= 20) {
                // Tooltips are read on the client thread with the player in the world, as a hover
                // would read them.
                tooltips(minecraft);
                // Reached only when tooltips() returned without throwing.
                proof.put("status", "PASS");
                finish(minecraft);
            }
        } catch (Throwable throwable) {
            proof.put("status", "FAIL");
            proof.put("failure", throwable.toString());
            LogUtils.getLogger().error("MFCL tooltip acceptance failed", throwable);
            try {
                finish(minecraft);
            } catch (Exception finishFailure) {
                // finish has already set stage 99, so this escapes once and the listener does not
                // retry.
                throw new IllegalStateException(finishFailure);
            }
        }
    }

    private void tooltips(Minecraft minecraft) {
        List<String> failures = new ArrayList<>();
        int checked = 0;
        for (LegacyContent.Item declaration : content.declarations().items()) {
            // An item with no declared variants is checked at metadata 0 only; variants with
            // metadata 0 and 3 give two stacks.
            List<Integer> metadata = declaration.variants().isEmpty() ? List.of(0)
                    : declaration.variants().stream().map(LegacyContent.Variant::metadata).toList();
            for (int meta : metadata) {
                ItemStack stack = content.stack(declaration.key(), meta, 1, "");
                // An empty host stack is a failure but is not counted in checked, because it never
                // reaches verify.
                if (stack.m_41619_()) {
                    failures.add(declaration.key() + "@" + meta + ": no host stack");
                    continue;
                }
                // The expected debug line for a stack at metadata 2 reads "1.7.10 · mod:item @ 2".
                String failure = verify(minecraft, stack, "1.7.10 · " + declaration.key() + " @ " + meta);
                // A stack that fails verify still counts as checked; so with three variants, one
                // lacking a stack and one failing verify, the message reads "2 of 2".
                if (failure != null) failures.add(declaration.key() + "@" + meta + ": " + failure);
                checked++;
            }
        }
        proof.put("variants", checked);
        proof.put("failed", failures.size());
        if (!failures.isEmpty()) {
            // Only the first 20 messages are listed, while "failed" keeps the full count.
            proof.put("failures", failures.subList(0, Math.min(LISTED_FAILURES, failures.size())));
            throw new IllegalStateException(failures.size() + " of " + checked + " original tooltips failed");
        }
        // Runs after the failure check, so an empty declaration list fails here and not with a
        // failure count.
        check(checked > 0, "No original items declared");
    }

    /** Null when the stack's tooltips pass, otherwise the reason. */
    private static String verify(Minecraft minecraft, ItemStack stack, String debugLine) {
        List<String> normal, advanced;
        try {
            // Both tooltips are read for the client player, the way hovering over the item reads
            // them.
            normal = stack.m_41651_(minecraft.f_91074_, NORMAL).stream().map(Component::getString).toList();
            advanced = stack.m_41651_(minecraft.f_91074_, ADVANCED).stream().map(Component::getString).toList();
        } catch (RuntimeException failure) {
            // An exception from one stack becomes that stack's reason, so the remaining variants
            // are still checked.
            return failure.toString();
        }
        // The first line must exist and contain more than whitespace.
        if (normal.isEmpty() || normal.get(0).isBlank()) return "blank name line " + normal;
        if (normal.contains(debugLine)) return "debug line in normal tooltip " + normal;
        // Zero copies and two or more copies of the debug line both fail; only exactly one passes.
        if (advanced.stream().filter(debugLine::equals).count() != 1) return "advanced tooltip lacks one debug line " + advanced;
        return null;
    }

    private void finish(Minecraft minecraft) throws Exception {
        // Set first, so later ticks return at once even if writing the report throws.
        stage = 99;
        Path path = minecraft.f_91069_.toPath().resolve("logs/mfcl/tooltip-smoke.json");
        Files.createDirectories(path.getParent());
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        LogUtils.getLogger().info("MFCL_TOOLTIP_SMOKE {}", proof);
        // Skipped when no client level is loaded, such as after a failure in stage 0.
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91399_();
        }
        minecraft.m_91395_();
    }
}
