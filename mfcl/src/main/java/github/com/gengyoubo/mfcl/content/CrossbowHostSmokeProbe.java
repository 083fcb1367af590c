/*
 * Runs a one-shot smoke test on server ticks. A fake player loads a primal arrow into the item it
 * holds, fires it at a freshly spawned pig, and the test checks that the shot travels as a hosted
 * legacy entity instead of a host arrow. install registers tick(), which moves a stage counter
 * through setup, load, fire and a polling stage, using wait to skip ticks between steps. The steps
 * share the player, the pig UUID and the proof map. verify, or any thrown failure, ends in finish,
 * which sets done so later ticks return at once and writes proof out as JSON.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyEntityHooks;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyWorlds;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

final class CrossbowHostSmokeProbe {
    /**
     * Insertion-ordered, so the JSON report lists keys in the order the steps recorded them.
     * verify reads the load and fire results back from this map, so those puts must happen before
     * stage 3 ends.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    private Player player;
    private UUID pig;
    /**
     * stage picks the next step, wait counts ticks still to skip before it, and ticks counts polls
     * made in stage 3.
     */
    private int stage, wait, ticks;
    /**
     * done stops all tick work once finish has run. sawHosted latches true once any poll has found
     * a hosted primal arrow.
     */
    private boolean done, sawHosted;

    private CrossbowHostSmokeProbe() {}
    /**
     * The bridge argument is unused; the probe reaches the bridge through
     * ModernContentBridge.active(). Each call registers a new, independent probe.
     */
    static void install(ModernContentBridge ignored) {
        var probe = new CrossbowHostSmokeProbe();
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each server tick advances the probe at most once.
        if (event.phase != TickEvent.Phase.END || done) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        try {
            // A pending wait uses up this tick. For example, after setup sets wait to 5, the next
            // five ticks count it down to 0 and load runs on the sixth.
            if (wait > 0) {
                wait--;
                return;
            }
            switch (stage) {
                case 0 -> { setup(level); stage = 1; wait = 5; }
                case 1 -> { load(level); stage = 2; wait = 2; }
                case 2 -> { fire(level); stage = 3; }
                case 3 -> {
                    // The OR-assignment keeps sawHosted true even if the hosted arrow later
                    // disappears.
                    sawHosted |= hosted(level) > 0;
                    boolean slowed = level.m_8791_(pig) instanceof LivingEntity pawn
                            && pawn.m_21023_(MobEffects.f_19597_);
                    // Verification runs as soon as the pig carries the effect, or after more than
                    // 60 polls. On timeout verify still runs and throws, because slowed is false.
                    if (slowed || ++ticks > 60) verify(level, slowed);
                }
                default -> { }
            }
        } catch (Throwable failure) {
            proof.put("status", "FAIL");
            proof.put("failure", failure.toString());
            finish(server, failure);
        }
    }

    private void setup(ServerLevel level) {
        BlockPos origin = level.m_220360_();
        double floor = level.m_151558_() - 10.0;
        player = FakePlayerFactory.getMinecraft(level);
        player.m_7678_(origin.m_123341_() + 0.5, floor, origin.m_123343_() + 0.5, 0, 0);
        // Pigs already in a tall 16-block-radius box around the origin are removed, so only the
        // new pig stands near the target point.
        for (Pig old : level.m_45976_(Pig.class, new AABB(origin).m_82377_(16, 400, 16))) old.m_146870_();
        Pig target = EntityType.f_20510_.m_20615_(level);
        // The target stands 4 blocks further along z than the player and 1.1 above the player's
        // height. Its UUID is kept so later stages can look it up in the level again.
        target.m_7678_(origin.m_123341_() + 0.5, floor + 1.1, origin.m_123343_() + 4.5, 180, 0);
        target.m_21557_(true);
        target.m_20242_(true);
        level.m_7967_(target);
        pig = target.m_20148_();
        // The inventory is cleared and refilled so ammo counts start from known values. verify
        // expects 3 primal arrows and still 4 of the vanilla item after loading.
        var inventory = player.m_150109_();
        inventory.m_6211_();
        inventory.f_35977_ = 0;
        inventory.m_6836_(0, new ItemStack(Items.f_42717_));
        inventory.m_6836_(1, ModernContentBridge.active().stack("Thaumcraft:PrimalArrow", 2, 4, ""));
        inventory.m_6836_(2, new ItemStack(Items.f_42412_, 4));
    }

    /**
     * Starts using the main-hand item, then completes the use in a single m_41674_ call instead of
     * waiting real ticks. If either check fails, the method throws. Otherwise it stores the
     * remaining ammo counts for verify.
     */
    private void load(ServerLevel level) {
        ItemStack crossbow = player.m_21120_(InteractionHand.MAIN_HAND);
        var started = crossbow.m_41682_(level, player, InteractionHand.MAIN_HAND);
        if (!player.m_6117_()) {
            throw new IllegalStateException("Crossbow did not start loading: " + started.m_19089_());
        }
        crossbow.m_41674_(level, player, crossbow.m_41779_()
                - CrossbowItem.m_40939_(crossbow) - 1);
        player.m_5810_();
        if (!CrossbowItem.m_40932_(crossbow)) {
            throw new IllegalStateException("Crossbow did not load a primal arrow");
        }
        proof.put("primalLeftAfterLoad", count(level, true));
        proof.put("vanillaLeftAfterLoad", count(level, false));
    }

    @SuppressWarnings("unchecked")
    private void fire(ServerLevel level) throws Exception {
        ModernContentBridge content = ModernContentBridge.active();
        LegacyServices services = content.services();
        Entity target = level.m_8791_(pig);

        // The legacy lookups run inside items().inLegacy. They use the legacy world bound to this
        // level and classes loaded by name through the legacy loader.
        services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Object legacyWorld = services.worlds().bound(level);
            Class<?> axisClass = loader.loadClass("net.minecraft.util.AxisAlignedBB");
            // The box spans one block around the pig horizontally, from one below its position to
            // two above.
            Object area = axisClass.getMethod("func_72330_a", double.class, double.class,
                    double.class, double.class, double.class, double.class).invoke(null,
                    target.m_20185_() - 1, target.m_20186_() - 1, target.m_20189_() - 1,
                    target.m_20185_() + 1, target.m_20186_() + 2, target.m_20189_() + 1);
            Class<?> entityClass = loader.loadClass("net.minecraft.entity.Entity");
            List<Object> found = LegacyWorlds.entities(legacyWorld, entityClass, area);
            ArrayList<String> kinds = new ArrayList<>();
            for (Object entity : found) {
                kinds.add(entity.getClass().getName() + " intercepted=" + LegacyEntityHooks.intercepts(entity));
            }
            proof.put("pigMirrors", kinds);
            // This is an exact string match: a mirror of the legacy pig class must report
            // intercepted=true.
            if (!kinds.contains("net.minecraft.entity.passive.EntityPig intercepted=true")) {
                throw new IllegalStateException("The pig mirror does not forward damage " + kinds);
            }
            return null;
        });

        // Arrows within 64 of the player are counted before and after the use call, and the
        // difference is stored. For example, 2 before and 2 after gives 0, the only value verify
        // accepts.
        int before = level.m_45976_(AbstractArrow.class, player.m_20191_().m_82400_(64)).size();
        player.m_21120_(InteractionHand.MAIN_HAND).m_41682_(level, player, InteractionHand.MAIN_HAND);
        int vanilla = level.m_45976_(AbstractArrow.class,
                player.m_20191_().m_82400_(64)).size() - before;
        proof.put("hostArrows", vanilla);
        sawHosted = hosted(level) > 0;
    }

    /**
     * Counts LegacyHostedEntity instances near the player whose wrapped legacy object is of the
     * primal arrow class. Entities with a null legacy object are skipped.
     */
    private int hosted(ServerLevel level) {
        int count = 0;
        for (LegacyHostedEntity entity : level.m_45976_(LegacyHostedEntity.class,
                player.m_20191_().m_82400_(64))) {
            if (entity.legacyOrNull() != null && entity.legacyOrNull().getClass().getName()
                    .equals("thaumcraft.common.entities.projectile.EntityPrimalArrow")) count++;
        }
        return count;
    }

    /**
     * Sums stack sizes over every slot that matches either the bridged primal arrow item or the
     * vanilla item, so split stacks add up.
     */
    private int count(ServerLevel level, boolean primal) {
        int total = 0;
        var inventory = player.m_150109_();
        Item primalItem = ModernContentBridge.active().items().get("Thaumcraft:PrimalArrow");
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (primal ? stack.m_150930_(primalItem) : stack.m_150930_(Items.f_42412_)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Records the results, then checks in order: ammo counts, zero host arrows, a hosted arrow
     * seen, and the pig slowed. The first failing check throws with the full proof, and tick's
     * catch reports FAIL.
     */
    private void verify(ServerLevel level, boolean slowed) {
        proof.put("hostedPrimalArrow", sawHosted);
        proof.put("pigSlowed", slowed);
        if (level.m_8791_(pig) instanceof LivingEntity pawn) {
            proof.put("pigHealth", pawn.m_21223_());
        }
        // Comparing with the Integer literals 3 and 4 works because count() results were stored
        // boxed as Integer.
        if (!proof.get("primalLeftAfterLoad").equals(3)
                || !proof.get("vanillaLeftAfterLoad").equals(4)) {
            throw new IllegalStateException("Wrong ammo loaded " + proof);
        }
        if (!proof.get("hostArrows").equals(0)) {
            throw new IllegalStateException("The crossbow still created a host arrow " + proof);
        }
        if (!sawHosted) throw new IllegalStateException("No original primal arrow was hosted " + proof);
        if (!slowed) throw new IllegalStateException("The water arrow never slowed the pig " + proof);
        proof.put("status", "PASS");
        finish(level.m_7654_(), null);
    }

    private void finish(MinecraftServer server, Throwable failure) {
        // done is set before cleanup, so even if a later step throws, following ticks do nothing.
        done = true;
        if (pig != null && server.m_129783_().m_8791_(pig) != null) {
            server.m_129783_().m_8791_(pig).m_146870_();
        }
        // Any error while writing the report is swallowed, so logging and the final server call
        // still run.
        try {
            Path report = FMLPaths.GAMEDIR.get()
                    .resolve("logs/mfcl/server-1.7.10-smoke-crossbow.json");
            Files.createDirectories(report.getParent());
            Files.writeString(report, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception ignored) {
        }
        if (failure == null) LogUtils.getLogger().info("MFCL_CROSSBOW_SMOKE_PASS: {}", proof);
        else LogUtils.getLogger().error("MFCL_CROSSBOW_SMOKE_FAIL: " + proof, failure);
        server.m_7570_(false);
    }
}
