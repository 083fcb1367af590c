/*
 * Runs once, on the first END server tick: clears space at (0, 180, 0), places a native spawner
 * and sets its entity name through the legacy spawner logic by reflection. It then checks the
 * saved NBT for hosted legacy entity data and reloads that NBT with tuned values. Next it drives
 * the spawner until a hosted entity appears and checks the entity's class and position. It ends by
 * cleaning up, writing a JSON report and calling server.m_7570_(false).
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/** Checks that a native spawner stores, reloads and spawns an original legacy entity. */
final class SpawnerHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Set at the start of the first END tick, before any work, so a failing run is never retried
     * on later ticks.
     */
    private boolean done;

    private SpawnerHostSmokeProbe(ModernContentBridge content) { this.content = content; }

    static void install(ModernContentBridge content) {
        SpawnerHostSmokeProbe probe = new SpawnerHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener(probe::tick);
    }

    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    private void tick(TickEvent.ServerTickEvent event) {
        if (done || event.phase != TickEvent.Phase.END) return;
        done = true;
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        ServerLevel level = event.getServer().m_129783_();
        try {
            BlockPos pos = new BlockPos(0, 180, 0);
            level.m_46745_(pos);
            // x and z run -2..2 and y -2..3, so 5 × 6 × 5 = 150 positions are set with flag 2.
            for (int x = -2; x <= 2; x++) for (int y = -2; y <= 3; y++)
                for (int z = -2; z <= 2; z++) level.m_7731_(pos.m_7918_(x, y, z),
                        Blocks.f_50016_.m_49966_(), 2);
            level.m_46597_(pos, Blocks.f_50085_.m_49966_());
            SpawnerBlockEntity tile = (SpawnerBlockEntity) level.m_7702_(pos);
            LegacyServices services = content.services();
            ClassLoader loader = services.loader();
            // Legacy classes are loaded by name through services.loader(), and the calls run
            // inside inLegacy. They fetch the legacy tile at the same coordinates and its spawner
            // logic, then set the entity name to "Thaumcraft.Wisp".
            Object world = services.worlds().bound(level);
            services.items().inLegacy(() -> {
                Class<?> legacyWorld = loader.loadClass("net.minecraft.world.World");
                Object tileEntity = legacyWorld.getMethod("func_147438_o", int.class, int.class, int.class)
                        .invoke(world, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                Object logic = loader.loadClass("net.minecraft.tileentity.TileEntityMobSpawner")
                        .getMethod("func_145881_a").invoke(tileEntity);
                loader.loadClass("net.minecraft.tileentity.MobSpawnerBaseLogic")
                        .getMethod("func_98272_a", String.class).invoke(logic, "Thaumcraft.Wisp");
                return null;
            });

            CompoundTag saved = tile.m_187482_();
            // The spawner's saved entity must be the hosted wrapper id carrying the legacy name,
            // the class name, non-empty legacy NBT and the template flag.
            CompoundTag entity = saved.m_128469_("SpawnData").m_128469_("entity");
            check(entity.m_128461_("id").equals("mfcl:legacy_entity"), "Wrong native spawner entity: " + entity);
            check(entity.m_128461_("LegacySpawnerName").equals("Thaumcraft.Wisp"), "Original spawner identity lost");
            check(entity.m_128461_("LegacyType").equals("thaumcraft.common.entities.monster.EntityWisp"), "Wrong original entity class");
            check(entity.m_128463_("LegacyNbt").length > 0 && entity.m_128471_("LegacySpawnerTemplate"), "Missing original spawn template");
            // Zero delay, one spawn and zero range are written into the saved tag and loaded back,
            // so the next attempt spawns one entity right away at the spawner. The same step also
            // exercises the native load path.
            saved.m_128376_("Delay", (short) 0);
            saved.m_128376_("SpawnCount", (short) 1);
            saved.m_128376_("SpawnRange", (short) 0);
            tile.m_142466_(saved);

            // The fake player stands two blocks from the spawner, because spawner logic only acts
            // with a player nearby.
            FakePlayer player = FakePlayerFactory.getMinecraft(level);
            player.m_6034_(0.5, 180.0, 2.5);
            level.m_8834_(player);
            // Runs the spawner logic at most 10 times, stopping as soon as any hosted entity is
            // found within 8 blocks of pos.
            for (int tick = 0; tick < 10 && level.m_45976_(LegacyHostedEntity.class,
                    new AABB(pos).m_82400_(8.0)).isEmpty(); tick++) {
                tile.m_59801_().m_151311_(level, pos);
            }
            List<LegacyHostedEntity> spawned = level.m_45976_(LegacyHostedEntity.class,
                    new AABB(pos).m_82400_(8.0));
            check(!spawned.isEmpty(), "Native spawner created no hosted entity");
            LegacyHostedEntity hosted = spawned.get(0);
            double x = hosted.m_20185_();
            double y = hosted.m_20186_();
            double z = hosted.m_20189_();
            // The entity is ticked once; it must then still be present and have initialized a
            // legacy EntityWisp.
            hosted.m_8119_();
            check(!hosted.m_213877_() && hosted.legacyOrNull() != null, "Original wisp did not initialize");
            check(hosted.legacyOrNull().getClass().getName().equals("thaumcraft.common.entities.monster.EntityWisp"),
                    "Spawner created wrong original entity");
            // The m_20275_ value between the entity and the position read before the tick must be
            // under 64. A legacy init that moved the entity to the template's stored coordinates
            // would exceed this.
            check(hosted.m_20275_(x, y, z) < 64.0, "Original wisp was restored at template coordinates instead of the spawner");
            report.put("nativeSpawnerSaveLoad", true);
            report.put("originalWispSpawnedAndTicked", true);
            report.put("spawnPositionPreserved", true);

            spawned.forEach(Entity::m_146870_);
            level.m_143261_(player, Entity.RemovalReason.DISCARDED);
            level.m_46597_(pos, Blocks.f_50016_.m_49966_());
            report.put("status", "PASS");
        } catch (Throwable t) {
            report.put("status", "FAIL");
            report.put("failure", t.toString());
            LogUtils.getLogger().error("MFCL original spawner smoke failed", t);
        }
        // Unlike ServerHostSmokeProbe, a report write failure is rethrown here, which skips the
        // server call below.
        try {
            Path out = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/spawner-smoke.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        event.getServer().m_7570_(false);
    }
}
