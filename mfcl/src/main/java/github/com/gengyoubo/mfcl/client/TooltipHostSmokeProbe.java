package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;

import github.com.gengyoubo.mfcl.bridge.LegacyContent;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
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
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

/**
 * Client check of original tooltips in a fresh creative world: for the first declared original
 * item, the tooltip event must replace the host's own lines with the original tooltip, keep the
 * mod's own mfcl.content notes after the original lines, and end with the original key and
 * metadata when advanced tooltips are on. The report goes to logs/mfcl/tooltip-smoke.json, then
 * the world is left and the client stops.
 */
final class TooltipHostSmokeProbe {
    private static final String NOTE = "mfcl.content.tooltip_probe";
    private static final String HOST_LINE = "host tooltip line";

    private final ModernContentBridge content;
    private int stage;
    private boolean done;

    private TooltipHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        TooltipHostSmokeProbe probe = new TooltipHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || done) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (stage == 0 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                // Advanced before the world request, so stage 0 runs only once even if it fails.
                stage = 1;
                mc.m_231466_().m_233157_("mfcl-tooltip-" + System.currentTimeMillis(),
                        new LevelSettings("Tooltips", GameType.CREATIVE, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_),
                        new WorldOptions(42L, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } else if (stage == 1 && mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
                finish(mc, check(mc));
            }
        } catch (Throwable throwable) {
            finish(mc, Map.of("status", "FAIL", "failure", throwable.toString()));
        }
    }

    private Map<String, Object> check(Minecraft mc) {
        ItemStack stack = ItemStack.f_41583_;
        String key = null;
        for (LegacyContent.Item item : content.declarations().items()) {
            ItemStack candidate = content.stack(item.key(), 0, 1, "");
            if (!candidate.m_41619_() && content.isMirroredItem(candidate)) {
                stack = candidate;
                key = item.key();
                break;
            }
        }
        if (key == null) throw new IllegalStateException("No original item to hover");
        List<Component> lines = new ArrayList<>(List.of(Component.m_237113_(HOST_LINE), Component.m_237115_(NOTE)));
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, mc.f_91074_, lines, () -> true));
        List<String> text = lines.stream().map(Component::getString).toList();
        int note = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).m_214077_() instanceof TranslatableContents contents && contents.m_237508_().equals(NOTE)) note = i;
        }
        if (text.contains(HOST_LINE)) throw new IllegalStateException("Host tooltip lines were kept: " + text);
        if (note < 1) throw new IllegalStateException("Original lines missing before the mod's note: " + text);
        String debug = "1.7.10 · " + key + " @ 0";
        if (!text.get(text.size() - 1).equals(debug)) throw new IllegalStateException("Advanced line missing: " + text);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "PASS");
        result.put("item", key);
        result.put("originalLines", note);
        result.put("tooltip", text);
        return result;
    }

    private void finish(Minecraft mc, Map<String, ?> result) {
        // Set first so no later tick reruns the probe, even when writing the result throws.
        done = true;
        try {
            Path path = mc.f_91069_.toPath().resolve("logs/mfcl/tooltip-smoke.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(result));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91395_();
    }
}
