/*
 * Checks, once per client run, that the legacy content bridge finished registration and that
 * stacks and recipes convert as expected, then saves a JSON report and calls m_91395_ on the
 * client. Installation registers a single client tick listener that waits until the title screen
 * has been shown with m_91265_() returning null for ten qualifying end-phase ticks. The checks run
 * in order: registry counts, music disc and slab round trips, then parsing of every legacy
 * crafting and smelting recipe. Any exception marks the report as FAIL, and the report is written
 * and m_91395_ called whether the checks pass or fail.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyCrafting;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** Completes without a driver after the title screen and full host content registration are established. */
final class ClientStartupSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Set before any check runs, so later ticks skip the probe even when a check throws.
     */
    private boolean completed;
    /**
     * Counts qualifying ticks in total and is never reset, so the ten ticks need not be
     * consecutive.
     */
    private int frames;

    private ClientStartupSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        ClientStartupSmokeProbe probe = new ClientStartupSmokeProbe(content);
        // The probe object is reachable only through this listener lambda, which also holds the
        // frames and completed state.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only end-phase ticks count, and only while a TitleScreen is the current screen and
        // m_91265_() returns null.
        if (completed || event.phase != TickEvent.Phase.END
                || !(minecraft.f_91080_ instanceof TitleScreen) || minecraft.m_91265_() != null) return;
        // The first qualifying tick makes frames 1 and returns; the probe runs on the tick where
        // frames reaches 10.
        if (++frames < 10) return;
        completed = true;
        // Insertion order is kept, so the JSON keys follow the order of the put calls; on failure
        // "status" is overwritten in place and the counts already added stay in the report.
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        try {
            // Only sizes are compared, so a missing entry offset by an extra one would still pass.
            if (!content.registered()
                    || content.blocks().size() != content.declarations().blocks().size()
                    || content.items().size() != content.declarations().items().size()) {
                throw new IllegalStateException("Host registries did not receive all frozen legacy declarations");
            }
            report.put("status", "PASS");
            report.put("blocks", content.blocks().size());
            report.put("items", content.items().size());
            report.put("catalogStacks", content.services().items().catalog().size());
            verifyVanillaMappings();
            report.put("vanillaRecipeMappingsVerified", true);
            report.put("parsedCraftingRecipes", parseRecipes(false));
            report.put("parsedSmeltingRecipes", parseRecipes(true));
            report.put("jvmUptimeMillis", ManagementFactory.getRuntimeMXBean().getUptime());
            LogUtils.getLogger().info(
                    "MFCL_HOST_SMOKE_PASS: title screen reached, {} blocks and {} items registered",
                    content.blocks().size(), content.items().size());
        } catch (Exception failure) {
            report.put("status", "FAIL");
            report.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL_HOST_SMOKE_FAIL", failure);
        }
        // Written separately from the checks so a failed report write still reaches m_91395_
        // below.
        try {
            // Resolved under the game directory; createDirectories makes logs/mfcl if it is
            // absent.
            Path output = content.services().gameDirectory().resolve("logs/mfcl/host-startup-smoke.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL_HOST_SMOKE_FAIL: cannot save startup report", failure);
        }
        minecraft.m_91395_();
    }

    /**
     * Maps each legacy "minecraft:record_<name>" stack (metadata 0, count 1) to a modern stack,
     * requires its registry id to be "minecraft:music_disc_<name>", and requires converting it
     * back to give the original key; e.g. "cat" must become minecraft:music_disc_cat and return
     * minecraft:record_cat.
     */
    private void verifyVanillaMappings() throws Exception {
        for (String disc : List.of("13", "cat", "blocks", "chirp", "far", "mall", "mellohi",
                "stal", "strad", "ward", "11", "wait")) {
            LegacyClientData.Stack old = new LegacyClientData.Stack("minecraft:record_" + disc, 0, 1, "", "");
            ItemStack modern = content.gameplayStack(old);
            if (!BuiltInRegistries.f_257033_.m_7981_(modern.m_41720_()).toString().equals("minecraft:music_disc_" + disc)
                    || !content.gameplayStack(modern).key().equals(old.key())) {
                throw new IllegalStateException("Music disc identity did not round trip: " + disc);
            }
        }
        // A stack of seven Items.f_41994_ must become legacy key minecraft:double_stone_slab with
        // metadata 8 and count 7, and converting back must give a stack that ItemStack.m_41728_
        // treats as equal to the first.
        ItemStack modern = new ItemStack(Items.f_41994_, 7);
        LegacyClientData.Stack old = content.gameplayStack(modern);
        if (!old.key().equals("minecraft:double_stone_slab") || old.metadata() != 8
                || old.count() != 7 || !ItemStack.m_41728_(modern, content.gameplayStack(old))) {
            throw new IllegalStateException("Seamless double slab did not round trip through smooth stone");
        }
    }

    /**
     * Builds a minimal JSON object with a type and the recipe hash and parses it through
     * RecipeManager.m_44045_ under id mfcl:legacy_crafting/<hash> or mfcl:legacy_smelting/<hash>.
     * A parse exception propagates to tick and fails the probe. Returns the number of hashes
     * parsed.
     */
    private int parseRecipes(boolean smelting) {
        int count = 0;
        List<String> hashes = smelting
                ? content.crafting().smelting().stream().map(d -> d.hash()).toList()
                : content.crafting().definitions().stream().map(d -> d.hash()).toList();
        for (String hash : hashes) {
            JsonObject json = new JsonObject();
            json.addProperty("type", smelting ? "mfcl:legacy_smelting" : "mfcl:legacy_crafting");
            json.addProperty("original", hash);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mfcl",
                    (smelting ? "legacy_smelting/" : "legacy_crafting/") + hash);
            Recipe<?> parsed = RecipeManager.m_44045_(id, json);
            if (!smelting) {
                LegacyCrafting.Definition definition = content.crafting().definition(hash);
                // Assumes the parsed recipe's ingredient list lines up index for index with the
                // definition's inputs.
                for (int index = 0; index < definition.inputs().size(); index++) {
                    List<LegacyClientData.Stack> input = definition.inputs().get(index);
                    // Only single-option inputs of stick or redstone torch with metadata 1 are
                    // checked; the ingredient at that slot must reject a plain stack of the same
                    // item.
                    if (input.size() != 1 || input.get(0).metadata() != 1
                            || !Set.of("minecraft:stick", "minecraft:redstone_torch")
                                    .contains(input.get(0).key())) continue;
                    Item ordinary = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(input.get(0).key()));
                    if (parsed.m_7527_().get(index).test(new ItemStack(ordinary))) {
                        throw new IllegalStateException("Projected metadata-one ingredient accepts metadata zero: "
                                + input);
                    }
                }
            }
            count++;
            // Logs progress every 16,384 recipes; 40,000 recipes would log at 16,384 and 32,768.
            if (count % 16_384 == 0) {
                LogUtils.getLogger().info("MFCL recipe parse smoke: {} {} recipes", count,
                        smelting ? "smelting" : "crafting");
            }
        }
        return count;
    }
}
