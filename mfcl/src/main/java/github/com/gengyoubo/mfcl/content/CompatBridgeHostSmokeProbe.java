/*
 * Runs a one-shot server-side check of compatibility bridge helpers on the first end-phase server
 * tick after install. Inside inLegacy it tests that host-context switching restores the thread's
 * context class loader, including after nesting and after an exception. It also checks that the
 * packet-target helpers accept a matching packet but reject changed fields, and it runs a
 * portable-container probe. A registered crossbow ammo factory is then checked in three firing
 * scenarios. check and rejects record named passes in an ordered proof map, and the first failure
 * ends the run. Results are always written to a JSON file.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyCrossbowAmmo;
import github.com.gengyoubo.mfcl.bridge.LegacyDeviceContainers;
import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.bridge.LegacyPacketTargets;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

final class CompatBridgeHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Ordered record of passed checks, plus status, failure text and the portable-container
     * result.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    private boolean done;

    @FunctionalInterface
    private interface Work { void run() throws Exception; }

    /**
     * Fixture packet; LegacyPacketTargets reaches its fields by the name strings passed in, so
     * renaming a field breaks those calls. px, py and pz default to -7, 64, 11, matching the
     * device descriptor below.
     */
    private static final class Packet {
        private int dimension;
        private int sender;
        private String owner;
        private int px = -7, py = 64, pz = 11;
    }

    private CompatBridgeHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        CompatBridgeHostSmokeProbe probe = new CompatBridgeHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) ->
                probe.tick(event));
    }

    private void check(boolean value, String name) {
        if (!value) {
            throw new AssertionError(name);
        }
        proof.put(name, true);
    }

    /**
     * Passes only if the work throws IllegalArgumentException. Any other exception propagates and
     * fails the run, and normal completion is itself a failure.
     */
    private void rejects(Work work, String name) throws Exception {
        try {
            work.run();
        } catch (IllegalArgumentException expected) {
            proof.put(name, true);
            return;
        }
        throw new AssertionError(name);
    }

    private void tick(TickEvent.ServerTickEvent event) {
        if (done || event.phase != TickEvent.Phase.END) {
            return;
        }
        // Set first so a failed run is not repeated on later ticks.
        done = true;
        MinecraftServer server = event.getServer();
        LegacyServices services = content.services();
        ServerLevel level = server.m_129783_();
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        try {
            // The legacy loader must not find this class resource, so the rest of the run proves
            // it works without that mod present.
            check(services.loader().getResource(
                    "thaumcraft/common/Thaumcraft.class") == null,
                    "noThaumcraftDependency");
            player.m_150110_().f_35937_ = false;
            player.m_7678_(0.5D, 200.0D, 0.5D, 0.0F, 0.0F);
            level.m_46745_(player.m_20183_());
            level.m_8834_(player);

            Object world = services.worlds().bound(level);
            Object actor = content.itemUse().clientActor(
                    world, ModernContentBridge.placer(player), null);
            services.items().inLegacy(() -> {
                // Saved so both the nested and the failing host-context calls can be checked for
                // restoring it.
                ClassLoader prior = Thread.currentThread().getContextClassLoader();
                LegacyModAdapter.withHostContext(() -> {
                    check(Thread.currentThread().getContextClassLoader()
                                    == LegacyModAdapter.class.getClassLoader(),
                            "nativeContextSelected");
                    // Nested call inside the outer one; after both return, the prior loader must
                    // be back.
                    LegacyModAdapter.withHostContext(() -> {});
                });
                check(Thread.currentThread().getContextClassLoader() == prior,
                        "nestedContextRestored");
                // A unique exception lets the check tell the expected throw apart from any other
                // failure, which is rethrown.
                Exception sentinel = new Exception("context sentinel");
                try {
                    LegacyModAdapter.withHostContext(() -> { throw sentinel; });
                } catch (Exception caught) {
                    if (caught != sentinel) throw caught;
                }
                check(Thread.currentThread().getContextClassLoader() == prior,
                        "failedContextRestored");

                Packet packet = new Packet();
                packet.dimension = LegacyObjects.dimension(world);
                // Deliberately wrong sender that bindPlayer must overwrite with the actor's entity
                // id.
                packet.sender = -47;
                packet.owner = LegacyObjects.playerName(actor);
                LegacyPacketTargets.bindPlayer(packet, actor,
                        "dimension", "sender", "Fixture");
                check(packet.sender == LegacyObjects.entityId(actor),
                        "packetSenderRebound");
                LegacyPacketTargets.requirePlayerName(packet, actor,
                        "owner", "Fixture");

                // Off-by-one dimension with sender reset to -47: the bind must be rejected without
                // writing the sender, then the dimension is put back.
                packet.dimension++;
                packet.sender = -47;
                rejects(() -> LegacyPacketTargets.bindPlayer(packet, actor,
                        "dimension", "sender", "Fixture"), "wrongDimensionRejected");
                check(packet.sender == -47, "rejectedSenderNotRewritten");
                packet.dimension--;
                // A different owner name must fail the name check.
                packet.owner = "another player";
                rejects(() -> LegacyPacketTargets.requirePlayerName(packet, actor,
                        "owner", "Fixture"), "spoofedNameRejected");

                // Matches the packet defaults: kind Fixture, 21, and -7,64,11. Moving px to -6
                // must fail, as must a null descriptor or the kind Other.
                LegacyDeviceContainers.Descriptor target =
                        new LegacyDeviceContainers.Descriptor(
                                "Fixture", 21, -7, 64, 11, false);
                LegacyPacketTargets.requireDevice(packet, target,
                        "Fixture", 21, "px", "py", "pz", "Fixture");
                packet.px++;
                rejects(() -> LegacyPacketTargets.requireDevice(packet, target,
                                "Fixture", 21, "px", "py", "pz", "Fixture"),
                        "wrongCoordinatesRejected");
                packet.px--;
                rejects(() -> LegacyPacketTargets.requireDevice(packet, null,
                                "Fixture", 21, "px", "py", "pz", "Fixture"),
                        "closedDeviceRejected");
                rejects(() -> LegacyPacketTargets.requireDevice(packet, target,
                                "Other", 21, "px", "py", "pz", "Fixture"),
                        "wrongDeviceRejected");

                // Two legacy stacks passed with the world and actor to a probe class loaded by
                // name and invoked statically. Its return value goes into proof as-is, so Gson
                // must be able to serialize it.
                Object opening = services.items().materialize(
                        content.gameplayStack(new ItemStack(Items.f_42398_, 1)));
                Object diamond = services.items().materialize(
                        content.gameplayStack(new ItemStack(Items.f_42415_, 1)));
                Object result = services.loader().loadClass(
                        "github.com.gengyoubo.mfcl.legacy1710.probe."
                                + "PortableContainerProbe").getMethod(
                        "run", Object.class, Object.class, Object.class,
                        Object.class).invoke(null, world, actor, opening, diamond);
                proof.put("portablePolicy", result);
                return null;
            });

            // Counts factory calls so each scenario can check how many projectiles the factory
            // built.
            AtomicInteger created = new AtomicInteger();
            // Each call checks the ammo key, then builds a legacy arrow reflectively from the
            // legacy world, the shooter and 3.0F.
            LegacyCrossbowAmmo.Factory factory = (oldWorld, shooter, ammunition) -> {
                created.incrementAndGet();
                check(ammunition.key().equals("minecraft:arrow"),
                        "genericAmmoDelivered");
                ClassLoader loader = services.loader();
                return loader.loadClass("net.minecraft.entity.projectile.EntityArrow")
                        .getConstructor(loader.loadClass("net.minecraft.world.World"),
                                loader.loadClass("net.minecraft.entity.EntityLivingBase"),
                                float.class)
                        .newInstance(oldWorld, shooter, 3.0F);
            };
            // Registering the same key twice must throw IllegalArgumentException.
            services.crossbowAmmo().register("minecraft:arrow", factory);
            rejects(() -> services.crossbowAmmo().register(
                    "minecraft:arrow", factory), "duplicateAmmoRejected");

            // Scenario 0 uses the main hand, 1 the off hand, and 2 the main hand with an
            // enchantment at level 1, where three factory calls and three arrows are expected.
            for (int scenario = 0; scenario < 3; scenario++) {
                // Arrows from earlier scenarios are removed so the later count sees only this
                // shot.
                for (AbstractArrow arrow : level.m_45976_(
                        AbstractArrow.class, player.m_20191_().m_82400_(64.0D))) {
                    arrow.m_146870_();
                }
                // Fresh state for each scenario: empty inventory and off hand, selected slot 0,
                // and five ammo items in slot 1.
                player.m_150109_().m_6211_();
                player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
                player.m_150109_().f_35977_ = 0;
                InteractionHand hand = scenario == 1
                        ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                ItemStack crossbow = new ItemStack(Items.f_42717_);
                if (scenario == 2) {
                    crossbow.m_41663_(Enchantments.f_44959_, 1);
                }
                player.m_21008_(hand, crossbow);
                player.m_150109_().m_6836_(1,
                        new ItemStack(Items.f_42412_, 5));
                // These calls drive the crossbow to the charged state that the next check requires
                // before firing.
                crossbow.m_41682_(level, player, hand);
                crossbow.m_41674_(level, player,
                        crossbow.m_41779_()
                                - CrossbowItem.m_40939_(crossbow) - 1);
                player.m_5810_();
                check(CrossbowItem.m_40932_(crossbow),
                        "nativeCrossbowCharged" + scenario);

                // The second use fires, and the factory call count is measured against the count
                // before it.
                int before = created.get();
                crossbow.m_41682_(level, player, hand);
                int expected = scenario == 2 ? 3 : 1;
                check(created.get() - before == expected,
                        "registeredFactoryUsed" + scenario);
                List<AbstractArrow> arrows = level.m_45976_(
                        AbstractArrow.class, player.m_20191_().m_82400_(64.0D));
                // Each arrow's squared velocity must exceed 1.0, so none is left stationary.
                check(arrows.size() == expected && arrows.stream().allMatch(arrow ->
                                arrow.m_20184_().m_82556_() > 1.0D),
                        "trajectoryAndMultishotPreserved" + scenario);
                // Five minus one: even the three-arrow scenario must consume a single ammo item.
                check(player.m_150109_().m_18947_(Items.f_42412_) == 4,
                        "nativeAmmoConsumedOnce" + scenario);
            }
            proof.put("status", "PASS");
        } catch (Throwable throwable) {
            proof.put("status", "FAIL");
            proof.put("failure", throwable.toString());
            LogUtils.getLogger().error("MFCL_COMPAT_BRIDGE_SMOKE_FAIL", throwable);
        } finally {
            // The player is discarded here, but arrows left from the last scenario are not.
            player.m_146870_();
            try {
                Path path = FMLPaths.GAMEDIR.get().resolve(
                        "logs/mfcl/compat-bridge-smoke.json");
                Files.createDirectories(path.getParent());
                Files.writeString(path, new GsonBuilder()
                        .setPrettyPrinting().create().toJson(proof));
            } catch (Exception exception) {
                // A write failure escapes as IllegalStateException and skips the done log line and
                // the final server call.
                throw new IllegalStateException(exception);
            }
            LogUtils.getLogger().info(
                    "MFCL_COMPAT_BRIDGE_SMOKE_DONE: {}", proof);
            server.m_7570_(false);
        }
    }
}
