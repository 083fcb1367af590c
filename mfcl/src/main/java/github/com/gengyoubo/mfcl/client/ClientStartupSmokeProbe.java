/*
 * Runs a single startup check on the client and writes the outcome as JSON. install registers a
 * client tick listener that does nothing until the tenth end-phase tick seen while a TitleScreen
 * is shown and m_91265_ returns null. At that tick it records startup metrics and confirms every
 * frozen legacy block and item declaration reached the host registries. It then round-trips music
 * discs and a double slab through the stack mapping and parses every legacy crafting and smelting
 * recipe. Any exception turns the report into a FAIL; the report is saved to
 * logs/mfcl/host-startup-smoke.json, and m_91395_ is called on the client in both cases.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyStartupMetrics;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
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
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

final class ClientStartupSmokeProbe
{
    private final ModernContentBridge content;
    /**
     * Counts only ticks that pass the guard in tick; ticks in the wrong phase, on another screen
     * or with an overlay do not add to it.
     */
    private int frames;
    /**
     * Set before any checking, so the probe runs once even if the checks throw; the listener stays
     * registered and returns at once afterwards.
     */
    private boolean completed;

    private ClientStartupSmokeProbe(final ModernContentBridge content)
    {
        this.content = content;
    }

    static void install(final ModernContentBridge content)
    {
        final var probe = new ClientStartupSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener(probe::tick);
    }

    private void tick(final TickEvent.ClientTickEvent event)
    {
        final var minecraft = Minecraft.m_91087_();
        if (completed || event.phase != TickEvent.Phase.END
            || !(minecraft.f_91080_ instanceof TitleScreen)
            || minecraft.m_91265_() != null) return;
        // Pre-increment means qualifying ticks 1 to 9 return and the tenth goes on; they need not
        // be consecutive.
        if (++frames < 10) return;
        completed = true;
        LegacyStartupMetrics.write(content.services().gameDirectory(), "test-title-screen");
        // LinkedHashMap keeps insertion order, so when a failure overwrites status the key stays
        // in its first position.
        final var report = new LinkedHashMap<String, Object>();

        try
        {
            // Counts must match the declaration counts exactly, so an extra entry fails just like
            // a missing one.
            if (!content.registered()
                    || content.blocks().size() != content.declarations().blocks().size()
                    || content.items().size() != content.declarations().items().size())
                throw new IllegalStateException(
                        "Host registries did not receive all frozen legacy declarations");
            report.put("status", "PASS");
            report.put("blocks", content.blocks().size());
            report.put("items", content.items().size());
            report.put("catalogStacks", content.services().items().catalog().size());
            // Both the mapping check and the recipe parsing throw on the first mismatch; entries
            // already put stay in the report beside the FAIL status.
            verifyVanillaMappings();
            report.put("vanillaRecipeMappingsVerified", true);
            report.put("parsedCraftingRecipes", parseRecipes(false));
            report.put("parsedSmeltingRecipes", parseRecipes(true));
            report.put("jvmUptimeMillis",
                    ManagementFactory.getRuntimeMXBean().getUptime());
            LogUtils.getLogger().info(
                    "MFCL_HOST_SMOKE_PASS: title screen reached, {} blocks and {} items registered",
                    content.blocks().size(), content.items().size());
        }
        catch (final Exception failure)
        {
            report.put("status", "FAIL");
            report.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL_HOST_SMOKE_FAIL", failure);
        }

        // Saving is in its own try, so a write failure is only logged and the client call at the
        // end still runs.
        try
        {
            final var output = content.services().gameDirectory()
                    .resolve("logs/mfcl/host-startup-smoke.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        }
        catch (final Exception failure)
        {
            LogUtils.getLogger().error("MFCL_HOST_SMOKE_FAIL: cannot save startup report", failure);
        }
        minecraft.m_91395_();
    }

    private void verifyVanillaMappings() throws Exception
    {
        // Each legacy record_<name> stack at metadata 0 and count 1 must map to music_disc_<name>,
        // and mapping back must give the same legacy key, e.g. record_cat to music_disc_cat and
        // back.
        for (final var disc : List.of("13", "cat", "blocks", "chirp", "far", "mall",
                "mellohi", "stal", "strad", "ward", "11", "wait"))
        {
            final var old = new LegacyClientData.Stack(
                    "minecraft:record_" + disc, 0, 1, "", "");
            final var modern = content.gameplayStack(old);
            if (!BuiltInRegistries.f_257033_.m_7981_(modern.m_41720_()).toString().equals(
                            "minecraft:music_disc_" + disc)
                    || !content.gameplayStack(modern).key().equals(old.key()))
                throw new IllegalStateException(
                        "Music disc identity did not round trip: " + disc);
        }
        // A host stack of 7 must become legacy double_stone_slab with metadata 8 and count 7, and
        // converting that back must give a stack that ItemStack.m_41728_ calls equal to the first.
        final var modern = new ItemStack(Items.f_41994_, 7);
        final var old = content.gameplayStack(modern);
        if (!old.key().equals("minecraft:double_stone_slab") || old.metadata() != 8
                || old.count() != 7
                || !ItemStack.m_41728_(modern, content.gameplayStack(old)))
            throw new IllegalStateException(
                    "Seamless double slab did not round trip through smooth stone");
    }

    /**
     * Returns how many recipes were parsed; any parse or check failure propagates to tick and
     * marks the run FAIL.
     */
    private int parseRecipes(final boolean smelting)
    {
        var count = 0;
        final var hashes = smelting
                ? content.crafting().smelting().stream().map(d -> d.hash()).toList()
                : content.crafting().definitions().stream().map(d -> d.hash()).toList();
        for (final var hash : hashes)
        {
            final var json = new JsonObject();
            json.addProperty("type", smelting
                    ? "mfcl:legacy_smelting" : "mfcl:legacy_crafting");
            json.addProperty("original", hash);
            // Each recipe is parsed from a minimal JSON holding only its type and hash, under an
            // id such as mfcl:legacy_crafting/<hash>.
            final var id = ResourceLocation.fromNamespaceAndPath("mfcl",
                    (smelting ? "legacy_smelting/" : "legacy_crafting/") + hash);
            final var parsed = RecipeManager.m_44045_(id, json);
            if (!smelting)
            {
                final var definition = content.crafting().definition(hash);
                for (var index = 0; index < definition.inputs().size(); index++)
                {
                    final var input = definition.inputs().get(index);
                    // A crafting input with exactly one option at metadata 1 whose key is stick or
                    // redstone_torch must give a parsed ingredient, at the same index, that
                    // rejects a plain stack of that item; accepting it fails the run.
                    if (input.size() == 1 && input.get(0).metadata() == 1
                            && Set.of("minecraft:stick",
                            "minecraft:redstone_torch").contains(input.get(0).key()))
                    {
                        final var ordinary = BuiltInRegistries.f_257033_
                                .m_7745_(ResourceLocation.m_135820_(input.get(0).key()));
                        if (parsed.m_7527_().get(index)
                                .test(new ItemStack(ordinary)))
                            throw new IllegalStateException(
                                    "Projected metadata-one ingredient accepts metadata zero: "
                                            + input);
                    }
                }
            }
            // Logs progress once per 16384 recipes, e.g. at 16384 and 32768.
            if (++count % 16384 == 0) LogUtils.getLogger().info(
                    "MFCL recipe parse smoke: {} {} recipes", count,
                    smelting ? "smelting" : "crafting");
        }
        return count;
    }
}
