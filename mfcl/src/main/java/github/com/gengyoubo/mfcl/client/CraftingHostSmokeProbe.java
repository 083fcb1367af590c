/*
 * Checks that fixed original recipes work through the host's crafting recipes, using the same
 * tick-driven stages as the other smoke probes. install hooks tick to client tick end. Stage 0
 * requests a creative world from the title screen, stage 1 submits craft as one server task, and
 * stage 2 waits for that task and records PASS. craft looks each recipe up by an id built from the
 * output's recipe namespace and the definition hash. It checks that an empty 3x3 grid does not
 * match, fills a grid from each slot's first alternative, and compares the output's key, metadata
 * and count. Any exception records FAIL, and finish writes the JSON report in either case.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyCrafting;
import github.com.gengyoubo.mfcl.content.LegacyRegistryIds;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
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
 * Crafts original recipes through the host in one GUI world session: each fixed original recipe,
 * found in the server's recipe manager under the id the pack wrote it at, must match a host grid
 * holding its ingredients, reject an empty grid and give the original output. The report goes to
 * logs/mfcl/crafting-smoke.json.
 */
final class CraftingHostSmokeProbe {
    /** Recipes checked at most, so a large pack still ends in time. */
    private static final int LIMIT = 256;
    /** Metadata that stands for any metadata in an original ingredient. */
    private static final int WILDCARD = Short.MAX_VALUE;
    private final ModernContentBridge content;
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Fixed at construction, so world creation and loading count against the four minutes.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(4);
    private CompletableFuture<?> pending;
    /**
     * 0, 1 and 2 as in tick, and 99 once finish has run; there is no wait after the server task,
     * since nothing is read back on the client.
     */
    private int stage;

    private CraftingHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        CraftingHostSmokeProbe probe = new CraftingHostSmokeProbe(content);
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
            check(System.nanoTime() < deadline, "Crafting probe timed out at " + stage);
            if (stage == 0 && minecraft.f_91080_ instanceof TitleScreen && minecraft.m_91265_() == null) {
                GLFW.glfwHideWindow(minecraft.m_91268_().m_85439_());
                minecraft.f_91066_.f_92126_ = false;
                minecraft.f_91066_.m_231984_().m_231514_(2);
                minecraft.m_231466_().m_233157_("mfcl-crafting-" + System.currentTimeMillis(),
                        new LevelSettings("MFCL crafting", GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                                new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(42, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
                // Set right after the world request, so the request is made once while the world
                // loads.
                stage = 1;
            } else if (stage == 1 && minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
                // All recipes are crafted inside one task, so the first failing recipe ends the
                // whole run and later ones are not tried.
                pending = server(minecraft, () -> { craft(minecraft); return null; });
                stage = 2;
            } else if (stage == 2 && pending.isDone()) {
                // join rethrows a failure from craft, wrapped, so it reaches the catch and is
                // reported as FAIL.
                pending.join();
                proof.put("status", "PASS");
                finish(minecraft);
            }
        } catch (Throwable throwable) {
            proof.put("status", "FAIL");
            proof.put("failure", throwable.toString());
            LogUtils.getLogger().error("MFCL crafting acceptance failed", throwable);
            try {
                finish(minecraft);
            } catch (Exception finishFailure) {
                throw new IllegalStateException(finishFailure);
            }
        }
    }

    /** Crafts every fixed original recipe, up to the limit, in a 3x3 host grid. */
    private void craft(Minecraft minecraft) throws Exception {
        // Uses the first ServerPlayer in the list the server returns; its inventory menu backs
        // both grids.
        ServerPlayer player = minecraft.m_91092_().m_6846_().m_11314_().get(0);
        ServerLevel level = player.m_284548_();
        int crafted = 0;
        int shaped = 0;
        for (LegacyCrafting.Definition definition : content.crafting().definitions()) {
            // crafted counts only recipes that passed, so skipped dynamic or empty ones do not use
            // up the LIMIT of 256.
            if (crafted == LIMIT) break;
            // A dynamic recipe has no fixed inputs, so only its original logic could fill a grid.
            if (definition.dynamic() || definition.inputs().stream().allMatch(List::isEmpty)) continue;
            // The id has to equal the one the pack wrote the recipe under: the namespace comes
            // from the output, and the path is legacy_crafting/ plus the hash.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    LegacyRegistryIds.recipeNamespace(definition.output()), "legacy_crafting/" + definition.hash());
            // The cast expects a crafting recipe; an id that maps to another recipe type throws
            // here, and the run is reported as FAIL.
            CraftingRecipe recipe = (CraftingRecipe) minecraft.m_91092_().m_129894_().m_44043_(id).orElse(null);
            check(recipe != null, "Server did not load the pack's recipe " + id);
            // A separate container is used so that the negative check is made on a grid that
            // nothing has been put into.
            TransientCraftingContainer empty = new TransientCraftingContainer(player.f_36095_, 3, 3);
            check(!recipe.m_5818_(empty, level), "Empty grid matched " + definition.hash());
            TransientCraftingContainer grid = new TransientCraftingContainer(player.f_36095_, 3, 3);
            List<List<LegacyClientData.Stack>> inputs = definition.inputs();
            // slot walks the recipe's own slots, while next counts only the non-empty ones, for
            // shapeless placement.
            for (int slot = 0, next = 0; slot < inputs.size(); slot++) {
                if (inputs.get(slot).isEmpty()) continue;
                // Shaped inputs keep their place in the recipe's own width; shapeless ones fill the grid in order.
                int index = definition.shaped() ? slot % definition.width() + slot / definition.width() * 3 : next++;
                // Only the first alternative of each slot is used, so a recipe passes when that
                // one choice matches.
                LegacyClientData.Stack input = inputs.get(slot).get(0);
                // A wildcard metadata is replaced with 0 to get a concrete stack, and the count is
                // forced to 1 whatever the ingredient says.
                grid.m_6836_(index, content.gameplayStack(new LegacyClientData.Stack(input.key(),
                        input.metadata() == WILDCARD ? 0 : input.metadata(), 1, input.name(), input.tag())));
            }
            check(recipe.m_5818_(grid, level), "Host grid did not match " + definition.hash() + " " + inputs);
            // The output is built from the same grid that just matched.
            ItemStack result = recipe.m_5874_(grid, level.m_9598_());
            LegacyClientData.Stack made = content.gameplayStack(result);
            LegacyClientData.Stack expected = definition.output();
            // Key, metadata and count must all equal the original output, and a null conversion
            // fails too; name and tag are not compared.
            check(made != null && made.key().equals(expected.key()) && made.metadata() == expected.metadata()
                            && made.count() == expected.count(),
                    "Recipe " + definition.hash() + " gave " + made + " instead of " + expected);
            crafted++;
            if (definition.shaped()) shaped++;
        }
        // A pack with no fixed recipe, or with every one skipped, fails instead of passing with
        // nothing checked.
        check(crafted > 0, "No fixed original recipe to craft");
        proof.put("crafted", crafted);
        proof.put("shaped", shaped);
    }

    private CompletableFuture<?> server(Minecraft minecraft, Callable<?> action) {
        return minecraft.m_91092_().m_18691_(() -> {
            // Checked exceptions are wrapped unchecked so the returned future completes
            // exceptionally and join in tick rethrows them.
            try { return action.call(); } catch (Exception failure) { throw new IllegalStateException(failure); }
        });
    }

    private void finish(Minecraft minecraft) throws Exception {
        // Set first, so a failure later in finish cannot cause another run of the stages.
        stage = 99;
        Path path = minecraft.f_91069_.toPath().resolve("logs/mfcl/crafting-smoke.json");
        Files.createDirectories(path.getParent());
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        LogUtils.getLogger().info("MFCL_CRAFTING_SMOKE {}", proof);
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91399_();
        }
        minecraft.m_91395_();
    }
}
