/*
 * Runs a one-shot server-side check that a bow fired by a fake player uses the expected
 * ammunition: primal arrows before vanilla arrows, and vanilla arrows when no primal arrows are
 * held. A server tick listener steps a small state machine through CASES. Each case is shot on one
 * tick, left to settle for five ticks, then verified on the next tick. Results collect in the
 * proof map, which finish writes to a JSON file under logs/mfcl and to the log before stopping the
 * server. The first failure ends the run.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLPaths;

final class BowHostSmokeProbe {
    /**
     * Holds the stack counts placed before the shot and the counts expected after it. Each shot
     * spends exactly one arrow, taken from primal stock whenever any primal arrows are held.
     */
    private record Case(String name, int primal, int vanilla, int primalAfter, int vanillaAfter) {}

    private static final Case[] CASES = {
        new Case("primalOnly", 4, 0, 3, 0),
        new Case("primalAndVanilla", 4, 4, 3, 4),
        new Case("vanillaOnly", 0, 4, 0, 3)
    };
    private final ModernContentBridge bridge;
    private final Map<String, Object> proof = new LinkedHashMap<>();
    private int index;
    /**
     * A value of -1 means the next tick shoots, a positive value counts down the settle ticks, and
     * 0 means the next tick verifies.
     */
    private int wait = -1;
    private int arrowsBefore;
    /**
     * Created on the first END tick and reused for every case, so all shots come from the same
     * position and inventory.
     */
    private Player player;
    private boolean done;

    private BowHostSmokeProbe(ModernContentBridge bridge) {
        this.bridge = bridge;
    }

    static void install(ModernContentBridge bridge) {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        BowHostSmokeProbe probe = new BowHostSmokeProbe(bridge);
        bus.addListener((TickEvent.ServerTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ServerTickEvent event) {
        // Only END-phase ticks advance the probe, so each server tick counts once, and done stops
        // all work once finish has run.
        if (event.phase != TickEvent.Phase.END || done) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        try {
            if (player == null) {
                BlockPos spawn = level.m_220360_();
                player = FakePlayerFactory.getMinecraft(level);
                // Centres the player on the spawn column, ten below the level's m_151558_ height,
                // with zero pitch and yaw, so every shot leaves the same way.
                player.m_6034_(spawn.m_123341_() + .5, level.m_151558_() - 10, spawn.m_123343_() + .5);
                player.m_146926_(0); player.m_146922_(0);
            }
            // Trace: shoot sets wait to 5, the next five ticks count it down to 0, and the seventh
            // tick verifies, resets wait to -1 and moves to the next case. After the third case
            // the status becomes PASS. Any Throwable instead records FAIL with its text.
            if (wait > 0) --wait;
            else if (wait == 0) { verify(level, CASES[index]); wait = -1; if (++index == CASES.length) { proof.put("status", "PASS"); finish(server, null); } }
            else { shoot(level, CASES[index]); wait = 5; }
        } catch (Throwable t) { proof.put("status", "FAIL"); proof.put("failure", t.toString()); finish(server, t); }
    }

    private Item primal() {
        // Resolves the primal arrow Item through the bridge; an empty stack means the name is not
        // registered.
        ItemStack stack = bridge.stack("Thaumcraft:PrimalArrow", 0, 1, "");
        if (stack.m_41619_()) throw new IllegalStateException("Thaumcraft:PrimalArrow is not registered");
        return stack.m_41720_();
    }

    private void shoot(ServerLevel level, Case test) {
        Inventory inventory = player.m_150109_();
        // Clears the inventory and selects slot 0, so the bow in slot 0 is the main-hand item;
        // ammo goes into slots 1 and 2.
        inventory.m_6211_();
        inventory.f_35977_ = 0;
        inventory.m_6836_(0, new ItemStack(Items.f_42411_));
        if (test.primal() > 0) inventory.m_6836_(1, bridge.stack("Thaumcraft:PrimalArrow", 2, test.primal(), ""));
        if (test.vanilla() > 0) inventory.m_6836_(2, new ItemStack(Items.f_42412_, test.vanilla()));
        // Counted before the shot so that verify measures only the new projectile, not ones
        // already in the world.
        arrowsBefore = arrows(level);
        ItemStack bow = player.m_21120_(InteractionHand.MAIN_HAND);
        InteractionResultHolder<ItemStack> start = bow.m_41682_(level, player, InteractionHand.MAIN_HAND);
        // The use call must succeed and leave the player using the bow; otherwise the release
        // below could not fire anything.
        if (!start.m_19089_().m_19077_() || !player.m_6117_()) throw new IllegalStateException(test.name() + ": bow did not draw: " + start.m_19089_());
        // Passing the use duration minus 20 as time left makes the release act as a 20-tick draw.
        // The player then stops using the item.
        bow.m_41674_(level, player, bow.m_41779_() - 20);
        player.m_5810_();
    }

    private void verify(ServerLevel level, Case test) {
        // fired is the change in nearby projectiles since shoot recorded arrowsBefore.
        int primalLeft = count(primal()), vanillaLeft = count(Items.f_42412_), fired = arrows(level) - arrowsBefore;
        ItemStack bow = player.m_150109_().m_8020_(0);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("primalLeft", primalLeft); row.put("vanillaLeft", vanillaLeft); row.put("fired", fired); row.put("bowDamage", bow.m_41773_());
        // The row is stored before the checks so that a failing case still appears in the JSON
        // report.
        proof.put(test.name(), row);
        if (primalLeft != test.primalAfter() || vanillaLeft != test.vanillaAfter()) throw new IllegalStateException(test.name() + ": wrong ammo use " + row);
        if (fired != 1) throw new IllegalStateException(test.name() + ": expected one projectile " + row);
        // Slot 0 must still hold the bow with exactly one point of damage, which is one shot's
        // wear.
        if (!bow.m_150930_(Items.f_42411_) || bow.m_41773_() != 1) throw new IllegalStateException(test.name() + ": bow not worn once " + row);
    }

    private int count(Item item) {
        int total = 0; Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); ++i) if (inventory.m_8020_(i).m_150930_(item)) total += inventory.m_8020_(i).m_41613_();
        return total;
    }

    private int arrows(ServerLevel level) {
        AABB area = player.m_20191_().m_82400_(256);
        // Both vanilla arrows and LegacyHostedEntity instances within 256 blocks of the player's
        // box are counted, so a projectile from either ammo path is seen.
        return level.m_45976_(AbstractArrow.class, area).size() + level.m_45976_(LegacyHostedEntity.class, area).size();
    }

    private void finish(MinecraftServer server, Throwable failure) {
        // Set first so no later tick re-enters the probe, even if writing the report fails.
        done = true;
        try {
            Path path = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/server-1.7.10-smoke-bow.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception ignored) {}
        if (failure == null) LogUtils.getLogger().info("MFCL_BOW_SMOKE_PASS: {}", proof);
        else LogUtils.getLogger().error("MFCL_BOW_SMOKE_FAIL: " + proof, failure);
        // Stops the server once the report is out, whether the run passed or failed.
        server.m_7570_(false);
    }
}
