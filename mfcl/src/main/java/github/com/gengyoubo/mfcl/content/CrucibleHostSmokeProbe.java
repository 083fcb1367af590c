/*
 * Runs a one-shot acceptance test of the crucible block over successive server ticks, then writes
 * the outcome as JSON and ends the run. install registers a tick listener on a single instance.
 * The first END-phase tick builds the test site through setup, and later ticks advance a
 * three-step state machine driven by step and started. Each check either records a named true
 * entry in proof or throws. setup must run before seed, toss and outputs, because those read
 * recipe, tile, expected and player; any throwable, or passing the deadline, ends the run as FAIL
 * through finish.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

final class CrucibleHostSmokeProbe {

    private final ModernContentBridge content;

    /**
     * Insertion-ordered, so the JSON report lists checks in the order they passed; repeating a
     * name overwrites its value without moving its entry.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();

    /**
     * Measured from construction inside install, not from the first tick, so time spent before
     * setup runs also counts against the three minutes.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(3);

    private ServerPlayer player;

    private BlockPos pos;

    private Object tile;

    private Object recipe;

    private ItemStack expected;

    private ItemEntity ingredient;

    /**
     * Takes 0, 1 or 2 and only moves forward, after the current step's checks have all passed.
     */
    private int step;

    /**
     * Level tick count at which the current step began; each step waits a fixed number of ticks
     * past it.
     */
    private long started;

    private boolean done;

    private CrucibleHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        // One probe instance keeps its state across server ticks.
        CrucibleHostSmokeProbe probe = new CrucibleHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) ->
                probe.tick(event));
    }

    /**
     * A false value throws with name as the message, which tick turns into a FAIL report; only
     * passing checks appear in proof.
     */
    private void check(boolean value, String name) {
        if (!value) {
            throw new IllegalStateException(name);
        }
        proof.put(name, true);
    }

    private void tick(TickEvent.ServerTickEvent event) {
        // Skipping START phases means each server tick is handled at most once, and done stops all
        // work once finish has run.
        if (done || event.phase != TickEvent.Phase.END) {
            return;
        }
        ServerLevel level = event.getServer().m_129783_();
        try {
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("Crucible acceptance timed out");
            }
            // The first handled tick only prepares the site and returns, so step 0 begins its wait
            // on the following tick.
            if (player == null) {
                setup(level);
                return;
            }
            // Step 0: heating and unresearched toss, step 1: researched toss, step 2: results.
            if (step == 0) {
                // Waits 210 ticks after setup so the crucible can heat before its heat field must
                // read above 150.
                if (level.m_46467_() - started < 210) {
                    return;
                }
                check(tile.getClass().getField("heat").getShort(tile) > 150,
                        "naturalLavaHeating");
                // A second crucible three blocks along x has only the floor from setup beneath it,
                // not the block placed under pos, so an item dropped into it must stay alive with
                // a count of 1.
                BlockPos unheated = pos.m_122030_(3);
                level.m_46597_(unheated, state());
                ItemEntity cold = new ItemEntity(level, unheated.m_123341_() + 0.5,
                        unheated.m_123342_() + 0.3, unheated.m_123343_() + 0.5,
                        new ItemStack(Items.f_42413_));
                state().m_60682_(level, unheated, cold);
                check(!cold.m_213877_() && cold.m_32055_().m_41613_() == 1,
                        "coldCruciblePreservesIngredient");
                // Reseeding refills the water and aspects, so only research differs between the
                // step-1 and step-2 tosses.
                seed(false);
                ingredient = toss(level);
                step = 1;
                started = level.m_46467_();
                return;
            }
            if (step == 1) {
                if (level.m_46467_() - started < 15) {
                    return;
                }
                check(ingredient.m_213877_(), "unresearchedCatalystDissolves");
                check(outputs(level).isEmpty(), "researchRequirementStillEnforced");
                // With ALUMENTUM now researched, the second toss should craft, and its entity's
                // thrower tag must equal the player's name.
                seed(true);
                ingredient = toss(level);
                check(player.m_7755_().getString()
                        .equals(ingredient.getPersistentData().m_128461_("thrower")),
                        "originalTossSubscriberRecordsPlayer");
                // Writes the entity to NBT and reads it into a fresh entity, so the persistent
                // data, including thrower, is compared after a round trip.
                CompoundTag saved = new CompoundTag();
                ingredient.m_20240_(saved);
                ItemEntity restored = new ItemEntity(level, ingredient.m_20185_(),
                        ingredient.m_20186_(), ingredient.m_20189_(),
                        ingredient.m_32055_().m_41777_());
                restored.m_20258_(saved);
                check(restored.getPersistentData().equals(ingredient.getPersistentData()),
                        "tossProvenanceSurvivesEntityNbtReload");
                step = 2;
                started = level.m_46467_();
                return;
            }
            if (step != 2 || level.m_46467_() - started < 15) {
                return;
            }

            check(ingredient.m_213877_(), "researchedCatalystConsumed");
            List<ItemEntity> drops = outputs(level);
            // Sums counts over all matching drops within 4 blocks; for example, two drops of 1
            // against an expected count of 1 total 2 and fail, so a duplicated output is caught.
            check(drops.stream().mapToInt(e -> e.m_32055_().m_41613_()).sum()
                    == expected.m_41613_(), "originalRecipeOutputSpawnedExactlyOnce");
            // seed filled the tank with 1000, so a crafting run that takes 50 leaves 950.
            check(water() == 950, "originalRecipeConsumes50mbWater");
            // The aspects were seeded as a copy of exactly the recipe's requirement, so full
            // consumption leaves visSize at 0.
            Object aspects = tile.getClass().getField("aspects").get(tile);
            check((Integer) aspects.getClass().getMethod("visSize").invoke(aspects) == 0,
                    "originalRecipeConsumesRequiredAspects");
            for (ItemEntity drop : drops) {
                check(HostEntityQueries.snapshot(level, drop).legacyClass()
                        .equals("thaumcraft.common.entities.EntitySpecialItem"),
                        "ejectedItemRetainsOriginalSubtype");
                // The copy is taken before the drop is moved back over the crucible and put
                // through the same call used on the cold crucible; the product must come out alive
                // and unchanged.
                ItemStack stack = drop.m_32055_().m_41777_();
                drop.m_6034_(pos.m_123341_() + .5, pos.m_123342_() + .4, pos.m_123343_() + .5);
                state().m_60682_(level, pos, drop);
                check(!drop.m_213877_() && ItemStack.m_41728_(stack, drop.m_32055_()),
                        "ejectedProductIsNotRedissolved");
                drop.m_146870_();
            }
            // Runs last because it reuses the cold crucible's position for the mining checks.
            mine(level);
            proof.put("status", "PASS");
            finish(event, null);
        } catch (Throwable failure) {
            proof.put("status", "FAIL");
            proof.put("failure", failure.toString());
            finish(event, failure);
        }
    }

    /**
     * Built fresh from the bridge on every call, always for meta 0 of the device block.
     */
    private BlockState state() {
        return content.modernBlock(
                new HostWorldAccess.Block("Thaumcraft:blockMetalDevice", 0));
    }

    /**
     * Lays a floor one block below pos from x -2 to 5 and z -2 to 2, which covers both crucible
     * positions. It then places a different block directly under pos and the crucible at pos.
     */
    private void setup(ServerLevel level) throws Exception {
        pos = new BlockPos(0, 100, 0);
        level.m_8602_(0, 0, true);
        for (int x = -2; x <= 5; x++) {
            for (int z = -2; z <= 2; z++) {
                level.m_46597_(pos.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_());
            }
        }
        level.m_46597_(pos.m_7495_(), Blocks.f_49991_.m_49966_());
        level.m_46597_(pos, state());
        // The cast requires the bridge to have placed a LegacyBlockEntity; any other block entity
        // throws ClassCastException and fails the run.
        tile = ((LegacyBlockEntity) level.m_7702_(pos)).legacy();
        player = FakePlayerFactory.getMinecraft(level);
        player.m_143403_(GameType.SURVIVAL);
        player.m_6034_(.5, 100, -1.5);
        player.m_6853_(true);
        player.m_150109_().m_6211_();
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        // Runs inside inLegacy and takes the first crucible recipe keyed ALUMENTUM; setup fails if
        // none exists.
        services.items().inLegacy(() -> {
            for (Object candidate : (List<?>) loader.loadClass("thaumcraft.api.ThaumcraftApi")
                    .getMethod("getCraftingRecipes").invoke(null)) {
                if (candidate.getClass().getName().equals(
                        "thaumcraft.api.crafting.CrucibleRecipe")
                        && candidate.getClass().getField("key").get(candidate)
                        .equals("ALUMENTUM")) {
                    recipe = candidate;
                    break;
                }
            }
            if (recipe == null) {
                throw new IllegalStateException("Missing original ALUMENTUM recipe");
            }
            expected = content.gameplayStack(services.items().snapshot(
                    recipe.getClass().getMethod("getRecipeOutput").invoke(recipe)));
            return null;
        });
        // Seeds without research so heating starts from a filled crucible; started marks the
        // beginning of the 210-tick wait.
        seed(false);
        started = level.m_46467_();
    }

    /**
     * Inside a player-state scope bound to the player's world, which try-with-resources closes,
     * this replaces the player's completed-research list, gives the crucible the recipe's aspects
     * and sets its tank to a fresh 1000 of water.
     */
    private void seed(boolean researched) throws Exception {
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        Object world = services.worlds().bound(player.m_284548_());
        services.items().inLegacy(() -> {
            try (AutoCloseable scope = services.playerState().enter(world)) {
                Object proxy = loader.loadClass("thaumcraft.common.Thaumcraft")
                        .getField("proxy").get(null);
                Object knowledge = loader.loadClass("thaumcraft.common.CommonProxy")
                        .getField("playerKnowledge").get(proxy);
                ((Map<Object, Object>) knowledge.getClass().getField("researchCompleted")
                        .get(knowledge)).put(player.m_7755_().getString(),
                        new ArrayList<>(researched ? List.of("ALUMENTUM") : List.of()));
                // The tile receives the result of copy, not the recipe's own aspects object.
                Object required = recipe.getClass().getField("aspects").get(recipe);
                tile.getClass().getField("aspects").set(tile,
                        required.getClass().getMethod("copy").invoke(required));
                Object tank = tile.getClass().getField("tank").get(tile);
                Object water = loader.loadClass("net.minecraftforge.fluids.FluidRegistry")
                        .getField("WATER").get(null);
                Object fluid = loader.loadClass("net.minecraftforge.fluids.FluidStack")
                        .getConstructor(loader.loadClass("net.minecraftforge.fluids.Fluid"),
                                int.class).newInstance(water, 1000);
                tank.getClass().getMethod("setFluid", fluid.getClass()).invoke(tank, fluid);
                return null;
            }
        });
    }

    private int water() throws Exception {
        Object tank = tile.getClass().getField("tank").get(tile);
        return (Integer) tank.getClass().getMethod("getFluidAmount").invoke(tank);
    }

    /**
     * Goes through the Forge toss hook so that toss subscribers run; a null result fails
     * nativeTossAccepted. The entity is then placed above the crucible centre with zero velocity.
     */
    private ItemEntity toss(ServerLevel level) {
        ItemEntity drop = ForgeHooks.onPlayerTossEvent(player,
                new ItemStack(Items.f_42413_), false);
        check(drop != null, "nativeTossAccepted");
        drop.m_6034_(pos.m_123341_() + .5, pos.m_123342_() + .65, pos.m_123343_() + .5);
        drop.m_20334_(0, 0, 0);
        return drop;
    }

    /**
     * Only live item entities within 4 blocks of pos that match expected under m_150942_ are
     * included.
     */
    private List<ItemEntity> outputs(ServerLevel level) {
        return level.m_6443_(ItemEntity.class, new AABB(pos).m_82400_(4),
                drop -> !drop.m_213877_()
                        && ItemStack.m_150942_(drop.m_32055_(), expected));
    }

    /**
     * Places a fresh crucible at the cold position and checks its tag, tool speed and harvesting
     * with the iron pickaxe, the bare hand and the older pickaxe. A survival player standing 1.5
     * blocks toward negative z then breaks it.
     */
    private void mine(ServerLevel level) throws Exception {
        BlockPos target = pos.m_122030_(3);
        level.m_46597_(target, state());
        check(state().m_204336_(BlockTags.f_144282_), "nativePickaxeMiningTag");
        ItemStack iron = new ItemStack(Items.f_42385_);
        player.m_21008_(InteractionHand.MAIN_HAND, iron);
        check(iron.m_41691_(state()) > 1, "nativeIronPickaxeEffectiveSpeed");
        check(iron.m_41735_(state()), "nativeIronPickaxeCanHarvest");
        check(!new ItemStack(Items.f_42398_).m_41735_(state())
                && state().m_60834_(), "bareHandCannotHarvestMetalDevice");
        ItemStack oldPick = content.stack("Thaumcraft:ItemPickThaumium", 0, 1, "");
        check(oldPick.m_41691_(state()) > 1 && oldPick.m_41735_(state()),
                "originalThaumiumPickaxeStillWorks");
        player.m_6034_(target.m_123341_() + .5, target.m_123342_(), target.m_123343_() - 1.5);
        check(state().m_60625_(player, level, target) > .01f,
                "pickaxeBreaksInFiniteNormalTime");
        check(player.f_8941_.m_9280_(target) && level.m_46859_(target),
                "survivalPlayerDestroysCrucible");
        // Counts the item entities within 1 block whose item is the crucible's item form; the
        // total must be exactly one.
        List<ItemEntity> drops = level.m_6443_(ItemEntity.class, new AABB(target).m_82400_(1),
                drop -> !drop.m_213877_() && drop.m_32055_().m_150930_(
                        content.itemForBlock("Thaumcraft:blockMetalDevice", 0).m_41720_()));
        check(drops.stream().mapToInt(e -> e.m_32055_().m_41613_()).sum() == 1,
                "survivalBreakDropsOneCrucible");
    }

    /**
     * done is set first, so later ticks stay idle even if the report write fails. The report goes
     * to logs/mfcl/crucible-smoke.json under the game directory, and then m_7570_(false) is called
     * on the server.
     */
    private void finish(TickEvent.ServerTickEvent event, Throwable failure) {
        done = true;
        try {
            Path path = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/crucible-smoke.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception error) {
            // On the PASS path this is caught by the handler in tick, which calls finish again as
            // a failure; when thrown from that handler, it escapes the listener.
            throw new IllegalStateException(error);
        }
        if (failure == null) {
            LogUtils.getLogger().info("MFCL_CRUCIBLE_SMOKE_PASS: {}", proof);
        } else {
            LogUtils.getLogger().error("MFCL_CRUCIBLE_SMOKE_FAIL: " + proof, failure);
        }
        event.getServer().m_7570_(false);
    }
}
