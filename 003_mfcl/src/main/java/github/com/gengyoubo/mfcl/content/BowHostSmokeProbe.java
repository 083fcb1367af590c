/*
 * Runs a scripted bow test on server ticks, at the END phase only. The first tick creates one fake
 * player at spawn x + 0.5, m_151558_() - 10, spawn z + 0.5. For each case in order, it shoots,
 * waits, then verifies. A passing last case records PASS, and any Throwable records FAIL with its
 * text. Both outcomes go through finish, which sets done so later ticks return at once.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Draws and releases a bow with a fake player for each ammo case, checks ammo use,
 * projectiles and bow wear, writes the results to a JSON file and halts the server.
 */
final class BowHostSmokeProbe {

    /**
     * Holds the starting stack sizes of primal and vanilla arrows, and the counts expected after
     * one shot. In primalAndVanilla, 4 and 4 become 3 and 4, so the primal arrow must be used
     * before the vanilla one.
     */
    private record Case(
        String name, int primal, int vanilla, int primalAfter, int vanillaAfter
    ) {}

    private static final Case[] CASES = {
        new Case("primalOnly", 4, 0, 3, 0),
        new Case("primalAndVanilla", 4, 4, 3, 4),
        new Case("vanillaOnly", 0, 4, 0, 3),
    };

    private final ModernContentBridge bridge;
    /**
     * Insertion order keeps case results in run order in the JSON, followed by status.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    private int index;
    /**
     * -1 means the next tick shoots, a positive value counts down, and 0 means the next tick
     * verifies. After a shot at tick N, wait goes 5 to 0 over ticks N+1 to N+5, and verify runs at
     * N+6.
     */
    private int wait = -1;
    private int arrowsBefore;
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
        if (event.phase != TickEvent.Phase.END || done) return;
        var server = event.getServer();
        var level = server.m_129783_();
        try {
            // The player is created and placed only once; later cases reuse it with the same
            // position and rotation.
            if (player == null) {
                var spawn = level.m_220360_();
                player = FakePlayerFactory.getMinecraft(level);
                player.m_6034_(spawn.m_123341_() + 0.5, level.m_151558_() - 10, spawn.m_123343_() + 0.5);
                player.m_146926_(0.0F);
                player.m_146922_(0.0F);
            }
            if (wait > 0) {
                wait--;
                return;
            }
            if (wait == 0) {
                verify(level, CASES[index]);
                wait = -1;
                index++;
                // Before the last case, finish is not called; wait is back to -1, so the next tick
                // shoots the following case.
                if (index == CASES.length) {
                    proof.put("status", "PASS");
                    finish(server, null);
                }
                return;
            }
            shoot(level, CASES[index]);
            wait = 5;
        } catch (Throwable error) {
            proof.put("status", "FAIL");
            proof.put("failure", error.toString());
            finish(server, error);
        }
    }

    /**
     * Builds a one-item stack only to check registration. An empty result from m_41619_ aborts the
     * probe.
     */
    private Item primal() {
        var primal = bridge.stack("Thaumcraft:PrimalArrow", 0, 1, "");
        if (primal.m_41619_()) throw new IllegalStateException("Thaumcraft:PrimalArrow is not registered");
        return primal.m_41720_();
    }

    private void shoot(ServerLevel level, Case scenario) {
        // Clears the inventory and sets f_35977_ to 0, then puts the bow in slot 0, primal arrows
        // (meta 2) in slot 1 and vanilla arrows in slot 2, so each case starts from the same
        // layout.
        var inventory = player.m_150109_();
        inventory.m_6211_();
        inventory.f_35977_ = 0;
        inventory.m_6836_(0, new ItemStack(Items.f_42411_));
        if (scenario.primal() > 0) {
            inventory.m_6836_(1, bridge.stack(
                "Thaumcraft:PrimalArrow", 2, scenario.primal(), ""));
        }
        if (scenario.vanilla() > 0) {
            inventory.m_6836_(2, new ItemStack(
                Items.f_42412_, scenario.vanilla()));
        }
        // Sampled before the draw, so verify counts only entities added by this shot.
        arrowsBefore = arrows(level);
        var bow = player.m_21120_(InteractionHand.MAIN_HAND);
        var drawn = bow.m_41682_(level, player, InteractionHand.MAIN_HAND);
        // Requires both the m_19077_ result of m_41682_ and player.m_6117_() to hold before
        // releasing.
        if (!drawn.m_19089_().m_19077_() || !player.m_6117_()) {
            throw new IllegalStateException(scenario.name() + ": bow did not draw: " + drawn.m_19089_());
        }
        // Releases with remaining use time m_41779_() - 20.
        bow.m_41674_(level, player, bow.m_41779_() - 20);
        player.m_5810_();
    }

    /**
     * Stores the result in proof before any check, so a failing case still appears in the JSON.
     * Checks run in order: ammo counts, exactly one projectile, then bow damage of 1.
     */
    private void verify(ServerLevel level, Case scenario) {
        int primal = count(primal());
        int vanilla = count(Items.f_42412_);
        int fired = arrows(level) - arrowsBefore;
        var bow = player.m_150109_().m_8020_(0);
        var result = new LinkedHashMap<String, Object>();
        result.put("primalLeft", primal);
        result.put("vanillaLeft", vanilla);
        result.put("fired", fired);
        result.put("bowDamage", bow.m_41773_());
        proof.put(scenario.name(), result);
        if (primal != scenario.primalAfter() || vanilla != scenario.vanillaAfter()) {
            throw new IllegalStateException(scenario.name() + ": wrong ammo use " + result);
        }
        if (fired != 1) {
            throw new IllegalStateException(scenario.name() + ": expected one projectile " + result);
        }
        if (!bow.m_150930_(Items.f_42411_) || bow.m_41773_() != 1) {
            throw new IllegalStateException(scenario.name() + ": bow not worn once " + result);
        }
    }

    /**
     * Sums stack sizes over all m_6643_ slots, so split stacks of one item count together.
     */
    private int count(Item item) {
        int total = 0;
        var inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (inventory.m_8020_(slot).m_150930_(item)) total += inventory.m_8020_(slot).m_41613_();
        }
        return total;
    }

    /**
     * Counts both AbstractArrow and LegacyHostedEntity in the box built by m_82400_(256.0) around
     * the player. Callers use only the before/after difference, so entities already in the box
     * cancel out.
     */
    private int arrows(ServerLevel level) {
        var area = player.m_20191_().m_82400_(256.0);
        return level.m_45976_(AbstractArrow.class,
            area).size()
            + level.m_45976_(LegacyHostedEntity.class,
            area).size();
    }

    /**
     * done is set first, so no later tick runs even if writing fails. Write errors are swallowed,
     * and m_7570_(false) is called after both PASS and FAIL.
     */
    private void finish(MinecraftServer server, Throwable error) {
        done = true;
        try {
            var path = FMLPaths.GAMEDIR.get()
                .resolve("logs/mfcl/server-1.7.10-smoke-bow.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path,
                new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception ignored) {
        }
        if (error == null) {
            LogUtils.getLogger().info("MFCL_BOW_SMOKE_PASS: {}", proof);
        } else {
            LogUtils.getLogger().error(
                "MFCL_BOW_SMOKE_FAIL: " + proof, error);
        }
        server.m_7570_(false);
    }
}
