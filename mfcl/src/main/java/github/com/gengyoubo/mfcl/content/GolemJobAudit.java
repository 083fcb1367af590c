/*
 * Runs a scripted in-game check of twelve legacy golem cores, driven by server tick events. One
 * instance moves through four stages across ticks. It builds terrain and spawns one hosted golem
 * per core, then waits until every host can be found again by UUID. Next it installs the cores,
 * markers and starting inventories, and samples golem state each tick for the observation window.
 * Finally it records results and a save/reload round trip into a per-core report map, written as
 * JSON. An observation window of 10 marks the reload variant: it keeps the fake player alive and
 * writes a different file name.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

final class GolemJobAudit {
    /**
     * The bridge that supplies legacy services, item conversion and the modern blocks used for
     * legacy tiles.
     */
    private final ModernContentBridge content;
    private final int observationTicks;
    /**
     * The top-level report; LinkedHashMap keeps keys in insertion order in the JSON output.
     */
    private final Map<String, Object> report = new LinkedHashMap<>();
    /**
     * One map per core, indexed by core number; setup, configure and verify all use rows.get(c)
     * for the same core.
     */
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final List<LegacyHostedEntity> hosts = new ArrayList<>();
    /**
     * Holds one entry per core, which is null when the core has no tracked entity; verify relies
     * on the index matching the core.
     */
    private final List<Entity> targets = new ArrayList<>();
    private final List<Entity> cleanup = new ArrayList<>();
    /**
     * Filled by sample() with the cores whose legacy action field was ever positive during
     * observation.
     */
    private final Set<Integer> actionSeen = new HashSet<>();
    private final Set<Integer> bobberSeen = new HashSet<>();
    /**
     * Chunk keys packed as x in the high 32 bits and z in the low 32 bits, so finish() can release
     * each chunk exactly once.
     */
    private final Set<Long> forced = new HashSet<>();
    private FakePlayer player;
    /**
     * Counts from construction, which happens at install time, so the five minutes include any
     * world loading before the first tick.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
    /**
     * -1 means the golems are not yet configured; after that it holds the level game time at which
     * observation began.
     */
    private long started = -1L;
    /**
     * Set by finish() so that later tick events return at once.
     */
    private boolean done;

    private GolemJobAudit(ModernContentBridge content, int observationTicks) {
        this.content = content;
        this.observationTicks = observationTicks;
    }
    /**
     * Full run: golems are observed for 1200 server ticks before verification.
     */
    static void install(ModernContentBridge content) {
        GolemJobAudit audit = new GolemJobAudit(content, 1200);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> audit.tick(e));
    }

    /**
     * Reload variant: only 10 ticks of observation, and the value 10 is also the flag checked by
     * setup, configure and finish.
     */
    static void installReload(ModernContentBridge content) {
        GolemJobAudit audit = new GolemJobAudit(content, 10);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> audit.tick(e));
    }

    /**
     * Walks to the innermost cause so the report shows the root failure instead of a reflection
     * wrapper.
     */
    private static Throwable cause(Throwable t) { while (t.getCause() != null) t = t.getCause(); return t; }
    // Each core gets its own 32-block plot, laid out four plots per row.
    private BlockPos base(int core) { return new BlockPos(128 + core % 4 * 32, 99, 128 + core / 4 * 32); }

    /**
     * Handles only the END phase, so each server tick advances the audit at most one step.
     */
    private void tick(TickEvent.ServerTickEvent event) {
        if (done || event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer(); ServerLevel level = server.m_129783_();
        try {
            if (System.nanoTime() > deadline) throw new IllegalStateException("Golem job audit timed out");
            // The first tick only builds the world, and the next stage starts on a later tick.
            if (hosts.isEmpty()) { setup(level); return; }
            if (started < 0) {
                // Waits until each host resolves to itself by UUID, so configuration does not
                // touch golems the level has not yet registered.
                if (hosts.stream().anyMatch(host -> level.m_8791_(host.m_20148_()) != host)) return;
                configure(level); started = level.m_46467_(); return;
            }
            sample(level);
            // Keeps sampling every tick until the configured number of game ticks has passed since
            // configure().
            if (level.m_46467_() - started < observationTicks) return;
            verify(level); report.put("observedServerTicks", level.m_46467_() - started); report.put("status", "COMPLETE"); finish(server, null);
        } catch (Throwable t) { report.put("status", "FAIL"); report.put("failure", cause(t).toString()); finish(server, t); }
    }
    /**
     * Places the bridged modern block for a legacy key and meta, then returns the legacy tile
     * object behind its block entity.
     */
    private Object tile(ServerLevel l, BlockPos p, String key, int meta) throws Exception { l.m_46597_(p, content.modernBlock(new HostWorldAccess.Block(key, meta))); return ((LegacyBlockEntity) l.m_7702_(p)).legacy(); }
    /**
     * Places a chest and, for a positive count, puts that many diamonds in slot 0; a count of 0
     * leaves it empty.
     */
    private void chest(ServerLevel l, BlockPos p, int count) { l.m_46597_(p, Blocks.f_50087_.m_49966_()); if (count > 0) ((ChestBlockEntity) (Object) l.m_7702_(p)).m_6836_(0, new ItemStack(Items.f_42415_, count)); }
    /**
     * Sums diamond stacks over every slot, and returns 0 when the position holds no chest.
     */
    private int diamonds(ServerLevel l, BlockPos p) { if (!((Object) l.m_7702_(p) instanceof ChestBlockEntity c)) return 0; int n = 0; for (int i = 0; i < c.m_6643_(); i++) if (c.m_8020_(i).m_150930_(Items.f_42415_)) n += c.m_8020_(i).m_41613_(); return n; }

    private void setup(ServerLevel l) throws Exception {
        LegacyServices s = content.services(); ClassLoader loader = s.loader(); Object world = s.worlds().bound(l);
        Class<?> type = loader.loadClass("thaumcraft.common.entities.golems.EntityGolemBase");
        Class<?> material = loader.loadClass("thaumcraft.common.entities.golems.EnumGolemType");
        // Index 1 of the legacy material enum, reported as WOOD.
        Object wood = material.getEnumConstants()[1];
        // The fake player owns the golems and installs their cores; its inventory is cleared
        // first.
        player = FakePlayerFactory.getMinecraft(l); player.m_150109_().m_6211_(); player.m_150109_().f_35977_ = 4; l.m_8834_(player);
        report.put("jobs", rows); report.put("material", "WOOD"); report.put("advanced", false); report.put("reloadWithPlayer", observationTicks == 10);
        // Sets the world time and two game rules before any plot is built.
        l.m_8615_(18000); l.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, l.m_7654_()); l.m_46469_().m_46170_(GameRules.f_46143_).m_151489_(0, l.m_7654_());
        for (int c = 0; c < 12; c++) {
            BlockPos b = base(c); Map<String,Object> r = new LinkedHashMap<>(); r.put("core", c); rows.add(r);
            // Lays a 25 by 17 floor at y 99 for each plot and force-loads every chunk it touches.
            // The plot at core 0 spans x 120 to 144, which covers chunks 7 to 9 along x.
            for (int x = -8; x <= 16; x++) for (int z = -8; z <= 8; z++) { BlockPos p = b.m_7918_(x, 0, z); l.m_8602_(p.m_123341_() >> 4, p.m_123343_() >> 4, true); forced.add(((long) (p.m_123341_() >> 4) << 32) | ((p.m_123343_() >> 4) & 0xffffffffL)); l.m_46597_(p, Blocks.f_50069_.m_49966_()); }
            // Home chest holds 16 diamonds for cores 1 and 10. The chest six blocks away holds 16
            // for core 0 and 1 for core 10.
            chest(l, b, c == 1 || c == 10 ? 16 : 0); chest(l, b.m_122030_(6), c == 0 ? 16 : c == 10 ? 1 : 0); Entity target = null;
            // Core 2 gets a four-diamond drop as its target, which verify checks for removal and
            // remaining count.
            if (c == 2) { ItemEntity drop = new ItemEntity(l, b.m_123341_() + 4.5, 100, b.m_123343_() + 0.5, new ItemStack(Items.f_42415_, 4)); drop.m_32061_(); l.m_7967_(drop); target = drop; cleanup.add(drop); }
            // A 7 by 7 patch of fully grown crops gives 49 ripe crops, matching the recorded
            // initial count.
            if (c == 3) { for (int x = 3; x <= 9; x++) for (int z = -3; z <= 3; z++) { BlockPos p = b.m_7918_(x, 0, z); l.m_46597_(p, Blocks.f_50093_.m_49966_().m_61124_(BlockStateProperties.f_61423_, 7)); l.m_46597_(p.m_7494_(), Blocks.f_50092_.m_49966_().m_61124_(BlockStateProperties.f_61409_, 7)); } r.put("initialRipeCrops", 49); }
            if (c == 4) { Zombie m = EntityType.f_20501_.m_20615_(l); m.m_6034_(b.m_123341_() + 4.5, 100, b.m_123343_() + 0.5); m.m_21557_(true); m.m_21530_(); l.m_7967_(m); target = m; cleanup.add(m); }
            if (c == 5) { tile(l, b, "Thaumcraft:blockMetalDevice", 0); l.m_46597_(b.m_122030_(5), Blocks.f_49990_.m_49966_()); }
            if (c == 6) { Object alembic = tile(l, b, "Thaumcraft:blockMetalDevice", 1), jar = tile(l, b.m_122030_(6), "Thaumcraft:blockJar", 0); s.items().inLegacy(() -> { Object air = loader.loadClass("thaumcraft.api.aspects.Aspect").getField("AIR").get(null); alembic.getClass().getField("aspect").set(alembic, air); alembic.getClass().getField("amount").setInt(alembic, 16); jar.getClass().getField("aspectFilter").set(jar, air); return null; }); }
            if (c == 7) { for (int y = 0; y < 4; y++) l.m_46597_(b.m_122030_(4).m_6630_(y + 1), Blocks.f_49999_.m_49966_()); l.m_46597_(b.m_122030_(4).m_6630_(5), Blocks.f_50050_.m_49966_()); }
            // Three cows 0.6 blocks apart; only the first is tracked as the target, but all three
            // are counted later by area.
            if (c == 9) for (int n = 0; n < 3; n++) { Cow cow = EntityType.f_20557_.m_20615_(l); cow.m_6034_(b.m_123341_() + 4.5 + n * .6, 100, b.m_123343_() + .5); cow.m_21557_(true); cow.m_21530_(); l.m_7967_(cow); cleanup.add(cow); if (n == 0) target = cow; }
            // Replaces a 7 by 7 area two blocks deep, at floor level and the layer below.
            if (c == 11) { for (int x = 3; x <= 9; x++) for (int z = -3; z <= 3; z++) for (int y = -1; y <= 0; y++) l.m_46597_(b.m_7918_(x, y, z), Blocks.f_49990_.m_49966_()); }
            targets.add(target); player.m_6034_(b.m_123341_() + 1.5, 100, b.m_123343_() + 0.5);
            // Builds the legacy golem inside the legacy context. It is positioned at plot centre,
            // given a home radius of 16 at the base, and owned by the fake player's name.
            Object original = s.items().inLegacy(() -> { Object e = type.getConstructor(loader.loadClass("net.minecraft.world.World"), material, boolean.class).newInstance(world, wood, false); type.getMethod("func_70107_b", double.class, double.class, double.class).invoke(e, b.m_123341_() + .5, 100D, b.m_123343_() + .5); type.getMethod("func_110171_b", int.class, int.class, int.class, int.class).invoke(e, b.m_123341_(), 100, b.m_123343_(), 16); type.getField("homeFacing").setInt(e, 1); type.getMethod("setOwner", String.class).invoke(e, player.m_7755_().getString()); type.getMethod("setupGolem").invoke(e); return e; });
            // Wraps the legacy golem in a hosted modern entity. A refused spawn fails the whole
            // audit, naming the core.
            LegacyHostedEntity host = LegacyHostedEntity.host(content, l, original); if (!l.m_7967_(host)) throw new IllegalStateException("Golem was not spawned: " + c); hosts.add(host); cleanup.add(host);
        }
        LogUtils.getLogger().info("GOLEM_JOB_AUDIT_TERRAIN_READY");
    }

    private void configure(ServerLevel l) throws Exception {
        LegacyServices s = content.services(); ClassLoader loader = s.loader(); Class<?> type = loader.loadClass("thaumcraft.common.entities.golems.EntityGolemBase"), marker = loader.loadClass("thaumcraft.common.entities.golems.Marker");
        for (int core = 0; core < 12; core++) {
            int c = core;
            // The player is moved to each plot so the interaction happens next to that core's
            // golem.
            BlockPos b = base(c); Map<String,Object> r = rows.get(c); LegacyHostedEntity host = hosts.get(c); Object original = host.legacyOrNull();
            // Holds two of the core item whose damage value equals the core number, so a consumed
            // install leaves one behind.
            player.m_6034_(b.m_123341_() + 1.5, 100, b.m_123343_() + 0.5); player.m_21008_(InteractionHand.MAIN_HAND, content.stack("Thaumcraft:ItemGolemCore", c, 2, ""));
            // Records whether the interaction consumed the action, how many core items remain, and
            // which core the legacy golem now reports.
            r.put("installConsumedAction", player.m_36157_(host, InteractionHand.MAIN_HAND).m_19077_()); r.put("coreItemCountAfter", player.m_21205_().m_41613_()); r.put("installedCore", s.items().inLegacy(() -> type.getMethod("getCore").invoke(original)));
            // Cores 7 and 8 get no marker; all others get one marker six blocks away, or five for
            // core 5.
            if (c != 7 && c != 8) s.items().inLegacy(() -> {
                ArrayList<Object> markers = new ArrayList<>(); BlockPos p = c == 5 ? b.m_122030_(5) : b.m_122030_(6); markers.add(marker.getConstructor(int.class,int.class,int.class,int.class,byte.class,byte.class).newInstance(p.m_123341_(), p.m_123342_(), p.m_123343_(), 0, (byte)1, (byte)-1)); type.getMethod("setMarkers", ArrayList.class).invoke(original, markers);
                // Cores 0, 1, 2 and 10 start carrying 16 diamonds in legacy inventory slot 0.
                if (c == 0 || c == 1 || c == 2 || c == 10) { Object inv = type.getField("inventory").get(original); inv.getClass().getMethod("func_70299_a", int.class, loader.loadClass("net.minecraft.item.ItemStack")).invoke(inv, 0, s.items().materialize(content.gameplayStack(new ItemStack(Items.f_42415_, 16)))); }
                if (c == 5) { Object inv = type.getField("inventory").get(original); inv.getClass().getMethod("func_70299_a", int.class, loader.loadClass("net.minecraft.item.ItemStack")).invoke(inv, 0, s.items().materialize(content.gameplayStack(new ItemStack(Items.f_42447_)))); }
                return null;
            });
        }
        // In reload mode the player stays in the world, parked away from the plots; otherwise it
        // is removed before observation starts.
        if (observationTicks == 10) { player.m_6034_(100, 100, 100); } else { player.m_146870_(); }
        LogUtils.getLogger().info("GOLEM_JOB_AUDIT_SETUP");
    }

    private void sample(ServerLevel l) throws Exception {
        content.services().items().inLegacy(() -> {
            // For core 11 it also scans the golem's task list for a task whose class is named
            // AIFish and checks its private bobber field. Golems with no legacy object are
            // skipped.
            for (int c = 0; c < 12; c++) { Object e = hosts.get(c).legacyOrNull(); if (e == null) continue; if (e.getClass().getField("action").getInt(e) > 0) actionSeen.add(c); if (c == 11) { Object ai = e.getClass().getField("field_70714_bg").get(e); for (Object task : (List<?>) ai.getClass().getField("field_75782_a").get(ai)) { Object action = task.getClass().getField("field_75733_a").get(task); if (action.getClass().getSimpleName().equals("AIFish")) { Field f = action.getClass().getDeclaredField("bobber"); f.setAccessible(true); if (f.get(action) != null) bobberSeen.add(c); } } } }
            return null;
        });
    }

    private void verify(ServerLevel l) throws Exception {
        LegacyServices s = content.services();
        for (int c = 0; c < 12; c++) {
            Map<String,Object> r = rows.get(c); LegacyHostedEntity host = hosts.get(c); BlockPos b = base(c); Object original = host.legacyOrNull();
            // Alive needs both the host not removed and its legacy golem still present.
            r.put("alive", !host.m_213877_() && original != null); r.put("position", List.of(host.m_20185_(), host.m_20186_(), host.m_20189_())); r.put("actionSeen", actionSeen.contains(c));
            r.put("homeDiamonds", diamonds(l, b)); r.put("markedDiamonds", diamonds(l, b.m_122030_(6)));
            // Target details depend on the target's type: removal for any target, health for
            // living ones, stack size for drops.
            Entity target = targets.get(c); if (target != null) { r.put("targetRemoved", target.m_213877_()); if (target instanceof LivingEntity living) r.put("targetHealth", living.m_21223_()); if (target instanceof ItemEntity item) r.put("dropCount", item.m_32055_().m_41613_()); }
            // Counts crops still fully grown in the 49-block patch; a lower number means some were
            // harvested.
            if (c == 3) { int ripe = 0; for (int x = 3; x <= 9; x++) for (int z = -3; z <= 3; z++) { BlockState st = l.m_8055_(b.m_7918_(x, 1, z)); if (st.m_60713_(Blocks.f_50092_) && st.m_61143_(BlockStateProperties.f_61409_) == 7) ripe++; } r.put("ripeCropsRemaining", ripe); }
            // Reads the block and metadata the legacy world sees at one crop position, and whether
            // the legacy crop check accepts it as grown.
            if (c == 3) s.items().inLegacy(() -> { Object world = s.worlds().bound(l); BlockPos p = b.m_7918_(4, 1, 0); r.put("legacyCropBlock", world.getClass().getMethod("func_147439_a", int.class, int.class, int.class).invoke(world, p.m_123341_(), p.m_123342_(), p.m_123343_()).getClass().getName()); r.put("legacyCropMetadata", world.getClass().getMethod("func_72805_g", int.class, int.class, int.class).invoke(world, p.m_123341_(), p.m_123342_(), p.m_123343_())); r.put("legacyCropRecognizedAsGrown", s.loader().loadClass("thaumcraft.common.lib.utils.CropUtils").getMethod("isGrownCrop", s.loader().loadClass("net.minecraft.world.World"), int.class, int.class, int.class).invoke(null, world, p.m_123341_(), p.m_123342_(), p.m_123343_())); return null; });
            if (c == 5) { Object crucible = ((LegacyBlockEntity) l.m_7702_(b)).legacy(), tank = crucible.getClass().getField("tank").get(crucible); r.put("crucibleWater", tank.getClass().getMethod("getFluidAmount").invoke(tank)); }
            if (c == 6) { Object jar = ((LegacyBlockEntity) l.m_7702_(b.m_122030_(6))).legacy(), source = ((LegacyBlockEntity) l.m_7702_(b)).legacy(); r.put("jarEssentia", jar.getClass().getField("amount").get(jar)); r.put("alembicEssentia", source.getClass().getField("amount").get(source)); }
            // Cows are counted within 12 blocks of the plot base, and drops near the core 11 plot
            // within 16 blocks.
            if (c == 11) r.put("bobberSeen", bobberSeen.contains(c)); if (c == 9) { List<Cow> cows = l.m_45976_(Cow.class, new AABB(b).m_82400_(12)); r.put("cowsRemaining", cows.size()); r.put("cowHealthTotal", cows.stream().mapToDouble(LivingEntity::m_21223_).sum()); } if (c == 11) { List<ItemEntity> drops = l.m_45976_(ItemEntity.class, new AABB(b).m_82400_(16)); r.put("nearbyDrops", drops.stream().map(i -> i.m_32055_().toString()).toList()); }
            if (original != null) s.items().inLegacy(() -> { Object carried = original.getClass().getMethod("getCarried").invoke(original); r.put("carried", carried == null ? "empty" : String.valueOf(s.items().snapshot(carried))); Object fluid = original.getClass().getField("fluidCarried").get(original); r.put("fluidCarried", String.valueOf(fluid)); r.put("essentiaCarried", original.getClass().getField("essentiaAmount").get(original)); return null; });
            // Save/reload check. It saves the host, removes it, loads the data into a new host
            // with a fresh UUID so the two stay distinct, then spawns and ticks that host once.
            CompoundTag saved = host.m_20240_(new CompoundTag()); host.m_146870_(); LegacyHostedEntity replacement = new LegacyHostedEntity(content.legacyEntityType(), l); replacement.m_20258_(saved); replacement.m_20084_(UUID.randomUUID()); l.m_7967_(replacement); replacement.m_8119_(); r.put("reloadAlive", !replacement.m_213877_() && replacement.legacyOrNull() != null); cleanup.add(replacement);
            // Lists the reloaded golem's AI task class names, showing which jobs came back after
            // loading.
            if (replacement.legacyOrNull() != null) s.items().inLegacy(() -> { Object e = replacement.legacyOrNull(); Object ai = e.getClass().getField("field_70714_bg").get(e); ArrayList<String> names = new ArrayList<>(); for (Object t : (List<?>) ai.getClass().getField("field_75782_a").get(ai)) names.add(t.getClass().getField("field_75733_a").get(t).getClass().getSimpleName()); r.put("reloadedTasks", names); return null; });
        }
    }

    /**
     * Marks the audit done and removes every tracked entity and the player. It then releases each
     * forced chunk by unpacking its key and writes the JSON report to the file for the current
     * mode. A write error is rethrown unchecked. The result is logged, and the server is then
     * called with false.
     */
    private void finish(MinecraftServer server, Throwable error) { done = true; cleanup.forEach(Entity::m_146870_); if (player != null) player.m_146870_(); ServerLevel level = server.m_129783_(); for (long k : forced) level.m_8602_((int) (k >> 32), (int) k, false); forced.clear(); try { Path out = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/" + (observationTicks == 10 ? "golem-reload-audit.json" : "golem-job-audit.json")); Files.createDirectories(out.getParent()); Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report)); } catch (Exception e) { throw new IllegalStateException(e); } if (error != null) LogUtils.getLogger().error("GOLEM_JOB_AUDIT_FAIL", error); else LogUtils.getLogger().info("GOLEM_JOB_AUDIT_COMPLETE"); server.m_7570_(false); }
}
