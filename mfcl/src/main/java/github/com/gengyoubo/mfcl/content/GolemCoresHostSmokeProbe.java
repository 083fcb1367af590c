/*
 * Runs a one-time check of twelve legacy golem cores, driven entirely from Forge end-of-tick
 * events: it builds one plot per core, spawns a hosted legacy golem on each, installs the core and
 * then scores the work done. tick() moves through a fixed sequence across calls. setup() lays out
 * terrain and spawns the golems, the probe then waits until each host is found in the level, and
 * configure() installs cores, markers and filters and records starting totals. After that,
 * sample() runs every tick until the work window closes, and verify() scores each plot. State is
 * shared through arrays and lists indexed by the core constants, plus the report map that finish()
 * writes as JSON. Any throwable, including the deadline, is recorded as FAIL and ends the run
 * through the same finish() path.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Host-side smoke probe: spawns one legacy golem per core on a prepared plot,
 * lets them work, checks each result, reloads each golem from saved data and
 * writes a JSON report.
 */
final class GolemCoresHostSmokeProbe {
    /**
     * Length of the work window in ticks counted from the tick stored in started; every core
     * except fish is judged after this many ticks.
     */
    private static final int WORK = 1500;
    /**
     * Extended window of 6000 ticks, used only while no catch has been seen on the fish plot.
     */
    private static final int FISH_WORK = WORK * 4;

    /**
     * Core indices, used both as the core value installed on each golem and as the index into
     * every per-core array and list below.
     */
    private static final int FILL = 0, EMPTY = 1, GATHER = 2, HARVEST = 3, GUARD = 4, LIQUID = 5,
            ESSENTIA = 6, CHOP = 7, USE = 8, BUTCHER = 9, SORT = 10, FISH = 11;
    private static final int CROPS_PER_KIND = 5;
    private static final int TRUNK = 4, SEEDS = 3;

    /**
     * Report names per core index; the order must match the core constants.
     */
    private static final String[] NAMES = {
            "fill", "empty", "gather", "harvest", "guard", "liquid",
            "essentia", "chop", "use", "butcher", "sort", "fish"
    };
    /**
     * Simple class name of the legacy AI task that each core is expected to leave on a reloaded
     * golem; guard and butcher share the same entry.
     */
    private static final String[] TASKS = {
            "AIFillTake", "AIEmptyPlace", "AIItemPickup", "AIHarvestCrops",
            "AIGolemAttackOnCollide", "AILiquidGather", "AIEssentiaGather",
            "AIHarvestLogs", "AIUseItem", "AIGolemAttackOnCollide",
            "AISortingPlace", "AIFish"
    };
    /**
     * The three mature crop kinds planted in five-block rows; the kind's index shifts the row
     * along the first axis, and the same index is used when counting what is left.
     */
    private static final List<Block> RIPE =
            List.of(Blocks.f_50092_, Blocks.f_50249_, Blocks.f_50250_);
    /** Preparation and verification use the same offsets. */
    private static final UnaryOperator<BlockPos> MELON = b -> b.m_7918_(0, 1, -3);
    private static final UnaryOperator<BlockPos> PUMPKIN = b -> b.m_7918_(0, 1, 3);

    /**
     * Bridge to the legacy runtime, used for the class loader, legacy world binding, stack
     * conversion and hosted entity types.
     */
    private final ModernContentBridge content;
    /**
     * Top-level JSON report; insertion order is kept so status, failure and cores appear in the
     * order they were put.
     */
    private final Map<String, Object> report = new LinkedHashMap<>();
    /**
     * One row per core, added in setup(); an empty list is the signal that setup has not run yet.
     */
    private final List<Map<String, Object>> rows = new ArrayList<>();
    /**
     * Spawned host per core; reload() removes the entity held here but does not replace the array
     * slot.
     */
    private final LegacyHostedEntity[] hosts = new LegacyHostedEntity[12];
    /**
     * Only the guard slot is filled, holding the zombie that verify() inspects.
     */
    private final Entity[] targets = new Entity[12];
    /**
     * Total of the conserved item or essentia at the end of configure(), or -1 for cores whose
     * total is not tracked.
     */
    private final int[] conservedTotal = new int[12];
    /**
     * Tick of the first sample whose total differed from conservedTotal; null means no violation
     * so far, and only the first one is kept.
     */
    private final Long[] firstViolation = new Long[12];
    /**
     * Per core, the highest count of each item id seen on the ground in any single sample;
     * verify() reads drop checks from these peaks.
     */
    private final List<Map<String, Integer>> peakGround = new ArrayList<>();
    /**
     * Cores whose legacy golem reported a positive action field at least once; reported, but not
     * part of the checks.
     */
    private final Set<Integer> actionSeen = new HashSet<>();
    /**
     * UUIDs of every item entity seen near the fish plot; a set so that the same drop seen on many
     * ticks counts once.
     */
    private final Set<UUID> fishDrops = new HashSet<>();
    /**
     * Entities removed in finish(), including the original hosts and the golems restored by
     * reload().
     */
    private final List<Entity> cleanup = new ArrayList<>();
    // Upper bound on the whole probe run.
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(9);
    private FakePlayer player;
    private ServerLevel level;
    /**
     * done stops all later ticks once finish() has run; bobberSeen is set by sample() when the
     * fishing task holds a bobber.
     */
    private boolean bobberSeen, done;
    /**
     * -1 until configure() has run; afterwards it holds the level time used as tick zero.
     */
    private long started = -1;

    private GolemCoresHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    /**
     * Registers a listener on the Forge event bus; the probe keeps its state in the single
     * instance captured by the lambda.
     */
    static void install(ModernContentBridge content) {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        GolemCoresHostSmokeProbe probe = new GolemCoresHostSmokeProbe(content);
        bus.addListener((TickEvent.ServerTickEvent event) -> probe.tick(event));
    }

    /**
     * Plots sit on a 4 by 3 grid 48 blocks apart at height 99. For example, core 5 gives x = 128 +
     * 1*48 = 176 and z = 128 + 1*48 = 176. Each plot is laid 21 blocks wide, so neighbouring plots
     * leave a wide gap.
     */
    private static BlockPos base(int core) {
        return new BlockPos(128 + (core % 4) * 48, 99, 128 + (core / 4) * 48);
    }

    private void tick(TickEvent.ServerTickEvent event) {
        // Only end-phase ticks are used, and none at all once finish() has set done.
        if (done || event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // The level is refreshed on every tick, so the fields that use it always see the current
        // one.
        level = server.m_129783_();
        try {
            // The deadline is checked before any stage, so a stalled wait or a long work window
            // also ends in the FAIL path below.
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("Golem core probe timed out");
            }
            if (rows.isEmpty()) {
                setup();
                return;
            } else if (started < 0) {
                for (LegacyHostedEntity host : hosts) {
                    if (level.m_8791_(host.m_20148_()) != host) {
                        return;
                    }
                }
                configure();
                // Tick zero for the work window is the level time after configuration.
                started = level.m_46467_();
                return;
            }
            // Elapsed ticks since configuration, passed to sample() for violation and first-catch
            // records.
            long tick = level.m_46467_() - started;
            for (int core = 0; core < 12; core++) {
                sample(core, tick);
            }
            // Stops waiting once WORK ticks have passed and at least one fish drop exists, or at
            // FISH_WORK regardless. For example, a first catch at tick 3000 ends the run at tick
            // 3000, while no catch ends it at tick 6000.
            if (tick < WORK || (fishDrops.isEmpty() && tick < FISH_WORK)) {
                return;
            }
            verify();
            finish(server, null);
        } catch (Throwable failure) {
            report.put("status", "FAIL");
            report.put("failure", failure.toString());
            finish(server, failure);
        }
    }

    /**
     * Runs on the first tick only: prepares the level, the fake player and every plot, then spawns
     * one golem per core with the legacy world bound to this level.
     */
    private void setup() throws Exception {
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        Object world = services.worlds().bound(level);
        // Fixes the time and changes two game rules before anything is built, so the plots start
        // in the same conditions each run.
        level.m_8615_(6000);
        level.m_46469_().m_46170_(GameRules.f_46140_)
                .m_46246_(false, level.m_7654_());
        level.m_46469_().m_46170_(GameRules.f_46143_)
                .m_151489_(0, level.m_7654_());

        // The fake player installs cores in configure(), and its name becomes each golem's owner
        // below.
        player = FakePlayerFactory.getMinecraft(level);
        // Inventory is cleared and slot 4 selected, so the core stack given later is the only held
        // item.
        player.m_150109_().m_6211_();
        player.m_150109_().f_35977_ = 4;
        player.m_6034_(0.5, 100, 0.5);
        level.m_46745_(new BlockPos(0, 100, 0));
        level.m_8834_(player);

        Class<?> type = loader.loadClass("thaumcraft.common.entities.golems.EntityGolemBase");
        Class<?> material = loader.loadClass("thaumcraft.common.entities.golems.EnumGolemType");
        // Each core gets a report row, a peak map and a stone floor before its contents and golem
        // are placed.
        for (int core = 0; core < 12; core++) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("core", core);
            row.put("name", NAMES[core]);
            rows.add(row);
            peakGround.add(new HashMap<>());

            BlockPos b = base(core);
            for (int x = -10; x <= 10; x++) {
                for (int z = -10; z <= 10; z++) {
                    BlockPos at = b.m_7918_(x, 0, z);
                    // Block coordinates shifted right by 4 give the chunk coordinates passed to
                    // m_8602_ for every column of the 21 by 21 floor.
                    level.m_8602_(at.m_123341_() >> 4, at.m_123343_() >> 4, true);
                    level.m_46597_(at, Blocks.f_50069_.m_49966_());
                }
            }
            prepare(core, b);

            // Index 7 of the legacy material enum is used for the fish golem and reported as
            // THAUMIUM; every other golem uses index 1, reported as WOOD.
            Object kind = material.getEnumConstants()[core == FISH ? 7 : 1];
            row.put("material", core == FISH ? "THAUMIUM" : "WOOD");
            // Builds the golem inside the legacy context: constructs it in the bound world, places
            // it at the plot centre at y 100, sets its home and facing and owner, then calls
            // setupGolem last.
            Object original = services.items().inLegacy(() -> {
                Object golem = type.getConstructor(loader.loadClass("net.minecraft.world.World"),
                        material, boolean.class).newInstance(world, kind, false);
                type.getMethod("func_70107_b", double.class, double.class, double.class)
                        .invoke(golem, b.m_123341_() + 0.5, 100.0, b.m_123343_() + 0.5);
                // Home is set to the plot base at height 100 with 16 as the fourth argument.
                type.getMethod("func_110171_b", int.class, int.class, int.class, int.class)
                        .invoke(golem, b.m_123341_(), 100, b.m_123343_(), 16);
                type.getField("homeFacing").setInt(golem, 1);
                type.getMethod("setOwner", String.class)
                        .invoke(golem, player.m_7755_().getString());
                type.getMethod("setupGolem").invoke(golem);
                return golem;
            });
            // The legacy golem is wrapped in a hosted entity and queued for removal before
            // spawning, so even a failed spawn is cleaned up.
            hosts[core] = LegacyHostedEntity.host(content, level, original);
            cleanup.add(hosts[core]);
            // A refused spawn throws, which tick() turns into a FAIL report.
            if (!level.m_7967_(hosts[core])) {
                throw new IllegalStateException("Golem was not spawned: " + NAMES[core]);
            }
        }
        // Log marker for terrain readiness, written once all twelve plots are built.
        LogUtils.getLogger().info("MFCL_GOLEM_CORES_TERRAIN_READY");
    }

    /**
     * Builds what each core works on; verify() and conserved() read back the same positions, so an
     * offset changed here must also change there.
     */
    private void prepare(int core, BlockPos b) throws Exception {
        switch (core) {
            // Home chest empty and the marked chest at m_122030_(6) holding 16, so success means
            // all 16 end up at home.
            case FILL -> {
                chest(b, Items.f_42415_, 0);
                chest(b.m_122030_(6), Items.f_42415_, 16);
            }
            // The reverse of fill: 16 at home and an empty marked chest.
            case EMPTY -> {
                chest(b, Items.f_42415_, 16);
                chest(b.m_122030_(6), Items.f_42415_, 0);
            }
            // One item drop of 4 beside an empty home chest; success means the chest holds exactly
            // 4.
            case GATHER -> {
                chest(b, Items.f_42415_, 0);
                ItemEntity drop = new ItemEntity(level,
                        b.m_123341_() + 5.5, 100.1, b.m_123343_() + 0.5,
                        new ItemStack(Items.f_42415_, 4));
                drop.m_32061_();
                level.m_7967_(drop);
                cleanup.add(drop);
            }
            // Lays out ripe targets and immature controls. Each of the three kinds in RIPE fills
            // five positions (z -2 to 2) at age 7, giving 15 ripe crops. One crop of kind 0 at age
            // 3, three warts at age 3 and one at age 1, two cocoa pods, a melon, a pumpkin and a
            // two-block cactus complete the layout.
            case HARVEST -> {
                for (int kind = 0; kind < RIPE.size(); kind++) {
                    for (int z = -2; z < 3; z++) {
                        crop(b.m_7918_(2 + kind, 0, z), RIPE.get(kind), 7);
                    }
                }
                // Immature control: verify() expects this crop, read one above at (2,1,3), to
                // still stand.
                crop(b.m_7918_(2, 0, 3), Blocks.f_50092_, 3);
                for (int z = -1; z <= 1; z++) {
                    wart(b.m_7918_(-2, 0, z), 3);
                }
                // Age 1 wart at z 2 is the immature control; the three at age 3 are the ones
                // expected to be harvested.
                wart(b.m_7918_(-2, 0, 2), 1);
                BlockPos log = b.m_7918_(-3, 1, -3);
                level.m_46597_(log, Blocks.f_50002_.m_49966_());
                // Age 2 pod, which verify() reads at (-3,1,-2) and expects gone; the age 0 pod,
                // read at (-2,1,-3), must remain.
                cocoa(log.m_122019_(), Direction.NORTH, 2);
                cocoa(log.m_122029_(), Direction.WEST, 0);
                level.m_46597_(MELON.apply(b), Blocks.f_50186_.m_49966_());
                level.m_46597_(PUMPKIN.apply(b), Blocks.f_50133_.m_49966_());
                // Cactus on sand over a stone base: the upper block at (-4,2,3) is expected
                // harvested and the lower one at (-4,1,3) left in place.
                BlockPos sand = b.m_7918_(-4, 0, 3);
                level.m_46597_(sand.m_7495_(), Blocks.f_50069_.m_49966_());
                level.m_46597_(sand, Blocks.f_49992_.m_49966_());
                level.m_46597_(sand.m_7494_(), Blocks.f_50128_.m_49966_());
                level.m_46597_(sand.m_6630_(2), Blocks.f_50128_.m_49966_());

                // Unripe plants at the plot's edge, targets of the legacy
                // metadata writes in configure().
                crop(b.m_7918_(8, 0, -2), Blocks.f_50092_, 0);
                // The wart and cocoa at x 8 start at age 0 so that metadataWrite() can tell a
                // change from the starting state.
                wart(b.m_7918_(8, 0, 0), 0);
                level.m_46597_(b.m_7918_(8, 1, 2), Blocks.f_50002_.m_49966_());
                cocoa(b.m_7918_(8, 1, 3), Direction.NORTH, 0);
            }
            case GUARD -> {
                // Zombie placed 5 blocks along the first axis, under the roof built below.
                Zombie mob = EntityType.f_20501_.m_20615_(level);
                mob.m_6034_(b.m_123341_() + 5.5, 100, b.m_123343_() + 0.5);
                // A roof over the zombie keeps it out of the sun, so only the golem can kill it.
                for (int x = 3; x <= 10; x++) {
                    for (int z = -2; z <= 2; z++) {
                        level.m_46597_(b.m_7918_(x, 3, z), Blocks.f_50069_.m_49966_());
                    }
                }
                mob.m_21557_(true);
                mob.m_21530_();
                level.m_7967_(mob);
                // Kept in targets so verify() can read its health after the work window.
                targets[core] = mob;
                cleanup.add(mob);
            }
            case LIQUID -> {
                // Legacy device with metadata 0 at the base, with a water block at m_122030_(5)
                // that the marker from markers() points to.
                tile(b, "Thaumcraft:blockMetalDevice", 0);
                level.m_46597_(b.m_122030_(5).m_7495_(), Blocks.f_50069_.m_49966_());
                level.m_46597_(b.m_122030_(5), Blocks.f_49990_.m_49966_());
            }
            case ESSENTIA -> {
                // The device with metadata 1 holds 16 of the AIR aspect, and the jar at
                // m_122030_(6) filters for AIR; success means all 16 reach the jar.
                Object alembic = tile(b, "Thaumcraft:blockMetalDevice", 1);
                Object jar = tile(b.m_122030_(6), "Thaumcraft:blockJar", 0);
                ClassLoader loader = content.services().loader();
                // Aspect and tile fields belong to legacy classes, so they are set inside the
                // legacy context.
                content.services().items().inLegacy(() -> {
                    Object air = loader.loadClass("thaumcraft.api.aspects.Aspect").getField("AIR").get(null);
                    alembic.getClass().getField("aspect").set(alembic, air);
                    alembic.getClass().getField("amount").setInt(alembic, 16);
                    jar.getClass().getField("aspectFilter").set(jar, air);
                    return null;
                });
            }
            case CHOP -> {
                // Four trunk blocks above the floor with one other block on top; verify() expects
                // all four logs gone and exactly four log drops seen at one time.
                for (int y = 1; y <= TRUNK; y++) {
                    level.m_46597_(b.m_122030_(4).m_6630_(y), Blocks.f_49999_.m_49966_());
                }
                level.m_46597_(b.m_122030_(4).m_6630_(TRUNK + 1), Blocks.f_50050_.m_49966_());
            }
            case USE -> {
                // Three items in the home chest and three marked farmland blocks beside it;
                // success means all three planted and none left in chest or carried.
                chest(b, Items.f_42404_, 3);
                for (int z = -1; z <= 1; z++) {
                    level.m_46597_(b.m_7918_(3, 0, z),
                            Blocks.f_50093_.m_49966_().m_61124_(BlockStateProperties.f_61423_, 7));
                }
            }
            case BUTCHER -> {
                // Three cows spaced 0.6 apart; verify() expects exactly two still alive, so the
                // golem must kill one.
                for (int n = 0; n < 3; n++) {
                    Cow cow = net.minecraft.world.entity.EntityType.f_20557_.m_20615_(level);
                    cow.m_6034_(b.m_123341_() + 5.5 + n * 0.6, 100, b.m_123343_() + 0.5);
                    cow.m_21557_(true);
                    cow.m_21530_();
                    level.m_7967_(cow);
                    cleanup.add(cow);
                }
            }
            case SORT -> {
                // 16 at home and 1 in the marked chest, so sorting is judged by the marked chest
                // reaching 17.
                chest(b, Items.f_42415_, 16);
                chest(b.m_122030_(6), Items.f_42415_, 1);
            }
            case FISH -> {
                // Stone floor below the plot, then a water pool for the fishing golem.
                for (int x = -10; x <= 10; x++) {
                    for (int z = -10; z <= 10; z++) {
                        // A two-layer stone floor under the plot holds the pool that follows.
                        for (int y = -2; y <= -1; y++) {
                            level.m_46597_(b.m_7918_(x, y, z), Blocks.f_50069_.m_49966_());
                        }
                    }
                }
                // Water fills x 3 to 8 and z -3 to 3 at y -1 and 0, replacing part of the floor
                // and the stone just laid at y -1.
                for (int x = 3; x <= 8; x++) {
                    for (int z = -3; z <= 3; z++) {
                        for (int y = -1; y <= 0; y++) {
                            level.m_46597_(b.m_7918_(x, y, z), Blocks.f_49990_.m_49966_());
                        }
                    }
                }
            }
        }
    }

    /**
     * Places a chest and, for a positive count, puts the whole stack into slot 0; a count of 0
     * leaves it empty.
     */
    private void chest(BlockPos pos, Item item, int count) {
        level.m_46597_(pos, Blocks.f_50087_.m_49966_());
        if (count > 0) {
            ((ChestBlockEntity) level.m_7702_(pos)).m_6836_(0, new ItemStack(item, count));
        }
    }

    /**
     * Places the modern block mapped from a legacy key and metadata, and returns the legacy tile
     * object behind the block entity at that spot.
     */
    private Object tile(BlockPos pos, String key, int meta) throws Exception {
        level.m_46597_(pos, content.modernBlock(new HostWorldAccess.Block(key, meta)));
        return ((LegacyBlockEntity) level.m_7702_(pos)).legacy();
    }

    /**
     * Farmland is set with moisture 7 first, then the crop at the given age is placed on it.
     */
    private void crop(BlockPos farmland, Block crop, int age) {
        level.m_46597_(farmland,
                Blocks.f_50093_.m_49966_().m_61124_(BlockStateProperties.f_61423_, 7));
        level.m_46597_(farmland.m_7494_(),
                crop.m_49966_().m_61124_(BlockStateProperties.f_61409_, age));
    }

    private void wart(BlockPos soulSand, int age) {
        level.m_46597_(soulSand, Blocks.f_50135_.m_49966_());
        level.m_46597_(soulSand.m_7494_(),
                Blocks.f_50200_.m_49966_().m_61124_(BlockStateProperties.f_61407_, age));
    }

    private void cocoa(BlockPos pos, Direction log, int age) {
        level.m_46597_(pos, Blocks.f_50262_.m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, log)
                .m_61124_(BlockStateProperties.f_61406_, age));
    }

    /**
     * Writes legacy metadata through the bound legacy world with flag 2, then compares the modern
     * state at pos with the expected one. Returns false when the legacy call throws, and also when
     * the write leaves a different state. Other exceptions propagate.
     */
    private boolean metadataWrite(Object world, BlockPos pos, int metadata,
            BlockState expected) throws Exception {
        try {
            content.services().items().inLegacy(() -> world.getClass()
                    .getMethod("func_72921_c", int.class, int.class, int.class, int.class, int.class)
                    .invoke(world, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), metadata, 2));
        } catch (InvocationTargetException refused) {
            // A refused write is logged and reported as false.
            LogUtils.getLogger().warn("MFCL_GOLEM_CORES_METADATA_WRITE_REFUSED {}@{}: {}",
                    level.m_8055_(pos), metadata, refused.getCause().toString());
            return false;
        }
        // Exact state equality, so both age and facing must match; for cocoa, metadata 6 is
        // expected to give facing NORTH at age 1.
        return level.m_8055_(pos).equals(expected);
    }

    /**
     * Runs once every host is in the level. For each core it installs the core by interaction,
     * records the result, adds markers and the filter item, and captures the starting conserved
     * total. Then it records the harvest plot's metadata writes and the legacy view of its crops.
     */
    private void configure() throws Exception {
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        Class<?> type = loader.loadClass("thaumcraft.common.entities.golems.EntityGolemBase");
        Class<?> marker = loader.loadClass("thaumcraft.common.entities.golems.Marker");

        for (int core = 0; core < 12; core++) {
            int c = core;
            BlockPos b = base(c);
            LegacyHostedEntity host = hosts[c];
            Map<String, Object> row = rows.get(c);
            Object original = host.legacyOrNull();

            // The player stands one block beside the golem so the interaction reaches it.
            player.m_6034_(host.m_20185_() + 1, 100, host.m_20189_());
            // Core stack built from the core index and 2; coreConsumedOnce then expects exactly 1
            // left in hand after one interaction.
            player.m_21008_(InteractionHand.MAIN_HAND, content.stack(
                    "Thaumcraft:ItemGolemCore", c, 2, ""));
            row.put("installConsumedAction",
                    player.m_36157_(host, InteractionHand.MAIN_HAND).m_19077_());
            row.put("coreConsumedOnce", player.m_21205_().m_41613_() == 1);
            // getCore returns a byte
            row.put("installedCore", services.items().inLegacy(
                    () -> (int) (byte) type.getMethod("getCore").invoke(original)));

            // Marked positions come from markers(), which uses the same offsets as prepare().
            List<BlockPos> marked = markers(c, b);
            // Filter per core: 16 seeds for use, one item for liquid, 16 of the moved item for the
            // chest cores, and empty otherwise.
            ItemStack filter = c == USE ? new ItemStack(Items.f_42404_, 16)
                    : c == LIQUID ? new ItemStack(Items.f_42447_)
                    : c == FILL || c == EMPTY || c == GATHER || c == SORT
                    ? new ItemStack(Items.f_42415_, 16)
                    : ItemStack.f_41583_;
            services.items().inLegacy(() -> {
                // setMarkers is skipped for cores with no marked positions, leaving the golem's
                // own marker list as it was.
                if (!marked.isEmpty()) {
                    var list = new java.util.ArrayList<>();
                    for (BlockPos p : marked) {
                        // Each marker holds the block position, 0, and the bytes 1 and -1.
                        list.add(marker.getConstructor(int.class, int.class, int.class, int.class,
                                byte.class, byte.class).newInstance(p.m_123341_(), p.m_123342_(),
                                p.m_123343_(), 0, (byte) 1, (byte) -1));
                    }
                    type.getMethod("setMarkers", java.util.ArrayList.class).invoke(original, list);
                }
                // The filter goes into slot 0 of the legacy golem's inventory after conversion to
                // a legacy stack; an empty filter writes nothing.
                if (!filter.m_41619_()) {
                    Object inventory = type.getField("inventory").get(original);
                    inventory.getClass().getMethod("func_70299_a", int.class, loader.loadClass("net.minecraft.item.ItemStack"))
                            .invoke(inventory, 0, services.items().materialize(content.gameplayStack(filter)));
                }
                return null;
            });

            // Captured after markers and filters are set, so the starting total includes anything
            // already carried.
            conservedTotal[c] = conserved(c);
            row.put("conservedAtStart", conservedTotal[c]);
        }

        // The first ripe position of kind 0, read one above its farmland.
        BlockPos crop = base(HARVEST).m_7918_(2, 1, 0);
        Object world = services.worlds().bound(level);
        LinkedHashMap<String, Object> view = new LinkedHashMap<>();
        BlockPos h = base(HARVEST);
        // Metadata writes target only the x 8 plants, so the harvest targets are not changed;
        // Map.of fixes the three results before the legacy view below is read.
        rows.get(HARVEST).put("metadataWrites", Map.of(
                "wheat", metadataWrite(world, h.m_7918_(8, 1, -2), 5,
                        Blocks.f_50092_.m_49966_().m_61124_(BlockStateProperties.f_61409_, 5)),
                "netherWart", metadataWrite(world, h.m_7918_(8, 1, 0), 2,
                        Blocks.f_50200_.m_49966_().m_61124_(BlockStateProperties.f_61407_, 2)),
                "cocoa", metadataWrite(world, h.m_7918_(8, 1, 3), 6,
                        Blocks.f_50262_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.NORTH)
                                .m_61124_(BlockStateProperties.f_61406_, 1))));
        // Eight harvest targets, read through the legacy world for block class, metadata and the
        // legacy grown test, and reported to compare with what the golem does.
        for (BlockPos p : List.of(
                crop,
                h.m_7918_(3, 1, 0),
                h.m_7918_(4, 1, 0),
                h.m_7918_(-2, 1, 0),
                h.m_7918_(-3, 1, -2),
                MELON.apply(h),
                PUMPKIN.apply(h),
                h.m_7918_(-4, 2, 3))) {
            // Keys are the modern block's registry path; two positions with the same block would
            // share one key, and the later one would replace the first.
            view.put(BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(p).m_60734_()).m_135815_(),
                    services.items().inLegacy(() -> Map.of(
                            "block", world.getClass().getMethod("func_147439_a", int.class, int.class, int.class)
                                    .invoke(world, p.m_123341_(), p.m_123342_(), p.m_123343_()).getClass().getName(),
                            "metadata", world.getClass().getMethod("func_72805_g", int.class, int.class, int.class)
                                    .invoke(world, p.m_123341_(), p.m_123342_(), p.m_123343_()),
                            "grown", loader.loadClass("thaumcraft.common.lib.utils.CropUtils")
                                    .getMethod("isGrownCrop", loader.loadClass("net.minecraft.world.World"),
                                            int.class, int.class, int.class)
                                    .invoke(null, world, p.m_123341_(), p.m_123342_(), p.m_123343_()))));
        }
        rows.get(HARVEST).put("legacyViewOfRipeCrops", view);

        // The player's hand is cleared and the player moved back to the origin once all cores are
        // installed.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_6034_(0.5, 100, 0.5);
        LogUtils.getLogger().info("MFCL_GOLEM_CORES_SETUP");
    }

    /**
     * Marked positions per core: the second chest or jar at m_122030_(6), the water at
     * m_122030_(5), or the three farmland blocks for use; the rest have none.
     */
    private List<BlockPos> markers(int core, BlockPos b) {
        return switch (core) {
            case FILL, EMPTY, ESSENTIA, SORT -> List.of(b.m_122030_(6));
            case LIQUID -> List.of(b.m_122030_(5));
            case USE -> List.of(b.m_7918_(3, 0, -1), b.m_7918_(3, 0, 0), b.m_7918_(3, 0, 1));
            default -> List.of();
        };
    }

    /**
     * For fill, empty, gather and sort, the total counts items in both chests, on the ground and
     * carried, so moving items does not change it. Essentia sums the two tiles and the golem's
     * load; use adds planted crops to chest, ground and carried.
     */
    private int conserved(int core) throws Exception {
        BlockPos b = base(core);
        // Cores that only move items or essentia keep a fixed total; the rest report -1.
        return switch (core) {
            case FILL, EMPTY, GATHER, SORT ->
                    chestCount(b, Items.f_42415_) + chestCount(b.m_122030_(6), Items.f_42415_)
                            + ground(core, Items.f_42415_) + carried(core);
            case ESSENTIA -> essentia(b) + essentia(b.m_122030_(6)) + carriedEssentia();
            case USE -> chestCount(b, Items.f_42404_) + ground(core, Items.f_42404_) + carried(core) + planted();
            default -> -1;
        };
    }

    private int chestCount(BlockPos pos, Item item) {
        // A position without a chest block entity counts as 0.
        return level.m_7702_(pos) instanceof ChestBlockEntity chest ? chest.m_18947_(item) : 0;
    }

    /**
     * Item entities within a box grown by 14 from the base, excluding those for which m_213877_()
     * is true.
     */
    private List<ItemEntity> drops(int core) {
        return level.m_6443_(ItemEntity.class, new AABB(base(core)).m_82400_(14), item -> !item.m_213877_());
    }

    /**
     * Sums stack sizes of matching drops; several small stacks add up, for example 1 and 3 give 4.
     */
    private int ground(int core, Item item) {
        int count = 0;
        for (ItemEntity drop : drops(core)) {
            if (drop.m_32055_().m_150930_(item)) {
                count += drop.m_32055_().m_41613_();
            }
        }
        return count;
    }

    /**
     * Reads the public amount field of the legacy tile behind the block entity.
     */
    private int essentia(BlockPos pos) throws Exception {
        Object tile = ((LegacyBlockEntity) level.m_7702_(pos)).legacy();
        return tile.getClass().getField("amount").getInt(tile);
    }

    /**
     * A missing legacy golem counts as carrying 0.
     */
    private int carriedEssentia() throws Exception {
        Object golem = hosts[ESSENTIA].legacyOrNull();
        return golem == null ? 0 : golem.getClass().getField("essentiaAmount").getInt(golem);
    }

    /**
     * Counts f_50092_ blocks one above each of the three marked farmland blocks, so the result is
     * 0 to 3.
     */
    private int planted() {
        int count = 0;
        for (int z = -1; z <= 1; z++) {
            if (level.m_8055_(base(USE).m_7918_(3, 1, z)).m_60713_(Blocks.f_50092_)) {
                count++;
            }
        }
        return count;
    }

    /** Size of the stack the golem carries, or 0 when the golem is gone. */
    private int carried(int core) throws Exception {
        // A removed host also counts as 0, so a golem that is gone cannot add to a conserved
        // total.
        Object golem = hosts[core].legacyOrNull();
        if (golem == null || hosts[core].m_213877_()) {
            return 0;
        }
        LegacyClientData items = content.services().items();
        return items.inLegacy(() -> {
            Object stack = golem.getClass().getMethod("getCarried").invoke(golem);
            // A null legacy stack counts as 0; otherwise the count comes from a snapshot of the
            // legacy stack.
            return stack == null ? 0 : items.snapshot(stack).count();
        });
    }

    /**
     * Runs every tick for each core after configuration. It records ground peaks and fish catches,
     * checks the conserved total, and then reads the legacy action and fishing state.
     */
    private void sample(int core, long tick) throws Exception {
        Map<String, Integer> peak = peakGround.get(core);
        HashMap<String, Integer> now = new HashMap<>();
        for (ItemEntity drop : drops(core)) {
            // Per-tick counts are keyed by item registry path and summed across stacks before
            // being folded into the peak.
            now.merge(BuiltInRegistries.f_257033_.m_7981_(drop.m_32055_().m_41720_()).m_135815_(),
                    drop.m_32055_().m_41613_(), Integer::sum);
            // A catch is any new item entity UUID in the fish plot's box; the first new one
            // records its tick.
            if (core == FISH && fishDrops.add(drop.m_20148_()) && fishDrops.size() == 1) {
                rows.get(FISH).put("firstCatchTick", tick);
            }
        }
        // The peak keeps the maximum per item, so a drop counted once and then picked up still
        // leaves its count in the peak.
        now.forEach((key, count) -> peak.merge(key, count, Math::max));
        int total = conserved(core);
        // For untracked cores both sides are -1, so no violation is ever recorded for them.
        if (total != conservedTotal[core] && firstViolation[core] == null) {
            firstViolation[core] = tick;
            rows.get(core).put("firstViolation",
                    Map.of("tick", tick, "expected", conservedTotal[core], "found", total));
            LogUtils.getLogger().warn("MFCL_GOLEM_CORES_VIOLATION {} at tick {}: expected {} found {}",
                    NAMES[core], tick, conservedTotal[core], total);
        }
        Object golem = hosts[core].legacyOrNull();
        if (golem == null) {
            return;
        }
        content.services().items().inLegacy(() -> {
            // Any positive action value marks the core as having acted at least once.
            if (golem.getClass().getField("action").getInt(golem) > 0) {
                actionSeen.add(core);
            }
            if (core == FISH) {
                Object ai = task(golem, "AIFish");
                if (ai != null) {
                    // bobber is a declared field of the fishing task, so it is read with
                    // setAccessible; one non-null value is enough to set bobberSeen.
                    Field field = ai.getClass().getDeclaredField("bobber");
                    field.setAccessible(true);
                    if (field.get(ai) != null) {
                        bobberSeen = true;
                    }
                }
            }
            return null;
        });
    }

    /**
     * Walks the golem's legacy task list and returns the first task whose simple class name
     * matches, or null when none does.
     */
    private Object task(Object golem, String name) throws Exception {
        Object tasks = golem.getClass().getField("field_70714_bg").get(golem);
        for (Object entry : (List<?>) tasks.getClass().getField("field_75782_a").get(tasks)) {
            Object task = entry.getClass().getField("field_75733_a").get(entry);
            if (task.getClass().getSimpleName().equals(name)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Scores each core, fills its row and adds the reasons for any failure to the report. A core
     * passes only when none of its checks is false.
     */
    private void verify() throws Exception {
        ArrayList<String> failed = new ArrayList<>();
        for (int core = 0; core < 12; core++) {
            Map<String, Object> row = rows.get(core);
            LinkedHashMap<String, Boolean> checks = new LinkedHashMap<>();
            // Integer.valueOf(core) equals only an Integer, which is why configure() converts the
            // legacy byte to int before storing it.
            checks.put("installed", Integer.valueOf(core).equals(row.get("installedCore"))
                    && Boolean.TRUE.equals(row.get("installConsumedAction"))
                    && Boolean.TRUE.equals(row.get("coreConsumedOnce")));
            checks.put("aliveAfterWork", !hosts[core].m_213877_() && hosts[core].legacyOrNull() != null);
            // The conserved check is added only for cores with a tracked total (0 or more).
            if (conservedTotal[core] >= 0) {
                checks.put("conserved", firstViolation[core] == null);
            }
            // Work checks and carried() run before reload(), because reload() removes the host
            // these read.
            work(core, row, checks);
            row.put("actionSeen", actionSeen.contains(core));
            row.put("peakGround", peakGround.get(core));
            row.put("carried", carried(core));
            reload(core, row, checks);
            row.put("checks", checks);
            boolean pass = !checks.containsValue(false);
            row.put("verdict", pass ? "PASS" : "FAIL");
            if (!pass) {
                ArrayList<String> missed = new ArrayList<>();
                checks.forEach((name, value) -> {
                    if (!value) {
                        missed.add(name);
                    }
                });
                // Each failed core is listed as its name followed by the names of its false
                // checks, for example "sort: [sortedIntoMarked]".
                failed.add(NAMES[core] + ": " + missed);
            }
        }
        // Ticks counted from configuration, which can be beyond WORK when the fish window was
        // extended.
        report.put("observedServerTicks", level.m_46467_() - started);
        report.put("cores", rows);
        report.put("failed", failed);
        report.put("status", failed.isEmpty() ? "PASS" : "FAIL");
    }

    /**
     * Adds each core's result checks and the values behind them to its row, comparing the final
     * world against the layout from prepare().
     */
    private void work(int core, Map<String, Object> row, Map<String, Boolean> checks) throws Exception {
        BlockPos b = base(core);
        Map<String, Integer> peak = peakGround.get(core);
        switch (core) {
            case FILL -> {
                row.put("home", chestCount(b, Items.f_42415_));
                row.put("marked", chestCount(b.m_122030_(6), Items.f_42415_));
                // All 16 must be back home with the marked chest and the golem's load empty.
                checks.put("markedEmptiedIntoHome",
                        chestCount(b, Items.f_42415_) == 16
                                && chestCount(b.m_122030_(6), Items.f_42415_) == 0
                                && carried(core) == 0);
            }
            case EMPTY -> {
                row.put("home", chestCount(b, Items.f_42415_));
                row.put("marked", chestCount(b.m_122030_(6), Items.f_42415_));
                checks.put("homeEmptiedIntoMarked",
                        chestCount(b, Items.f_42415_) == 0
                                && chestCount(b.m_122030_(6), Items.f_42415_) == 16
                                && carried(core) == 0);
            }
            case GATHER -> {
                row.put("home", chestCount(b, Items.f_42415_));
                checks.put("groundGatheredIntoHome",
                        chestCount(b, Items.f_42415_) == 4
                                && ground(core, Items.f_42415_) == 0
                                && carried(core) == 0);
            }
            case HARVEST -> {
                // Counts ripe blocks still standing per RIPE kind, then adds wart, cocoa, melon,
                // pumpkin and cactus top; each count must be 0 for its Harvested check.
                LinkedHashMap<String, Integer> left = new LinkedHashMap<>();
                for (int kind = 0; kind < RIPE.size(); kind++) {
                    int count = 0;
                    for (int z = -2; z < 3; z++) {
                        if (level.m_8055_(b.m_7918_(2 + kind, 1, z)).m_60713_(RIPE.get(kind))) {
                            count++;
                        }
                    }
                    left.put(BuiltInRegistries.f_256975_.m_7981_(RIPE.get(kind)).m_135815_(), count);
                }
                row.put("ripeLeft", left);

                int wartLeft = 0;
                for (int z = -1; z <= 1; z++) {
                    if (level.m_8055_(b.m_7918_(-2, 1, z)).m_60713_(Blocks.f_50200_)) {
                        wartLeft++;
                    }
                }
                left.put("nether_wart", wartLeft);
                left.put("cocoa", level.m_8055_(b.m_7918_(-3, 1, -2)).m_60713_(Blocks.f_50262_) ? 1 : 0);
                left.put("melon", level.m_8055_(MELON.apply(b)).m_60713_(Blocks.f_50186_) ? 1 : 0);
                left.put("pumpkin", level.m_8055_(PUMPKIN.apply(b)).m_60713_(Blocks.f_50133_) ? 1 : 0);
                left.put("cactusTop", level.m_8055_(b.m_7918_(-4, 2, 3)).m_60713_(Blocks.f_50128_) ? 1 : 0);
                row.put("ripeLeft", left);
                left.forEach((key, amount) -> checks.put(key + "Harvested", amount == 0));
                checks.put("immatureCropsUntouched",
                        level.m_8055_(b.m_7918_(2, 1, 3)).m_60713_(Blocks.f_50092_)
                                && level.m_8055_(b.m_7918_(-2, 1, 2)).m_60713_(Blocks.f_50200_)
                                && level.m_8055_(b.m_7918_(-3, 1, -2).m_7918_(1, 0, -1))
                                .m_60713_(Blocks.f_50262_));
                checks.put("cactusBaseUntouched",
                        level.m_8055_(b.m_7918_(-4, 1, 3)).m_60713_(Blocks.f_50128_));
                // Minimum peak ground counts per item: five per ripe row, three wart, one of each
                // single plant.
                for (Map.Entry<String, Integer> drop : Map.of(
                        "wheat", 5, "carrot", 5, "potato", 5,
                        "nether_wart", 3, "cocoa_beans", 1,
                        "melon_slice", 1, "pumpkin", 1, "cactus", 1).entrySet()) {
                    checks.put(drop.getKey() + "Dropped",
                            peak.getOrDefault(drop.getKey(), 0) >= drop.getValue());
                }
                ((Map<?, ?>) row.get("metadataWrites")).forEach((key, value) ->
                        checks.put(key + "MetadataWrite", Boolean.TRUE.equals(value)));
            }
            case GUARD -> {
                LivingEntity mob = (LivingEntity) targets[core];
                row.put("targetHealth", mob.m_21223_());
                // Passes when the zombie is removed or its health is at or below 0.
                checks.put("hostileKilled", mob.m_213877_() || mob.m_21223_() <= 0);
            }
            case LIQUID -> {
                Object crucible = ((LegacyBlockEntity) level.m_7702_(b)).legacy();
                Object tank = crucible.getClass().getField("tank").get(crucible);
                int water = (int) tank.getClass().getMethod("getFluidAmount").invoke(tank);
                row.put("crucibleWater", water);
                // The legacy tank must hold exactly 1000.
                checks.put("crucibleFilled", water == 1000);
            }
            case ESSENTIA -> {
                row.put("jar", essentia(b.m_122030_(6)));
                row.put("alembic", essentia(b));
                // All 16 must be in the jar, with the source tile and the golem's essentia at 0.
                checks.put("essentiaMoved", essentia(b.m_122030_(6)) == 16
                        && essentia(b) == 0 && carriedEssentia() == 0);
            }
            case CHOP -> {
                int logs = 0;
                for (int y = 1; y <= TRUNK; y++) {
                    if (level.m_8055_(b.m_122030_(4).m_6630_(y)).m_60713_(Blocks.f_49999_)) {
                        logs++;
                    }
                }
                row.put("logsLeft", logs);
                checks.put("trunkFelled", logs == 0);
                // Exactly TRUNK log drops must have been on the ground at one time.
                checks.put("eachLogDroppedOnce", peak.getOrDefault("oak_log", 0) == TRUNK);
            }
            case USE -> {
                row.put("planted", planted());
                row.put("chest", chestCount(b, Items.f_42404_));
                checks.put("seedsPlantedOnMarkers",
                        planted() == 3 && chestCount(b, Items.f_42404_) == 0 && carried(core) == 0);
            }
            case BUTCHER -> {
                // Counts cows in the plot box that are not removed and have health above 0.
                int cows = level.m_6443_(Cow.class, new AABB(b).m_82400_(14),
                        cow -> !cow.m_213877_() && cow.m_21223_() > 0).size();
                row.put("cowsLeft", cows);
                // Exactly two of the three cows must remain, so killing every cow also fails.
                checks.put("surplusButchered", cows == 2);
                checks.put("meatDropped", peak.containsKey("beef") || peak.containsKey("leather"));
            }
            case SORT -> {
                row.put("home", chestCount(b, Items.f_42415_));
                row.put("marked", chestCount(b.m_122030_(6), Items.f_42415_));
                checks.put("sortedIntoMarked",
                        chestCount(b.m_122030_(6), Items.f_42415_) == 17
                                && chestCount(b, Items.f_42415_) == 0
                                && carried(core) == 0);
            }
            case FISH -> {
                // Catch count is the number of distinct drop UUIDs seen near the fish plot over
                // the whole run.
                row.put("catches", fishDrops.size());
                row.put("bobberSeen", bobberSeen);
                checks.put("bobberCast", bobberSeen);
                checks.put("catchLanded", !fishDrops.isEmpty());
            }
            default -> throw new IllegalStateException("Unknown core " + core);
        }
    }

    /**
     * Saves the host to a tag, removes it, loads the tag into a new hosted entity with a fresh
     * random UUID and spawns it. After one call to m_8119_(), the check requires a live restored
     * golem whose task list holds this core's task from TASKS.
     */
    private void reload(int core, Map<String, Object> row, Map<String, Boolean> checks) throws Exception {
        LegacyHostedEntity host = hosts[core];
        // A removed host or a missing legacy golem fails the check without saving anything.
        if (host.m_213877_() || host.legacyOrNull() == null) {
            checks.put("reloaded", false);
            return;
        }
        CompoundTag saved = host.m_20240_(new CompoundTag());
        host.m_146870_();
        LegacyHostedEntity restored = new LegacyHostedEntity(content.legacyEntityType(), level);
        restored.m_20258_(saved);
        // A new random UUID replaces the one loaded from the tag before spawning.
        restored.m_20084_(UUID.randomUUID());
        if (!level.m_7967_(restored)) {
            throw new IllegalStateException("Reloaded golem was not spawned: " + NAMES[core]);
        }
        cleanup.add(restored);
        restored.m_8119_();
        Object original = restored.legacyOrNull();
        checks.put("reloaded", !restored.m_213877_() && original != null
                && content.services().items().inLegacy(() -> task(original, TASKS[core]) != null));
    }

    /**
     * Ends the run once: sets done, removes each entity in cleanup and the player, writes the
     * report as pretty-printed JSON under logs/mfcl in the game directory, logs the status and
     * failed list, and then calls m_7570_(false) on the server.
     */
    private void finish(MinecraftServer server, Throwable failure) {
        done = true;
        cleanup.forEach(Entity::m_146870_);
        if (player != null) {
            player.m_146870_();
        }
        try {
            Path path = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/golem-cores-smoke.json");
            // Parent directories are created first, so the write works on a fresh game directory.
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception unwritable) {
            // A failed write is rethrown unchecked; done is already set, so later ticks return
            // early.
            throw new IllegalStateException(unwritable);
        }
        if (failure != null) {
            LogUtils.getLogger().error("MFCL_GOLEM_CORES_SMOKE_FAIL", failure);
        }
        LogUtils.getLogger().info("MFCL_GOLEM_CORES_SMOKE_DONE: {} {}",
                report.get("status"), report.get("failed"));
        server.m_7570_(false);
    }
}
