/*
 * Runs a one-time acceptance probe for harvest drops of legacy Thaumcraft blocks hosted through
 * ModernContentBridge, and writes the results to a JSON report. A server tick listener fires once.
 * It lays a floor, sets up a survival fake player, and runs a fixed list of scenarios. Each
 * scenario places a block at ORIGIN, changes its legacy tile state through reflection, and breaks
 * or destroys it. It then checks the item drops found in AREA and, where relevant, places the drop
 * back to confirm the tile data survived. Scenario results go into cases, which sits inside proof.
 * proof is written to logs/mfcl/harvest-drops-smoke.json and logged. The scenarios share level,
 * player, ORIGIN and AREA, and they rely on scenario() resetting ORIGIN and clearing leftover
 * drops before each body runs.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLPaths;

final class HarvestDropsHostSmokeProbe {
    private static final BlockPos ORIGIN = new BlockPos(0, 100, 0);
    /**
     * Only item entities and experience orbs inside this box are counted, so every drop total in
     * the scenarios is measured here.
     */
    private static final AABB AREA = new AABB(ORIGIN).m_82400_(6.0D);
    private static final String JAR = "Thaumcraft:blockJar";
    private static final String FILLED = "Thaumcraft:BlockJarFilledItem";
    private static final String NODE_JAR = "Thaumcraft:BlockJarNodeItem";

    private final ModernContentBridge content;
    /**
     * Insertion-ordered, so the JSON keeps "cases" before "status"; "failure" appears only when
     * run itself throws.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    private final Map<String, Object> cases = new LinkedHashMap<>();
    private ServerLevel level;
    private ServerPlayer player;
    /**
     * Ensures the probe runs at most once; nothing removes the listener, so every later tick
     * returns early here.
     */
    private boolean done;

    private HarvestDropsHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    /**
     * The lambda captures the only probe instance, so done and the report state persist across
     * ticks.
     */
    static void install(ModernContentBridge content) {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        HarvestDropsHostSmokeProbe probe = new HarvestDropsHostSmokeProbe(content);
        bus.addListener((TickEvent.ServerTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ServerTickEvent event) {
        if (done || event.phase != TickEvent.Phase.END) return;
        // Set before run so a setup failure is not retried on every following tick.
        done = true;
        try {
            run(event.getServer().m_129783_());
        } catch (Throwable e) {
            proof.put("status", "FAIL");
            proof.put("failure", e.toString());
            LogUtils.getLogger().error("MFCL harvest drop acceptance failed", e);
        }

        // The report is written whether run passed or failed; an I/O error is rethrown unchecked
        // from the tick handler.
        try {
            Path file = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/harvest-drops-smoke.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        LogUtils.getLogger().info("MFCL_HARVEST_DROPS_SMOKE {}", proof);
        event.getServer().m_7570_(false);
    }

    private void run(ServerLevel level) {
        this.level = level;
        level.m_8602_(0, 0, true);
        // The cases map is stored by reference, so results recorded later still show up in proof.
        proof.put("cases", cases);

        // Lays an 11 by 11 floor (x and z from -5 to 5) one block below ORIGIN, so placement
        // clicks have a block to hit.
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                level.m_46597_(ORIGIN.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_());
            }
        }
        // The fake player starts with an empty inventory, so the only item it uses is whatever the
        // scenario puts in its main hand.
        player = FakePlayerFactory.getMinecraft(level);
        player.m_143403_(GameType.SURVIVAL);
        player.m_150109_().m_6211_();
        player.m_6034_(0.5D, 100.0D, -2.5D);

        // Metadata 1 is a log with no tile. A stack carrying copied tile data whose legacy NBT is
        // zero-length must still place as a plain log and create no tile envelope.
        scenario("ordinarySilverwoodWithCopiedEmptyTileData", () -> {
            String key = "Thaumcraft:blockMagicalLog";
            BlockState state = content.modernBlock(new HostWorldAccess.Block(key, 1));
            level.m_46597_(ORIGIN, state);
            check(level.m_7702_(ORIGIN) == null, "Ordinary silverwood has a tile envelope");

            ItemStack stack = content.itemForBlock(key, 1);
            CompoundTag data = new CompoundTag();
            data.m_128359_("mfcl_legacy_block", key);
            data.m_128382_("mfcl_legacy_nbt", new byte[0]);
            BlockItem.m_186338_(stack, content.tileType(), data);
            // ORIGIN must be empty before placing, because the click targets the top face of the
            // block below it.
            level.m_46597_(ORIGIN, Blocks.f_50016_.m_49966_());
            player.m_21008_(InteractionHand.MAIN_HAND, stack);
            BlockPos below = ORIGIN.m_7495_();
            // The hit point is the centre of the block below, raised by 0.5 onto its top face,
            // with Direction.UP, so placement lands in ORIGIN.
            BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(below).m_82520_(0.0D, 0.5D, 0.0D),
                    Direction.UP, below, false);
            UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND, hit);
            // The first-use hook must leave the click unclaimed, and the normal use call that
            // follows must then succeed.
            check(!stack.onItemUseFirst(context).m_19077_(),
                    "First-use unexpectedly consumed ordinary log");
            check(stack.m_41661_(context).m_19077_(),
                    "Copied ordinary silverwood could not be placed");
            check(content.legacyBlock(level.m_8055_(ORIGIN)).metadata() == 1,
                    "Ordinary silverwood metadata changed");
            check(level.m_7702_(ORIGIN) == null,
                    "Placed ordinary silverwood has a tile envelope");
            // Clearing the hand keeps this stack out of later scenarios.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        });

        // Metadata 2 is the knot, which has a legacy tile. It gets 20 AIR, its display name is
        // checked under zh_cn, and its live tile data is copied onto the stack. The knot is then
        // re-placed, and its aspects must come back.
        scenario("silverwoodKnotNameAndBlockEntityPlacement", () -> {
            String key = "Thaumcraft:blockMagicalLog";
            Object node = place(key, 2);
            legacy(() -> {
                node.getClass().getMethod("setAspects", loader("thaumcraft.api.aspects.AspectList"))
                        .invoke(node, aspects("AIR", 20));
                return null;
            });
            ItemStack stack = content.itemForBlock(key, 2);
            try {
                content.services().items().language("zh_cn");
                check(stack.m_41786_().getString().equals("\u94f6\u6811\u6811\u7624"),
                        "Missing knot translation: " + stack.m_41786_().getString());
            } finally {
                content.services().items().language("en_us");
            }
            CompoundTag data = level.m_7702_(ORIGIN).m_187482_();
            BlockItem.m_186338_(stack, content.tileType(), data);
            level.m_46597_(ORIGIN, Blocks.f_50016_.m_49966_());
            player.m_21008_(InteractionHand.MAIN_HAND, stack);
            BlockPos below = ORIGIN.m_7495_();
            BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(below).m_82520_(0.0D, 0.5D, 0.0D),
                    Direction.UP, below, false);
            UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND, hit);
            check(!stack.onItemUseFirst(context).m_19077_(),
                    "First-use unexpectedly consumed placement");
            check(stack.m_41661_(context).m_19077_(),
                    "Knot with block entity data could not be placed");
            // If the block entity is not a LegacyBlockEntity, the cast throws and the scenario is
            // recorded as failed.
            Object restored = ((LegacyBlockEntity) level.m_7702_(ORIGIN)).legacy();
            // The legacy aspect list is read inside legacy() by calling getAmount(Aspect)
            // reflectively.
            int amount = (int) legacy(() -> {
                Object list = restored.getClass().getMethod("getAspects").invoke(restored);
                return (int) list.getClass().getMethod("getAmount",
                        loader("thaumcraft.api.aspects.Aspect")).invoke(list, aspect("AIR"));
            });
            check(amount == 20, "Node aspects were not restored: " + amount);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        });

        // Each jar case breaks the jar with the player and requires exactly one dropped item. An
        // empty, unlabelled jar must drop JAR; essentia or a label switches the drop to FILLED.
        scenario("emptyJarDropsPlainJar", () -> {
            place(JAR, 0);
            breakBlock();
            single(JAR, 0);
        });
        scenario("filledJarKeepsEssentia", () -> {
            fill(place(JAR, 0), "AIR", 16);
            breakBlock();
            // The dropped item is placed back so the essentia can be read from the recreated tile.
            assertJar(placeBack(single(FILLED, 0)), "AIR", 16, null);
        });
        scenario("labelledEmptyJarKeepsFilter", () -> {
            filter(place(JAR, 0), "FIRE");
            breakBlock();
            assertJar(placeBack(single(FILLED, 0)), null, 0, "FIRE");
        });
        scenario("labelledFilledJarKeepsBoth", () -> {
            Object tile = place(JAR, 0);
            fill(tile, "FIRE", 8);
            filter(tile, "FIRE");
            breakBlock();
            assertJar(placeBack(single(FILLED, 0)), "FIRE", 8, "FIRE");
        });
        scenario("voidJarKeepsEssentiaAndType", () -> {
            fill(place(JAR, 3), "AIR", 16);
            breakBlock();
            Object tile = placeBack(single(FILLED, 3));
            assertJar(tile, "AIR", 16, null);
            // Metadata 3 must come back as the void jar class, not just any fillable jar.
            check(tile.getClass().getName().equals("thaumcraft.common.tiles.TileJarFillableVoid"),
                    "Void jar placed back as " + tile.getClass().getName());
        });
        scenario("brainJarDropsJarWithoutOriginalXpSpill", () -> {
            Object tile = place(JAR, 1);
            // Sets 40 xp on the metadata 1 jar, then requires the player break to drop the jar
            // alone with no ExperienceOrb in AREA.
            tile.getClass().getField("xp").setInt(tile, 40);
            breakBlock();
            single(JAR, 1);
            check(level.m_45976_(ExperienceOrb.class, AREA).isEmpty(),
                    "Original player break does not spill brain XP");
        });
        // A metadata 2 jar holding 20 AIR must drop NODE_JAR at metadata 0. The aspects are read
        // from the materialized legacy stack by calling its item's getAspects(stack).
        scenario("nodeJarKeepsNode", () -> {
            Object tile = place(JAR, 2);
            legacy(() -> {
                tile.getClass().getMethod("setAspects", loader("thaumcraft.api.aspects.AspectList"))
                        .invoke(tile, aspects("AIR", 20));
                return null;
            });
            breakBlock();
            ItemStack drop = single(NODE_JAR, 0);
            int amount = (int) legacy(() -> {
                Object stack = content.services().items().materialize(content.gameplayStack(drop));
                // func_77973_b is called on the legacy stack to get its item object, whose
                // getAspects method takes the stack's own class.
                Object list = stack.getClass().getMethod("func_77973_b").invoke(stack).getClass()
                        .getMethod("getAspects", stack.getClass())
                        .invoke(stack.getClass().getMethod("func_77973_b").invoke(stack), stack);
                return (int) list.getClass().getMethod("getAmount",
                        loader("thaumcraft.api.aspects.Aspect")).invoke(list, aspect("AIR"));
            });
            check(amount == 20, "Node jar kept " + amount + " Aer");
        });
        scenario("mirrorDropsOnce", () -> {
            place("Thaumcraft:blockMirror", 0);
            breakBlock();
            // The expected key is taken from the item the bridge builds for the block, so the item
            // key is not hardcoded here.
            single(key("Thaumcraft:blockMirror", 0), 0);
        });
        scenario("bannerKeepsColorAndDropsOnce", () -> {
            Object tile = place("Thaumcraft:blockWoodenDevice", 8);
            legacy(() -> {
                tile.getClass().getMethod("setColor", byte.class).invoke(tile, (byte) 3);
                return null;
            });
            breakBlock();
            ItemStack drop = single(key("Thaumcraft:blockWoodenDevice", 8), 8);
            // The colour is read from the "color" byte of the legacy stack's tag. The tag check
            // inside the lambda fails the case when no tag is present.
            byte color = legacy(() -> {
                Object stack = content.services().items().materialize(content.gameplayStack(drop));
                Object tag = stack.getClass().getField("field_77990_d").get(stack);
                check(tag != null, "Banner dropped without NBT");
                return (Byte) tag.getClass().getMethod("func_74771_c", String.class)
                        .invoke(tag, "color");
            });
            check(color == 3, "Banner color " + color);
        });
        // Every drop must be ItemWispEssence, and the summed stack counts must be exactly 3 for a
        // node holding 20 AIR.
        scenario("auraNodeReleasesOriginalWispEssence", () -> {
            Object tile = place("Thaumcraft:blockAiry", 0);
            legacy(() -> {
                tile.getClass().getMethod("setAspects", loader("thaumcraft.api.aspects.AspectList"))
                        .invoke(tile, aspects("AIR", 20));
                return null;
            });
            breakBlock();
            int count = 0;
            for (ItemEntity item : drops()) {
                var stack = content.gameplayStack(item.m_32055_());
                check(stack.key().equals("Thaumcraft:ItemWispEssence"), "Unexpected node drop " + stack);
                count += stack.count();
            }
            check(count == 3, "20 Aer should release 3 wisp essences, got " + count);
        });
        // A creative-mode break must still yield one filled jar with its essentia. The finally
        // block restores survival so later cases are unaffected.
        scenario("creativeBreakMatchesOriginalCallback", () -> {
            player.m_143403_(GameType.CREATIVE);
            try {
                fill(place(JAR, 0), "AIR", 16);
                breakBlock();
                assertJar(placeBack(single(FILLED, 0)), "AIR", 16, null);
            } finally {
                player.m_143403_(GameType.SURVIVAL);
            }
        });
        // With the game rule the message calls doTileDrops turned off, breaking a filled jar must
        // leave no drops at all. The rule is switched back on in finally.
        scenario("hostDoTileDropsRuleIsRespected", () -> {
            GameRules.BooleanValue rule = level.m_46469_()
                    .m_46170_(GameRules.f_46136_);
            rule.m_46246_(false, level.m_7654_());
            try {
                fill(place(JAR, 0), "AIR", 16);
                breakBlock();
                check(drops().isEmpty(), "Drops ignored doTileDrops=false: " + drops().size());
            } finally {
                rule.m_46246_(true, level.m_7654_());
            }
        });
        scenario("nonPlayerDestroyKeepsSingleFilledJar", () -> {
            fill(place(JAR, 0), "AIR", 16);
            // Destroys the block through the level call with no player involved; the result must
            // still be exactly one filled jar.
            check(level.m_46961_(ORIGIN, true), "Native destroyBlock failed");
            assertJar(placeBack(single(FILLED, 0)), "AIR", 16, null);
        });
        // For a block with no drop callback, the player holds an Items.f_42385_ stack while
        // breaking. The hand is emptied before the single native drop is checked.
        scenario("blockWithoutCallbackKeepsSingleNativeDrop", () -> {
            place("Thaumcraft:blockMetalDevice", 0);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
            breakBlock();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            single(key("Thaumcraft:blockMetalDevice", 0), 0);
        });

        // PASS only when every case stored the literal "PASS", because a failed case stores its
        // exception text. An empty cases map would also give PASS.
        proof.put("status", cases.values().stream().allMatch("PASS"::equals) ? "PASS" : "FAIL");
    }

    /**
     * Leftover drops in AREA are removed and ORIGIN is cleared first, so a failed earlier case
     * cannot change this case's counts. Any exception is recorded under the case name and the
     * remaining scenarios still run.
     */
    private void scenario(String name, Case body) {
        for (ItemEntity item : drops()) item.m_146870_();
        level.m_46597_(ORIGIN, Blocks.f_50016_.m_49966_());
        try {
            body.run();
            cases.put(name, "PASS");
        } catch (Throwable e) {
            cases.put(name, e.toString());
            LogUtils.getLogger().error("MFCL harvest drop case {} failed", name, e);
        }
    }

    /**
     * Every read or write of legacy aspect or stack state in this class goes through
     * items().inLegacy.
     */
    private <T> T legacy(Callable<T> action) throws Exception {
        return content.services().items().inLegacy(action);
    }

    /**
     * Legacy classes are resolved by name through the bridge's class loader, because the probe
     * holds no direct type for them.
     */
    private Class<?> loader(String name) throws Exception {
        return content.services().loader().loadClass(name);
    }

    /**
     * Reads a static field of Aspect by its name; for example, "AIR" returns the AIR constant.
     */
    private Object aspect(String name) throws Exception {
        return loader("thaumcraft.api.aspects.Aspect").getField(name).get(null);
    }

    /**
     * Builds a new AspectList holding one entry; for example, aspects("AIR", 20) holds 20 of AIR.
     */
    private Object aspects(String name, int amount) throws Exception {
        Class<?> type = loader("thaumcraft.api.aspects.AspectList");
        Object list = type.getConstructor().newInstance();
        type.getMethod("add", loader("thaumcraft.api.aspects.Aspect"), int.class)
                .invoke(list, aspect(name), amount);
        return list;
    }

    /**
     * Returns the legacy tile object when ORIGIN holds a LegacyBlockEntity, otherwise null.
     * Callers that fill, filter or reflect on the result need a block that has a tile.
     */
    private Object place(String key, int metadata) throws Exception {
        level.m_46597_(ORIGIN, content.modernBlock(new HostWorldAccess.Block(key, metadata)));
        return level.m_7702_(ORIGIN) instanceof LegacyBlockEntity tile ? tile.legacy() : null;
    }

    /**
     * Writes the jar's public aspect and amount fields directly; only the Aspect lookup runs
     * inside legacy().
     */
    private void fill(Object tile, String aspect, int amount) throws Exception {
        Object value = legacy(() -> aspect(aspect));
        tile.getClass().getField("aspect").set(tile, value);
        tile.getClass().getField("amount").setInt(tile, amount);
    }

    private void filter(Object tile, String aspect) throws Exception {
        tile.getClass().getField("aspectFilter").set(tile, legacy(() -> aspect(aspect)));
    }

    /**
     * The player's game-mode break call must report success, and ORIGIN must then test empty
     * through m_46859_.
     */
    private void breakBlock() {
        check(player.f_8941_.m_9280_(ORIGIN), "destroyBlock refused");
        check(level.m_46859_(ORIGIN), "Block still present after break");
    }

    /**
     * Entities flagged as removed are excluded, so items discarded by single() or scenario() stop
     * being counted straight away.
     */
    private List<ItemEntity> drops() {
        return level.m_6443_(ItemEntity.class, AREA, item -> !item.m_213877_());
    }

    private String key(String block, int metadata) throws Exception {
        return content.gameplayStack(content.itemForBlock(block, metadata)).key();
    }

    /**
     * Sums stack sizes across all item entities, so one stack of 2, or two entities with 1 each,
     * both give a total of 2 and fail. The first entity must then match the key and metadata. A
     * copy is returned, and the entity is removed so later drops() calls no longer see it.
     */
    private ItemStack single(String key, int metadata) throws Exception {
        List<ItemEntity> items = drops();
        int total = 0;
        for (ItemEntity item : items) total += item.m_32055_().m_41613_();
        check(total == 1, "Expected exactly one " + key + "@" + metadata + ", got " + total);
        var stack = content.gameplayStack(items.get(0).m_32055_());
        check(stack.key().equals(key) && stack.metadata() == metadata,
                "Expected " + key + "@" + metadata + ", got " + stack);
        ItemStack result = items.get(0).m_32055_().m_41777_();
        items.get(0).m_146870_();
        return result;
    }

    /**
     * Uses the same top-face click as the placement scenarios and then empties the hand. The
     * placed block must carry a LegacyBlockEntity, whose legacy object is returned.
     */
    private Object placeBack(ItemStack stack) throws Exception {
        check(level.m_46859_(ORIGIN), "Placement target occupied");
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockPos below = ORIGIN.m_7495_();
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(below).m_82520_(0.0D, 0.5D, 0.0D),
                Direction.UP, below, false);
        check(stack.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).m_19077_(),
                "Dropped item could not be placed back");
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        check(level.m_7702_(ORIGIN) instanceof LegacyBlockEntity,
                "Placed item has no original tile");
        return ((LegacyBlockEntity) level.m_7702_(ORIGIN)).legacy();
    }

    /**
     * amount is always compared. The aspect is compared only when amount is above 0, so an empty
     * labelled jar is not judged on its aspect. The filter is compared by identity, with null
     * meaning no label. The == comparisons work because expected values are the same static Aspect
     * constants that aspect() returns.
     */
    private void assertJar(Object tile, String aspect, int amount, String filter)
            throws Exception {
        Object expectedAspect = aspect == null ? null : legacy(() -> aspect(aspect));
        Object expectedFilter = filter == null ? null : legacy(() -> aspect(filter));
        check(tile.getClass().getField("amount").getInt(tile) == amount,
                "Jar amount " + tile.getClass().getField("amount").getInt(tile));
        if (amount > 0) {
            check(tile.getClass().getField("aspect").get(tile) == expectedAspect,
                    "Jar aspect changed");
        }
        check(tile.getClass().getField("aspectFilter").get(tile) == expectedFilter,
                "Jar filter changed");
    }

    /**
     * The IllegalStateException message becomes the stored case result, or the run failure text.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * A scenario body that may throw checked reflection exceptions, unlike Runnable.
     */
    @FunctionalInterface
    private interface Case {
        void run() throws Exception;
    }
}
