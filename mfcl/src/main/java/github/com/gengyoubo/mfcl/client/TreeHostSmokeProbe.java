/*
 * Runs an unattended acceptance check for legacy tree content from the client tick loop, driven by
 * a stage number. Stage 0 hides the window and creates a fresh creative world with seed 42. Stage
 * 1 checks leaf tints on the client thread and queues setup on the integrated server. Stage 2
 * keeps polling observe on the server until every planted sapling is a log. Stage 3 waits for the
 * break sounds picked up by the sound listener. Every step records evidence in the shared proof
 * map, and finish writes that map to a JSON file whether the run passed or failed.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyWorlds;
import github.com.gengyoubo.mfcl.content.LegacyBlockEntity;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Holds one run's state; tick alone advances it, so only one server task is outstanding at a time.
 */
final class TreeHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Insertion-ordered, so the JSON lists evidence in the order it was gathered. saplingStatus is
     * overwritten on every observe call, so a failed run still shows the latest sapling state.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Sound ids are added by the sound listener and read only in stage 3; the concurrent key set
     * lets the listener add while tick reads.
     */
    private final Set<String> heard = ConcurrentHashMap.newKeySet();
    /**
     * Filled by setup with six positions; observe succeeds only after every one reads back as a
     * magical log.
     */
    private final List<BlockPos> saplings = new ArrayList<>();
    /**
     * Measured from construction, so the six minutes include world creation, not just the tree
     * checks.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(6);
    /**
     * Non-null only while a server task is queued or its result has not yet been consumed by stage
     * 2.
     */
    private CompletableFuture<Boolean> pending;
    /**
     * Legacy leaf next to the log that leafLoot breaks; observe waits for this position to pass
     * its decay check.
     */
    private BlockPos decay;
    /**
     * Vanilla leaf on the other side of that log, placed with explicit property values so later
     * reads can tell whether they were recomputed.
     */
    private BlockPos vanillaDecay;
    /**
     * Server game time when setup finished; every elapsed-tick limit in observe counts from here.
     */
    private long started;
    /**
     * 0 to 3 are active stages; 99 is terminal and makes tick ignore every later event.
     */
    private int stage;
    private int frames;

    private TreeHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    /**
     * Registers the probe's two listeners; the probe is reachable only through them.
     */
    static void install(ModernContentBridge content) {
        var probe = new TreeHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener(probe::tick);
        // Sounds that got no channel are skipped, so heard only contains sounds that actually
        // reached audio playback.
        MinecraftForge.EVENT_BUS.addListener((PlaySoundSourceEvent event) -> {
            if (event.getChannel() != null) {
                probe.heard.add(event.getSound().m_7904_().toString());
            }
        });
    }

    /**
     * Every failed assertion becomes an IllegalStateException, which tick's catch turns into a
     * FAIL record.
     */
    private static void check(boolean ok, String reason) {
        if (!ok) {
            throw new IllegalStateException(reason);
        }
    }

    /**
     * Acts only on END-phase client ticks, so each client tick advances the stage machine at most
     * once.
     */
    private void tick(TickEvent.ClientTickEvent event) {
        if (stage == 99 || event.phase != TickEvent.Phase.END) {
            return;
        }
        var mc = Minecraft.m_91087_();
        try {
            // Passing the deadline fails only when no server task is still running; a slow task
            // that is still working is allowed to finish first.
            check(System.nanoTime() < deadline || (pending != null && !pending.isDone()),
                    "Tree probe timed out at " + stage);
            if (stage == 0 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(4);
                mc.f_91066_.m_232001_().m_231514_(4);
                // The world name carries the current millisecond, so each run gets a new save
                // folder.
                mc.m_231466_().m_233157_("mfcl-trees-" + System.currentTimeMillis(), new LevelSettings(
                                "MFCL trees", GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                                new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(42L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
                stage = 1;
            } else if (stage == 1 && mc.f_91074_ != null && mc.f_91080_ == null) {
                leafColors(mc);
                pending = server(mc, () -> {
                    setup(mc);
                    return false;
                });
                stage = 2;
            } else if (stage == 2) {
                // join rethrows any failure from the server task, and the catch below records it.
                // A true result means observe saw growth complete.
                if (pending != null) {
                    if (!pending.isDone()) {
                        return;
                    }
                    boolean done = pending.join();
                    pending = null;
                    if (done) {
                        stage = 3;
                        frames = 0;
                        return;
                    }
                }
                // A new observe task is queued only on every tenth tick after the previous one
                // finished, which throttles server checks.
                if (++frames % 10 == 0) {
                    pending = server(mc, () -> observe(mc));
                }
            } else if (stage == 3 && ++frames > 40) {
                check(heard.contains("minecraft:block.wood.break"),
                        "Wood break never reached an audio channel: " + heard);
                check(heard.contains("minecraft:block.grass.break"),
                        "Leaf break never reached an audio channel: " + heard);
                proof.put("audioChannels", new TreeSet<>(heard));
                proof.put("status", "PASS");
                finish(mc);
            }
        } catch (Throwable failure) {
            proof.put("status", "FAIL");
            proof.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL tree acceptance failed", failure);
            try {
                finish(mc);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Converts a legacy key and metadata pair into a modern block state through the bridge; all
     * legacy placements go through here.
     */
    private BlockState state(String key, int meta) {
        return content.modernBlock(new HostWorldAccess.Block(key, meta));
    }

    /**
     * Checks all 16 metadata values. Even values must match the biome colour at the player's
     * position, odd values must be 0x8899AA, e.g. meta 5 gives 5&1=1, so 0x8899AA. Each side of
     * the block model must be non-empty, and every quad on it must report 0.
     */
    private void leafColors(Minecraft mc) {
        BlockPos pos = mc.f_91074_.m_20183_();
        var level = mc.f_91073_;
        int greatwood = BiomeColors.m_108804_(level, pos);
        for (int meta = 0; meta < 16; meta++) {
            var leaf = state("Thaumcraft:blockMagicalLeaves", meta);
            check(mc.m_91298_().m_92577_(leaf, level, pos, 0)
                    == ((meta & 1) == 0 ? greatwood : 0x8899AA), "Wrong leaf biome tint: " + meta);
            BakedModel model = mc.m_91289_().m_110910_(leaf);
            for (var side : Direction.values()) {
                check(model.m_213637_(leaf, side, RandomSource.m_216327_())
                                .stream().allMatch(quad -> quad.m_111305_() == 0)
                        && !model.m_213637_(leaf, side, RandomSource.m_216327_()).isEmpty(),
                        "Leaf face lacks tint: " + meta + " " + side);
            }
        }
        for (int meta = 0; meta < 2; meta++) {
            var stack = content.stack("Thaumcraft:blockMagicalLeaves", meta, 1, "");
            check(!stack.m_41619_(), "Missing leaf item: " + meta);
            // The mask drops the top byte before comparing. Meta 0 expects 0x48B518 and meta 1
            // expects 0x8899AA; item models need only one matching quad per side.
            check((mc.getItemColors().m_92676_(stack, 0) & 0xFFFFFF)
                    == (meta == 0 ? 0x48B518 : 0x8899AA), "Wrong leaf item tint: " + meta);
            BakedModel model = mc.m_91291_().m_174264_(stack, level, mc.f_91074_, 0);
            for (var side : Direction.values()) {
                check(model.m_213637_(null, side, RandomSource.m_216327_()).stream()
                                .anyMatch(quad -> quad.m_111305_() == 0),
                        "Leaf item face lacks tint: " + meta + " " + side);
            }
        }
        proof.put("leafBiomeTint", true);
        proof.put("leafItemTint", true);
    }

    /**
     * Fills a 13×13 layer, from −6 to +6 on x and z, one block below base, so blocks placed at
     * base have something underneath at any height.
     */
    private void platform(ServerLevel level, BlockPos base) {
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                level.m_7731_(base.m_7918_(x, -1, z), Blocks.f_50493_.m_49966_(), 2);
            }
        }
    }

    /**
     * Runs on the server thread. It checks the worldgen boundary first, then the legacy world
     * bounds, packets and tile data, then runs the original generators, checks leaf loot and
     * plants the saplings. The game rule f_46143_ stays at 0 throughout setup and is raised to
     * 1024 only at the end, once everything is placed.
     */
    private void setup(Minecraft mc) throws Exception {
        var level = mc.m_91092_().m_129783_();
        var player = level.m_6907_().get(0);
        var services = content.services();
        var loader = services.loader();
        Object world = services.worlds().bound(level);
        worldgenBoundary(level);
        level.m_46469_().m_46170_(GameRules.f_46143_).m_151489_(0, mc.m_91092_());
        level.m_8615_(6000L);
        services.items().inLegacy(() -> {
            var worldType = loader.loadClass("net.minecraft.world.World");
            // The legacy height and minimum must match the host's range, or every Y round trip
            // below would be meaningless.
            check((int) worldType.getMethod("func_72800_K").invoke(world) == level.m_151558_(), "Old height getter is still 256");
            check(LegacyWorlds.minBuildHeight(world) == level.m_141937_(), "Old minimum is still zero");
            proof.put("worldBounds", List.of(level.m_141937_(), level.m_151558_()));
            var protocol = new java.util.ArrayList<String>();
            var bytebuf = loader.loadClass("io.netty.buffer.ByteBuf");
            for (String packetName : List.of("thaumcraft.common.lib.network.misc.PacketNote",
                    "thaumcraft.common.lib.network.fx.PacketFXVisDrain")) {
                // Two packet classes times four heights gives eight entries. Both ends of the host
                // range are tested, along with values just outside the legacy 0–255 range.
                for (int testY : new int[]{-64, -1, 256, 319}) {
                    var packet = loader.loadClass(packetName);
                    var source = packet.getConstructor().newInstance();
                    var decoded = packet.getConstructor().newInstance();
                    var coordinate = packet.getDeclaredField("y");
                    coordinate.setAccessible(true);
                    coordinate.setInt(source, testY);
                    Object buffer = loader.loadClass("io.netty.buffer.Unpooled").getMethod("buffer").invoke(null);
                    try {
                        packet.getMethod("toBytes", bytebuf).invoke(source, buffer);
                        packet.getMethod("fromBytes", bytebuf).invoke(decoded, buffer);
                        check(coordinate.getInt(decoded) == testY, "Packet truncated Y: " + packetName);
                    } finally {
                        // Releasing in finally frees the buffer even when decoding or the check
                        // throws.
                        bytebuf.getMethod("release").invoke(buffer);
                    }
                    protocol.add(packet.getSimpleName() + ":" + testY);
                }
            }
            proof.put("originalPacketYRoundTrips", protocol);
            // One height below zero and one above 255. The block is removed afterwards so these
            // positions do not affect later steps.
            for (int testY : new int[]{-40, 280}) {
                BlockPos testPos = new BlockPos(-8, testY, 8);
                level.m_7731_(testPos, state("Thaumcraft:blockAiry", 0), 2);
                var tile = (LegacyBlockEntity) level.m_7702_(testPos);
                byte[] saved = services.tiles().save(tile.legacy());
                Object restored = services.tiles().snapshotInstance(null, saved);
                services.tiles().load(restored, saved);
                check(loader.loadClass("net.minecraft.tileentity.TileEntity")
                        .getField("field_145848_d").getInt(restored) == testY, "Original tile NBT truncated Y");
                level.m_7731_(testPos, Blocks.f_50016_.m_49966_(), 2);
            }
            proof.put("originalTileYRoundTrips", List.of(-40, 280));
            return null;
        });

        var direct = new java.util.ArrayList<Map<String, Object>>();
        proof.put("originalVanillaGenerators", direct);
        int index = 0;
        for (String name : List.of("net.minecraft.world.gen.feature.WorldGenTrees",
                "net.minecraft.world.gen.feature.WorldGenTaiga2")) {
            for (int y : new int[]{-32, 280}) {
                int sample = index++;
                // The sample index places each run in its own cell on a 24-block grid. For
                // example, sample 3 gives x = 64 + 1×24 = 88 and z = 32 + 1×24 = 56.
                BlockPos at = new BlockPos(64 + (sample % 2) * 24, y, 32 + (sample / 2) * 24);
                platform(level, at);
                // Each generator runs inside logicTransaction with a fixed Random seed of 42. The
                // call returns the generator's boolean, which must be true at both the low and the
                // high height.
                boolean generated = content.logicTransaction(level, at, () -> services.items().inLegacy(() -> {
                    var generator = loader.loadClass(name).getConstructor(boolean.class).newInstance(true);
                    return (boolean) generator.getClass().getMethod("func_76484_a",
                            loader.loadClass("net.minecraft.world.World"), Random.class, int.class, int.class, int.class)
                            .invoke(generator, world, new Random(42), at.m_123341_(), at.m_123342_(), at.m_123343_());
                }), true);
                check(generated, "Original vanilla generator rejected host y=" + y + ": " + name);
                direct.add(Map.of("generator", name, "y", y));
            }
        }

        leafLoot(level, player);
        // Three heights times two sapling types gives six saplings, at x 0 or 32 with z 0. A
        // vanilla block is placed five blocks away from each one through m_122030_.
        for (int y : new int[]{-40, 100, 280}) {
            for (int type = 0; type < 2; type++) {
                BlockPos at = new BlockPos(type * 32, y, 0);
                platform(level, at);
                level.m_7731_(at.m_122030_(5), Blocks.f_50141_.m_49966_(), 3);
                level.m_7731_(at, state("Thaumcraft:blockCustomPlant", type), 3);
                saplings.add(at);
            }
        }

        player.m_143403_(GameType.CREATIVE);
        player.m_150110_().f_35935_ = true;
        player.m_6885_();
        // The player is placed at 16.5, 50, 8.5, above the 6×6 floor at y 49 that spans x 14–19
        // and z 6–11. Observe later plays the break effects at x 16 and 17, y 51, z 9, right
        // beside the player, so the client can hear them.
        player.f_8906_.m_9774_(16.5, 50, 8.5, 0, 0);
        for (int x = 14; x < 20; x++) {
            for (int z = 6; z < 12; z++) {
                level.m_7731_(new BlockPos(x, 49, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        // The sound properties are checked here on the server, so stage 3 can tell a missing
        // property apart from a sound that never played.
        check(state("Thaumcraft:blockMagicalLog", 1).m_60827_().m_56775_().m_11660_()
                .toString().equals("minecraft:block.wood.break"), "Wood sound property not mirrored");
        check(state("Thaumcraft:blockMagicalLeaves", 1).m_60827_().m_56775_().m_11660_()
                .toString().equals("minecraft:block.grass.break"), "Leaf sound property not mirrored");
        level.m_46469_().m_46170_(GameRules.f_46143_).m_151489_(1024, mc.m_91092_());
        // Recorded after the rule is raised, so observe's elapsed-tick limits count only ticks
        // with growth enabled.
        started = level.m_46467_();
    }

    /**
     * Builds a region over chunk (0,0) only and tests its four corners at y 100. The offsets dx
     * and dz point one block outside that chunk; for example, x = 15 gives dx = 1, which lands at
     * x 16 in the next chunk. Those neighbours must read as air with no tile, tile data or energy,
     * and the view must not be cacheable.
     */
    private void worldgenBoundary(ServerLevel level) {
        var region = new net.minecraft.server.level.WorldGenRegion(level,
                java.util.List.of(level.m_6325_(0, 0)), net.minecraft.world.level.chunk.ChunkStatus.f_62324_, 0);
        var leaf = state("Thaumcraft:blockTaintFibres", 0);
        for (int x : new int[]{0, 15}) {
            for (int z : new int[]{0, 15}) {
                BlockPos pos = new BlockPos(x, 100, z);
                BlockState old = level.m_8055_(pos);
                try {
                    level.m_7731_(pos, leaf, 2);
                    var view = content.renderView(region, pos, leaf);
                    int dx = x == 0 ? -1 : 1;
                    int dz = z == 0 ? -1 : 1;
                    check(view.block(dx, 0, 0).legacyKey().equals("minecraft:air"),
                            "Out-of-region block was not treated as unavailable");
                    check(view.tileData(0, 0, dz) == null && !view.legacyTile(dx, 0, 0)
                            && view.energy(dx, 0, 0) == null, "Out-of-region tile was accessible");
                    check(!view.cacheable(), "Partial worldgen view was marked cacheable");
                    // The two shape calls on the partial region must complete without throwing.
                    leaf.m_60812_(region, pos);
                    leaf.m_60808_(region, pos);
                } finally {
                    // Puts back whatever block was there before, so the boundary check leaves the
                    // world unchanged even when it fails.
                    level.m_7731_(pos, old, 2);
                }
            }
        }
        proof.put("worldgenBoundaryShapes", true);
    }

    /**
     * Switches the player to survival so that block breaking goes through the normal player
     * breaking path.
     */
    private void leafLoot(ServerLevel level, ServerPlayer player) throws Exception {
        player.m_143403_(GameType.SURVIVAL);
        player.m_150109_().m_6211_();
        BlockPos at = new BlockPos(-8, -20, 0);
        level.m_7731_(at.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        var samples = new java.util.ArrayList<Map<String, Object>>();
        proof.put("leafDrops", samples);
        // For each variant, it first removes old drops, then places and breaks leaves with bit 8
        // set 4096 times. Every drop must be a custom plant with the same meta, and the counts are
        // summed. A total of zero fails.
        for (int variant = 0; variant < 2; variant++) {
            for (var entity : level.m_45976_(ItemEntity.class, new net.minecraft.world.phys.AABB(at).m_82400_(3))) {
                entity.m_146870_();
            }
            int meta = variant;
            for (int i = 0; i < 4096; i++) {
                level.m_7731_(at, state("Thaumcraft:blockMagicalLeaves", 8 | meta), 2);
                check(player.f_8941_.m_9280_(at), "Survival player did not destroy legacy leaves");
            }
            int count = 0;
            for (var entity : level.m_45976_(ItemEntity.class, new net.minecraft.world.phys.AABB(at).m_82400_(3))) {
                var drop = content.gameplayStack(entity.m_32055_());
                check(drop != null && drop.key().equals("Thaumcraft:blockCustomPlant") && drop.metadata() == meta,
                        "Wrong leaf drop: " + drop);
                count += drop.count();
                entity.m_146870_();
            }
            check(count > 0, "No saplings from 4096 original leaf drops: meta=" + meta);
            samples.add(Map.of("leafVariant", meta, "broken", 4096, "saplings", count));
        }
        // Meta 13 sets bits 8, 4 and 1. After 100 breaks, no item entity may remain near the
        // position.
        for (int i = 0; i < 100; i++) {
            level.m_7731_(at, state("Thaumcraft:blockMagicalLeaves", 13), 2);
            player.f_8941_.m_9280_(at);
        }
        check(level.m_45976_(ItemEntity.class, new net.minecraft.world.phys.AABB(at).m_82400_(3)).isEmpty(),
                "Player-placed persistent leaves farmed saplings");
        proof.put("persistentLeavesNoSaplings", true);

        // The legacy and vanilla leaves sit on opposite sides of the log, so breaking the log
        // affects both.
        BlockPos log = at.m_122020_(4);
        decay = log.m_122029_();
        level.m_7731_(log, state("Thaumcraft:blockMagicalLog", 1), 2);
        level.m_7731_(decay, state("Thaumcraft:blockMagicalLeaves", 1), 2);
        vanillaDecay = log.m_122024_();
        level.m_7731_(vanillaDecay, Blocks.f_50055_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61414_, 1)
                .m_61124_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61362_, true), 2);
        for (String key : List.of("minecraft:leaves", "minecraft:leaves2")) {
            for (int species = 0; species < (key.endsWith("leaves2") ? 2 : 4); species++) {
                for (int flags : new int[]{0, 4, 8, 12}) {
                    var mapped = state(key, species | flags);
                    var roundTrip = content.legacyBlock(mapped);
                    // The species and the no-decay bit survive; the check-decay bit is dropped.
                    check(roundTrip.legacyKey().equals(key)
                            && roundTrip.metadata() == (species | flags & 4),
                            "Vanilla leaf mapping differs: " + key + "@" + (species | flags));
                }
            }
        }
        // Right after the log is broken, the legacy leaf must have bit 8 set, while the vanilla
        // leaf must still show the values it was placed with; its recheck is left to observe.
        player.f_8941_.m_9280_(log);
        check((level.m_8055_(decay)
                .m_61143_(ModernContentBridge.METADATA) & 8) != 0,
                "Removing wood did not notify old leaves");
        proof.put("logRemovalMarksLeavesForDecay", true);
        BlockState vanilla = level.m_8055_(vanillaDecay);
        check(vanilla.m_60713_(Blocks.f_50055_)
                && vanilla.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61414_) == 1
                && vanilla.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61362_),
                "Vanilla leaf metadata write lost host properties");
        proof.put("vanillaLeafMetadataMapping", true);
    }

    /**
     * Runs on the server about every ten client ticks and returns true only when growth has
     * finished. The two one-time actions are keyed on proof entries, so they happen once even
     * though this method is called many times.
     */
    private boolean observe(Minecraft mc) {
        var level = mc.m_91092_().m_129783_();
        if (!proof.containsKey("vanillaLeafDecayRechecked") && level.m_46467_() - started > 2) {
            BlockState leaf = level.m_8055_(vanillaDecay);
            // Passes if the vanilla leaf is gone or its int property now reads 7.
            check(!leaf.m_60713_(Blocks.f_50055_)
                    || leaf.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties
                    .f_61414_) == 7, "Vanilla leaf distance was not recomputed after log removal");
            proof.put("vanillaLeafDecayRechecked", true);
        }
        if (!proof.containsKey("soundEventsSent") && level.m_46467_() - started > 40) {
            // Level event 2001 is fired with each block's id, and the client's sound listener then
            // collects the resulting sounds for stage 3.
            level.m_5898_(null, 2001, new BlockPos(16, 51, 9),
                    Block.m_49956_(state("Thaumcraft:blockMagicalLog", 1)));
            level.m_5898_(null, 2001, new BlockPos(17, 51, 9),
                    Block.m_49956_(state("Thaumcraft:blockMagicalLeaves", 1)));
            proof.put("soundEventsSent", true);
        }
        proof.put("saplingStatus", saplings.stream().map(sapling -> Map.of(
                        "position", sapling.m_123344_(), "block", String.valueOf(content.legacyBlock(level.m_8055_(sapling))),
                        "light", level.m_46803_(sapling.m_7494_())))
                .toList());
        // Fails once 3600 ticks have passed since started. The check comes after saplingStatus is
        // written, so the proof keeps the final sapling state.
        check(level.m_46467_() - started < 3600, "Trees did not grow at all tested heights");
        for (var at : saplings) {
            var block = content.legacyBlock(level.m_8055_(at));
            if (block == null || !block.legacyKey().equals("Thaumcraft:blockMagicalLog")) {
                return false;
            }
        }
        // Also waits until the sounds have been sent, so stage 3 never begins before the events
        // exist.
        if (!level.m_46859_(decay) || !proof.containsKey("soundEventsSent")) {
            return false;
        }
        proof.put("naturalSaplingGrowth", saplings.stream().map(Vec3i::m_123344_).toList());
        proof.put("unsupportedLeavesNaturallyDecay", true);
        proof.put("growthServerTicks", level.m_46467_() - started);
        // Sets the rule back to 0 so the grown trees stop changing while stage 3 waits.
        level.m_46469_().m_46170_(GameRules.f_46143_).m_151489_(0, mc.m_91092_());
        return true;
    }

    /**
     * Wraps checked exceptions so they reach the client thread through join and are recorded as
     * failures.
     */
    private CompletableFuture<Boolean> server(Minecraft mc, Callable<Boolean> action) {
        return mc.m_91092_().m_18691_(() -> {
            try {
                return action.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The stage is set to 99 first, so later ticks are ignored even if writing the file fails. The
     * proof is written as pretty-printed JSON under the game directory and also logged. Any loaded
     * level is torn down before the final call on mc.
     */
    private void finish(Minecraft mc) throws Exception {
        stage = 99;
        var file = mc.f_91069_.toPath().resolve("logs/mfcl/tree-smoke.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        LogUtils.getLogger().info("MFCL_TREE_SMOKE {}", proof);
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91395_();
    }
}
