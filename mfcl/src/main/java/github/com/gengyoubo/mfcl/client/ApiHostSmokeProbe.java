/*
 * Runs a staged acceptance check against a live host, driven by client ticks. It waits for the
 * title screen, creates a throwaway creative world, checks item and world mappings in both
 * directions, and runs server-side checks that include direct legacy classes. It then unloads the
 * world and confirms that stale references are rejected. Progress lives in stage, which only tick
 * advances; the server part is handed off as a CompletableFuture that later ticks poll. Every
 * outcome, pass or fail, goes through finish, which writes the proof map as JSON to
 * logs/mfcl/api-smoke.json, logs it and calls m_91395_.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.api.LegacyAccessException;
import github.com.gengyoubo.mfcl.api.LegacyObject;
import github.com.gengyoubo.mfcl.api.LegacyRuntime;
import github.com.gengyoubo.mfcl.api.LegacyStack;
import github.com.gengyoubo.mfcl.api.MfclApi;
import github.com.gengyoubo.mfcl.api.mla.LegacyField;
import github.com.gengyoubo.mfcl.api.mla.LegacyMethod;
import github.com.gengyoubo.mfcl.api.mla.LegacyType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/** Client half of the real-host acceptance test for the legacy API. */
final class ApiHostSmokeProbe {
    /**
     * Insertion order is kept, so the JSON lists results in the order the checks passed.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * The four-minute budget is fixed at construction, and tick fails the run once System.nanoTime
     * passes it.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(4);
    /**
     * 0 waits for the title screen, 1 for the new world, 2 for the server future and 3 for the
     * unload; 99 marks the run finished and turns tick into a no-op.
     */
    private int stage;
    /**
     * Incremented by the whenReady callback; stage 0 requires exactly one call.
     */
    private int readyCalls;
    /**
     * Held from stage 1 to stage 3 to prove that the same reference is refused after its world
     * unloads.
     */
    private LegacyObject clientWorld;
    private CompletableFuture<LegacyObject> pending;
    /**
     * Written on the server thread inside the future and read at stage 2 only after pending.join,
     * so the completed future orders the write before the read.
     */
    private Map<String, Object> directProof;

    /**
     * Runs inside the server task with a server player. Each failed assertion throws
     * IllegalStateException; on success it returns the observed values and flags for the proof
     * map.
     */
    private static Map<String, Object> directClasses(LegacyRuntime api, ServerPlayer host) {
        if (!api.supports("direct")) throw new IllegalStateException("Direct classes not reported");
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        DirectSmokeApi direct = api.direct(DirectSmokeApi.class,
                "github.com.gengyoubo.mfcl.directsmoke.DirectSmokeLogic");
        String loaders = direct.loaders();
        result.put("loaders", loaders);
        // The loaders string is split on '|'. The first part must end with DirectLegacyLoader and
        // the second with LegacyLaunchLoader; a string without '|' throws
        // ArrayIndexOutOfBoundsException here, which also ends up as a failure.
        String[] parts = loaders.split("\\|");
        if (!parts[0].endsWith(".DirectLegacyLoader") || !parts[1].endsWith(".LegacyLaunchLoader")) {
            throw new IllegalStateException("Direct class or colliding original name resolved by the wrong loader: "
                    + loaders);
        }
        int aspects = direct.aspectCount();
        if (aspects < 6) {
            throw new IllegalStateException("Original Thaumcraft aspect registry not visible: " + aspects);
        }
        result.put("originalAspects", aspects);
        String forgeTypes = direct.forgeTypes();
        String[] forgeParts = forgeTypes.split("\\|");
        // The expected shape is exactly four parts: "true", "SOUTH", then two names under the mfcl
        // legacy package.
        if (forgeParts.length != 4 || !forgeParts[0].equals("true") || !forgeParts[1].equals("SOUTH")
                || !forgeParts[2].startsWith("github.com.gengyoubo.mfcl.legacy")
                || !forgeParts[3].startsWith("github.com.gengyoubo.mfcl.legacy")) {
            throw new IllegalStateException("Original FML/Forge types resolved incorrectly: " + forgeTypes);
        }
        result.put("legacyForgeTypes", forgeTypes);
        int order = direct.originalCallsOverride();
        // Only a negative value passes; zero or above fails.
        if (order >= 0) {
            throw new IllegalStateException("Original code did not reach the reobfuscated override: " + order);
        }
        result.put("originalCodeCallsReobfuscatedOverride", true);
        // The value read for the HEAD slot is copied so the finally block can put it back whatever
        // the checks do.
        ItemStack previous = host.m_6844_(EquipmentSlot.HEAD).m_41777_();
        host.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        try {
            // This one-element array lets the lambda export the player handle, so the code can
            // later prove the same handle is refused once withPlayer has returned.
            LegacyObject[] kept = new LegacyObject[1];
            String name = api.withPlayer(host, player -> {
                kept[0] = player;
                Object helmetValue = direct.helmet(player);
                if (!(helmetValue instanceof LegacyObject helmet)) {
                    throw new IllegalStateException("Original helmet did not cross as a reference");
                }
                String key = api.snapshot(helmet).key();
                if (!key.equals("minecraft:iron_helmet")) {
                    throw new IllegalStateException("Direct class read the wrong helmet: " + key);
                }
                String directName = direct.helmetName(player);
                if (!api.supports("mla.mcp-names")) {
                    throw new IllegalStateException("MCP names for MLA were not installed");
                }
                // armor(3) is read through McpPlayer and its result through McpStack; the name
                // must equal direct.helmetName and the count must be 1.
                McpStack mcpHelmet = api.accessor(McpStack.class,
                        api.accessor(McpPlayer.class, player).armor(3));
                if (!mcpHelmet.name().equals(directName) || mcpHelmet.count() != 1) {
                    throw new IllegalStateException("MCP-named MLA contract differs: "
                            + mcpHelmet.name() + " x" + mcpHelmet.count());
                }
                result.put("mlaMcpNamesWithoutDescriptors", true);
                String literal;
                try {
                    // The probe class is loaded by name and must have a no-arg constructor and be
                    // a BiFunction; if it is absent, the reflective exception becomes a failure
                    // naming the apiSmoke source set.
                    @SuppressWarnings("unchecked")
                    BiFunction<LegacyRuntime, LegacyObject, String> probe = (BiFunction<LegacyRuntime, LegacyObject, String>) Class
                            .forName("github.com.gengyoubo.mfcl.apismoke.ClassLiteralProbe")
                            .getConstructor().newInstance();
                    literal = probe.apply(api, player);
                } catch (ReflectiveOperationException missing) {
                    throw new IllegalStateException("apiSmoke source set missing", missing);
                }
                if (!literal.equals(directName)) {
                    throw new IllegalStateException("Class-literal contract differs: " + literal);
                }
                result.put("mlaClassLiteralContracts", true);
                return directName;
            });
            // An empty name means the direct class saw nothing in the head slot.
            if (name.isEmpty()) {
                throw new IllegalStateException("Direct class saw no helmet on the old player");
            }
            result.put("helmetName", name);
            // kept[0] is now outside withPlayer, so a LegacyAccessException is the pass case; a
            // normal return falls through to the throw.
            try {
                direct.helmetName(kept[0]);
                throw new IllegalStateException("Expired old player accepted by a direct class");
            } catch (LegacyAccessException expected) {
                result.put("expiredPlayerRejected", true);
            }
        } finally {
            host.m_8061_(EquipmentSlot.HEAD, previous);
        }
        return result;
    }

    /**
     * The ready callback is registered before the tick listener, and stage 0 checks that it ran
     * exactly once.
     */
    static void install() {
        ApiHostSmokeProbe probe = new ApiHostSmokeProbe();
        MfclApi.whenReady(runtime -> probe.readyCalls++);
        MinecraftForge.EVENT_BUS.addListener(probe::tick);
    }

    private void tick(TickEvent.ClientTickEvent event) {
        // Only END-phase ticks act, and stage 99 stops all further work.
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            // Checked on every tick before any stage, so a stage whose condition never comes true
            // still reaches finish, with the stuck stage in the message.
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("API acceptance timed out at " + stage);
            }
            // Stage 0 waits until the current screen is a TitleScreen and m_91265_ returns null.
            // It then hides the window, changes two option values, checks the ready count and
            // loaded mod ids, and asks for a new world.
            if (stage == 0 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(2);
                if (readyCalls != 1) throw new IllegalStateException("API ready callback did not fire exactly once");
                LegacyRuntime api = MfclApi.runtime().orElseThrow();
                if (!api.loadedMods().contains("thaumcraft")) {
                    throw new IllegalStateException("Actual loaded mod ids missing");
                }
                proof.put("readyCallbackAndPublicServiceLoader", true);
                // The world name ends with the current millisecond time, so each run asks for a
                // new name; the seed is fixed at 42.
                mc.m_231466_().m_233157_("mfcl-api-smoke-" + System.currentTimeMillis(),
                        new LevelSettings("MFCL API", GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                                new GameRules(), WorldDataConfiguration.f_244649_),
                        new WorldOptions(42L, false, false), access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_()
                                .m_247748_());
                stage = 1;
            } else if (stage == 1 && mc.f_91073_ != null && mc.f_91074_ != null && mc.f_91080_ == null) {
                LegacyRuntime api = MfclApi.runtime().orElseThrow();
                // Three items mapped to legacy must snapshot as count 3 with key minecraft:planks.
                // After m_41764_(1) on the mapped-back stack, both the input and the legacy
                // snapshot must still report 3, so neither side shares storage with the other.
                ItemStack input = new ItemStack(Items.f_42647_, 3);
                LegacyObject old = api.mappings().toLegacy("mfcl:item_stack", input).orElseThrow();
                LegacyStack snapshot = api.snapshot(old);
                if (snapshot.count() != 3 || !snapshot.key().equals("minecraft:planks")) {
                    throw new IllegalStateException("Vanilla stack mapping differs");
                }
                ItemStack output = api.mappings().toHost("mfcl:item_stack", old, ItemStack.class).orElseThrow();
                output.m_41764_(1);
                if (input.m_41613_() != 3 || api.snapshot(old).count() != 3) {
                    throw new IllegalStateException("Stack ownership leaked");
                }
                // A legacy stack carrying tag data goes to a host stack and back, and the two
                // snapshots must be equal.
                LegacyStack nbt = new LegacyStack("Thaumcraft:ItemEssence", 1, 2,
                        "{Aspects:[{key:aer,amount:3},{key:terra,amount:2}]}");
                LegacyObject tagged = api.stack(nbt);
                ItemStack nativeTagged = api.mappings().toHost("mfcl:item_stack", tagged, ItemStack.class).orElseThrow();
                LegacyObject recovered = api.mappings().toLegacy("mfcl:item_stack", nativeTagged).orElseThrow();
                if (!api.snapshot(tagged).equals(api.snapshot(recovered))) {
                    throw new IllegalStateException("Native envelope lost old NBT");
                }
                // A host stack given a tag key with no legacy form must be refused with
                // LegacyAccessException rather than mapped with data dropped.
                ItemStack unsupported = new ItemStack(Items.f_42415_);
                unsupported.m_41784_().m_128359_("host_only", "reject");
                try {
                    api.mappings().toLegacy("mfcl:item_stack", unsupported);
                    throw new IllegalStateException("Lossy NBT mapping accepted");
                } catch (LegacyAccessException expected) { }
                proof.put("nativeItemCopiesMetadataAndOriginalNbt", true);
                // The client world must map with the same day time and map back to the identical
                // instance.
                clientWorld = api.mappings().toLegacy("mfcl:world", mc.f_91073_).orElseThrow();
                if (api.accessor(World.class, clientWorld).dayTime() != mc.f_91073_.m_46468_()) {
                    throw new IllegalStateException("Client world mapping differs");
                }
                if (api.mappings().toHost("mfcl:world", clientWorld, Level.class).orElseThrow()
                        != mc.f_91073_) {
                    throw new IllegalStateException("Client world identity differs");
                }
                // The server-side block runs in the task passed to m_18691_; stage 2 polls the
                // future it returns for the server world handle.
                pending = mc.m_91092_().m_18691_(() -> {
                    ServerLevel level = mc.m_91092_().m_129783_();
                    // The command string "mfclapi" must return exactly 1.
                    if (mc.m_91092_().m_129892_().m_230957_(
                            mc.m_91092_().m_129893_(), "mfclapi") != 1) {
                        throw new IllegalStateException("API operator diagnostic command failed");
                    }
                    LegacyObject serverWorld = api.mappings().toLegacy("mfcl:world", level).orElseThrow();
                    if (api.accessor(World.class, serverWorld).dayTime() != level.m_46468_()) {
                        throw new IllegalStateException("Server world mapping differs");
                    }
                    // directClasses uses the first entry of the list returned by m_11314_.
                    directProof = directClasses(api, mc.m_91092_().m_6846_()
                            .m_11314_().get(0));
                    return serverWorld;
                });
                stage = 2;
            } else if (stage == 2 && pending.isDone()) {
                // join rethrows a failure from the server task wrapped in CompletionException,
                // which the outer catch sends to finish.
                LegacyObject world = pending.join();
                LegacyRuntime api = MfclApi.runtime().orElseThrow();
                // This runs on the client tick thread, so using the server world handle here must
                // throw LegacyAccessException.
                try {
                    api.accessor(World.class, world);
                    throw new IllegalStateException("Server world accepted on render thread");
                } catch (LegacyAccessException expected) { }
                proof.put("directClasses", directProof);
                proof.put("clientServerWorldIdentityAndThreadGuards", true);
                proof.put("operatorDiagnosticCommand", true);
                // After m_7462_ and m_91399_, stage 3 waits until f_91073_ reads null.
                mc.f_91073_.m_7462_();
                mc.m_91399_();
                stage = 3;
            } else if (stage == 3 && mc.f_91073_ == null) {
                LegacyRuntime api = MfclApi.runtime().orElseThrow();
                try {
                    api.accessor(World.class, clientWorld);
                    throw new IllegalStateException("Unloaded world reference accepted");
                } catch (LegacyAccessException expected) { }
                proof.put("unloadedWorldReferenceRejected", true);
                // Only the number of diagnostic entries is recorded, not their content.
                proof.put("diagnosticsRecorded", api.diagnostics().size());
                finish(mc, null);
            }
        } catch (Throwable failure) {
            finish(mc, failure);
        }
    }

    private void finish(Minecraft mc, Throwable failure) {
        // Set first, so no later tick re-enters the stages even if writing the report throws.
        stage = 99;
        proof.put("status", failure == null ? "PASS" : "FAIL");
        if (failure != null) {
            proof.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL_API_SMOKE_FAIL", failure);
        }
        try {
            // The report path is resolved against the directory held in f_91069_.
            Path file = mc.f_91069_.toPath().resolve("logs/mfcl/api-smoke.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception error) {
            // On the success path this is caught by tick, and finish runs again with it as the
            // failure; a second write failure propagates out of tick.
            throw new IllegalStateException(error);
        }
        LogUtils.getLogger().info("MFCL_API_SMOKE_RESULT: {}", proof);
        // If a world is still loaded, as when a failure comes before stage 3, it is unloaded the
        // same way as in stage 2 before m_91395_ is called.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91395_();
    }

    /**
     * Each interface is bound to the legacy class named in LegacyType; World gives a method name
     * and descriptor, while McpPlayer and McpStack give names only.
     */
    @LegacyType("net.minecraft.world.World")
    public interface World {
        @LegacyMethod(name = "func_72820_D", descriptor = "()J")
        long dayTime();
    }

    /** Resolved through MCP names instead of SRG names, without descriptors. */
    @LegacyType("net.minecraft.entity.player.EntityPlayer")
    public interface McpPlayer {
        @LegacyMethod(name = "getCurrentArmor")
        LegacyObject armor(int slot);
    }

    @LegacyType("net.minecraft.item.ItemStack")
    public interface McpStack {
        @LegacyMethod(name = "getDisplayName")
        String name();
        /**
         * stackSize is bound as a field rather than a method, so count reads it directly.
         */
        @LegacyField(name = "stackSize")
        int count();
    }
}
