package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * One-shot client check, run on the title screen, that every original declaration has its host
 * form: each declared item has a host item whose stack converts back to the same original key, and
 * each declared block has its host block, whose state for metadata 0 is that block. The report goes
 * to logs/mfcl/content-smoke.json with the counts and the first mismatches, then the client stops.
 */
final class ContentHostSmokeProbe {
    /** Mismatches listed in the report; the counts cover all of them. */
    private static final int LISTED = 20;

    private final ModernContentBridge content;
    private boolean done;

    private ContentHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        ContentHostSmokeProbe probe = new ContentHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs once, at the end of a tick, when the title screen shows and no overlay is up.
        if (done || event.phase != TickEvent.Phase.END
                || !(mc.f_91080_ instanceof TitleScreen) || mc.m_91265_() != null) {
            return;
        }
        done = true;
        Map<String, Object> report = new LinkedHashMap<>();
        try {
            List<String> itemFailures = new ArrayList<>();
            int items = 0;
            for (LegacyContent.Item item : content.declarations().items()) {
                items++;
                String problem = item(item.key());
                if (problem != null) itemFailures.add(item.key() + ": " + problem);
            }
            List<String> blockFailures = new ArrayList<>();
            int blocks = 0;
            for (LegacyContent.Block block : content.declarations().blocks()) {
                blocks++;
                Block host = content.blocks().get(block.key());
                if (host == null) {
                    blockFailures.add(block.key() + ": no host block");
                } else if (content.modernBlock(new HostWorldAccess.Block(block.key(), 0)).m_60734_() != host) {
                    blockFailures.add(block.key() + ": metadata 0 maps to another block");
                }
            }
            report.put("items", items);
            report.put("blocks", blocks);
            report.put("itemFailures", itemFailures.size());
            report.put("blockFailures", blockFailures.size());
            report.put("firstItemFailures", itemFailures.subList(0, Math.min(LISTED, itemFailures.size())));
            report.put("firstBlockFailures", blockFailures.subList(0, Math.min(LISTED, blockFailures.size())));
            if (items == 0) throw new IllegalStateException("No original items were declared");
            if (!itemFailures.isEmpty() || !blockFailures.isEmpty()) {
                throw new IllegalStateException("Original declarations without a matching host form");
            }
            report.put("status", "PASS");
        } catch (Throwable failure) {
            report.put("status", "FAIL");
            report.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL content smoke failed", failure);
        } finally {
            try {
                Path path = mc.f_91069_.toPath().resolve("logs/mfcl/content-smoke.json");
                Files.createDirectories(path.getParent());
                Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
            mc.m_91395_();
        }
    }

    /** Null when the item's host stack converts back to its own key, otherwise what went wrong. */
    private String item(String key) throws Exception {
        if (content.hostItems(key).isEmpty()) return "no host item";
        ItemStack stack = content.stack(key, 0, 1, "");
        if (stack.m_41619_()) return "empty host stack";
        LegacyClientData.Stack back = content.gameplayStack(stack);
        if (back == null) return "host stack has no original form";
        return back.key().equals(key) ? null : "converts back to " + back.key();
    }
}
