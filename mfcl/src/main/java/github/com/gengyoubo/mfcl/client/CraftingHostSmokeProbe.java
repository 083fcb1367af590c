package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyCrafting;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * One-shot client check, run on the title screen, of the original recipes the host publishes:
 * every fixed crafting recipe, filled with the first choice of each of its slots, must match in
 * the original logic and craft its declared output, and every smelting output must have a host
 * stack. Dynamic recipes, which only their own logic can fill, are counted and skipped. The report
 * goes to logs/mfcl/crafting-smoke.json with the counts and the first failures, then the client
 * stops.
 */
final class CraftingHostSmokeProbe {
    /** Failures listed in the report; the counts cover all of them. */
    private static final int LISTED = 20;

    private final ModernContentBridge content;
    private boolean done;

    private CraftingHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        CraftingHostSmokeProbe probe = new CraftingHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (done || event.phase != TickEvent.Phase.END
                || !(mc.f_91080_ instanceof TitleScreen) || mc.m_91265_() != null) {
            return;
        }
        done = true;
        Map<String, Object> report = new LinkedHashMap<>();
        try {
            LegacyCrafting crafting = content.crafting();
            List<String> failures = new ArrayList<>();
            int crafted = 0;
            int dynamic = 0;
            for (LegacyCrafting.Definition definition : crafting.definitions()) {
                if (definition.dynamic()) {
                    dynamic++;
                    continue;
                }
                String problem = craft(crafting, definition);
                if (problem == null) crafted++;
                else failures.add(definition.hash() + ": " + problem);
            }
            int smelted = 0;
            for (LegacyCrafting.Smelting smelting : crafting.smelting()) {
                LegacyClientData.Stack output = smelting.output();
                if (content.stack(output.key(), output.metadata(), Math.max(1, output.count()), output.tag()).m_41619_()) {
                    failures.add(smelting.hash() + ": smelting output " + output.key() + " has no host stack");
                } else {
                    smelted++;
                }
            }
            report.put("crafted", crafted);
            report.put("dynamicSkipped", dynamic);
            report.put("smelting", smelted);
            report.put("failures", failures.size());
            report.put("firstFailures", failures.subList(0, Math.min(LISTED, failures.size())));
            if (crafted == 0) throw new IllegalStateException("No original recipe was crafted");
            if (!failures.isEmpty()) throw new IllegalStateException("Original recipes that do not craft as declared");
            report.put("status", "PASS");
        } catch (Throwable failure) {
            report.put("status", "FAIL");
            report.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL crafting smoke failed", failure);
        } finally {
            try {
                Path path = mc.f_91069_.toPath().resolve("logs/mfcl/crafting-smoke.json");
                Files.createDirectories(path.getParent());
                Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
            mc.m_91395_();
        }
    }

    /** Null when the recipe matches and crafts its output, otherwise what went wrong. */
    private static String craft(LegacyCrafting crafting, LegacyCrafting.Definition definition) {
        List<LegacyClientData.Stack> input = new ArrayList<>();
        for (List<LegacyClientData.Stack> choices : definition.inputs()) input.add(choices.isEmpty() ? null : choices.get(0));
        // A shapeless recipe is laid out in a square grid large enough for its inputs.
        int width = definition.shaped() ? definition.width() : (int) Math.ceil(Math.sqrt(input.size()));
        int height = definition.shaped() ? definition.height() : width;
        while (input.size() < width * height) input.add(null);
        try {
            if (!crafting.matches(definition.hash(), width, height, input, null)) return "its own inputs do not match";
            LegacyClientData.Stack result = crafting.assemble(definition.hash(), width, height, input);
            if (result == null) return "crafted nothing";
            LegacyClientData.Stack expected = definition.output();
            if (!result.key().equals(expected.key()) || result.count() != expected.count()) {
                return "crafted " + result.key() + " x" + result.count() + " instead of " + expected.key() + " x" + expected.count();
            }
            return null;
        } catch (Exception failure) {
            return failure.toString();
        }
    }
}
