/*
 * Runs a scripted client check as a state machine on the client tick: it creates a fresh world
 * from the title screen, then on the integrated server arms a wand with the legacy fire focus,
 * spawns a pig, starts the held use, samples hosted entities and the pig for 81 ticks, and
 * verifies the outcome. Server work is posted through server() and its future is kept in pending,
 * so each stage only advances once the previous task has completed. Results build up in report,
 * which finish writes as JSON on pass or failure before setting stage 99 so later ticks do
 * nothing.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.LegacyHostedEntity;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

import org.lwjgl.glfw.GLFW;

/** Fires the original fire focus from a wand at a host pig and checks that its embers are hosted, rendered and hurt the pig. */
final class FireFocusHostProbe {
    private final ModernContentBridge content;
    /**
     * Insertion order is kept, so the JSON keys appear in the order they were recorded.
     */
    private final Map<String, Object> report = new LinkedHashMap<>();
    /**
     * The stage values are: 0 waits for the title screen, 1 waits for the world to load, 2 and 4
     * wait for posted server tasks, 3 samples, and 99 is done; frames counts ticks within stages 1
     * and 3.
     */
    private int stage, frames;
    /**
     * serverHosted and clientHosted keep the peak count seen, while clientRestored adds one per
     * restored entity per tick, so two embers seen over ten ticks give 20.
     */
    private int serverHosted, clientHosted, clientRestored, primitives;
    private UUID pig;
    private float pigHealth;
    /**
     * This flag stays true once any server sample reports m_6060_ as true.
     */
    private boolean sawBurning;
    /**
     * Each entry is the pig's health, with an "F" suffix when it is burning (for example "10.0F"),
     * or "gone" when the lookup yields no living entity.
     */
    private final List<String> pigSamples = new ArrayList<>();
    private CompletableFuture<?> pending;
    /**
     * The deadline is fixed at construction, four minutes after install; once it passes, the next
     * tick throws and produces a FAIL report.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(4);

    private FireFocusHostProbe(ModernContentBridge content) { this.content = content; }

    /**
     * The listener is never removed; after finish the stage-99 guard keeps it inert.
     */
    static void install(ModernContentBridge content) {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        FireFocusHostProbe probe = new FireFocusHostProbe(content);
        bus.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (System.nanoTime() > deadline) throw new IllegalStateException("Fire focus probe timed out at " + stage);
            // The world name carries the current milliseconds, so each run gets a new save; seed
            // 42 with a fixed preset keeps the terrain repeatable.
            if (stage == 0 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(2);
                stage = 1;
                mc.m_231466_().m_233157_("mfcl-fire-focus-" + System.currentTimeMillis(),
                        new LevelSettings("Fire focus", GameType.SURVIVAL, false, Difficulty.PEACEFUL, true,
                                new GameRules(), WorldDataConfiguration.f_244649_),
                        new WorldOptions(42L, false, false), access -> access
                                .m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
            } else if (stage == 1 && mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null && ++frames > 20) {
                // Because of short-circuiting, frames only counts ticks where the player and level
                // exist and no screen is open, so preparation starts on the 21st such tick.
                pending = server(mc, () -> { prepare(mc); return true; });
                stage = 2; frames = 0;
            } else if (stage == 2 && pending.isDone()) {
                // join rethrows any failure from the server task into the catch below.
                pending.join();
                pending = server(mc, () -> { use(mc); return true; });
                stage = 3; frames = 0;
            } else if (stage == 3 && pending.isDone()) {
                pending.join();
                observeClient(mc);
                // Sampling happens at frames 0, 5, ..., 80, giving 17 samples; each task is joined
                // at once, so its field writes complete before this tick goes on.
                if (frames % 5 == 0) server(mc, () -> {
                    ServerLevel level = mc.m_91092_().m_129783_();
                    serverHosted = Math.max(serverHosted, hosted(level));
                    Entity hostPig = level.m_8791_(pig);
                    if (hostPig instanceof LivingEntity living) {
                        sawBurning |= living.m_6060_();
                        pigSamples.add(living.m_21223_() + (living.m_6060_() ? "F" : ""));
                    } else pigSamples.add("gone");
                    return true;
                }).join();
                // frames reaches 81 on the 81st sampling tick, which is when verification is
                // posted.
                if (++frames > 80) { pending = server(mc, () -> { verify(mc); return true; }); stage = 4; }
            } else if (stage == 4 && pending.isDone()) {
                pending.join();
                // PASS is only recorded after verify ran all its checks without throwing.
                report.put("status", "PASS");
                finish(mc);
            }
        } catch (Throwable exception) {
            // The counters are copied here too, because a failure before verify would otherwise
            // leave them out of the report.
            report.put("status", "FAIL");
            report.put("failure", String.valueOf(exception));
            report.put("serverHosted", serverHosted);
            report.put("clientHosted", clientHosted);
            report.put("clientRestored", clientRestored);
            report.put("renderPrimitives", primitives);
            LogUtils.getLogger().error("MFCL fire focus probe failed", exception);
            // If writing the report fails, the error escapes the listener wrapped in an
            // IllegalStateException.
            try { finish(mc); } catch (Exception write) { throw new IllegalStateException(write); }
        }
    }

    /**
     * The action runs on the integrated server's executor; checked exceptions are wrapped so the
     * future completes exceptionally and the failure surfaces at join.
     */
    private <T> CompletableFuture<T> server(Minecraft mc, Callable<T> action) {
        return mc.m_91092_().m_18691_(() -> {
            try { return action.call(); } catch (Exception exception) { throw new IllegalStateException(exception); }
        });
    }

    private void check(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }

    /**
     * Any level that is not a ServerLevel is cast to ClientLevel, so only these two kinds may be
     * passed.
     */
    private static int hosted(Level level) {
        int count = 0;
        for (Entity entity : level instanceof ServerLevel server ? server.m_8583_() :
                ((ClientLevel)level).m_104735_()) if (entity instanceof LegacyHostedEntity) count++;
        return count;
    }

    /**
     * Runs on the server thread and acts on the first player in the server's player list.
     */
    private void prepare(Minecraft mc) throws Exception {
        IntegratedServer server = mc.m_91092_();
        ServerLevel level = server.m_129783_();
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        player.m_150109_().m_6211_();
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        // Legacy classes and methods are reached by reflection through the services' class loader.
        Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
        // The catalog is scanned in order, and the first stack whose item is an instance of the
        // legacy fire focus class is used as the focus.
        LegacyClientData.Stack wand = services.items().inLegacy(() -> {
            Object focus = null;
            for (LegacyClientData.Stack candidate : services.items().catalog()) {
                Object old = services.items().materialize(candidate);
                Object item = stackType.getMethod("func_77973_b").invoke(old);
                if (loader.loadClass("thaumcraft.common.items.wands.foci.ItemFocusFire")
                        .isInstance(item)) { focus = old; break; }
            }
            check(focus != null, "No fire focus in the original catalog");
            // The wand starts from a wood-rod, iron-cap tag and is turned into a legacy stack
            // before the focus is set on it.
            Object old = services.items().materialize(content.gameplayStack(
                    content.stack("Thaumcraft:WandCasting", 0, 1, "{rod:\"wood\",cap:\"iron\"}")));
            Object item = stackType.getMethod("func_77973_b").invoke(old);
            item.getClass().getMethod("setFocus", stackType, stackType).invoke(item, old, focus);
            Class<?> aspect = loader.loadClass("thaumcraft.api.aspects.Aspect");
            Class<?> list = loader.loadClass("thaumcraft.api.aspects.AspectList");
            // Each primal aspect is added at the wand's maximum vis, so a maximum of 5000 stores
            // 5000 of every primal.
            Object vis = list.getConstructor().newInstance();
            int max = (Integer)item.getClass().getMethod("getMaxVis", stackType).invoke(item, old);
            for (Object primal : (List<?>)aspect.getMethod("getPrimalAspects").invoke(null))
                list.getMethod("add", aspect, int.class).invoke(vis, primal, max);
            item.getClass().getMethod("storeAllVis", stackType, list).invoke(item, old, vis);
            // The snapshot gives the key, metadata and tag used to rebuild the wand as a modern
            // stack for the player.
            return services.items().snapshot(old);
        });
        player.m_150109_().f_35977_ = 0;
        player.m_21008_(InteractionHand.MAIN_HAND, content.stack(wand.key(), wand.metadata(), 1, wand.tag()));
        player.f_36095_.m_38946_();
        // The player stands at the block centre at yaw 0 and the pig stands three blocks away
        // along z at yaw 180, both at the ground height of column 0,0.
        int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0);
        player.f_8906_.m_9774_(.5D, ground, .5D, 0F, 20F);
        Pig target = EntityType.f_20510_.m_20615_(level);
        target.m_7678_(.5D, ground, 3.5D, 180F, 0F);
        target.m_21557_(true);
        level.m_7967_(target);
        // The UUID and starting health are kept for the sampling task and for verify.
        pig = target.m_20148_();
        pigHealth = target.m_21223_();
        report.put("wand", wand.key() + " " + wand.tag());
    }

    private void use(Minecraft mc) {
        ServerPlayer player = mc.m_91092_().m_6846_().m_11314_().get(0);
        InteractionResultHolder<ItemStack> result = player.m_21205_()
                .m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        // The interaction result is only included in the failure message; the check itself tests
        // m_6117_ on the player.
        check(player.m_6117_(), "The wand did not start its held use: " + result.m_19089_());
        report.put("heldUse", true);
    }

    /**
     * Runs on the client thread each tick of stage 3, scanning client entities for hosted ones
     * that carry a rebuilt legacy object.
     */
    private void observeClient(Minecraft mc) throws Exception {
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof LegacyHostedEntity hosted)) continue;
            clientHosted = Math.max(clientHosted, hosted(mc.f_91073_));
            Object original = hosted.legacyOrNull();
            if (original == null) continue;
            clientRestored++;
            // Rendering is attempted only while primitives is zero, so an empty first draw is
            // retried on later ticks.
            if (primitives == 0) {
                Object world = content.services().worlds().findBound(mc.f_91073_);
                Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
                // The legacy world view is positioned at the camera eye before drawing, and the
                // entity is then drawn at its position relative to that eye.
                content.blockRendering().tiles().view(world, eye.f_82479_, eye.f_82480_, eye.f_82481_, 0F, 20F, mc.f_91074_.f_19797_);
                primitives = content.services().entityHosting().render(original,
                        hosted.m_20185_() - eye.f_82479_, hosted.m_20186_() - eye.f_82480_, hosted.m_20189_() - eye.f_82481_,
                        hosted.m_146908_(), 0F).size();
                report.put("renderedType", original.getClass().getName());
            }
        }
    }

    /**
     * Runs on the server thread after sampling; counters are recorded before the checks so the
     * report keeps them even when a check throws.
     */
    private void verify(Minecraft mc) {
        IntegratedServer server = mc.m_91092_();
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        player.m_5810_();
        Entity target = server.m_129783_().m_8791_(pig);
        // The pig counts as hurt if it is missing, if m_6084_ is false, or if its health is below
        // its spawn value.
        boolean hurt = target == null || !target.m_6084_() || ((LivingEntity)target).m_21223_() < pigHealth;
        boolean burning = sawBurning;
        report.put("pigSamples", pigSamples);
        report.put("serverHosted", serverHosted);
        report.put("clientHosted", clientHosted);
        report.put("clientRestored", clientRestored);
        report.put("renderPrimitives", primitives);
        report.put("pigHurt", hurt);
        report.put("pigBurning", burning);
        check(serverHosted > 0, "No original ember was hosted on the server");
        check(clientRestored > 0, "No hosted ember was rebuilt on the client");
        check(primitives > 0, "The original ember renderer drew nothing");
        check(hurt, "Embers never damaged the host pig");
        check(burning, "Ember hits never set the host pig on fire");
    }

    private void finish(Minecraft mc) throws Exception {
        // The report file goes to logs/mfcl under the directory f_91069_ and is overwritten on
        // each run.
        Path output = mc.f_91069_.toPath().resolve("logs/mfcl/fire-focus-host-probe.json");
        Files.createDirectories(output.getParent());
        Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        LogUtils.getLogger().info("MFCL_FIRE_FOCUS_PROBE: {}", report);
        // The stage is set before leaving the world, so any tick that follows is ignored.
        stage = 99;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91395_();
    }
}
