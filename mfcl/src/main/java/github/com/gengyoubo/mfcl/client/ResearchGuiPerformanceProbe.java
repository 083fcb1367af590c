/*
 * Profiles how fast the current screen's recorded legacy GUI commands replay. It counts the
 * commands, text entries, mesh primitives, vertices and distinct textures, then times 100 replays
 * after 30 untimed warm-up runs. It also saves a screenshot, logs the figures and returns them in
 * an insertion-ordered map.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyGuiGraphics;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;

final class ResearchGuiPerformanceProbe {
    static Map<String, Object> measure(LegacyServices services, Minecraft mc) throws Exception {
        List<LegacyGuiGraphics.Command> commands = ClientContainerBridge.active().commands(mc.f_91080_);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("commands", commands.size());
        result.put("text", commands.stream().filter(c -> c instanceof LegacyGuiGraphics.Text).count());
    // Only mesh commands carry primitives, and their lists are flattened into one list for the
    // vertex and texture counts.
    List<LegacyVertexStream.Primitive> primitives = commands.stream()
        .filter(c -> c instanceof LegacyGuiGraphics.Mesh)
        .flatMap(c -> ((LegacyGuiGraphics.Mesh) c).primitives().stream()).toList();
        result.put("primitives", primitives.size());
        result.put("vertices", primitives.stream().mapToInt(p -> p.vertices().size()).sum());
        result.put("textures", primitives.stream().map(LegacyVertexStream.Primitive::texture)
                .distinct().toList());

        LegacyGuiRenderer renderer = new LegacyGuiRenderer(services);
        GuiGraphics graphics = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        long[] samples = new long[100];
        // Runs 130 times: iterations -30 to -1 warm up without being recorded, and 0 to 99 fill
        // `samples`.
        for (int i = -30; i < samples.length; i++) {
            // The background fill and `m_280262_` run outside the timed span, so each sample
            // measures only `renderer.draw`.
            graphics.m_280509_(0, 0, mc.f_91080_.f_96543_, mc.f_91080_.f_96544_, 0xFF404040);
            graphics.m_280262_();
            long start = System.nanoTime();
            renderer.draw(graphics, commands);
            if (i >= 0) samples[i] = System.nanoTime() - start;
        }
        Arrays.sort(samples);
        // After sorting 100 samples, index 50 gives the median and index 95 the 95th percentile.
        // Dividing by 1,000,000 turns nanoseconds into milliseconds.
        result.put("replayCpuMedianMs", samples[50] / 1_000_000.0);
        result.put("replayCpuP95Ms", samples[95] / 1_000_000.0);

        Path path = mc.f_91069_.toPath().resolve("screenshots/research-gui-performance.png");
        Files.createDirectories(path.getParent());
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) { image.m_85066_(path); }
        LogUtils.getLogger().info("MFCL_RESEARCH_GUI_PERFORMANCE: {}", result);
        return result;
    }
}
