/*
 * Runs an in-game acceptance test of the legacy potion bridge, driven one step at a time from
 * client tick events. The test creates a world, checks the potions on the server side, and checks
 * effects, icons and screen filters on the client. It then leaves the world, reloads it and
 * rechecks what was saved before writing a JSON proof. `stage` says which step runs next, and
 * `frames` makes each new stage wait at least 12 ticks. `pending` holds server-thread work, and
 * the next stage waits until that work has finished. `proof` collects the results in insertion
 * order, and `finish` writes them out whether the run passes or fails.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyPotions;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.LegacyRegistryIds;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.IEventBus;

import org.lwjgl.glfw.GLFW;

final class PotionHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Insertion-ordered so the JSON lists results in the order the checks ran; `finish` serializes
     * it.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Fixed when the probe is built. Every later tick compares against it, so the whole run must
     * finish within five minutes of `install`.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);

    /**
     * Server-thread work queued by `server`. While it is unfinished, `tick` does nothing, so the
     * next stage only sees its effects once it has completed.
     */
    private CompletableFuture<?> pending;
    private int stage;
    private int frames;
    /**
     * The player's `f_19797_` value, recorded at the end of `audit` when warpward is applied for
     * 1200.
     */
    private int started;
    /**
     * Warpward duration read in stage 3. Stage 6 requires the value after reload to be no larger.
     */
    private int remaining;
    private String world;

    private PotionHostSmokeProbe(ModernContentBridge content) { this.content = content; }

    /**
     * The listener lambda holds the only reference to the probe, so all test state lives as long
     * as the event bus registration.
     */
    static void install(ModernContentBridge content) {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        PotionHostSmokeProbe probe = new PotionHostSmokeProbe(content);
        bus.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    /**
     * Every failed check throws, so control jumps to the catch in `tick`, which records the stage
     * and message.
     */
    private void check(boolean value, String message) { if (!value) throw new IllegalStateException(message); }

    private MobEffect effect(String name) {
        // Throws a NullPointerException carrying the short name if the bridge has no effect for
        // `thaumcraft:<name>`.
        return Objects.requireNonNull(content.potions().effect("thaumcraft:" + name), name);
    }

    /**
     * Runs `work` through `m_18707_` with the first entry of the `m_11314_()` player list and
     * stores the future in `pending`. Checked exceptions are wrapped so they surface when `tick`
     * joins the future.
     */
    private void server(Minecraft mc, Work work) {
        pending = mc.m_91092_().m_18707_(() -> {
            try { work.run(mc.m_91092_().m_6846_().m_11314_().get(0)); }
            catch (Exception exception) { throw new IllegalStateException(exception); }
        });
    }

    private void tick(TickEvent.ClientTickEvent event) {
        // Stage 99 is set by `finish`, so once the proof is written all later ticks are ignored.
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (System.nanoTime() > deadline) throw new IllegalStateException("Potion acceptance timed out at " + stage);
            if (pending != null) {
                if (!pending.isDone()) return;
                // `join` rethrows any failure from the server work, which lands in the catch below
                // and fails the run at the current stage.
                pending.join();
                pending = null;
            }
            // `frames` is reset only when a stage advances. Ticks spent waiting inside a stage
            // therefore count toward the 12 needed by the next try.
            if (++frames < 12) return;

            if (stage == 0) {
                // Starts only once the title screen is showing and `m_91265_()` is null.
                if (!(mc.f_91080_ instanceof TitleScreen) || mc.m_91265_() != null) return;
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(2);
                // The timestamp suffix gives each run a fresh world name. Stage 5 reopens the
                // world by this name.
                world = "mfcl-potions-" + System.currentTimeMillis();
                mc.m_231466_().m_233157_(world, new LevelSettings("MFCL potion acceptance",
                        GameType.SURVIVAL, false, Difficulty.NORMAL, true, new GameRules(),
                        WorldDataConfiguration.f_244649_), new WorldOptions(42L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_()
                                .m_247748_());
            } else if (stage == 1) {
                // Waits until a player exists and no screen is open before queuing `audit`.
                // `stage++` below runs right away, but stage 2 only runs after `pending`
                // completes.
                if (mc.f_91074_ == null || mc.f_91080_ != null) return;
                server(mc, this::audit);
            } else if (stage == 2) {
                check(mc.f_91074_.m_21023_(effect("warpward")) && mc.f_91074_.m_21023_(effect("visexhaust")),
                        "Native custom effects did not sync to the client");
                for (String name : List.of("warpward", "visexhaust", "blurredvision")) {
                    MobEffect type = effect(name);
                    TextureAtlasSprite sprite = mc.m_91306_().m_118732_(type);
                    // A sprite resolving to `missingno` means no icon was registered for the
                    // effect.
                    check(!sprite.m_245424_().m_246162_().m_135815_().equals("missingno"),
                            "Missing native potion sprite: " + name);
                    // If the display name equals the raw key from `m_19481_()`, no translation was
                    // found.
                    check(!type.m_19482_().getString().equals(type.m_19481_()),
                            "Missing potion translation: " + name);
                    // The sprite check does not show that the icon has visible pixels,
                    // so inspect the source image itself.
                    ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(type);
                    ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                            id.m_135827_(), "textures/mob_effect/" + id.m_135815_() + ".png");
                    try (InputStream input = mc.m_91098_().m_215595_(texture)) {
                        BufferedImage icon = ImageIO.read(input);
                        boolean visible = false;
                        for (int y = 0; y < icon.getHeight() && !visible; y++) {
                            for (int x = 0; x < icon.getWidth(); x++) {
                                // `>>> 24` takes the alpha byte of the ARGB pixel. One non-zero
                                // alpha is enough to mark the icon visible, and the outer loop's
                                // `!visible` test then stops the scan.
                                if ((icon.getRGB(x, y) >>> 24) != 0) { visible = true; break; }
                            }
                        }
                        check(visible, "Native potion sprite is an empty atlas crop: " + name);
                    }
                }
                proof.put("nativeClientEffectsNamesAndIcons", true);
                if (!Boolean.getBoolean("mfcl.test.potionReflectionOnly")) new ThaumcraftPotionHostAcceptance(
                        content, proof).verifyClient();
                // These three, plus blurredvision applied in `audit`, are the four effects stage 3
                // expects among the active screen filters. They last 200 ticks, which leaves room
                // for the next stage to see them.
                for (String name : List.of("deathgaze", "unhunger", "sunscorned"))
                    mc.f_91074_.m_7292_(new MobEffectInstance(effect(name), 200, 0));
                // Opening the inventory makes the next frames render with these effects active
                // before stage 3 inspects them.
                mc.m_91152_(new InventoryScreen(mc.f_91074_));
            } else if (stage == 3) {
                check(LegacyPotionPostEffects.activeEffects().containsAll(List.of(
                        "thaumcraft:deathgaze", "thaumcraft:blurredvision",
                        "thaumcraft:unhunger", "thaumcraft:sunscorned")),
                        "Original potion screen filters did not all compile/render");
                proof.put("fourOriginalScreenFiltersRendered", true);
                Path image = mc.f_91069_.toPath().resolve("screenshots/potion-inventory.png");
                Files.createDirectories(image.getParent());
                try (NativeImage screenshot = Screenshot.m_92279_(mc.m_91385_())) { screenshot.m_85066_(image); }
                // Closes the inventory before the server work so stage 4 starts with no screen
                // open.
                mc.f_91080_.m_7379_();
                server(mc, player -> {
                    remaining = player.m_21124_(effect("warpward")).m_19557_();
                    // Duration must drop by exactly one per player tick since `started`. For
                    // example, if `f_19797_` has grown by 300, remaining must be 900; a double
                    // tick would give 600.
                    check(remaining == 1200 - (player.f_19797_ - started),
                            "Custom effect duration advanced more than once per native tick");
                    // infvisexhaust was given a duration of 1 in `audit`, so by now it must have
                    // expired and stayed gone.
                    check(!player.m_21023_(effect("infvisexhaust")),
                            "Expired custom effect was resurrected by a legacy actor");
                    proof.put("nativeDurationAndExpiry", true);
                });
            } else if (stage == 4) {
                mc.f_91073_.m_7462_();
                mc.m_91399_();
                mc.m_91152_(new TitleScreen());
            } else if (stage == 5) {
                // Waits until `m_91092_()` is null, that is, until the previous session has fully
                // shut down, before reopening the saved world.
                if (mc.m_91092_() != null) return;
                mc.m_231466_().m_233133_(mc.f_91080_, world);
            } else if (stage == 6) {
                // If a confirmation screen appears on load, the stage presses its active button
                // whose message equals `CommonComponents.f_130659_` and returns without advancing.
                // The next tick then continues waiting for the player.
                if (mc.f_91080_ instanceof ConfirmScreen confirm) {
                    for (GuiEventListener child : confirm.m_6702_()) {
                        if (child instanceof Button button && button.f_93623_
                                && button.m_6035_().equals(CommonComponents.f_130659_)) {
                            button.m_5691_();
                            return;
                        }
                    }
                }
                if (mc.f_91074_ == null || mc.f_91080_ != null) return;
                server(mc, player -> {
                    // Remaining duration may have dropped during reload but must never exceed the
                    // value saved in stage 3.
                    check(player.m_21023_(effect("warpward"))
                            && player.m_21124_(effect("warpward")).m_19557_() <= remaining,
                            "Native potion identity/duration did not survive world reload");
                    // visexhaust was added in `audit` with its curative list cleared, so after
                    // reload the list must still be empty and milk must not remove it.
                    check(player.m_21124_(effect("visexhaust")).getCurativeItems().isEmpty(),
                            "Original no-milk cure restriction did not survive reload");
                    player.curePotionEffects(new ItemStack(Items.f_42455_));
                    check(player.m_21023_(effect("visexhaust")),
                            "Milk removed an originally incurable potion");
                    player.m_21195_(effect("visexhaust"));
                    // After native removal, the legacy query `func_82165_m` on the old actor must
                    // report the effect absent.
                    content.players().callback(player, actor -> check(!(Boolean) actor.getClass()
                            .getMethod("func_82165_m", int.class)
                            .invoke(actor, content.services().potions().id("thaumcraft:visexhaust")),
                            "Native removal was not reflected in the old actor"));
                    proof.put("saveReloadCurativesAndNativeRemoval", true);
                    if (!Boolean.getBoolean("mfcl.test.potionReflectionOnly"))
                        new ThaumcraftPotionHostAcceptance(content, proof).verifyReload(player);
                });
            } else if (stage == 7) {
                proof.put("status", "PASS");
                finish(mc);
                return;
            }
            // Reached only when a stage's branch falls through. A stage that returned early runs
            // again on a later tick.
            stage++;
            frames = 0;
        } catch (Throwable failure) {
            proof.put("status", "FAIL");
            proof.put("stage", stage);
            proof.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL potion acceptance failed", failure);
            // If writing the failure proof itself fails, that error is rethrown from the tick
            // handler.
            try { finish(mc); } catch (Exception write) { throw new IllegalStateException(write); }
        }
    }

    /**
     * Runs on the server thread. It exercises each legacy potion behaviour against native entities
     * and records one proof key per passing check. At the end it applies the effects that the
     * client stages and the reload stage later verify.
     */
    private void audit(ServerPlayer player) throws Exception {
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        Class<?> oldEffect = loader.loadClass("net.minecraft.potion.PotionEffect");
        services.items().inLegacy(() -> {
            Class<?> legacyPotion = loader.loadClass("net.minecraft.potion.Potion");
            Field field = legacyPotion.getField("field_76425_a");
            check(legacyPotion.getClassLoader() == loader && !Modifier.isFinal(field.getModifiers()),
                    "Legacy registry is final or owned by the wrong loader");
            // Swaps in an array one slot longer and checks that the field holds it with every
            // original entry in place. The `finally` restores the original array even when the
            // check throws, so the legacy registry is left unchanged.
            Object[] original = (Object[]) field.get(null);
            if (Boolean.getBoolean("mfcl.test.potionExpansion")) {
                // Only checked when the `mfcl.test.potionExpansion` system property is set.
                check(original.length == 120, "TC4 postInit did not expand the 112-entry test registry");
                proof.put("thaumcraftPostInitExpandedRegistry", true);
            }
            Object[] replacement = (Object[]) Array.newInstance(legacyPotion, original.length + 1);
            System.arraycopy(original, 0, replacement, 0, original.length);
            try {
                field.set(null, replacement);
                check(field.get(null) == replacement && Arrays.equals(original,
                        Arrays.copyOf(replacement, original.length)), "Reflective potion array replacement lost entries");
            } finally { field.set(null, original); }
            proof.put("legacyPotionRegistryReflectiveReplacement", true);
            return null;
        });
        check(services.potions().entries().stream().filter(candidate -> candidate.key().startsWith("thaumcraft:")).count() == 9,
                "Expected the nine potions actually present in TC4 4.2.3.5");
        // Each legacy entry's key, mapped into a native registry id, must resolve to the same
        // effect object the bridge returns for the entry's numeric id.
        for (LegacyPotions.Entry entry : services.potions().entries()) {
            check(BuiltInRegistries.f_256974_.m_7745_(LegacyRegistryIds.id(entry.key()))
                            == content.potions().effect(entry.id()),
                    "Native effect mapping mismatch: " + entry.key());
        }
        proof.put("registeredOriginalEffects", services.potions().entries());

        ServerLevel level = player.m_284548_();
        // These two calls run first so the following add, query and remove checks start from a
        // player state the test has set itself.
        player.m_21219_();
        player.m_150109_().m_6211_();
        int taint = services.potions().id("thaumcraft:fluxtaint");
        content.players().callback(player, actor -> {
            // Legacy effect built from the taint id, a duration of 80 and 1 as the third argument.
            // The native check below requires that 1 to appear as `m_19564_()`.
            Object effect = oldEffect.getConstructor(int.class, int.class, int.class, boolean.class)
                    .newInstance(taint, 80, 1, true);
            actor.getClass().getMethod("func_70690_d", oldEffect).invoke(actor, effect);
            check((Boolean) actor.getClass().getMethod("func_82165_m", int.class)
                    .invoke(actor, taint), "Old add/query disagreed within one callback");
        });
        check(player.m_21023_(effect("fluxtaint"))
                && player.m_21124_(effect("fluxtaint")).m_19564_() == 1,
                "Original addPotionEffect missed the native player");
        content.players().callback(player, actor ->
                actor.getClass().getMethod("func_82170_o", int.class).invoke(actor, taint));
        check(!player.m_21023_(effect("fluxtaint")), "Original removePotionEffect missed the native player");
        proof.put("originalPlayerAddReadAndRemove", true);

        Pig pig = EntityType.f_20510_.m_20615_(level);
        // The pig is placed 2 units from the player along the first coordinate; the death-gaze
        // check below needs it in the player's view.
        pig.m_6027_(player.m_20185_() + 2.0, player.m_20186_(), player.m_20189_());
        level.m_7967_(pig);
        float hp = pig.m_21223_();
        // Calls the taint effect's per-tick hook directly with argument 0. Health must drop below
        // the value read just before.
        effect("fluxtaint").m_6742_(pig, 0);
        check(pig.m_21223_() < hp, "Original taint damage did not reach a native mob");
        proof.put("originalTaintDamagesNativeMob", true);

        player.m_7292_(new MobEffectInstance(effect("deathgaze"), 80, 0));
        // These two calls set the player's rotation so that the pig counts as in view when
        // `checkDeathGaze` runs.
        player.m_146922_(-90.0F);
        player.m_146926_(15.0F);
        content.players().callback(player, actor -> loader.loadClass("thaumcraft.common.lib.WarpEvents")
                .getMethod("checkDeathGaze", loader.loadClass("net.minecraft.entity.player.EntityPlayer"))
                .invoke(null, actor));
        check(pig.m_21023_(MobEffects.f_19615_), "Original death gaze did not wither a native mob in view");
        player.m_21195_(effect("deathgaze"));
        proof.put("originalDeathGazeWithersNativeMob", true);

        Pig other = EntityType.f_20510_.m_20615_(level);
        other.m_6027_(pig.m_20185_() + 1.0, pig.m_20186_(), pig.m_20189_());
        level.m_7967_(other);
        // The source pig gets level 1. The check below expects the neighbour 1 unit away to
        // receive level 0 and the source to keep level 1.
        pig.m_7292_(new MobEffectInstance(effect("infvisexhaust"), 600, 1));
        effect("infvisexhaust").m_6742_(pig, 1);
        check(other.m_21023_(effect("infvisexhaust"))
                        && other.m_21124_(effect("infvisexhaust")).m_19564_() == 0,
                "Original infectious potion did not spread to nearby native entities");
        check(pig.m_21124_(effect("infvisexhaust")).m_19564_() == 1,
                "Infection treated its source as an unaffected mirror");
        proof.put("originalInfectionAndMirrorQueries", true);
        // Both pigs and the player's effects are cleared so the hunger and healing checks below
        // start without them.
        pig.m_146870_();
        other.m_146870_();
        player.m_21219_();

        float exhaustion = player.m_36324_().m_150380_();
        effect("unhunger").m_6742_(player, 1);
        // The hook with argument 1 must add exactly 0.05 exhaustion. The 0.0001 tolerance absorbs
        // float rounding, and a second application would show up as 0.10.
        check(Math.abs(player.m_36324_().m_150380_() - exhaustion - 0.05F) < 0.0001F,
                "Original unnatural hunger did not add native exhaustion exactly once");
        proof.put("originalUnnaturalHungerExhaustion", true);

        player.m_7292_(new MobEffectInstance(effect("unhunger"), 1200, 2));
        MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(player,
                new ItemStack(Items.f_42583_), 0, ItemStack.f_41583_));
        MobEffectInstance hunger = player.m_21124_(effect("unhunger"));
        // The food-finish event must step the effect from level 2 and 1200 ticks down to level 1
        // and 600 ticks.
        check(hunger != null && hunger.m_19564_() == 1 && hunger.m_19557_() == 600,
                "Original rotten-flesh cure did not lower hunger strength/duration");
        player.m_21195_(effect("unhunger"));
        proof.put("originalUnnaturalHungerFoodCure", true);

        level.m_8615_(18000L);
        player.m_21153_(10.0F);
        content.players().callback(player, actor -> {
            Object oldWorld = services.worlds().bound(level);
            Random random = (Random) loader.loadClass("net.minecraft.world.World")
                    .getField("field_73012_v").get(oldWorld);
            // Seeding the legacy world's Random makes the Sun Scorned tick deterministic. The
            // check below only requires health to rise above the 10 set just before.
            random.setSeed(0L);
            services.potions().tick(services.potions().entries().stream()
                    .filter(value -> value.key().equals("thaumcraft:sunscorned")).findFirst().orElseThrow(),
                    actor, 0);
        });
        check(player.m_21223_() > 10.0F, "Original Sun Scorned dark-area healing did not reach the native player");
        proof.put("originalSunScornedHealing", true);

        BlockPos feet = player.m_20183_();
        level.m_7471_(feet, false);
        content.players().callback(player, actor -> {
            Object oldWorld = services.worlds().bound(level);
            Random random = (Random) loader.loadClass("net.minecraft.world.World")
                    .getField("field_73012_v").get(oldWorld);
            long seed = 0;
            while (new Random(seed).nextInt(15) != 0) seed++;
            random.setSeed(seed);
            services.potions().tick(services.potions().entries().stream()
                    .filter(value -> value.key().equals("thaumcraft:thaumarhia")).findFirst().orElseThrow(),
                    actor, 0);
        });
        check(content.legacyBlock(level.m_8055_(feet)).legacyKey().equals("Thaumcraft:blockFluxGoo"),
                "Original Thaumarhia did not place flux goo in the native world");
        // Calls `m_7471_` on the player's feet again, as before the tick, so the position ends as
        // it started.
        level.m_7471_(feet, false);
        proof.put("originalThaumarhiaPlacesGoo", true);

        ItemStack potion = content.gameplayStack(new LegacyClientData.Stack(
                "minecraft:potion", 0, 1, "",
                "{CustomPotionEffects:[{Id:" + taint + "b,Duration:120,Amplifier:1b}]}"));
        check(PotionUtils.m_43547_(potion).stream().anyMatch(effect ->
                effect.m_19544_() == effect("fluxtaint")),
                "Old custom potion item kept the wrong numeric effect ID");
        check(content.gameplayStack(potion).tag().contains("Id:" + taint + "b"),
                "Potion item did not round-trip to the original ID");
        proof.put("customPotionItemIdRoundTrip", true);
        if (!Boolean.getBoolean("mfcl.test.potionReflectionOnly")) new ThaumcraftPotionHostAcceptance(
                content, proof).run(player);

        content.players().callback(player, actor -> {
            Object effect = oldEffect.getConstructor(int.class, int.class, int.class, boolean.class)
                    .newInstance(services.potions().id("thaumcraft:visexhaust"), 1200, 0, false);
            ((List<?>) oldEffect.getMethod("getCurativeItems").invoke(effect)).clear();
            // Applied through the old actor after its curative list was emptied, so stage 6 can
            // check that the no-milk rule survives a save and reload.
            actor.getClass().getMethod("func_70690_d", oldEffect).invoke(actor, effect);
        });
        player.m_7292_(new MobEffectInstance(effect("warpward"), 1200, 0));
        player.m_7292_(new MobEffectInstance(effect("blurredvision"), 600, 0));
        // Lasts only 1 tick, so stage 3 can check that it expired and was not brought back.
        player.m_7292_(new MobEffectInstance(effect("infvisexhaust"), 1, 0));
        // Read together with warpward's 1200 duration in stage 3.
        started = player.f_19797_;
    }

    private void finish(Minecraft mc) throws Exception {
        // The output file name depends on the `mfcl.test.potionReflectionOnly` system property.
        Path path = mc.f_91069_.toPath().resolve(Boolean.getBoolean("mfcl.test.potionReflectionOnly")
                ? "logs/mfcl/potion-reflection-smoke.json" : "logs/mfcl/potion-smoke.json");
        Files.createDirectories(path.getParent());
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        LogUtils.getLogger().info("MFCL_POTION_SMOKE: {}", proof);
        // Set before leaving the world, so ticks fired during shutdown return at once instead of
        // running another stage.
        stage = 99;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91395_();
    }

    @FunctionalInterface
    private interface Work { void run(ServerPlayer player) throws Exception; }
}
