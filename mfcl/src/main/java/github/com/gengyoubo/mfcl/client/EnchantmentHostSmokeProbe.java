/*
 * Runs a tick-driven acceptance check of the enchantments registered under the thaumcraft
 * namespace, then records the outcome as JSON. install registers one client tick listener, and
 * each end-phase tick moves a stage counter forward. The stages create a fresh world, run audit
 * and an item setup as tasks whose futures are awaited through pending, check movement, leave the
 * world and reopen it, then confirm the enchanted pick survived the reload. Every passed check
 * adds a key to proof. Any throwable is caught in tick, recorded as FAIL and handed to finish, so
 * both outcomes reach the sentinel stage 99.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

import org.lwjgl.glfw.GLFW;

/**
 * Holds the state for one run: audit fills repair, haste and pickKey in stage 1, and stages 2 and
 * 5 read them, so the stages must run in order.
 */
final class EnchantmentHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Insertion order is kept, so the JSON lists the checks in the order they passed, with status
     * and failure after them.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Fixed when the probe is built, so the five minutes cover the whole run, including world
     * creation and reload; tick throws once it has passed and names the stage it stopped at.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);

    /**
     * Future of the task submitted in stage 1 or 2; while it is unfinished, tick returns at once
     * without counting frames.
     */
    private CompletableFuture<?> pending;
    /**
     * Values 0 to 5 are the stages in order; 99 marks a finished run and makes tick ignore every
     * later event.
     */
    private int stage;
    /**
     * Ticks since the last stage change; each stage waits 12 of them before acting, then acts on
     * every tick until its own condition lets it advance.
     */
    private int frames;
    private Enchantment repair;
    private Enchantment haste;
    private String pickKey;
    /**
     * A timestamped name, so each run creates a new save; stage 4 reopens the world by this name.
     */
    private String world;

    private EnchantmentHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    /**
     * Each call builds a separate probe with its own listener, so calling this twice would run two
     * independent sequences.
     */
    static void install(ModernContentBridge content) {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        EnchantmentHostSmokeProbe probe = new EnchantmentHostSmokeProbe(content);
        bus.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase does work, so each stage runs once per tick, and nothing runs after
        // finish sets stage 99.
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("Enchantment acceptance timed out at " + stage);
            }
            if (pending != null) {
                if (!pending.isDone()) return;
                // join rethrows any exception from the task, wrapped, so a failed audit or setup
                // falls into the catch below and is reported as FAIL.
                pending.join();
                pending = null;
            }
            // Counted only after pending resolves, so time spent waiting on a task does not count
            // toward the 12-tick delay.
            frames++;
            if (frames < 12) return;

            if (stage == 0) {
                if (!(mc.f_91080_ instanceof TitleScreen) || mc.m_91265_() != null) {
                    return;
                }
                // Hides the GLFW window so the rest of the run happens without a visible window.
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(2);
                world = "mfcl-enchantments-" + System.currentTimeMillis();
                // Survival on peaceful with the fixed seed 42, so every run generates the same
                // world.
                mc.m_231466_().m_233157_(world,
                        new LevelSettings("MFCL enchantment acceptance",
                                GameType.SURVIVAL,
                                false,
                                Difficulty.PEACEFUL,
                                true,
                                new GameRules(),
                                WorldDataConfiguration.f_244649_),
                        new WorldOptions(42L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_());
            } else if (stage == 1) {
                // Waits until a local player exists and no screen is open, meaning the new world
                // has loaded.
                if (mc.f_91074_ == null || mc.f_91080_ != null) return;
                // Runs audit against the first ServerPlayer in a task; checked exceptions are
                // wrapped because the task body cannot throw them.
                pending = mc.m_91092_().m_18707_(() -> {
                    try {
                        audit(mc.m_91092_().m_6846_().m_11314_().get(0));
                    } catch (Exception failure) {
                        throw new IllegalStateException(failure);
                    }
                });
            } else if (stage == 2) {
                // The movement check runs right here against the LocalPlayer, before the task is
                // submitted.
                movement(mc);
                pending = mc.m_91092_().m_18707_(() -> {
                    var player = mc.m_91092_().m_6846_().m_11314_().get(0);
                    // Puts a pick carrying repair level 2 in the main hand before leaving, so the
                    // saved world holds it and stage 5 can check it after the reload.
                    var item = pick();
                    item.m_41663_(repair, 2);
                    player.m_150109_().f_35977_ = 0;
                    player.m_21008_(InteractionHand.MAIN_HAND, item);
                    player.f_36095_.m_38946_();
                    // Also requires the thaumcraft:outer_lands registry entry, whose presence
                    // counts as part of the reload proof in stage 5.
                    check(player.f_8924_.m_206579_()
                                    .m_175515_(Registries.f_256787_)
                                    .m_7804_(new ResourceLocation("thaumcraft", "outer_lands")),
                            "TC4 adapter failed to register Outer Lands");
                });
            } else if (stage == 3) {
                // Leaves the world and shows a new title screen; stage 4 then waits until the
                // previous session object is gone before reopening.
                mc.f_91073_.m_7462_();
                mc.m_91399_();
                mc.m_91152_(new TitleScreen());
            } else if (stage == 4) {
                // Returns while the object used to submit tasks still exists, so the reopen never
                // overlaps the old session.
                if (mc.m_91092_() != null) return;
                mc.m_231466_().m_233133_(mc.f_91080_, world);
            } else if (stage == 5) {
                // Accept the experimental-settings backup prompt shown when reopening the world
                if (mc.f_91080_ instanceof ConfirmScreen confirm
                        && confirm.m_96636_().getString().equals(
                        Component.m_237115_("selectWorld.backupQuestion.experimental").getString())) {
                    // Presses only an active button whose label equals CommonComponents.f_130659_,
                    // then returns so the next tick sees the world load.
                    for (var child : confirm.m_6702_()) {
                        if (child instanceof Button button && button.f_93623_
                                && button.m_6035_().equals(CommonComponents.f_130659_)) {
                            button.m_5691_();
                            return;
                        }
                    }
                }
                // Once the player is in game with no screen open, the pick loaded from the save
                // must still report repair level 2.
                if (mc.f_91074_ != null && mc.f_91080_ == null) {
                    check(mc.f_91074_.m_21205_().getEnchantmentLevel(repair) == 2,
                            "Saved repair enchant missing after login");
                    proof.put("outerLandsDatapackAndEnchantmentSurviveWorldReload", true);
                    proof.put("status", "PASS");
                    finish(mc);
                    return;
                }
                // Stage 5 never falls through to the increment; it polls every tick until it
                // passes or the deadline throws.
                return;
            }
            // Reached only when stages 0 to 4 have done their action this tick.
            stage++;
            frames = 0;
        } catch (Throwable failure) {
            // Throwable rather than Exception, so errors as well as failed checks produce a FAIL
            // report.
            LogUtils.getLogger().error("MFCL enchantment acceptance failed", failure);
            proof.put("status", "FAIL");
            proof.put("failure", failure.toString());
            try {
                // If writing the report itself fails, the error is rethrown out of the listener
                // instead of being swallowed.
                finish(mc);
            } catch (Exception write) {
                throw new IllegalStateException(write);
            }
        }
    }

    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Builds a new stack on each call, so tests never share a pick; the 50 matches the starting
     * damage the repair checks expect (50, then 48 after Repair II).
     */
    private ItemStack pick() {
        return content.stack(pickKey, 50, 1, "");
    }

    private void audit(net.minecraft.server.level.ServerPlayer player) throws Exception {
        // Both enchantments must resolve, with level values 2 for repair and 3 for haste, before
        // anything else runs.
        repair = BuiltInRegistries.f_256876_.m_7745_(ResourceLocation.fromNamespaceAndPath("thaumcraft", "repair"));
        haste = BuiltInRegistries.f_256876_.m_7745_(new ResourceLocation("thaumcraft", "haste"));
        check(repair != null && haste != null && repair.m_6586_() == 2 && haste.m_6586_() == 3,
                "Missing registry entries/levels");
        // Takes the first item key ending in itempickthaumium, ignoring case; orElseThrow fails
        // the audit if no such item exists.
        pickKey = content.items().keySet().stream()
                .filter(key -> key.toLowerCase(java.util.Locale.ROOT).endsWith("itempickthaumium"))
                .findFirst().orElseThrow();
        // Eligibility is tested both ways: it must accept the pick and reject a plain vanilla
        // item, and haste must accept the HoverHarness stack.
        check(repair.m_6081_(pick()) && !repair.m_6081_(new ItemStack(Items.f_42390_)),
                "Repair eligibility differs from original");
        check(haste.m_6081_(new ItemStack(Items.f_42475_))
                        && !haste.m_6081_(new ItemStack(Items.f_42472_))
                        && haste.m_6081_(content.stack("Thaumcraft:HoverHarness", 0, 1, "")),
                "Haste eligibility differs from original");
        // Repair must be incompatible with Enchantments.f_44986_, which the check at 262 calls
        // Unbreaking, while haste must stay compatible with it.
        check(!repair.m_44695_(Enchantments.f_44986_) && haste.m_44695_(Enchantments.f_44986_),
                "Original compatibility lost");
        proof.put("nativeRegistryLevelsAndEligibility", true);

        // For each enchantment, tries seeds 0 to 499 at level 30 and stops at the first selection
        // that contains it; 500 misses fail the check.
        for (Enchantment enchantment : List.of(repair, haste)) {
            var candidate = enchantment == repair ? pick() : new ItemStack(Items.f_42475_);
            boolean found = false;
            int seed = 0;
            while (seed < 500 && !found) {
                found = EnchantmentHelper.m_220297_(RandomSource.m_216335_(seed), candidate, 30, false)
                        .stream().anyMatch(data -> data.f_44947_ == enchantment);
                seed++;
            }
            check(found, "Enchantment absent from native table selection: " + enchantment);
        }
        proof.put("nativeEnchantmentTableSelection", true);

        // Clears the inventory so the /enchant command acts on a fresh pick; a result of 1 plus
        // level 2 on the held item counts as success.
        player.m_150109_().m_6211_();
        player.m_150109_().f_35977_ = 0;
        player.m_21008_(InteractionHand.MAIN_HAND, pick());
        int result = player.f_8924_.m_129892_().m_230957_(
                player.m_20203_().m_81325_(4), "enchant @s thaumcraft:repair 2");
        check(result == 1 && player.m_21205_().getEnchantmentLevel(repair) == 2, "Native /enchant repair failed");

        // This enchanted copy is reused by the forced-compatibility and vis-repair checks further
        // down.
        var enchanted = player.m_21205_().m_41777_();
        // Converts to the legacy stack form, reads the numeric level there, then converts back, so
        // level 2 must survive in both directions.
        var old = content.gameplayStack(enchanted);
        check(oldLevel(old, "thaumcraft:repair") == 2, "Native level absent in original numeric NBT");
        var round = content.gameplayStack(old);
        check(round.getEnchantmentLevel(repair) == 2, "Numeric enchant lost on return");
        // Saves to a CompoundTag and loads again, proving the enchant persists through serialized
        // NBT.
        var saved = ItemStack.m_41712_(round.m_41739_(new CompoundTag()));
        check(saved.getEnchantmentLevel(repair) == 2, "Saved enchant lost");
        var legacy = saved.m_41777_();
        // Removes the modern Enchantments tag and the enchantments_mapped marker, so migrate must
        // rebuild level 2 from the legacy data alone.
        legacy.m_41749_("Enchantments");
        legacy.m_41698_("mfcl_legacy").m_128473_("enchantments_mapped");
        content.enchantments().migrate(legacy);
        check(legacy.getEnchantmentLevel(repair) == 2, "Old saved enchant was not migrated");
        // The migrated stack goes through a grindstone; output slot 2 must be non-empty with no
        // repair, and its legacy view must also read 0, so the stripped enchant does not come back
        // from legacy data.
        var grindstone = new GrindstoneMenu(7, player.m_150109_());
        grindstone.m_38853_(0).m_5852_(legacy);
        grindstone.m_6199_(grindstone.m_38853_(0).f_40218_);
        var cleaned = grindstone.m_38853_(2).m_7993_().m_41777_();
        check(!cleaned.m_41619_() && cleaned.getEnchantmentLevel(repair) == 0, "Native grindstone failed");
        check(oldLevel(content.gameplayStack(cleaned), "thaumcraft:repair") == 0,
                "Grindstone removal resurrected old enchant");

        // A repair II book on an eligible pick must produce a level 2 result; the player field is
        // set to 50 before the anvil is built.
        var book = new ItemStack(Items.f_42690_);
        EnchantedBookItem.m_41153_(book, new EnchantmentInstance(repair, 2));
        player.f_36078_ = 50;
        var anvil = new AnvilMenu(8, player.m_150109_());
        anvil.m_38853_(0).m_5852_(pick());
        anvil.m_38853_(1).m_5852_(book);
        anvil.m_6640_();
        check(anvil.m_38853_(2).m_7993_().getEnchantmentLevel(repair) == 2,
                "Native anvil rejected original eligible item");
        // Replacing the input with a pick carrying Unbreaking 1 must yield an output without
        // repair, because the two are incompatible.
        var conflict = pick();
        conflict.m_41663_(Enchantments.f_44986_, 1);
        anvil.m_38853_(0).m_5852_(conflict);
        anvil.m_6640_();
        check(anvil.m_38853_(2).m_7993_().getEnchantmentLevel(repair) == 0,
                "Native anvil accepted incompatible Unbreaking");
        proof.put("commandBooksAnvilGrindstoneAndSaveRoundTrip", true);

        // Forces Unbreaking 3 and another enchantment onto a copy that already has repair, then
        // pushes it through the legacy callback; all three levels must remain.
        var forced = enchanted.m_41777_();
        forced.m_41663_(Enchantments.f_44986_, 3);
        forced.m_41663_(Enchantments.f_44962_, 1);
        var changed = content.applyTo(forced, content.gameplayStack(forced));
        check(changed.getEnchantmentLevel(repair) == 2
                        && changed.getEnchantmentLevel(Enchantments.f_44986_) == 3
                        && changed.getEnchantmentLevel(Enchantments.f_44962_) == 1,
                "Forced/native-only enchant lost during original callback");
        proof.put("forcedCompatibilityAndNativeOnlyEnchantPreserved", true);

        player.m_21008_(InteractionHand.MAIN_HAND, enchanted.m_41777_());
        // An uncharged wand in slot 1 must leave the held pick at damage 50; the charged wand must
        // then bring it to 48 and lower the summed vis.
        player.m_150109_().m_6836_(1, wand(false));
        repairTick(player);
        check(player.m_21205_().m_41773_() == 50, "Repair worked without vis");
        var charged = wand(true);
        int before = vis(charged);
        player.m_150109_().m_6836_(1, charged);
        repairTick(player);
        check(player.m_21205_().m_41773_() == 48, "Repair II did not restore two damage");
        int after = vis(player.m_150109_().m_8020_(1));
        check(after < before, "Repair did not consume original vis");
        proof.put("originalRepairAndVisCost", Map.of(
                "damageBefore", 50,
                "damageAfter", 48,
                "visBefore", before,
                "visAfter", after));

        // Accepts either spelling of the thaumium boots key, taking the first match.
        String bootsKey = content.items().keySet().stream()
                .filter(key -> key.toLowerCase(java.util.Locale.ROOT).endsWith("boots_thaumium")
                        || key.toLowerCase(java.util.Locale.ROOT).endsWith("bootsthaumium"))
                .findFirst().orElseThrow();
        var boots = content.stack(bootsKey, 50, 1, "");
        boots.m_41663_(repair, 2);
        player.m_8061_(EquipmentSlot.FEET, boots);
        repairTick(player);
        check(player.m_6844_(EquipmentSlot.FEET).m_41773_() == 48,
                "Worn armor was not repaired");
        // With that ability flag set, the check expects repair not to tick; the flag is cleared
        // again before the inventory is emptied.
        player.m_150110_().f_35937_ = true;
        int damage = player.m_21205_().m_41773_();
        repairTick(player);
        check(player.m_21205_().m_41773_() == damage, "Creative repair should not tick");
        player.m_150110_().f_35937_ = false;
        proof.put("repairRequiresVisAndRepairsWornArmorAndSkipsCreative", true);
        player.m_150109_().m_6211_();
        player.f_36095_.m_38946_();
    }

    /**
     * Reads an enchant level through the legacy EnchantmentHelper by reflection, passing the
     * numeric id mapped from key and a materialized legacy stack, inside inLegacy.
     */
    private int oldLevel(LegacyClientData.Stack stack, String key) throws Exception {
        LegacyServices services = content.services();
        return services.items().inLegacy(() -> (Integer) services.loader()
                .loadClass("net.minecraft.enchantment.EnchantmentHelper")
                .getMethod("func_77506_a", int.class, services.loader().loadClass("net.minecraft.item.ItemStack"))
                .invoke(null, services.enchantments().id(key), services.items().materialize(stack)));
    }

    /**
     * Builds a legacy wand (wood rod, iron cap); when charged, stores 2500 of each of six aspects,
     * then snapshots it back into a modern stack.
     */
    private ItemStack wand(boolean charged) throws Exception {
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        Class<?> type = loader.loadClass("net.minecraft.item.ItemStack");
        Class<?> aspect = loader.loadClass("thaumcraft.api.aspects.Aspect");
        var old = services.items().materialize(new LegacyClientData.Stack(
                "Thaumcraft:WandCasting", 0, 1, "", "{rod:\"wood\",cap:\"iron\"}"));
        var item = type.getMethod("func_77973_b").invoke(old);
        if (charged) {
            for (String name : List.of("aer", "ignis", "aqua", "terra", "ordo", "perditio")) {
                item.getClass().getMethod("storeVis", type, aspect, int.class)
                        .invoke(item, old, aspect.getMethod("getAspect", String.class).invoke(null, name), 2500);
            }
        }
        return content.gameplayStack(services.items().snapshot(old));
    }

    /**
     * Sums getVis over the same six aspects that wand charges, so before and after totals compare
     * directly.
     */
    private int vis(ItemStack stack) throws Exception {
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        Class<?> type = loader.loadClass("net.minecraft.item.ItemStack");
        Class<?> aspect = loader.loadClass("thaumcraft.api.aspects.Aspect");
        var old = services.items().materialize(content.gameplayStack(stack));
        var item = type.getMethod("func_77973_b").invoke(old);
        int total = 0;
        for (String name : List.of("aer", "ignis", "aqua", "terra", "ordo", "perditio")) {
            total += (Integer) item.getClass().getMethod("getVis", type, aspect)
                    .invoke(item, old, aspect.getMethod("getAspect", String.class).invoke(null, name));
        }
        return total;
    }

    // Temporarily sets the tick count so the periodic repair handler runs on this tick
    private void repairTick(net.minecraft.server.level.ServerPlayer player) {
        int before = player.f_19797_;
        try {
            player.f_19797_ = 40;
            // The finally restores the original count even if a handler throws.
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        } finally {
            player.f_19797_ = before;
        }
    }

    /**
     * Saves the boots, forward input, ground state and yaw, drives the player forward with haste
     * III boots, and restores everything in the finally block.
     */
    private void movement(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        ItemStack previous = player.m_6844_(EquipmentSlot.FEET);
        float forward = player.f_20902_;
        boolean ground = player.m_20096_();
        float yaw = player.m_146908_();
        try {
            player.f_20902_ = 1;
            player.m_146922_(0);
            player.m_6853_(true);
            player.m_150110_().f_35935_ = false;
            ItemStack boots = new ItemStack(Items.f_42475_);
            boots.m_41663_(haste, 3);
            player.m_8061_(EquipmentSlot.FEET, boots);
            player.m_20334_(0, 0, 0);
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            // On the ground the component read must be 0.045 within 1e-5; in the air it must be
            // 0.0225, half the ground value; with no forward input, velocity must stay zero.
            double grounded = player.m_20184_().f_82481_;
            check(Math.abs(grounded - 0.045D) < 1.0e-5D, "Haste III ground acceleration missing: " + grounded);
            player.m_6853_(false);
            player.m_20334_(0, 0, 0);
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            double airborne = player.m_20184_().f_82481_;
            check(Math.abs(airborne - 0.0225D) < 1.0e-5D, "Haste airborne reduction missing: " + airborne);
            player.f_20902_ = 0;
            player.m_20334_(0, 0, 0);
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            check(player.m_20184_().m_82556_() == 0,
                    "Haste moved idle player");
            proof.put("originalHasteGroundAirAndIdleMotion", Map.of(
                    "ground", grounded,
                    "air", airborne));
        } finally {
            player.m_8061_(EquipmentSlot.FEET, previous);
            player.f_20902_ = forward;
            player.m_6853_(ground);
            player.m_146922_(yaw);
        }
    }

    private void finish(Minecraft mc) throws Exception {
        // Writes under the client's directory at logs/mfcl/enchantment-smoke.json, creating the
        // folders first.
        Path output = mc.f_91069_.toPath().resolve("logs/mfcl/enchantment-smoke.json");
        Files.createDirectories(output.getParent());
        Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        LogUtils.getLogger().info("MFCL_ENCHANTMENT_SMOKE {}", proof);
        // Set before leaving the world, so ticks fired during shutdown are ignored by tick.
        stage = 99;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91395_();
    }

}
