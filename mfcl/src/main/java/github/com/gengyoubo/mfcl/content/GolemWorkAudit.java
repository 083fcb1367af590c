/*
 * Runs a one-shot server-side audit of legacy golem entities, writing a JSON report when it is
 * done. install registers tick, which on the first END-phase server tick calls setup to build one
 * golem per combination of advanced flag, material and core, and record install and bell
 * interaction results. It waits until at least 240 ticks after setup, then reads each golem's
 * state by reflection inside services.items().inLegacy, runs diagnose on one golem, and calls
 * finish. The rows and hosts lists are filled in step, so index i of hosts belongs to row i;
 * finish sets done so no later tick does anything.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLPaths;

final class GolemWorkAudit {

    /**
     * Source of the legacy services, item stacks and logic transactions that every phase uses.
     */
    private final ModernContentBridge content;

    /**
     * Top-level JSON object; LinkedHashMap keeps keys in insertion order in the written file.
     */
    private final Map<String, Object> report = new LinkedHashMap<>();

    /**
     * One map per golem combination, in creation order; the same list object is placed under
     * "matrix" in the report.
     */
    private final List<Map<String, Object>> rows = new ArrayList<>();

    /**
     * Host entity for each row, or null when that row failed before a host existed, so indices
     * stay aligned with rows.
     */
    private final List<LegacyHostedEntity> hosts = new ArrayList<>();

    /**
     * Game time recorded after setup; -1 marks that setup has not yet completed.
     */
    private long started = -1L;

    /**
     * Set by finish so every later tick returns at once, even if writing the report failed.
     */
    private boolean done;

    private GolemWorkAudit(
        ModernContentBridge content) {
        this.content = content;
    }

    /**
     * Registers a single audit instance as a ServerTickEvent listener on the Forge bus; all its
     * state lives in that instance.
     */
    static void install(
        ModernContentBridge content) {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        GolemWorkAudit audit = new GolemWorkAudit(content);
        bus.addListener((TickEvent.ServerTickEvent event) ->
            audit.tick(event));
    }

    /**
     * Follows getCause to the deepest throwable, so a failure thrown through Method.invoke is
     * reported as the inner exception rather than its InvocationTargetException wrapper.
     */
    private static Throwable cause(
        Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Each END tick moves the audit one step: setup on the first tick, then waiting until at least
     * 240 ticks have passed, then a single read, diagnose and finish. Any throwable, including one
     * from setup, ends the audit with status FAIL.
     */
    private void tick(
        TickEvent.ServerTickEvent event) {
        if (done || event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        try {
            // Setup runs on the first END tick; if it throws, started stays -1, but finish sets
            // done, so setup is not retried.
            if (started < 0L) {
                setup(level);
                started = level.m_46467_();
                return;
            }
            // For example, with started at 1000, the read happens on the first END tick whose time
            // is 1240 or later.
            long observedTicks = level.m_46467_() - started;
            if (observedTicks < 240L) {
                return;
            }
            LegacyServices services = content.services();
            Class<?> golemClass = services.loader().loadClass(
                "thaumcraft.common.entities.golems.EntityGolemBase");
            // Reflection calls on legacy objects run inside inLegacy; anything that escapes it
            // reaches the catch below and fails the whole audit.
            services.items().inLegacy(() -> {
                for (int row = 0; row < rows.size(); row++) {
                    Map<String, Object> result = rows.get(row);
                    LegacyHostedEntity host = hosts.get(row);
                    // Rows whose setup failed before hosting have no entity to read, and keep only
                    // their setup results.
                    if (host == null) {
                        continue;
                    }
                    Object golem = host.legacyOrNull();
                    // The golem counts as alive only if the legacy object still exists and the
                    // host's m_213877_ returns false.
                    result.put("alive", !host.m_213877_() && golem != null);
                    result.put("position", List.of(
                        host.m_20185_(), host.m_20186_(), host.m_20189_()));
                    if (golem == null) {
                        continue;
                    }
                    result.put("originalTicks", golemClass
                        .getField("field_70173_aa")
                        .getInt(golem));
                    result.put("health", golemClass
                        .getMethod("func_110143_aJ")
                        .invoke(golem));
                    result.put("coreAfter", golemClass
                        .getMethod("getCore")
                        .invoke(golem));
                    result.put("paused", golemClass
                        .getField("paused")
                        .get(golem));
                    result.put("inactive", golemClass
                        .getField("inactive")
                        .get(golem));
                    result.put("bootup", golemClass
                        .getField("bootup")
                        .get(golem));
                    result.put("aiEnabled", golemClass
                        .getMethod("func_70650_aV")
                        .invoke(golem));
                    // Records the name of the class that declares func_70071_h_ on the golem
                    // class.
                    result.put("updater", golemClass
                        .getMethod("func_70071_h_")
                        .getDeclaringClass()
                        .getName());
                    Object goals = golemClass
                        .getField("field_70714_bg")
                        .get(golem);
                    // getDeclaredField also finds non-public fields, which is why setAccessible is
                    // called before reading it.
                    Field scheduler = goals.getClass().getDeclaredField(
                        "field_75778_d");
                    scheduler.setAccessible(true);
                    result.put("schedulerTicks", scheduler.get(goals));
                    List<String> labels = new ArrayList<>();
                    Object jobs = goals.getClass()
                        .getField("field_75782_a")
                        .get(goals);
                    // Each entry's field_75733_a object is reduced to its simple class name, so
                    // the report lists task types, not task state.
                    for (Object job : (List) jobs) {
                        Object wrapped = job.getClass()
                            .getField("field_75733_a")
                            .get(job);
                        labels.add(wrapped.getClass().getSimpleName());
                    }
                    result.put("tasks", labels);
                }
                return null;
            });
            // Diagnostics read hosts index 16, so they run after every row has been read.
            diagnose(level);
            report.put("observedServerTicks", level.m_46467_() - started);
            report.put("status", "COMPLETE");
            // Success and failure both go through finish, which writes whatever the report holds
            // at that point.
            finish(server, null);
        } catch (Throwable throwable) {
            report.put("status", "FAIL");
            report.put("failure", cause(throwable).toString());
            finish(server, throwable);
        }
    }

    /**
     * Builds the test area and one golem per combination, filling rows and hosts. Two advanced
     * flags times the material count times 13 core values (-1 to 11) give the row count; per-cell
     * failures are stored in that row and do not stop the loop.
     */
    private void setup(
        ServerLevel level) throws Exception {
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        Object legacyWorld = services.worlds().bound(level);
        Class<?> golemClass = loader.loadClass(
            "thaumcraft.common.entities.golems.EntityGolemBase");
        Class<?> typeClass = loader.loadClass(
            "thaumcraft.common.entities.golems.EnumGolemType");
        Object[] types = typeClass.getEnumConstants();
        // Calls m_8602_ for chunks -1 to 4 on both axes before any blocks or entities are placed
        // there.
        for (int chunkX = -1; chunkX <= 4; chunkX++) {
            for (int chunkZ = -1; chunkZ <= 4; chunkZ++) {
                level.m_8602_(chunkX, chunkZ, true);
            }
        }
        // Places the f_50069_ default state at y 99 over x -2..64 and z -2..60, one block below
        // the golems at y 100. This covers spawn x offsets up to 60, plus the point passed to
        // func_110171_b at x + 2.
        for (int x = -2; x <= 64; x++) {
            for (int z = -2; z <= 60; z++) {
                level.m_46597_(
                    new BlockPos(x, 99, z),
                    Blocks.f_50069_.m_49966_());
            }
        }
        // The fake player sits at (0, 100, -10), outside the golem grid, and is used for every
        // interaction.
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        player.m_6034_(0.0D, 100.0D, -10.0D);
        level.m_8834_(player);
        report.put("materials", Arrays.stream(types)
            .map(Object::toString)
            .toList());
        // The report holds the live rows list, so rows added or changed later still appear in the
        // JSON.
        report.put("matrix", rows);
        for (boolean advanced : new boolean[] { false, true }) {
            for (Object type : types) {
                for (int core = -1; core < 12; core++) {
                    int index = rows.size();
                    // Rows are laid out 16 per line, 4 blocks apart: index 17 gives x = 4, z = 4;
                    // index 0 gives x = 0, z = 0.
                    int x = (index % 16) * 4;
                    int z = (index / 16) * 4;
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("material", type.toString());
                    row.put("advanced", advanced);
                    row.put("core", core);
                    rows.add(row);
                    LegacyHostedEntity host = null;
                    try {
                        // The golem is created through its (World, EnumGolemType, boolean)
                        // constructor with the bound legacy world, then configured before it is
                        // hosted.
                        Object golem = services.items().inLegacy(() -> {
                            Object created = golemClass
                                .getConstructor(
                                    loader.loadClass(
                                        "net.minecraft.world.World"),
                                    typeClass,
                                    boolean.class)
                                .newInstance(legacyWorld, type, advanced);
                            // Places the golem at the center of its cell, for example (4.5, 100,
                            // 4.5) for index 17.
                            golemClass
                                .getMethod(
                                    "func_70107_b",
                                    double.class,
                                    double.class,
                                    double.class)
                                .invoke(
                                    created,
                                    x + 0.5D,
                                    100.0D,
                                    z + 0.5D);
                            golemClass
                                .getMethod(
                                    "func_110171_b",
                                    int.class,
                                    int.class,
                                    int.class,
                                    int.class)
                                .invoke(
                                    created,
                                    x + 2,
                                    100,
                                    z,
                                    16);
                            // Passes the string of the fake player's m_7755_ component to
                            // setOwner.
                            golemClass
                                .getMethod("setOwner", String.class)
                                .invoke(created, player.m_7755_()
                                    .getString());
                            golemClass
                                .getMethod("setupGolem")
                                .invoke(created);
                            golemClass
                                .getMethod("setupGolemInventory")
                                .invoke(created);
                            return created;
                        });
                        // Only after hosting is host non-null, so an earlier failure leaves null
                        // in hosts for this row.
                        host = LegacyHostedEntity.host(content, level, golem);
                        row.put("spawned", level.m_7967_(host));
                        // Core -1 skips installation and gives a baseline row; other cores are
                        // offered as a stack of 2 with that core as the metadata value.
                        if (core >= 0) {
                            player.m_21008_(
                                InteractionHand.MAIN_HAND,
                                content.stack(
                                    "Thaumcraft:ItemGolemCore",
                                    core,
                                    2,
                                    ""));
                            InteractionResult result =
                                player.m_36157_(
                                    host,
                                    InteractionHand.MAIN_HAND);
                            row.put("installConsumedAction",
                                result.m_19077_());
                            // True when the held stack dropped from 2 to exactly 1 after the
                            // interaction.
                            row.put("installConsumedExactlyOne",
                                player.m_21205_().m_41613_() == 1);
                        }
                        // Read back for every row, including core -1, so the baseline shows the
                        // golem's own core value.
                        row.put("installedCore",
                            services.items().inLegacy(() ->
                                golemClass.getMethod("getCore")
                                    .invoke(golem)));
                        // A one-item bell stack replaces whatever core stack is left in the main
                        // hand before the bell interaction.
                        player.m_21008_(
                            InteractionHand.MAIN_HAND,
                            content.stack(
                                "Thaumcraft:GolemBell",
                                0,
                                1,
                                ""));
                        row.put("bellConsumedAction",
                            player.m_36157_(
                                host,
                                InteractionHand.MAIN_HAND)
                                .m_19077_());
                        // Checks whether the bell stack, after the interaction, carries a
                        // "golemid" tag entry.
                        row.put("bellHasIdentity",
                            content.gameplayStack(
                                player.m_21205_())
                                .tag()
                                .contains("golemid"));
                    } catch (Throwable throwable) {
                        // The row keeps the root cause, and the log entry includes the row's
                        // values so far, to show which combination failed.
                        row.put("failure", cause(throwable).toString());
                        LogUtils.getLogger().error(
                            "GOLEM_AUDIT_CELL: {}",
                            row,
                            throwable);
                    }
                    // Runs for every cell, failed or not, keeping hosts the same length as rows.
                    hosts.add(host);
                }
            }
        }
        // The fake player gets m_146870_ once all cells are done; later phases use only the hosts.
        player.m_146870_();
        LogUtils.getLogger().info(
            "GOLEM_AUDIT_SETUP: {} combinations",
            rows.size());
    }

    /**
     * Probes a single golem, the one at row 16. With the layout above, that row is non-advanced,
     * of the second material, with core 2: rows 13 to 25 hold cores -1 to 11. Fewer than 17 rows,
     * or a null host at that index, makes this throw and the audit fails.
     */
    private void diagnose(
        ServerLevel level) throws Exception {
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        Map<String, Object> diagnostics = new LinkedHashMap<>();
        report.put("diagnostics", diagnostics);
        // The legacy object is fetched once and used for all three diagnostics.
        Object body = hosts.get(16).legacyOrNull();
        services.items().inLegacy(() -> {
            Class<?> forgeHooks = loader.loadClass(
                "net.minecraftforge.common.ForgeHooks");
            Class<?> living = loader.loadClass(
                "net.minecraft.entity.EntityLivingBase");
            // ForgeHooks.onLivingUpdate is static, so it is invoked with a null receiver; its
            // return value is stored as livingUpdateEventCanceled.
            Method eventHook = forgeHooks.getMethod(
                "onLivingUpdate", living);
            diagnostics.put(
                "livingUpdateEventCanceled",
                eventHook.invoke(null, body));
            // func_70636_d runs inside logicTransaction at (0, 100, 4). A failure is recorded and
            // logged here, so bootup is still read afterwards.
            try {
                content.logicTransaction(
                    level,
                    new BlockPos(0, 100, 4),
                    () -> {
                        body.getClass()
                            .getMethod("func_70636_d")
                            .invoke(body);
                        return null;
                    },
                    true);
                diagnostics.put("directLivingUpdate", "COMPLETED");
            } catch (Throwable throwable) {
                diagnostics.put(
                    "directLivingUpdate",
                    cause(throwable).toString());
                LogUtils.getLogger().error(
                    "GOLEM_AUDIT_DIRECT_LIVING",
                    throwable);
            }
            // Reading bootup after the direct call shows whether that call changed it; compare
            // with the bootup value in the matrix.
            diagnostics.put(
                "bootupAfterDirectLiving",
                body.getClass()
                    .getField("bootup")
                    .get(body));
            return null;
        });
    }

    /**
     * Ends the audit: marks it done, calls m_146870_ on each hosted golem, writes the report, logs
     * the outcome and calls m_7570_(false) on the server.
     */
    private void finish(
        MinecraftServer server,
        Throwable failure) {
        // Set first, so even if writing the file throws, no later tick runs the audit again.
        done = true;
        hosts.stream()
            .filter(Objects::nonNull)
            .forEach(Entity::m_146870_);
        try {
            Path path = FMLPaths.GAMEDIR.get().resolve(
                "logs/mfcl/golem-work-audit.json");
            // createDirectories makes logs/mfcl under the game directory if it is missing;
            // Files.writeString then replaces any earlier report.
            Files.createDirectories(path.getParent());
            Files.writeString(
                path,
                new GsonBuilder()
                    .setPrettyPrinting()
                    .create()
                    .toJson(report));
        } catch (Exception throwable) {
            // A write failure is rethrown unchecked, so it is neither logged nor followed by the
            // m_7570_ call below.
            throw new IllegalStateException(throwable);
        }
        if (failure != null) {
            LogUtils.getLogger().error("GOLEM_AUDIT_FAIL", failure);
        } else {
            LogUtils.getLogger().info("GOLEM_AUDIT_COMPLETE");
        }
        // Runs after the report is written and the outcome logged, whether the status is COMPLETE
        // or FAIL.
        server.m_7570_(false);
    }
}
