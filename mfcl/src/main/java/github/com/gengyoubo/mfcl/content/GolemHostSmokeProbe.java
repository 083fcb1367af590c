/*
 * Runs a one-shot smoke test of golem bells and golem cores on the first server tick that reaches
 * its END phase. It first checks legacy fake-player lookup. It then spawns four hosted legacy
 * golems, each with its own home and marker, and binds bells to them through both hands, the
 * creative flag, the sneaking case, an NBT round trip and a save/reload. It also inserts cores and
 * confirms that their AI tasks survive a reload, and that a vanilla pig does not bind. Each
 * passing check goes into an ordered proof map, and the first failing check throws and ends the
 * run. In every case the spawned entities are discarded, the proof is written as JSON to
 * logs/mfcl/golem-smoke.json, and `server.m_7570_(false)` is called.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

final class GolemHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Insertion order keeps the output in the order the checks ran. It holds true for each passed
     * check name, plus "status" and, on failure, "failure".
     */
    private final Map<String, Object> proof = new java.util.LinkedHashMap<>();
    /**
     * Set before any work is done, so a failing run is never retried on a later tick.
     */
    private boolean done;

    private GolemHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    /**
     * The listener lambda holds the only reference to the probe, and it stays registered after the
     * probe has run; the done flag turns later ticks into no-ops.
     */
    static void install(ModernContentBridge content) {
        GolemHostSmokeProbe probe = new GolemHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> probe.tick(e));
    }

    /**
     * A false value throws AssertionError carrying the name, which the catch in tick records as
     * FAIL. Reusing a name just overwrites the same true entry.
     */
    private void check(boolean value, String name) {
        if (!value) throw new AssertionError(name);
        proof.put(name, true);
    }

    /**
     * Builds a new stack on each call (meta 0, count 1, empty tag string), so every interaction
     * starts from an unbound bell.
     */
    private ItemStack bell() {
        return content.stack("Thaumcraft:GolemBell", 0, 1, "");
    }

    private void tick(TickEvent.ServerTickEvent event) {
        if (done || event.phase != TickEvent.Phase.END) return;
        done = true;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        // Collects every hosted entity as it is created, so that finally can discard them even
        // when a check fails halfway through.
        java.util.List<LegacyHostedEntity> spawned = new java.util.ArrayList<>();
        try {
            LegacyServices bridge = content.services();
            ClassLoader loader = bridge.loader();
            Object legacyLevel = bridge.worlds().bound(level);
            // Sets up the fake player's inventory and places it at (0.5, 100, 0.5) next to the
            // golems before it is added to the level; every later interaction uses this player.
            FakePlayer player = FakePlayerFactory.getMinecraft(level);
            player.m_150109_().m_6211_();
            player.m_150109_().f_35977_ = 4;
            player.m_6034_(0.5, 100.0, 0.5);
            player.m_6853_(true);
            level.m_46745_(new BlockPos(0, 100, 0));
            level.m_8834_(player);

            // Within the legacy context, two lookups of the same name with no UUID must return the
            // identical cached instance. A different name must give a different instance and UUID,
            // and an explicit UUID must be kept as given.
            bridge.items().inLegacy(() -> {
                Class<?> profileClass = loader.loadClass("com.mojang.authlib.GameProfile");
                Constructor<?> createProfile = profileClass.getConstructor(java.util.UUID.class, String.class);
                Class<?> factory = loader.loadClass("net.minecraftforge.common.util.FakePlayerFactory");
                Method get = factory.getMethod("get", loader.loadClass("net.minecraft.world.WorldServer"), profileClass);
                Object nameOnly = get.invoke(null, legacyLevel, createProfile.newInstance(null, "MFCL-Harvest"));
                Object sameName = get.invoke(null, legacyLevel, createProfile.newInstance(null, "MFCL-Harvest"));
                Object differentName = get.invoke(null, legacyLevel, createProfile.newInstance(null, "MFCL-Use"));
                Method getUuid = loader.loadClass("net.minecraft.entity.Entity").getMethod("func_110124_au");
                java.util.UUID nameOnlyId = (java.util.UUID) getUuid.invoke(nameOnly);
                check(nameOnlyId != null, "nameOnlyFakePlayerHasUuid");
                check(nameOnly == sameName, "nameOnlyFakePlayerCached");
                check(nameOnly != differentName && !nameOnlyId.equals(getUuid.invoke(differentName)),
                        "differentFakePlayerNamesIsolated");
                java.util.UUID explicitId = java.util.UUID.randomUUID();
                Object explicit = get.invoke(null, legacyLevel, createProfile.newInstance(explicitId, "MFCL-Explicit"));
                check(explicitId.equals(getUuid.invoke(explicit)), "explicitFakePlayerUuidPreserved");
                return null;
            });

            Class<?> golemClass = loader.loadClass("thaumcraft.common.entities.golems.EntityGolemBase");
            Class<?> markerClass = loader.loadClass("thaumcraft.common.entities.golems.Marker");
            // Golem i gets home (10+i, 100, 20+i), facing 2+i and one marker at x = 30+i, which
            // are the values bound recomputes from its x argument. For example, index 1 gives home
            // (11, 100, 21), facing 3 and marker x 31.
            int[] markerPositions = {30, 31, 32, 33};
            for (int index = 0; index < markerPositions.length; index++) {
                // Copied into a fresh local because the lambda needs an effectively final value
                // rather than the loop counter.
                int offset = index;
                Object legacy = bridge.items().inLegacy(() -> {
                    Object created = golemClass.getConstructor(loader.loadClass("net.minecraft.world.World"))
                            .newInstance(legacyLevel);
                    golemClass.getMethod("func_70107_b", double.class, double.class, double.class)
                            .invoke(created, 1.5 + offset, 100.0, 0.5);
                    golemClass.getMethod("func_110171_b", int.class, int.class, int.class, int.class)
                            .invoke(created, 10 + offset, 100, 20 + offset, 16);
                    golemClass.getField("homeFacing").setInt(created, 2 + offset);
                    golemClass.getMethod("setOwner", String.class).invoke(created, player.m_7755_().getString());
                    java.util.ArrayList<Object> markers = new java.util.ArrayList<>();
                    markers.add(markerClass.getConstructor(int.class, int.class, int.class, int.class, byte.class, byte.class)
                            .newInstance(markerPositions[offset], 100, 40 + offset, 0, (byte) 1, (byte) 2));
                    golemClass.getMethod("setMarkers", java.util.ArrayList.class).invoke(created, markers);
                    return created;
                });
                // Wraps the legacy golem in a modern hosted entity. Spawning must succeed, or the
                // check throws before the entity is tracked in spawned.
                LegacyHostedEntity golem = LegacyHostedEntity.host(content, level, legacy);
                check(level.m_7967_(golem), "spawnGolem" + index);
                spawned.add(golem);
            }

            LegacyHostedEntity first = spawned.get(0);
            LegacyHostedEntity second = spawned.get(1);
            check(!bell().m_41619_(), "originalBellRegistered");
            // Seven of one item are put in slot 0 so that the later otherSlotsUnchanged check can
            // show that bell handling touched no other slot.
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 7));
            // Runs the same main-hand bind with the creative flag off and then on; both times the
            // bell must bind to the first golem (x = 0).
            for (boolean creative : new boolean[]{false, true}) {
                player.m_150110_().f_35937_ = creative;
                player.m_20260_(false);
                player.m_21008_(InteractionHand.MAIN_HAND, bell());
                check(player.m_36157_(first, InteractionHand.MAIN_HAND).m_19077_(), "mainHandConsumedCreative" + creative);
                bound(player.m_21205_(), first, 0, "mainHand" + "Creative" + creative);
            }
            player.m_150110_().f_35937_ = false;
            // With this flag set to true (the case recorded as sneakingRebind), a fresh bell used
            // on the second golem must bind to it with x = 1.
            player.m_20260_(true);
            check(player.m_36157_(second, InteractionHand.MAIN_HAND).m_19077_(), "sneakingRebindConsumed");
            bound(player.m_21205_(), second, 1, "sneakingRebind");
            player.m_20260_(false);
            // Puts three of another item in the main hand and the bell in the off hand. The bind
            // must land on the off-hand stack and leave the main hand exactly as it was.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42398_, 3));
            player.m_21008_(InteractionHand.OFF_HAND, bell());
            check(player.m_36157_(first, InteractionHand.OFF_HAND).m_19077_(), "offHandConsumed");
            bound(player.m_21206_(), first, 0, "offHand");
            check(player.m_21205_().m_150930_(Items.f_42398_) && player.m_21205_().m_41613_() == 3, "offHandPreservesMainHand");
            check(player.m_150109_().m_8020_(0).m_150930_(Items.f_42415_) && player.m_150109_().m_8020_(0).m_41613_() == 7, "otherSlotsUnchanged");
            // Saves the off-hand bell to a tag and reads it back, so binding data that lived only
            // in memory would fail the checks.
            ItemStack persisted = ItemStack.m_41712_(player.m_21206_().m_41739_(new CompoundTag()));
            bound(persisted, first, 0, "bellNbtRoundTrip");

            // Core meta values 0, 7 and 8 go to spawned[0], spawned[2] and spawned[3] (index 0
            // maps to 0, otherwise index+1). This leaves spawned[1], the second golem, for the
            // restore test. Each core stack starts at 2 and must drop to 1.
            int[] coreMeta = {0, 7, 8};
            for (int index = 0; index < coreMeta.length; index++) {
                int core = coreMeta[index];
                LegacyHostedEntity target = spawned.get(index == 0 ? 0 : index + 1);
                player.m_21008_(InteractionHand.MAIN_HAND, content.stack("Thaumcraft:ItemGolemCore", core, 2, ""));
                check(player.m_36157_(target, InteractionHand.MAIN_HAND).m_19077_(), "entityCoreInsertionConsumed" + core);
                byte installedCore = bridge.items().inLegacy(() ->
                        ((Byte) golemClass.getMethod("getCore").invoke(target.legacyOrNull())).byteValue()).byteValue();
                check(installedCore == core, "entityCallbackInstalledCore" + core);
                check(player.m_21205_().m_41613_() == 1, "coreConsumedOnce" + core);
                // Cores 7 and 8 must register AIHarvestLogs or AIUseItem. The golem is then saved,
                // discarded and rebuilt from the saved tag, ticked once while the fake player
                // still exists, and must keep its legacy object and task.
                if (core == 7 || core == 8) {
                    String task = core == 7 ? "AIHarvestLogs" : "AIUseItem";
                    check(hasTask(target.legacyOrNull(), task), "coreTaskRegistered" + core);
                    CompoundTag callbackSave = target.m_20240_(new CompoundTag());
                    target.m_146870_();
                    LegacyHostedEntity recreated = new LegacyHostedEntity(content.legacyEntityType(), level);
                    recreated.m_20258_(callbackSave);
                    // Gives the copy a new UUID so that it does not reuse the one saved from the
                    // discarded entity.
                    recreated.m_20084_(java.util.UUID.randomUUID());
                    check(level.m_7967_(recreated), "spawnCoreReload" + core);
                    spawned.add(recreated);
                    recreated.m_8119_();
                    check(!recreated.m_213877_() && recreated.legacyOrNull() != null,
                            "coreReloadWithPlayerAlive" + core);
                    check(hasTask(recreated.legacyOrNull(), task), "coreReloadTaskRegistered" + core);
                }
            }

            // Saves and rebuilds the second golem the same way. A bell bound to the copy must
            // still report home and marker data for x = 1, which shows those fields survive the
            // save.
            CompoundTag saved = second.m_20240_(new CompoundTag());
            second.m_146870_();
            LegacyHostedEntity restored = new LegacyHostedEntity(content.legacyEntityType(), level);
            restored.m_20258_(saved);
            restored.m_20084_(java.util.UUID.randomUUID());
            check(level.m_7967_(restored), "spawnRestoredGolem");
            spawned.add(restored);
            player.m_21008_(InteractionHand.MAIN_HAND, bell());
            check(player.m_36157_(restored, InteractionHand.MAIN_HAND).m_19077_(), "restoredGolemConsumed");
            bound(player.m_21205_(), restored, 1, "restoredGolem");
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // With an empty hand, any result except FAIL is accepted.
            check(player.m_36157_(restored, InteractionHand.MAIN_HAND) != InteractionResult.FAIL, "emptyHandSafe");

            // A vanilla pig must give PASS for bell use, and the bell in hand must gain no golemid
            // tag.
            Pig pig = EntityType.f_20510_.m_20615_(level);
            pig.m_6034_(3.0, 100.0, 0.0);
            level.m_7967_(pig);
            player.m_21008_(InteractionHand.MAIN_HAND, bell());
            check(player.m_36157_(pig, InteractionHand.MAIN_HAND) == InteractionResult.PASS, "vanillaNonGolemPass");
            check(!content.gameplayStack(player.m_21205_()).tag().contains("golemid"), "nonGolemDoesNotBind");

            // The pig and the player are not in spawned, so they are discarded here; on the
            // failure path they are left as they are.
            pig.m_146870_();
            player.m_146870_();
            proof.put("status", "PASS");
        } catch (Throwable throwable) {
            proof.put("status", "FAIL");
            proof.put("failure", throwable.toString());
            LogUtils.getLogger().error("MFCL_GOLEM_SMOKE_FAIL", throwable);
        } finally {
            // Also discards entities that were already discarded earlier, such as the saved
            // originals.
            spawned.forEach(Entity::m_146870_);
            try {
                Path output = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/golem-smoke.json");
                Files.createDirectories(output.getParent());
                Files.writeString(output, new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(proof));
            } catch (Exception output) {
                // A write failure escapes the tick listener, so the DONE log line and the m_7570_
                // call below are skipped.
                throw new IllegalStateException(output);
            }
            LogUtils.getLogger().info("MFCL_GOLEM_SMOKE_DONE: {}", proof);
            server.m_7570_(false);
        }
    }

    /**
     * Reads the legacy entity's task list through reflected fields and compares the simple class
     * name of each entry's action. The match is exact equality, not a substring search.
     */
    private boolean hasTask(Object legacy, String needle) throws Exception {
        return content.services().items().inLegacy(() -> {
            Object tasks = legacy.getClass().getField("field_70714_bg").get(legacy);
            for (Object entry : (java.util.List<?>) tasks.getClass().getField("field_75782_a").get(tasks)) {
                Object action = entry.getClass().getField("field_75733_a").get(entry);
                if (action.getClass().getSimpleName().equals(needle)) return true;
            }
            return false;
        });
    }

    /**
     * Materializes the gameplay stack as a legacy stack and checks its NBT. golemid must equal
     * `target.m_19879_()`, and the home fields must be (10+x, 100, 20+x) with facing 2+x. Exactly
     * one marker is allowed, and its x must be 30+x; for x = 0 these are 10, 100, 20, 2 and 30.
     */
    private void bound(ItemStack gameplay, LegacyHostedEntity target, int x, String name) throws Exception {
        LegacyServices bridge = content.services();
        bridge.items().inLegacy(() -> {
            Object legacy = bridge.items().materialize(content.gameplayStack(gameplay));
            Class<?> stackClass = bridge.loader().loadClass("net.minecraft.item.ItemStack");
            Object nbt = stackClass.getMethod("func_77978_p").invoke(legacy);
            Class<?> nbtClass = nbt.getClass();
            check(((Integer) nbtClass.getMethod("func_74762_e", String.class).invoke(nbt, "golemid")) == target.m_19879_(), name + "Identity");
            // Map.of iteration order is unspecified, so these checks are entered in no fixed
            // order. Each name is the prefix joined to the key, e.g. "offHandgolemhomex".
            Map<String, Integer> map = java.util.Map.of("golemhomex", 10 + x, "golemhomey", 100,
                    "golemhomez", 20 + x, "golemhomeface", 2 + x);
            for (Map.Entry<String, Integer> field : map.entrySet()) {
                check(((Integer) nbtClass.getMethod("func_74762_e", String.class).invoke(nbt, field.getKey()))
                        .intValue() == field.getValue().intValue(), name + field.getKey());
            }
            Class<?> bellClass = bridge.loader().loadClass("thaumcraft.common.entities.golems.ItemGolemBell");
            java.util.List<?> markers = (java.util.List<?>) bellClass.getMethod("getMarkers", stackClass).invoke(null, legacy);
            check(markers.size() == 1 && markers.get(0).getClass().getField("x").getInt(markers.get(0)) == 30 + x,
                    name + "Markers");
            return null;
        });
    }
}
