/*
 * Runs a one-shot server-side check of golem bell binding on the first end-phase server tick after
 * install. It builds two legacy golems reflectively through the bridge services and wraps each as
 * a LegacyHostedEntity before spawning it. A fake player then uses fresh bells on them: in the
 * main hand in both creative states, with the sneaking flag set, from the off hand, after an NBT
 * round trip, and on a golem restored from saved data. bound reads each bell's legacy tag back and
 * compares it with the values the golem was built with. Whatever happens, spawned entities are
 * discarded and the ordered proof map is written as pretty JSON.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Host harness for the legacy golem binding lifecycle.
 * It creates legacy golem entities through the bridge services, hosts them
 * as LegacyHostedEntity and verifies golem bell interaction on the host.
 */
final class GolemHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Insertion-ordered, so the JSON lists passed checks in run order; on failure it holds the
     * checks that passed plus status and failure.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Set before any work runs, so a failing run is never retried on later ticks.
     */
    private boolean done;

    private GolemHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    /**
     * The probe stays idle until a server tick event arrives; tick then ignores every event after
     * the first end-phase one.
     */
    static void install(ModernContentBridge content) {
        GolemHostSmokeProbe probe = new GolemHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) ->
                probe.tick(event));
    }

    /**
     * The first false check throws, ending the run; its name reaches the output only through the
     * failure text written by tick's catch.
     */
    private void check(boolean value, String name) {
        if (!value) throw new AssertionError(name);
        proof.put(name, true);
    }

    /**
     * Builds a new stack on each call, so every interaction starts from a bell that carries no
     * earlier binding.
     */
    private ItemStack bell() {
        return content.stack("Thaumcraft:GolemBell", 0, 1, "");
    }

    private void tick(TickEvent.ServerTickEvent event) {
        if (done || event.phase != TickEvent.Phase.END) return;
        done = true;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        // Collects every hosted entity, including the restored one, so the finally block can
        // discard them even after a failure.
        ArrayList<LegacyHostedEntity> spawned = new ArrayList<>();
        try {
            LegacyServices services = content.services();
            ClassLoader loader = services.loader();
            // Legacy view of the host level, passed to each golem constructor.
            Object world = services.worlds().bound(level);
            FakePlayer player = FakePlayerFactory.getMinecraft(level);
            player.m_150109_().m_6211_();
            player.m_150109_().f_35977_ = 4;
            player.m_6034_(0.5D, 100.0D, 0.5D);
            player.m_6853_(true);
            level.m_46745_(new BlockPos(0, 100, 0));
            level.m_8834_(player);

            // The golem classes come from the bridge's legacy loader, not the host classpath, so
            // they are reached only by reflection.
            Class<?> type = loader.loadClass(
                    "thaumcraft.common.entities.golems.EntityGolemBase");
            Class<?> marker = loader.loadClass(
                    "thaumcraft.common.entities.golems.Marker");
            // Index 1, for example, gives position 2.5,100,0.5, home 11,100,21 with 16, facing 3
            // and one marker at 31,100,41; bound later expects these same offsets.
            for (int index = 0; index < 2; index++) {
                // Effectively final copy of the loop index for use in the lambda.
                int offset = index;
                // Construction and setup run inside inLegacy, and the legacy object it returns is
                // what gets hosted.
                Object original = services.items().inLegacy(() -> {
                    Object golem = type.getConstructor(loader.loadClass(
                            "net.minecraft.world.World")).newInstance(world);
                    type.getMethod("func_70107_b", double.class, double.class,
                            double.class).invoke(golem, 1.5D + offset, 100.0D, 0.5D);
                    type.getMethod("func_110171_b", int.class, int.class,
                            int.class, int.class).invoke(golem,
                            10 + offset, 100, 20 + offset, 16);
                    type.getField("homeFacing").setInt(golem, 2 + offset);
                    type.getMethod("setOwner", String.class).invoke(golem,
                            player.m_7755_().getString());
                    ArrayList<Object> markers = new ArrayList<>();
                    markers.add(marker.getConstructor(int.class, int.class,
                            int.class, int.class, byte.class, byte.class)
                            .newInstance(30 + offset, 100, 40 + offset,
                                    0, (byte) 1, (byte) 2));
                    type.getMethod("setMarkers", ArrayList.class)
                            .invoke(golem, markers);
                    return golem;
                });
                LegacyHostedEntity hosted = LegacyHostedEntity.host(
                        content, level, original);
                // Spawn must report success, or the run fails with the label spawnGolem0 or
                // spawnGolem1.
                check(level.m_7967_(hosted), "spawnGolem" + index);
                spawned.add(hosted);
            }
            LegacyHostedEntity first = spawned.get(0);
            LegacyHostedEntity second = spawned.get(1);

            // A non-empty bell stack shows the content bridge resolved the item id.
            check(!bell().m_41619_(), "originalBellRegistered");
            // Seven items placed in slot 0 as a marker; otherSlotsUnchanged later requires the
            // same item and count.
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 7));
            // The same bind runs once per creative flag value, and both passes must bind the first
            // golem (index 0).
            for (boolean creative : new boolean[] { false, true }) {
                player.m_150110_().f_35937_ = creative;
                player.m_20260_(false);
                player.m_21008_(InteractionHand.MAIN_HAND, bell());
                check(player.m_36157_(first, InteractionHand.MAIN_HAND)
                        .m_19077_(), "mainHandConsumedCreative" + creative);
                bound(player.m_21205_(), first, 0, "mainHandCreative" + creative);
            }
            player.m_150110_().f_35937_ = false;
            // The main hand still holds the bell bound to the first golem, so binding it to the
            // second with the flag true proves it can be rebound.
            player.m_20260_(true);
            check(player.m_36157_(second, InteractionHand.MAIN_HAND)
                    .m_19077_(), "sneakingRebindConsumed");
            bound(player.m_21205_(), second, 1, "sneakingRebind");
            player.m_20260_(false);

            // A three-item main-hand stack that off-hand use must leave untouched.
            player.m_21008_(InteractionHand.MAIN_HAND,
                    new ItemStack(Items.f_42398_, 3));
            player.m_21008_(InteractionHand.OFF_HAND, bell());
            check(player.m_36157_(first, InteractionHand.OFF_HAND).m_19077_(),
                    "offHandConsumed");
            bound(player.m_21206_(), first, 0, "offHand");
            check(player.m_21205_().m_150930_(Items.f_42398_)
                    && player.m_21205_().m_41613_() == 3,
                    "offHandPreservesMainHand");
            check(player.m_150109_().m_8020_(0).m_150930_(Items.f_42415_)
                    && player.m_150109_().m_8020_(0).m_41613_() == 7,
                    "otherSlotsUnchanged");

            // Saves the off-hand bell to a tag and rebuilds it, so the binding must survive
            // serialization.
            ItemStack persisted = ItemStack.m_41712_(
                    player.m_21206_().m_41739_(new CompoundTag()));
            bound(persisted, first, 0, "bellNbtRoundTrip");

            // Two core items; one use must leave count 1, and the first golem's legacy getCore
            // must then return 0.
            player.m_21008_(InteractionHand.MAIN_HAND,
                    content.stack("Thaumcraft:ItemGolemCore", 0, 2, ""));
            check(player.m_36157_(first, InteractionHand.MAIN_HAND)
                    .m_19077_(), "entityCoreInsertionConsumed");
            check(((Byte) services.items().inLegacy(() ->
                    type.getMethod("getCore").invoke(
                            first.legacyOrNull()))).byteValue() == 0,
                    "entityCallbackInstalledCore");
            check(player.m_21205_().m_41613_() == 1,
                    "coreConsumedOnce");

            // Second golem is saved, discarded and rebuilt from the tag with a fresh UUID; bound
            // still expects index 1 values but the restored entity's own id.
            CompoundTag saved = second.m_20240_(new CompoundTag());
            second.m_146870_();
            LegacyHostedEntity restored = new LegacyHostedEntity(
                    content.legacyEntityType(), level);
            restored.m_20258_(saved);
            restored.m_20084_(UUID.randomUUID());
            check(level.m_7967_(restored), "spawnRestoredGolem");
            spawned.add(restored);
            player.m_21008_(InteractionHand.MAIN_HAND, bell());
            check(player.m_36157_(restored, InteractionHand.MAIN_HAND)
                    .m_19077_(), "restoredGolemConsumed");
            bound(player.m_21205_(), restored, 1, "restoredGolem");

            // An empty hand passes as long as the result is anything but FAIL.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            check(player.m_36157_(restored, InteractionHand.MAIN_HAND)
                    != InteractionResult.FAIL, "emptyHandSafe");

            // A pig serves as a non-golem target: the bell must get PASS and no golemid tag.
            Pig pig = EntityType.f_20510_.m_20615_(level);
            pig.m_6034_(3.0D, 100.0D, 0.0D);
            level.m_7967_(pig);
            player.m_21008_(InteractionHand.MAIN_HAND, bell());
            check(player.m_36157_(pig, InteractionHand.MAIN_HAND)
                    == InteractionResult.PASS, "vanillaNonGolemPass");
            check(!content.gameplayStack(player.m_21205_())
                    .tag().contains("golemid"), "nonGolemDoesNotBind");
            pig.m_146870_();
            player.m_146870_();
            proof.put("status", "PASS");
        } catch (Throwable throwable) {
            proof.put("status", "FAIL");
            proof.put("failure", throwable.toString());
            LogUtils.getLogger().error("MFCL_GOLEM_SMOKE_FAIL", throwable);
        } finally {
            spawned.forEach(Entity::m_146870_);
            try {
                Path file = FMLPaths.GAMEDIR.get().resolve(
                        "logs/mfcl/golem-smoke.json");
                Files.createDirectories(file.getParent());
                Files.writeString(file, new GsonBuilder().setPrettyPrinting()
                        .create().toJson(proof));
            } catch (Exception exception) {
                // A write failure is rethrown, which skips the done log line and the final server
                // call.
                throw new IllegalStateException(exception);
            }
            LogUtils.getLogger().info("MFCL_GOLEM_SMOKE_DONE: {}", proof);
            server.m_7570_(false);
        }
    }

    /**
     * Inside inLegacy, materializes the modern stack as a legacy stack, reads its tag
     * reflectively, and compares golemid with the target's id. It also checks each home field
     * against the index offsets and requires exactly one marker whose x is 30 plus index. For
     * index 1 the expected values are x 11, y 100, z 21, face 3 and marker x 31. Labels are name
     * plus a suffix.
     */
    private void bound(ItemStack bell, LegacyHostedEntity target, int index,
                       String name) throws Exception {
        LegacyServices services = content.services();
        services.items().inLegacy(() -> {
            Object old = services.items().materialize(content.gameplayStack(bell));
            Class<?> stack = services.loader().loadClass(
                    "net.minecraft.item.ItemStack");
            Object tag = stack.getMethod("func_77978_p").invoke(old);
            // The tag's runtime class supplies the getter, so no tag class is loaded by name.
            Class<?> nbt = tag.getClass();
            check(((Integer) nbt.getMethod("func_74762_e",
                    String.class).invoke(tag, "golemid")).intValue()
                    == target.m_19879_(), name + "Identity");
            // Map.of has no fixed iteration order, so the order of these four proof entries can
            // vary between runs.
            for (Map.Entry<String, Integer> field : Map.of(
                    "golemhomex", 10 + index,
                    "golemhomey", 100,
                    "golemhomez", 20 + index,
                    "golemhomeface", 2 + index).entrySet()) {
                check(((Integer) nbt.getMethod("func_74762_e",
                        String.class).invoke(tag, field.getKey())).intValue()
                        == field.getValue().intValue(), name + field.getKey());
            }
            Class<?> item = services.loader().loadClass(
                    "thaumcraft.common.entities.golems.ItemGolemBell");
            // Static method, called with a null receiver on the materialized legacy stack.
            List<?> markers = (List<?>) item.getMethod("getMarkers",
                    stack).invoke(null, old);
            check(markers.size() == 1 && markers.get(0).getClass()
                    .getField("x").getInt(markers.get(0)) == 30 + index,
                    name + "Markers");
            return null;
        });
    }
}
