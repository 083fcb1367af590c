/*
 * Runs a hosted smoke test of golem item gathering on a live server and writes a pass/fail JSON
 * report. A server tick listener drives a fixed sequence. The first tick builds one site per
 * scenario, each with a stone platform, a chest and one golem per chest. Later ticks wait until
 * every golem can be found by UUID, then install cores, spawn the drops and take a baseline count.
 * After that, every site is sampled each tick for OBSERVATION ticks. Each sample checks that
 * ground, chest and carried items add up to the expected total and runs the site's one-off event
 * rule. Afterwards final counts and per-scenario checks become the report, and the server is told
 * to stop.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/** Hosted smoke probe for golem item gathering: delivery, carry limit, retargeting, death, reload and NBT identity. */
final class GolemGatherHostSmokeProbe {
    /**
     * Length of the observation window in server ticks, counted from the tick recorded in started.
     */
    private static final int OBSERVATION = 1_500;
    /**
     * Core metadata handed to each golem and also the stack size given, so exactly one consumed
     * leaves 1 in hand.
     */
    private static final int CORE = 2;
    /**
     * Expected carry limit of a golem. Several expectations derive from it, e.g. chestAlmostFull
     * expects CARRY * 16 = 64 in the chest.
     */
    private static final int CARRY = 4;
    /**
     * Legacy tag for the originalNbt drop; verify only looks for the "aer" substring in the
     * delivered tag.
     */
    private static final String ESSENCE_TAG = "{Aspects:[{key:aer,amount:3}]}";
    private static final Predicate<ItemStack> DIAMONDS = stack -> stack.m_150930_(Items.f_42415_);
    private static final Predicate<ItemStack> ANY = stack -> true;

    /**
     * Supplies the legacy services, entity type and stack conversion used throughout.
     */
    private final ModernContentBridge content;
    /**
     * Insertion-ordered so the JSON report keeps keys in the order they were written.
     */
    private final Map<String, Object> report = new LinkedHashMap<>();
    private final List<Site> sites = new ArrayList<>();
    /**
     * Wall-clock limit of six minutes from construction, independent of server tick rate.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(6);
    private FakePlayer player;
    private ServerLevel level;
    /**
     * Game time at which observation began; -1 means cores and drops are not yet in place.
     */
    private long started = -1L;
    /**
     * Set first in finish so every later tick returns immediately.
     */
    private boolean done;

    private GolemGatherHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    /**
     * Registers a listener on the Forge event bus that lives for the rest of the server's life;
     * the probe disables itself through done rather than unregistering.
     */
    static void install(ModernContentBridge content) {
        GolemGatherHostSmokeProbe probe = new GolemGatherHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> probe.tick(event));
    }

    /**
     * State machine over successive END-phase ticks: setup when no sites exist, then wait and
     * configure, then sample until OBSERVATION ticks have passed, then verify and finish. Any
     * exception, including the timeout, is recorded as FAIL and ends the probe through finish.
     */
    private void tick(TickEvent.ServerTickEvent event) {
        if (done || event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Re-read every tick so level always refers to the current server's level.
        level = server.m_129783_();
        try {
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("Gather probe timed out");
            }
            if (sites.isEmpty()) {
                setup();
                return;
            }
            // Configuration waits until each hosted golem is the very instance the level returns
            // for its UUID; until then the tick just returns and retries.
            if (started < 0L) {
                for (Site site : sites) {
                    for (LegacyHostedEntity golem : site.golems) {
                        if (level.m_8791_(golem.m_20148_()) != golem) {
                            return;
                        }
                    }
                }
                configure();
                started = level.m_46467_();
                return;
            }
            // Ticks since configure, e.g. started = 1000 and current game time 1600 gives 600,
            // still below OBSERVATION.
            long tick = level.m_46467_() - started;
            for (Site site : sites) {
                sample(site, tick);
            }
            if (tick < OBSERVATION) {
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
     * Builds every scenario on the first tick. Sites register themselves in declaration order, so
     * that order also fixes their grid positions. Each site's drops are only stored as a callback
     * here; configure spawns them after cores are installed. Afterwards the method lays a
     * platform, places chests and spawns golems, then pre-fills the chests of the blocked
     * scenarios.
     */
    private void setup() throws Exception {
        level.m_8615_(6_000L);
        level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());
        player = FakePlayerFactory.getMinecraft(level);
        player.m_150109_().m_6211_();
        player.m_150109_().f_35977_ = CARRY;
        level.m_8834_(player);

        new Site("basic", DIAMONDS).expect(3, 0, 0).place(s ->
                s.drop(5, 0, new ItemStack(Items.f_42415_, 3)));
        new Site("multiTrip", DIAMONDS).expect(10, 0, 0).place(s ->
                s.drop(5, 0, new ItemStack(Items.f_42415_, 10)));
        new Site("filter", DIAMONDS.or(stack -> stack.m_150930_(Items.f_42594_))).expect(5, 5, 0).place(s -> {
            s.drop(5, 0, new ItemStack(Items.f_42415_, 5));
            s.drop(-5, 0, new ItemStack(Items.f_42594_, 5));
        });
        // All chest slots are filled with filler, so the golem can only pick up CARRY = 4 of the 6
        // drops and 2 stay on the ground.
        new Site("chestFull", DIAMONDS).expect(0, 2, 4).place(s ->
                s.drop(5, 0, new ItemStack(Items.f_42415_, 6)));
        // The chest holds 62 in slot 0, so 2 drops fit and reach 64. The golem then picks up the
        // remaining 4 and cannot deliver them.
        new Site("chestAlmostFull", DIAMONDS).expect(CARRY * 16, 0, CARRY).place(s ->
                s.drop(5, 0, new ItemStack(Items.f_42415_, 6)));
        new Site("targetRemoved", DIAMONDS).expect(0, 0, 0).place(s ->
                s.drop(7, 0, new ItemStack(Items.f_42415_, 4))).on((s, tick) -> {
            if (!targeted(s)) return false;
            s.drops.get(0).m_146870_();
            s.expectedTotal = 0;
            s.notes.put("removedWhileTargeted", tick);
            return true;
        });
        new Site("targetShrunk", DIAMONDS).expect(1, 0, 0).place(s ->
                s.drop(7, 0, new ItemStack(Items.f_42415_, 4))).on((s, tick) -> {
            if (!targeted(s)) return false;
            s.drops.get(0).m_32045_(new ItemStack(Items.f_42415_, 1));
            s.expectedTotal = 1;
            s.notes.put("shrunkWhileTargeted", tick);
            return true;
        });
        // A second chest, and so a second golem, is added six blocks from base. The chest
        // expectation of 16 is summed over both chests.
        var race = new Site("twoGolems", DIAMONDS).expect(CARRY * 4, 0, 0).place(s ->
                s.drop(3, 0, new ItemStack(Items.f_42415_, 16)));
        race.chests.add(race.base.m_122030_(6));
        new Site("killedCarrying", DIAMONDS).expect(0, 6, 0).place(s ->
                s.drop(5, 0, new ItemStack(Items.f_42415_, 6))).on((s, tick) -> {
            LegacyHostedEntity golem = s.golems.get(0);
            if (golem.m_213877_()) {
                s.notes.put("golemRemoved", true);
                return true;
            }
            if (s.carried != CARRY) {
                return false;
            }
            if (s.eventTick < 0L) s.eventTick = tick;
            if ((tick - s.eventTick) % 20L == 0L) {
                golem.m_6469_(level.m_269111_().m_269264_(), 1_000.0F);
            }
            return false;
        });
        new Site("reloadCarrying", DIAMONDS).expect(CARRY + 2, 0, 0).place(s ->
                s.drop(5, 0, new ItemStack(Items.f_42415_, 6))).on((s, tick) -> {
            if (s.eventTick < 0L) {
                if (s.carried != CARRY) return false;
                s.eventTick = tick;
                LegacyHostedEntity old = s.golems.get(0);
                CompoundTag saved = old.m_20240_(new CompoundTag());
                old.m_146870_();
                LegacyHostedEntity restored = new LegacyHostedEntity(content.legacyEntityType(), level);
                restored.m_20258_(saved);
                restored.m_20084_(UUID.randomUUID());
                if (!level.m_7967_(restored)) {
                    throw new IllegalStateException("Reloaded golem was not spawned");
                }
                restored.m_8119_();
                // Later counts and cleanup must address the rebuilt golem, not the removed one.
                s.golems.set(0, restored);
                return false;
            }
            if (tick - s.eventTick < 5L) return false;
            s.notes.put("carriedAfterReload", s.carried);
            clearFiller(s.base);
            return true;
        });
        // Arguments to content.stack are key, metadata, count and tag, as the check in verify
        // confirms (metadata 1, count CARRY + 2).
        new Site("originalNbt", ANY).expect(CARRY + 2, 0, 0).place(s ->
                s.drop(5, 0, content.stack(
                        "Thaumcraft:ItemEssence", 1, CARRY + 2, ESSENCE_TAG)));
        // No final expectation is set for this site or noOriginalForm; outcome accepts either
        // untouched or fully delivered.
        new Site("hostOnlyNbt", ANY).place(s ->
                s.drop(5, 0, new ItemStack(Items.f_42415_, 3).m_41714_(
                        Component.m_237113_("gather probe"))));
        new Site("noOriginalForm", ANY).place(s ->
                s.drop(5, 0, new ItemStack(Items.f_42418_, 3)));
        new Site("neverPickup", DIAMONDS).expect(0, 3, 0).place(s ->
                s.drop(5, 0, new ItemStack(Items.f_42415_, 3)).m_32062_());
        new Site("pickupDelay", DIAMONDS).expect(3, 0, 0).place(s ->
                s.drop(5, 0, new ItemStack(Items.f_42415_, 3)).m_32010_(400)).on((s, tick) -> {
            if (tick < 350L) return false;
            s.notes.put("untouchedWhileDelayed", s.chest == 0 && s.carried == 0 && s.ground == 3);
            return true;
        });
        // Two stacks of 3 placed 0.2 blocks apart; the chest must end with the combined 6.
        new Site("hostMerge", DIAMONDS).expect(CARRY + 2, 0, 0).place(s -> {
            s.drop(6, 0, new ItemStack(Items.f_42415_, 3));
            s.drop(6.2, 0, new ItemStack(Items.f_42415_, 3));
        });

        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        Object world = services.worlds().bound(level);
        Class<?> type = loader.loadClass("thaumcraft.common.entities.golems.EntityGolemBase");
        Class<?> material = loader.loadClass("thaumcraft.common.entities.golems.EnumGolemType");
        // Second constant of the legacy material enum, shared by every golem.
        Object wood = material.getEnumConstants()[1];
        // Each site gets a 21 by 21 stone floor at y = 99 centred on base, so drops at y = 100.1
        // rest on it. Neighbouring sites are 48 blocks apart, wider than the 33-block box count
        // scans, so counts never overlap.
        for (Site site : sites) {
            for (int x = -10; x <= 10; x++) {
                for (int z = -10; z <= 10; z++) {
                    BlockPos at = site.base.m_7918_(x, 0, z);
                    // The shifts turn block coordinates into chunk coordinates, e.g. x = 138 gives
                    // 138 >> 4 = 8.
                    level.m_8602_(at.m_123341_() >> 4, at.m_123343_() >> 4, true);
                    level.m_46597_(at, Blocks.f_50069_.m_49966_());
                }
            }
            for (BlockPos at : site.chests) {
                level.m_46597_(at, Blocks.f_50087_.m_49966_());
                // The legacy golem is built inside the legacy context, placed over the chest
                // centre at y = 100 and given the chest as home with the value 16. Its owner is
                // set to the fake player's name, which lets that player install cores later.
                Object original = services.items().inLegacy(() -> {
                    Object golem = type.getConstructor(loader.loadClass("net.minecraft.world.World"),
                            material, boolean.class).newInstance(world, wood, false);
                    type.getMethod("func_70107_b", double.class, double.class, double.class).invoke(
                            golem, at.m_123341_() + 0.5, 100.0, at.m_123343_() + 0.5);
                    type.getMethod("func_110171_b", int.class, int.class, int.class, int.class)
                            .invoke(golem, at.m_123341_(), 100, at.m_123343_(), 16);
                    type.getField("homeFacing").setInt(golem, 1);
                    type.getMethod("setOwner", String.class).invoke(golem, player.m_7755_().getString());
                    type.getMethod("setupGolem").invoke(golem);
                    return golem;
                });
                LegacyHostedEntity host = LegacyHostedEntity.host(content, level, original);
                if (!level.m_7967_(host)) {
                    throw new IllegalStateException("Golem was not spawned in " + site.name);
                }
                site.golems.add(host);
            }
        }
        // These three scenarios need a chest with no room at all; chestAlmostFull keeps two free
        // diamond spaces.
        for (String name : List.of("chestFull", "killedCarrying", "reloadCarrying")) {
            fill(site(name).base, 0);
        }
        fill(site("chestAlmostFull").base, CARRY * 16 - 2);
        LogUtils.getLogger().info("MFCL_GOLEM_GATHER_TERRAIN_READY");
    }

    /**
     * Throws if no site has that name, so a mistyped scenario name fails the whole probe.
     */
    private Site site(String name) {
        return sites.stream().filter(candidate -> candidate.name.equals(name)).findFirst().orElseThrow();
    }

    /**
     * Overwrites every slot with 64 filler and, when diamonds > 0, puts that many diamonds in slot
     * 0 instead.
     */
    private void fill(BlockPos pos, int diamonds) {
        ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(pos);
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            chest.m_6836_(slot, new ItemStack(Blocks.f_50069_, 64));
        }
        if (diamonds > 0) {
            chest.m_6836_(0, new ItemStack(Items.f_42415_, diamonds));
        }
    }

    /**
     * Empties only slots holding the filler item, leaving delivered items in place.
     */
    private void clearFiller(BlockPos pos) {
        ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(pos);
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            if (chest.m_8020_(slot).m_150930_(Blocks.f_50069_.m_5456_())) {
                chest.m_6836_(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Runs once, after all golems resolve by UUID. For each golem, the fake player stands one
     * block east of it and uses a stack of CORE cores on it. The use must succeed, consume exactly
     * one core and leave the legacy golem reporting core CORE. Only then are the site's drops
     * spawned. Finally the baseline counts are taken, which later ticks must conserve.
     */
    private void configure() throws Exception {
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        Class<?> type = loader.loadClass("thaumcraft.common.entities.golems.EntityGolemBase");
        for (Site site : sites) {
            for (LegacyHostedEntity golem : site.golems) {
                player.m_6034_(golem.m_20185_() + 1.0, 100.0, golem.m_20189_());
                player.m_21008_(InteractionHand.MAIN_HAND, content.stack("Thaumcraft:ItemGolemCore", CORE, CORE, ""));
                if (!player.m_36157_(golem, InteractionHand.MAIN_HAND).m_19077_()) {
                    throw new IllegalStateException("Core not accepted in " + site.name);
                }
                if (player.m_21205_().m_41613_() != 1) {
                    throw new IllegalStateException("Core not consumed once in " + site.name);
                }
                Object original = golem.legacyOrNull();
                byte core = services.items().inLegacy(() -> (Byte) type.getMethod("getCore").invoke(original));
                if (core != CORE) {
                    throw new IllegalStateException("Core not installed in " + site.name + ": " + core);
                }
            }
            // Drops appear only after their site's golems are configured, so no golem sees them
            // before it has a core.
            site.placeDrops.accept(site);
        }
        // Set the live AI filter without a menu: the slot represents diamonds while cobblestone drops fall through.
        Object filtered = site("filter").golems.get(0).legacyOrNull();
        services.items().inLegacy(() -> {
            Object inventory = type.getField("inventory").get(filtered);
            inventory.getClass().getMethod("func_70299_a", int.class,
                    loader.loadClass("net.minecraft.item.ItemStack")).invoke(inventory, 0,
                    services.items().materialize(content.gameplayStack(new ItemStack(Items.f_42415_, 16))));
            return null;
        });
        // The player is emptied and removed so it can neither pick up drops nor add to counts.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_146870_();
        // Baseline totals come from counting the world, not from the scripted stack sizes, so
        // merged or lost drops at spawn are accounted for.
        for (Site site : sites) {
            count(site);
            site.expectedTotal = site.ground + site.chest + site.carried;
            site.initialGround = site.ground;
            site.notes.put("initialTotal", site.expectedTotal);
        }
        LogUtils.getLogger().info("MFCL_GOLEM_GATHER_SETUP");
    }

    /**
     * Reads the first golem's legacy task list through reflection and finds the AIItemPickup task.
     * If its private target is null, targetSeenAt is cleared and the result is false. Otherwise
     * the result is true only when a target was already noted on an earlier call, so one sample
     * with a target only records the tick. If no such task exists, the result is false.
     */
    private boolean targeted(Site site) throws Exception {
        Object golem = site.golems.get(0).legacyOrNull();
        return content.services().items().inLegacy(() -> {
            Object tasks = golem.getClass().getField("field_70714_bg").get(golem);
            for (Object entry : (List<?>) tasks.getClass().getField("field_75782_a").get(tasks)) {
                Object task = entry.getClass().getField("field_75733_a").get(entry);
                if (!task.getClass().getSimpleName().equals("AIItemPickup")) continue;
                Field target = task.getClass().getDeclaredField("targetEntity");
                target.setAccessible(true);
                if (target.get(task) == null) {
                    site.notes.remove("targetSeenAt");
                    return false;
                }
                boolean held = site.notes.containsKey("targetSeenAt");
                site.notes.putIfAbsent("targetSeenAt", level.m_46467_());
                return held;
            }
            return false;
        });
    }

    /**
     * Recounts the three buckets from scratch. Ground counts live item entities within 16 blocks
     * of base that match the site predicate. Chest sums matching stacks in every site chest whose
     * block entity is a chest. Carried sums each golem's load.
     */
    private void count(Site site) throws Exception {
        int ground = 0;
        int chest = 0;
        int carried = 0;
        for (ItemEntity drop : level.m_6443_(ItemEntity.class, new AABB(site.base).m_82400_(16), item -> !item.m_213877_())) {
            if (site.counted.test(drop.m_32055_())) {
                ground += drop.m_32055_().m_41613_();
            }
        }
        for (BlockPos at : site.chests) {
            if (level.m_7702_(at) instanceof ChestBlockEntity box) {
                for (int slot = 0; slot < box.m_6643_(); slot++) {
                    if (site.counted.test(box.m_8020_(slot))) {
                        chest += box.m_8020_(slot).m_41613_();
                    }
                }
            }
        }
        for (LegacyHostedEntity golem : site.golems) {
            carried += carried(site, golem);
        }
        site.ground = ground;
        site.chest = chest;
        site.carried = carried;
    }

    /** Counts the matching stack a golem carries, read from its legacy entity; dead or removed golems carry nothing. */
    private int carried(Site site, LegacyHostedEntity golem) throws Exception {
        Object original = golem.legacyOrNull();
        if (golem.m_213877_() || original == null) {
            return 0;
        }
        LegacyServices services = content.services();
        return services.items().inLegacy(() -> {
            // Zero or below from this legacy float getter counts as carrying nothing.
            if ((Float) original.getClass().getMethod("func_110143_aJ").invoke(original) <= 0f) {
                return 0;
            }
            Object stack = original.getClass().getMethod("getCarried").invoke(original);
            if (stack == null) {
                return 0;
            }
            LegacyClientData.Stack snapshot = services.items().snapshot(stack);
            // The legacy stack is converted to a host stack so the same site predicate decides
            // whether it counts.
            return site.counted.test(content.gameplayStack(snapshot)) ? snapshot.count() : 0;
        });
    }

    /**
     * Counts first so the event rule sees current values, then recounts because the rule may have
     * removed, changed or respawned entities. Only the first tick where the total differs from
     * expectedTotal is recorded and logged; min and max keep tracking afterwards.
     */
    private void sample(Site site, long tick) throws Exception {
        count(site);
        if (!site.eventDone && site.rule != null) {
            site.eventDone = site.rule.run(site, tick);
            count(site);
        }
        // A partial ground stack counts only while the expectation is untouched, e.g. multiTrip
        // going from 10 to 6 on the ground after one load of 4.
        if (site.ground > 0 && site.ground < site.initialGround && site.expectedTotal == site.initialGround) {
            site.partialSeen = true;
        }
        int total = site.ground + site.chest + site.carried;
        site.maxTotal = Math.max(site.maxTotal, total);
        site.minTotal = Math.min(site.minTotal, total);
        if (total != site.expectedTotal && site.firstViolation < 0L) {
            site.firstViolation = tick;
            site.notes.put("firstViolation", Map.of("tick", tick, "expected", site.expectedTotal,
                    "ground", site.ground, "chest", site.chest, "carried", site.carried));
            LogUtils.getLogger().warn(
                    "MFCL_GOLEM_GATHER_VIOLATION {} at tick {}: expected {} found ground={} chest={} carried={}",
                    site.name, tick, site.expectedTotal, site.ground, site.chest, site.carried);
        }
    }

    /**
     * Builds a report row per site from its notes and a fresh count. A site fails if conservation
     * was ever broken or, when expectations were set, if the final chest, ground and carried
     * counts differ. Scenario-specific checks and the NBT identity checks follow. Status is PASS
     * only when the failure list is empty.
     */
    private void verify() throws Exception {
        Map<String, Object> sites = new LinkedHashMap<>();
        List<String> failures = new ArrayList<>();
        for (Site site : this.sites) {
            Map<String, Object> row = new LinkedHashMap<>(site.notes);
            count(site);
            row.put("ground", site.ground);
            row.put("chest", site.chest);
            row.put("carried", site.carried);
            row.put("expectedTotal", site.expectedTotal);
            row.put("maxTotal", site.maxTotal);
            row.put("minTotal", site.minTotal);
            row.put("partialGroundSeen", site.partialSeen);
            row.put("golemsAlive", site.golems.stream().filter(golem -> !golem.m_213877_()).count());
            sites.put(site.name, row);
            if (site.firstViolation >= 0L) {
                failures.add(site.name + ": item count left " + site.expectedTotal
                        + " at tick " + site.firstViolation + " (min " + site.minTotal + ", max "
                        + site.maxTotal + ")");
            }
            if (site.expectedChest >= 0 && (site.chest != site.expectedChest
                    || site.ground != site.expectedGround || site.carried != site.expectedCarried)) {
                failures.add(site.name + ": final chest/ground/carried " + site.chest + "/" + site.ground
                        + "/" + site.carried + ", expected " + site.expectedChest + "/" + site.expectedGround
                        + "/" + site.expectedCarried);
            }
        }
        extra(failures, "multiTrip", found -> found.partialSeen,
                "carry limit never left a partial stack on the ground");
        // The filter site's chest must hold no cobblestone even though cobblestone counts toward
        // its conserved total.
        extra(failures, "filter", found -> ((ChestBlockEntity) level.m_7702_(found.base))
                .m_18947_(Items.f_42594_) == 0, "filter let cobblestone through");
        extra(failures, "killedCarrying", found -> Boolean.TRUE.equals(found.notes.get("golemRemoved")),
                "golem was not killed");
        extra(failures, "reloadCarrying", found -> Integer.valueOf(CARRY).equals(found.notes.get("carriedAfterReload")),
                "reload changed the carried stack");
        extra(failures, "pickupDelay", found -> Boolean.TRUE.equals(found.notes.get("untouchedWhileDelayed")),
                "pickup delay ignored");
        // These checks only confirm the event fired; the count expectations confirm its effect.
        for (String name : List.of("targetRemoved", "targetShrunk")) {
            extra(failures, name, found -> found.eventDone, "golem never targeted the drop");
        }
        Site essence = site("originalNbt");
        ChestBlockEntity box = (ChestBlockEntity) level.m_7702_(essence.base);
        boolean tagged = true;
        int stacks = 0;
        // Every non-empty slot must map back to the legacy essence with metadata 1 and an aer
        // aspect; an empty chest also fails.
        for (int slot = 0; slot < box.m_6643_(); slot++) {
            if (!box.m_8020_(slot).m_41619_()) {
                stacks++;
                LegacyClientData.Stack old = content.gameplayStack(box.m_8020_(slot));
                tagged &= old.key().equals("Thaumcraft:ItemEssence")
                        && old.metadata() == 1 && old.tag().contains("aer");
            }
        }
        if (!tagged || stacks == 0) {
            failures.add("originalNbt: delivered stack lost its identity or aspects");
        }
        outcome(site("hostOnlyNbt"), sites, failures);
        outcome(site("noOriginalForm"), sites, failures);
        report.put("carryLimit", CARRY);
        report.put("observedServerTicks", level.m_46467_() - started);
        report.put("sites", sites);
        report.put("failures", failures);
        report.put("status", failures.isEmpty() ? "PASS" : "FAIL");
    }

    /**
     * Adds "name: message" to the failures when the test rejects the named site.
     */
    private void extra(List<String> failures, String name, Predicate<Site> test, String message) {
        if (!test.test(site(name))) {
            failures.add(name + ": " + message);
        }
    }

    /**
     * Classifies a site without fixed expectations. Untouched means the initial ground count is
     * still on the ground; delivered means all of it is in the chest. Anything else fails. For a
     * delivered hostOnlyNbt site, every non-empty chest slot must still carry the "gather probe"
     * name.
     */
    private void outcome(Site site, Map<String, Object> rows, List<String> failures) {
        // The row was put in by verify under the same name, so it is present here.
        Map<String, Object> row = (Map<String, Object>) rows.get(site.name);
        boolean untouched = site.ground == site.initialGround && site.chest == 0 && site.carried == 0;
        boolean delivered = site.ground == 0 && site.chest == site.initialGround && site.carried == 0;
        row.put("outcome", untouched ? "untouched" : delivered ? "delivered" : "other");
        if (!untouched && !delivered) {
            failures.add(site.name + ": neither untouched nor delivered");
            return;
        }
        if (!delivered) return;
        ChestBlockEntity box = (ChestBlockEntity) level.m_7702_(site.base);
        for (int slot = 0; slot < box.m_6643_(); slot++) {
            if (!box.m_8020_(slot).m_41619_() && site.name.equals("hostOnlyNbt")
                    && !box.m_8020_(slot).m_41786_().getString().equals("gather probe")) {
                failures.add(site.name + ": delivered stack lost its host name");
            }
        }
    }

    /**
     * Marks the probe done, removes every golem and drop it spawned along with the fake player,
     * and writes the report as pretty-printed JSON to logs/mfcl/golem-gather-smoke.json under the
     * game directory. A write error is rethrown. It then logs the status and failures and makes
     * the final m_7570_(false) call on the server.
     */
    private void finish(MinecraftServer server, Throwable failure) {
        done = true;
        for (Site site : sites) {
            site.golems.forEach(Entity::m_146870_);
            site.drops.forEach(Entity::m_146870_);
        }
        if (player != null) {
            player.m_146870_();
        }
        try {
            Path path = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/golem-gather-smoke.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception unwritable) {
            throw new IllegalStateException(unwritable);
        }
        if (failure != null) {
            LogUtils.getLogger().error("MFCL_GOLEM_GATHER_SMOKE_FAIL", failure);
        }
        LogUtils.getLogger().info("MFCL_GOLEM_GATHER_SMOKE_DONE: {} {}", report.get("status"), report.get("failures"));
        server.m_7570_(false);
    }

    /**
     * Returns true once the event has finished; sample then stops calling it for that site.
     */
    @FunctionalInterface private interface EventRule { boolean run(Site site, long tick) throws Exception; }
    /**
     * Per-scenario state shared between setup, the event rules, sampling and verification.
     */
    private final class Site {
        final String name;
        final BlockPos base;
        final Predicate<ItemStack> counted;
        final List<BlockPos> chests = new ArrayList<>();
        final List<LegacyHostedEntity> golems = new ArrayList<>();
        final List<ItemEntity> drops = new ArrayList<>();
        final Map<String, Object> notes = new LinkedHashMap<>();
        /**
         * -1 in the expected fields means no final chest/ground/carried check for the site.
         */
        int expectedTotal, expectedChest = -1, expectedGround = -1, expectedCarried = -1;
        /**
         * Sentinels so the first sampled total sets both minimum and maximum.
         */
        int maxTotal = Integer.MIN_VALUE, minTotal = Integer.MAX_VALUE, ground, chest, carried;
        long firstViolation = -1L;
        boolean partialSeen, eventDone;
        int initialGround;
        long eventTick = -1L;
        Consumer<Site> placeDrops = site -> {};
        EventRule rule;

        /**
         * The constructor registers the site and places it on a four-column grid by index, e.g.
         * index 5 gives base x = 128 + 1 * 48 = 176, z = 128 + 1 * 48 = 176. The base block
         * becomes the first chest.
         */
        Site(String name, Predicate<ItemStack> counted) {
            this.name = name;
            this.counted = counted;
            int i = sites.size();
            base = new BlockPos(128 + i % 4 * 48, 99, 128 + i / 4 * 48);
            chests.add(base);
            sites.add(this);
        }

        Site expect(int chest, int ground, int carried) {
            this.expectedChest = chest;
            this.expectedGround = ground;
            this.expectedCarried = carried;
            return this;
        }

        Site place(Consumer<Site> placer) {
            placeDrops = placer;
            return this;
        }

        Site on(EventRule rule) {
            this.rule = rule;
            return this;
        }

        /**
         * Spawns the stack half a block into the offset cell at y = 100.1, over the platform laid
         * at y = 99. The entity is kept in drops so event rules and finish can reach it. A refused
         * spawn throws.
         */
        ItemEntity drop(double dx, double dz, ItemStack stack) {
            ItemEntity entity = new ItemEntity(level, base.m_123341_() + dx + 0.5, 100.1,
                    base.m_123343_() + dz + 0.5, stack);
            entity.m_20256_(Vec3.f_82478_);
            entity.m_32061_();
            if (!level.m_7967_(entity)) {
                throw new IllegalStateException("Drop was not spawned in " + name);
            }
            drops.add(entity);
            return entity;
        }
    }
}
