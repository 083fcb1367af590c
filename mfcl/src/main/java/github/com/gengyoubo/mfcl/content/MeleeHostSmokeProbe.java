/*
 * Runs a scripted melee smoke test on the server tick, one step per END-phase tick, over a fixed
 * table of weapon keys, and writes the collected results as JSON. For each weapon, setup builds
 * and enchants a stack, records its properties and right-click results, then puts it on a
 * FakePlayerFactory player and spawns two pigs. The next ticks record the attack-damage attribute
 * and swing twice; the last step runs verify, removes the pigs and moves on. The mutable fields
 * carry this state between ticks, so the steps must run in switch order, and any thrown error ends
 * the whole run as FAIL.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

final class MeleeHostSmokeProbe {
    /**
     * kind drives every expectation in verify (sweeping, shield, block and right-click checks),
     * and speed is the attack-speed attribute value expected within 1e-6.
     */
    private record Weapon(String key, String kind, double speed) {
        boolean sword() { return kind.equals("sword"); }
    }

    /**
     * Each entry takes five ticks, so the eight entries finish after forty END-phase ticks; only
     * keys starting with "minecraft:" skip the bridge lookup.
     */
    private static final Weapon[] WEAPONS = {
        new Weapon("minecraft:iron_sword", "sword", 1.6),
        new Weapon("Thaumcraft:ItemSwordThaumium", "sword", 1.6),
        new Weapon("Thaumcraft:ItemSwordElemental", "sword", 1.6),
        new Weapon("Thaumcraft:ItemSwordVoid", "sword", 1.6),
        new Weapon("Thaumcraft:ItemPickThaumium", "pickaxe", 1.2),
        new Weapon("Thaumcraft:ItemAxeElemental", "axe", 1.0),
        new Weapon("Thaumcraft:ItemAxeThaumium", "axe", 1.0),
        new Weapon("Thaumcraft:ItemShovelThaumium", "shovel", 1.0)
    };
    /**
     * Insertion order is kept so each row's "applicable" list follows this order.
     */
    private static final Map<String, Enchantment> PROBED = new LinkedHashMap<>();
    static {
        PROBED.put("sharpness", Enchantments.f_44977_);
        PROBED.put("sweeping", Enchantments.f_44983_);
        PROBED.put("looting", Enchantments.f_44982_);
        PROBED.put("efficiency", Enchantments.f_44984_);
        PROBED.put("fortune", Enchantments.f_44987_);
        PROBED.put("unbreaking", Enchantments.f_44986_);
    }

    private final ModernContentBridge bridge;
    /**
     * Top-level JSON: one row per weapon key, plus "failures" and "status" once the run ends.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    private final List<String> failures = new ArrayList<>();
    /**
     * Map of the weapon under test; created in step 0 and filled by the later steps, so those
     * steps depend on setup having run first.
     */
    private Map<String, Object> row;
    private ServerPlayer player;
    private Pig target;
    private Pig bystander;
    /**
     * index picks the weapon and step picks the phase within it; done makes tick return at once
     * after finish.
     */
    private int index;
    private int step;
    private boolean done;

    private MeleeHostSmokeProbe(ModernContentBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * The listener is never removed; the done flag is what stops further work.
     */
    static void install(ModernContentBridge bridge) {
        MeleeHostSmokeProbe probe = new MeleeHostSmokeProbe(bridge);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
            probe.tick(event);
        });
    }

    /**
     * step++ switches on the old value: 0 runs setup, 1 to 3 measure and hit, and 4 falls to
     * default, which resets step to 0 and advances index.
     */
    private void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || done) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        try {
            // Created lazily on the first tick, centred on the spawn column at ten below the
            // height m_151558_ returns.
            if (player == null) {
                BlockPos spawn = level.m_220360_();
                player = FakePlayerFactory.getMinecraft(level);
                player.m_6034_(spawn.m_123341_() + 0.5, level.m_151558_() - 10, spawn.m_123343_() + 0.5);
                player.m_6853_(true);
            }
            // Safe to read before the switch: once index reaches WEAPONS.length, finish has set
            // done and tick returns before this line.
            Weapon weapon = WEAPONS[index];
            switch (step++) {
                case 0 -> setup(level, weapon);
                case 1 -> {
                    row.put("damageAfterEquip", damage());
                    // Calls m_41666_ on the held stack here so step 2 can record the attack-damage
                    // attribute after it.
                    player.m_21205_().m_41666_(level, player, 0, true);
                }
                case 2 -> {
                    row.put("damageAfterInventoryTick", damage());
                    hit("hit1");
                }
                case 3 -> {
                    // Repeats the equipment refresh before the second hit, recording whether
                    // damage is unchanged.
                    equipment();
                    row.put("damageAfterReequip", damage());
                    hit("hit2");
                }
                default -> {
                    // Pigs are removed after each weapon so the next setup spawns fresh ones.
                    verify(weapon);
                    target.m_146870_();
                    bystander.m_146870_();
                    step = 0;
                    if (++index == WEAPONS.length) {
                        proof.put("failures", failures);
                        proof.put("status", failures.isEmpty() ? "PASS" : "FAIL");
                        finish(server, null);
                    }
                }
            }
        } catch (Throwable failure) {
            proof.put("status", "FAIL");
            proof.put("failure", failure.toString());
            finish(server, failure);
        }
    }

    private void setup(ServerLevel level, Weapon weapon) throws Exception {
        ItemStack stack = weapon.key().startsWith("minecraft:")
                ? new ItemStack(Items.f_42383_) : bridge.stack(weapon.key(), 0, 1, "");
        // An empty stack means the key resolved to nothing, which aborts the whole probe rather
        // than only this weapon.
        if (stack.m_41619_()) throw new IllegalStateException(weapon.key() + " is not registered");
        row = new LinkedHashMap<>();
        proof.put(weapon.key(), row);
        row.put("sweepAction", stack.canPerformAction(ToolActions.SWORD_SWEEP));
        row.put("enchantability", stack.getEnchantmentValue());
        List<String> applicable = new ArrayList<>();
        PROBED.forEach((name, enchantment) -> {
            if (enchantment.m_6081_(stack)) applicable.add(name);
        });
        row.put("applicable", applicable);
        List<String> rolled = new ArrayList<>();
        // Rolls with level 30 using the level's random source; each pick is stored as its id text
        // and level, and verify only checks that the list is non-empty.
        for (EnchantmentInstance enchantment : EnchantmentHelper.m_220297_(level.f_46441_, stack, 30, false)) {
            rolled.add(enchantment.f_44947_.m_44704_() + " " + enchantment.f_44948_);
        }
        row.put("tableRoll", rolled);
        // Fixed enchantments are applied after probing: the PROBED "sharpness" at 5 (later read
        // back as sharpnessAfter), "unbreaking" at 3, and "sweeping" at 3 for swords only.
        stack.m_41663_(Enchantments.f_44977_, 5);
        stack.m_41663_(Enchantments.f_44986_, 3);
        if (weapon.sword()) stack.m_41663_(Enchantments.f_44983_, 3);
        Inventory inventory = player.m_150109_();
        inventory.m_6211_();
        inventory.f_35977_ = 0;
        inventory.m_6836_(0, stack);
        // The refresh must run after the stack is placed so the attack-speed read reflects the new
        // stack.
        equipment();
        row.put("attackSpeed", player.m_21133_(Attributes.f_22283_));
        // target sits one block along x; bystander is offset a further 0.6 along z, and its health
        // loss is what is recorded as "sweep".
        target = pig(level, 1.0, 0.0);
        bystander = pig(level, 1.0, 0.6);
        row.put("disablesShield", stack.canDisableShield(new ItemStack(Items.f_42740_), target, player));
        // Scratch position four blocks along x for the block tests; the grass test uses two blocks
        // above it.
        BlockPos anvil = player.m_20183_().m_7918_(4, 0, 0);
        // Game type is switched only around the m_6777_ call and set back before the right-click
        // tests.
        player.m_143403_(GameType.CREATIVE);
        row.put("creativeBreaksBlocks", stack.m_41720_().m_6777_(Blocks.f_50069_.m_49966_(), level, anvil, player));
        player.m_143403_(GameType.SURVIVAL);
        row.put("rightClickLog", useOn(level, anvil, Blocks.f_49999_));
        row.put("rightClickGrass", useOn(level, anvil.m_6630_(2), Blocks.f_50440_));
    }

    /**
     * Places block at pos, sets the position above to f_50016_, uses the held stack on the top
     * face and returns the result plus the registry path now at pos, for example ending in
     * "stripped_oak_log" for an axe.
     */
    private String useOn(ServerLevel level, BlockPos pos, Block block) {
        level.m_46597_(pos, block.m_49966_());
        level.m_46597_(pos.m_7494_(), Blocks.f_50016_.m_49966_());
        ItemStack stack = player.m_21205_();
        int before = stack.m_41773_();
        BlockHitResult hit = new BlockHitResult(
                Vec3.m_82512_(pos).m_82520_(0.0, 0.5, 0.0), Direction.UP, pos, false);
        InteractionResult result = stack.m_41661_(
                new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        String after = BuiltInRegistries.f_256975_.m_7981_(
                level.m_8055_(pos).m_60734_()).m_135815_();
        // Restores the m_41773_ value so the right-click does not alter what hit later records as
        // durabilityUsed.
        stack.m_41721_(before);
        level.m_46597_(pos, Blocks.f_50016_.m_49966_());
        return result + " " + after;
    }

    /**
     * Max-health attribute and health are both set to 200, so hit can report damage as 200 minus
     * remaining health.
     */
    private Pig pig(ServerLevel level, double dx, double dz) {
        Pig pig = EntityType.f_20510_.m_20615_(level);
        pig.m_6027_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_() + dz);
        pig.m_21051_(Attributes.f_22276_).m_22100_(200.0);
        pig.m_21153_(200.0f);
        pig.m_21557_(true);
        pig.m_20242_(true);
        pig.m_6853_(true);
        level.m_7967_(pig);
        return pig;
    }

    /**
     * Looks up LivingEntity's private detectEquipmentUpdates by that exact name; if it is not
     * found, the exception fails the whole run.
     */
    private void equipment() throws Exception {
        Method detect = LivingEntity.class.getDeclaredMethod("detectEquipmentUpdates");
        detect.setAccessible(true);
        detect.invoke(player);
    }

    private double damage() {
        return player.m_21133_(Attributes.f_22281_);
    }

    /**
     * Sets the private attackStrengthTicker to 100 and resets both pigs' f_19802_, f_20916_ and
     * health, so each swing starts from the same state as the previous one.
     */
    private void hit(String name) throws Exception {
        Field ticker = LivingEntity.class.getDeclaredField("attackStrengthTicker");
        ticker.setAccessible(true);
        ticker.setInt(player, 100);
        for (Pig pig : List.of(target, bystander)) {
            pig.f_19802_ = 0;
            pig.f_20916_ = 0;
            pig.m_21153_(200.0f);
        }
        player.f_19787_ = player.f_19867_;
        player.m_7910_(0.1f);
        player.m_5706_(target);
        Map<String, Object> result = new LinkedHashMap<>();
        // Damage is 200 minus remaining health: a pig left at 191.0 gives 9.0.
        result.put("target", 200.0f - target.m_21223_());
        result.put("sweep", 200.0f - bystander.m_21223_());
        ItemStack held = player.m_21205_();
        result.put("sharpnessAfter", held.getEnchantmentLevel(Enchantments.f_44977_));
        result.put("durabilityUsed", held.m_41773_());
        row.put(name, result);
    }

    /**
     * Adds a message per mismatch instead of throwing, so every weapon is still tested and all
     * failures are listed together.
     */
    private void verify(Weapon weapon) {
        String key = weapon.key();
        // Each hit must deal the equipped damage plus 3.0; with damageAfterEquip 6.0, a hit must
        // deal 9.0 within 0.001.
        double expected = ((Double) row.get("damageAfterEquip")) + 3.0;
        List<String> applicable = (List<String>) row.get("applicable");
        if (((Integer) row.get("enchantability")) <= 0) failures.add(key + ": no enchantability");
        if (!applicable.contains("unbreaking")) failures.add(key + ": unbreaking not applicable");
        if (((List<?>) row.get("tableRoll")).isEmpty()) failures.add(key + ": enchanting table rolled nothing");
        if (((Boolean) row.get("sweepAction")) != weapon.sword()) failures.add(key + ": sweep action " + row.get("sweepAction"));
        if (weapon.sword() && (!applicable.contains("sweeping") || !applicable.contains("sharpness") || !applicable.contains("looting"))) {
            failures.add(key + ": sword enchantments missing " + applicable);
        }
        if (!weapon.sword() && (!applicable.contains("efficiency") || applicable.contains("sweeping"))) {
            failures.add(key + ": tool enchantments wrong " + applicable);
        }
        if (Math.abs(((Double) row.get("attackSpeed")) - weapon.speed()) > 1.0e-6) {
            failures.add(key + ": attack speed " + row.get("attackSpeed"));
        }
        if (((Boolean) row.get("disablesShield")) != weapon.kind().equals("axe")) {
            failures.add(key + ": shield disabling " + row.get("disablesShield"));
        }
        // Swords must report false here and every other kind true.
        if (((Boolean) row.get("creativeBreaksBlocks")) == weapon.sword()) {
            failures.add(key + ": creative block breaking " + row.get("creativeBreaksBlocks"));
        }
        if (((String) row.get("rightClickLog")).endsWith("stripped_oak_log") != weapon.kind().equals("axe")) {
            failures.add(key + ": log right-click " + row.get("rightClickLog"));
        }
        if (((String) row.get("rightClickGrass")).endsWith("dirt_path") != weapon.kind().equals("shovel")) {
            failures.add(key + ": grass right-click " + row.get("rightClickGrass"));
        }
        for (String name : List.of("hit1", "hit2")) {
            Map<String, Object> hit = (Map<String, Object>) row.get(name);
            if (Math.abs(((Float) hit.get("target")) - expected) > 0.001) {
                failures.add(key + ": " + name + " dealt " + hit.get("target") + ", expected " + expected);
            }
            if (((Integer) hit.get("sharpnessAfter")) != 5) failures.add(key + ": " + name + " lost host enchantments");
            // A sword must damage the bystander and any other kind must leave it at 200.
            if (weapon.sword() != (((Float) hit.get("sweep")) > 0.0f)) {
                failures.add(key + ": " + name + " sweep damage " + hit.get("sweep"));
            }
        }
    }

    private void finish(MinecraftServer server, Throwable failure) {
        // Set before writing so no further ticks run, even if writing the file fails.
        done = true;
        try {
            Path path = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/server-1.7.10-smoke-melee.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception ignored) {
            // The log marker below still reports the result.
        }
        if (failure == null) LogUtils.getLogger().info("MFCL_MELEE_SMOKE_DONE: {}", proof);
        else LogUtils.getLogger().error("MFCL_MELEE_SMOKE_FAIL: " + proof, failure);
        // Runs on both the pass and fail paths, after the result has been logged.
        server.m_7570_(false);
    }
}
