/*
 * Runs a one-shot server audit that waits for a saved legacy zombie hosted entity to load and
 * spawns a villager five blocks away. It then records the zombie's legacy AI state every tenth
 * tick. When the run ends, it exercises bridge features through reflection on the legacy class
 * loader: survival-to-creative actor handling, combat kills, spawn egg and wand lookups, and
 * custom entity host registration. It writes every result as pretty-printed JSON and logs it. A
 * single instance registered by install carries all state between server ticks, and the tick
 * counter drives the sequence. Any throwable ends the audit, and on success or failure the
 * server's m_7570_ is called with false.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.api.LegacyObject;
import github.com.gengyoubo.mfcl.api.MfclApi;
import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyCreativeTabs;
import github.com.gengyoubo.mfcl.bridge.LegacyEntityHosting;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.internal.api.LegacyApiRuntime;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The fields below persist across tick calls, so the audit depends on the listener lambda closing
 * over this single instance.
 */
final class SavedZombieAudit {
  private final ModernContentBridge content;
  /**
   * One row per sample call, in tick order; the finished list is written under the "samples" key.
   */
  private final List<Map<String, Object>> samples = new ArrayList<>();

  /**
   * Stays null until a loaded entity's legacy object has exactly the EntityBrainyZombie class
   * name. The result methods dereference it unchecked, so they run only after it is set.
   */
  private LegacyHostedEntity zombie;
  private Villager victim;
  /**
   * While searching, this counts failed scans and fails after 201 of them. After the victim spawns
   * it restarts at 1 and counts audit ticks up to 301.
   */
  private int tick;
  /**
   * Set once on success or failure and never reset, so every later tick returns at once; the
   * listener itself stays registered.
   */
  private boolean done;

  private SavedZombieAudit(ModernContentBridge content) {
    this.content = content;
  }

  /**
   * The audit starts on the next END-phase server tick after this call.
   */
  static void install(ModernContentBridge content) {
    SavedZombieAudit audit = new SavedZombieAudit(content);
    MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> audit.tick(event));
  }

  private void tick(TickEvent.ServerTickEvent event) {
    // Only the END phase is handled, so each server tick advances the audit at most once.
    if (done || event.phase != TickEvent.Phase.END) {
      return;
    }
    MinecraftServer server = event.getServer();
    ServerLevel level = server.m_129783_();
    try {
      // This is true only on the very first call, because a failed scan increments tick. The
      // chunks are therefore requested once, not on every search tick.
      if (tick == 0) {
        // Force the 3x3 chunks around the audit position so the saved zombie gets loaded.
        int chunkX = Integer.getInteger(
            "mfcl.test.zombieAuditChunkX", level.m_220360_().m_123341_() >> 4);
        // System properties can override both chunk coordinates. The defaults shift a block
        // coordinate right by 4, which floors to the 16-block chunk: -59 >> 4 gives -4, while -59
        // / 16 would give -3.
        int chunkZ = Integer.getInteger(
            "mfcl.test.zombieAuditChunkZ", level.m_220360_().m_123343_() >> 4);
        // Offsets -1..1 on both axes give nine chunks centred on the chosen one.
        for (int x = -1; x <= 1; x++) {
          for (int z = -1; z <= 1; z++) {
            level.m_8602_(chunkX + x, chunkZ + z, true);
          }
        }
      }
      if (zombie == null) {
        // Matching is by exact runtime class name, so a subclass of the legacy zombie would not be
        // picked. The first match wins.
        for (Entity entity : level.m_8583_()) {
          if (entity instanceof LegacyHostedEntity candidate
              && candidate.legacyOrNull() != null
              && candidate.legacyOrNull().getClass().getName().equals(
                  "thaumcraft.common.entities.monster.EntityBrainyZombie")) {
            zombie = candidate;
            break;
          }
        }
        if (zombie == null) {
          // Pre-increment makes the first miss count 1, so the exception comes on the 201st
          // consecutive miss and reaches the catch below.
          if (++tick > 200) {
            throw new IllegalStateException("Saved original zombie not loaded");
          }
          return;
        }
        // The victim is created from f_20492_, prepared by the two calls below, and placed 5
        // blocks along X from the zombie with zero rotation before it is added to the level.
        victim = EntityType.f_20492_.m_20615_(level);
        victim.m_21557_(true);
        victim.m_21530_();
        victim.m_7678_(zombie.m_20185_() + 5.0, zombie.m_20186_(), zombie.m_20189_(), 0.0F, 0.0F);
        level.m_7967_(victim);
        // With tick at 1, no sample is taken on the spawn tick. Samples then fall on ticks 10, 20
        // and so on up to 300. At 300 the increment reaches 301 and the audit finishes, giving 30
        // samples if both entities last.
        tick = 1;
      }
      if (tick % 10 == 0) {
        sample(level);
      }
      // Finish after 300 ticks or as soon as either entity is gone.
      if (++tick >= 301 || zombie.m_213877_() || !victim.m_6084_()) {
        // A LinkedHashMap keeps the JSON keys in insertion order. The result methods run in
        // sequence, and an exception in any of them skips the rest and the file write.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("samples", samples);
        result.put("targetHealth", victim.m_21223_());
        result.put("zombieRemoved", zombie.m_213877_());
        result.put("creativeTransition", creativeTransition(level));
        result.put("combat", combat(level));
        result.put("spawnEggAndOrb", spawnEggAndOrb(level));
        result.put("entityHosts", entityHosts(level));
        // The path is relative to the game directory. createDirectories tolerates an existing
        // folder, and writeString replaces any file left by an earlier run.
        Path path = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/saved-zombie-audit.json");
        Files.createDirectories(path.getParent());
        Files.writeString(
            path, new GsonBuilder().setPrettyPrinting().create().toJson(result));
        LogUtils.getLogger().info("MFCL_SAVED_ZOMBIE_AUDIT: {}", result);
        done = true;
        // done is set before this call, so nothing after it can make the audit run twice.
        server.m_7570_(false);
      }
    } catch (Throwable error) {
      done = true;
      LogUtils.getLogger().error("MFCL_SAVED_ZOMBIE_AUDIT failed", error);
      server.m_7570_(false);
    }
  }

  /**
   * Builds a legacy zombie and registers a host factory for its type. It checks duplicate
   * rejection, binding, position sync, save/restore, expiry of the factory's reference, legacy
   * world spawning, old spawner templates and old-save migration. Each failure throws, so a
   * returned map always means every check passed.
   */
  private Map<String, Object> entityHosts(ServerLevel level) throws Exception {
    var hosts = content.entityHosts();
    ClassLoader loader = content.services().loader();
    String type = "thaumcraft.common.entities.monster.EntityBrainyZombie";
    // The zombie is constructed inside the legacy context with the reflective World constructor,
    // using the legacy world bound to this level.
    Object original =
        content.services().items().inLegacy(() -> loader
            .loadClass(type)
            .getConstructor(loader.loadClass("net.minecraft.world.World"))
            .newInstance(content.services().worlds().bound(level)));
    content.services().entityHosting().position(original, -11.5, -59.0, 23.5);
    // One-element arrays let the factory lambda hand values back out, since locals captured by a
    // lambda must be effectively final.
    LegacyObject[] harmlessCreatedOriginal = new LegacyObject[1];
    Entity[] harmlessCreatedHost = new Entity[1];
    // try-with-resources closes the registration handle when the block exits, so the factory is
    // unregistered even when a check throws.
    try (AutoCloseable ignored =
        hosts.register(
            type,
            (hostLevel, source) -> {
              harmlessCreatedOriginal[0] = source;
              // The factory returns a plain f_20501_ entity rather than a hosted one, so later
              // checks can prove by identity that this factory produced the host.
              harmlessCreatedHost[0] =
                  EntityType.f_20501_.m_20615_((ServerLevel) hostLevel);
              return harmlessCreatedHost[0];
            })) {
      try {
        // A second registration for the same type must throw IllegalStateException. The sentinel
        // message separates this code's own failure throw from the expected rejection, which is
        // swallowed.
        hosts.register(type, (hostLevel, source) -> null);
        throw new IllegalStateException("Duplicate host registration accepted");
      } catch (IllegalStateException error) {
        if (error.getMessage().equals("Duplicate host registration accepted")) {
          throw error;
        }
      }
      Entity host = hosts.create(level, original);
      // The host must exist, be bound back to the very same original, and have taken the
      // original's x of -11.5 within 0.001.
      if (host == null
          || hosts.original(host).isEmpty()
          || hosts.raw(host) != original
          || Math.abs(host.m_20185_() + 11.5) > 0.001) {
        throw new IllegalStateException("Custom host creation or binding failed");
      }
      // The host is moved to (-10, -58, 24) and synced, and the original must then report x = -10.
      // This checks sync in the host-to-original direction.
      host.m_6027_(-10.0, -58.0, 24.0);
      hosts.sync(host);
      LegacyEntityHosting.State afterMove = content.services().entityHosting().state(original);
      if (Math.abs(afterMove.x() + 10.0) > 0.001) {
        throw new IllegalStateException("Host position did not reach original");
      }
      // These saved bytes are reused below as the spawner template and the old save payload.
      byte[] saved = hosts.save(host);
      Entity restored = EntityType.f_20501_.m_20615_(level);
      // Restoring into a fresh entity must produce a bound original and a non-empty re-save.
      hosts.restore(restored, type, saved);
      if (hosts.original(restored).isEmpty() || hosts.save(restored).length == 0) {
        throw new IllegalStateException("Custom host restoration failed");
      }
      // The original handed to the factory must no longer resolve outside the callback.
      try {
        // Resolving the factory's source after the callback must throw IllegalStateException. If
        // it returns, the sentinel is thrown and rethrown.
        content.services().items().inLegacy(() -> {
          LegacyApiRuntime runtime = (LegacyApiRuntime) MfclApi.runtime().orElseThrow();
          runtime.raw(harmlessCreatedOriginal[0]);
          return null;
        });
        throw new IllegalStateException("Factory reference escaped callback");
      } catch (IllegalStateException error) {
        if (error.getMessage().equals("Factory reference escaped callback")) {
          throw error;
        }
      }
      Object world = content.services().worlds().bound(level);
      Object spawned =
          content.services().items().inLegacy(() -> loader
              .loadClass(type)
              .getConstructor(loader.loadClass("net.minecraft.world.World"))
              .newInstance(world));
      content.services().entityHosting().position(spawned, -10.0, -58.0, 24.0);
      // The legacy World method func_72838_d spawns a second zombie inside a logic transaction at
      // the block position. The spawn must be accepted, and the factory must have produced a host
      // that the level returns by UUID and that maps back to this spawned object.
      boolean accepted =
          content.logicTransaction(level, new BlockPos(-10, -58, 24), () -> content
                  .services()
                  .items()
                  .inLegacy(() -> (Boolean) loader
                      .loadClass("net.minecraft.world.World")
                      .getMethod("func_72838_d", loader.loadClass("net.minecraft.entity.Entity"))
                      .invoke(world, spawned)), true);
      if (!accepted
          || harmlessCreatedHost[0] == null
          || level.m_8791_(harmlessCreatedHost[0].m_20148_())
              != harmlessCreatedHost[0]
          || hosts.raw(harmlessCreatedHost[0]) != spawned) {
        throw new IllegalStateException("Original world spawn did not use registered host");
      }
      // The factory-made host goes to m_146870_ before the capture slot is reused by the spawner
      // check.
      harmlessCreatedHost[0].m_146870_();

      // This tag carries the type, the saved bytes and the template flag, loaded into a hosted
      // entity that is then ticked once.
      CompoundTag oldSpawner = new CompoundTag();
      oldSpawner.m_128359_("LegacyType", type);
      oldSpawner.m_128382_("LegacyNbt", saved);
      oldSpawner.m_128379_("LegacySpawnerTemplate", true);
      LegacyHostedEntity spawnerHost =
          new LegacyHostedEntity(content.legacyEntityType(), level);
      spawnerHost.m_7378_(oldSpawner);
      spawnerHost.m_7678_(-10.0, -58.0, 24.0, 0.0F, 0.0F);
      if (!level.m_7967_(spawnerHost)) {
        throw new IllegalStateException("Cannot spawn old spawner template");
      }
      // Clearing the slot means a non-null value after the tick proves the factory ran again. The
      // template entity itself must report m_213877_ afterwards.
      harmlessCreatedHost[0] = null;
      spawnerHost.m_8119_();
      if (harmlessCreatedHost[0] == null
          || level.m_8791_(harmlessCreatedHost[0].m_20148_())
              != harmlessCreatedHost[0]
          || !spawnerHost.m_213877_()) {
        throw new IllegalStateException("Spawner template did not use registered host");
      }
      harmlessCreatedHost[0].m_146870_();

      // This tag has only LegacyNbt and no LegacyType. Loading it into the old zombie type and
      // saving again must write the legacy type name.
      CompoundTag oldSave = new CompoundTag();
      oldSave.m_128382_("LegacyNbt", saved);
      LegacyHostedEntity migrated =
          new LegacyHostedEntity(content.oldBrainyZombieType(), level);
      migrated.m_7378_(oldSave);
      CompoundTag resaved = new CompoundTag();
      migrated.m_7380_(resaved);
      if (!type.equals(resaved.m_128461_("LegacyType"))) {
        throw new IllegalStateException("Old experimental zombie save was not migrated");
      }
      // The values are constants because every failure throws before this point.
      return Map.of(
          "factory", true,
          "worldSpawn", true,
          "spawner", true,
          "sync", true,
          "saveRestore", true,
          "expiredReference", true,
          "oldSave", true);
    }
  }

  /**
   * The whole body runs in the legacy context. The egg's metadata is the list index of the entry
   * named Thaumcraft.EldritchGolem in the egg class's static spawnList, read through reflection.
   */
  private Map<String, Object> spawnEggAndOrb(ServerLevel level) throws Exception {
    return content.services().items().inLegacy(() -> {
    LegacyServices services = content.services();
    ClassLoader loader = services.loader();
    LegacyClientData items = services.items();
    Class<?> eggClass = loader.loadClass("thaumcraft.common.entities.ItemSpawnerEgg");
    Field spawnList = eggClass.getDeclaredField("spawnList");
    spawnList.setAccessible(true);
    List<?> list = (List<?>) spawnList.get(null);
    // -1 marks not found, and break keeps the first matching index.
    int golem = -1;
    for (int i = 0; i < list.size(); i++) {
      Object entry = list.get(i);
      Field name = entry.getClass().getDeclaredField("name");
      name.setAccessible(true);
      if ("Thaumcraft.EldritchGolem".equals(name.get(entry))) {
        golem = i;
        break;
      }
    }
    if (golem < 0) {
      throw new IllegalStateException("Eldritch construct egg missing");
    }
    var stack = new LegacyClientData.Stack(
        "Thaumcraft:ItemSpawnerEgg", golem, 1, "", "");
    String name = items.displayName(stack);
    List<String> tooltip = items.tooltip(stack, null, false);
    // Neither the display name nor the first tooltip line may keep a %s placeholder, and the stack
    // must be classed as a spawn egg.
    if (name.contains("%s")
        || tooltip.get(0).contains("%s")
        || !items.isSpawnEgg(stack)) {
      throw new IllegalStateException(
          "Egg display or classification failed: " + name + " / " + tooltip);
    }
    Object legacyStack = items.materialize(stack);
    // The private eggName is called reflectively. With no custom name it must drop the placeholder
    // and one space: "Spawn %s Eldritch Construct" becomes "Spawn Eldritch Construct".
    Method eggName =
        items.getClass().getDeclaredMethod("eggName", Object.class, String.class);
    eggName.setAccessible(true);
    String formatted =
        (String) eggName.invoke(
            items, legacyStack, "Spawn %s Eldritch Construct");
    if (!formatted.equals("Spawn Eldritch Construct")) {
      throw new IllegalStateException(
          "Egg format placeholder remained: " + formatted);
    }
    // A copy given the custom name "Custom %s" must come back exactly unchanged, even though it
    // contains a placeholder.
    Object customName = items.copyLegacyStack(legacyStack);
    Method setCustomName =
        loader
            .loadClass("net.minecraft.item.ItemStack")
            .getMethod("func_151001_c", String.class);
    setCustomName.invoke(customName, "Custom %s");
    if (!"Custom %s".equals(eggName.invoke(items, customName, "Custom %s"))) {
      throw new IllegalStateException("Custom name was altered");
    }

    // Picks the first builtin declared tab listing an item with the same key and metadata;
    // orElseThrow fails if there is none.
    LegacyCreativeTabs.Tab tab =
        content.declarations().tabs().stream()
            .filter(candidate -> candidate.builtin()
                && candidate.contents().stream().anyMatch(item -> item.key().equals(stack.key())
                    && item.metadata() == stack.metadata()))
            .findFirst()
            .orElseThrow();
    // The comparison is by identity with the registry entry for CreativeModeTabs.f_256731_.
    CreativeModeTab target = content.creative().target(tab, content.mapStack(stack));
    if (target
        != BuiltInRegistries.f_279662_.m_7745_(CreativeModeTabs.f_256731_.m_135782_())) {
      throw new IllegalStateException("Egg not routed to spawn eggs");
    }

    var playerEntity = new HostWorldAccess.Entity(
        UUID.randomUUID(),
        "net.minecraft.client.entity.EntityClientPlayerMP",
        "Audit",
        zombie.m_20185_(),
        zombie.m_20186_(),
        zombie.m_20189_(),
        0.0,
        0.0,
        0.0,
        0.0F,
        0.6F,
        1.8F,
        false,
        false);
    // Class.forName uses this class's own loader, not the legacy loader, because
    // LegacyEntityAccess is a bridge class. Its private mirror method turns the record into a
    // legacy player object.
    Class<?> access =
        Class.forName("github.com.gengyoubo.mfcl.bridge.LegacyEntityAccess");
    Method mirror =
        access.getDeclaredMethod(
            "mirror",
            LegacyClientData.class,
            Object.class,
            HostWorldAccess.Entity.class,
            Object.class);
    mirror.setAccessible(true);
    Object player = mirror.invoke(null, items, services.worlds().bound(level), playerEntity, null);
    Class<?> aspectClass = loader.loadClass("thaumcraft.api.aspects.Aspect");
    Object air = aspectClass.getField("AIR").get(null);
    Method wand =
        loader
            .loadClass("thaumcraft.common.lib.utils.InventoryUtils")
            .getMethod(
                "isWandInHotbarWithRoom",
                aspectClass,
                int.class,
                loader.loadClass("net.minecraft.entity.player.EntityPlayer"));
    // The lookup returns a hotbar slot index: an empty inventory must give -1, and after a wand is
    // written at index 5 it must give 5.
    int empty = (int) wand.invoke(null, air, 1, player);
    // nCopies is immutable, so it is wrapped in an ArrayList to allow set. The 36 entries are all
    // null except index 5.
    var slots = new ArrayList<LegacyClientData.Stack>(Collections.nCopies(36, null));
    slots.set(
        5,
        new LegacyClientData.Stack(
            "Thaumcraft:WandCasting",
            0,
            1,
            "",
            "{rod:\"wood\",cap:\"iron\"}"));
    services.playerInventory().write(player, slots);
    int loaded = (int) wand.invoke(null, air, 1, player);
    if (empty != -1 || loaded != 5) {
      throw new IllegalStateException(
          "Orb hotbar lookup failed: " + empty + " / " + loaded);
    }

    // The translated English pattern must take two arguments in order: "Alberic" and "Fierce" must
    // yield "Praetor Alberic the Fierce".
    Method translate =
        loader
            .loadClass("net.minecraft.util.StatCollector")
            .getMethod("func_74838_a", String.class);
    String englishLabel =
        (String) translate.invoke(null, "entity.Thaumcraft.CultistLeader.name");
    String label =
        String.format(
            Locale.ROOT, englishLabel, "Alberic", "Fierce");
    if (!label.equals("Praetor Alberic the Fierce")) {
      throw new IllegalStateException(
          "Server lost champion name arguments: " + label);
    }
    Class<?> livingClass = loader.loadClass("net.minecraft.entity.EntityLiving");
    // func_94058_c on the zombie's legacy object receives the label, and the host's m_7755_ text
    // must then equal it.
    livingClass
        .getMethod("func_94058_c", String.class)
        .invoke(zombie.legacyOrNull(), label);
    if (!zombie.m_7755_().getString().equals(label)) {
      throw new IllegalStateException(
          "Hosted entity name was not transferred: " + zombie.m_7755_().getString());
    }
    // The finally block restores en_us even when a Chinese check throws, so code after this runs
    // in English.
    items.language("zh_cn");
    try {
      String chineseLabel =
          (String) translate.invoke(null, "entity.Thaumcraft.CultistLeader.name");
      // The Chinese pattern must keep both arguments, with the name first, to equal the expected
      // string.
      String segmented =
          String.format(
              Locale.ROOT, chineseLabel, "Alberic", "凶暴");
      if (!segmented.equals("血腥主教 Alberic，凶暴")) {
        throw new IllegalStateException(
            "Chinese champion name arguments were lost: " + chineseLabel);
      }
      // The Chinese egg name must contain the expected term and no leftover percent sign.
      String eggLabel = items.displayName(stack);
      if (!eggLabel.contains("远古构装体") || eggLabel.contains("%")) {
        throw new IllegalStateException("Chinese egg name failed: " + eggLabel);
      }
    } finally {
      items.language("en_us");
    }

    return Map.of(
        "metadata",
        golem,
        "displayName",
        name,
        "tooltip",
        tooltip.get(0),
        "placeholderName",
        formatted,
        "customNamePreserved",
        true,
        "spawnEggTab",
        true,
        "emptyHotbar",
        empty,
        "wandSlot",
        loaded);
    });
  }

  /**
   * Builds three legacy monsters at 1 health and hosts each one. Each host is hit for 10 damage
   * from a fake player at the zombie's position. Every class gets its own row, and errors are
   * recorded in it rather than thrown, so one failure does not stop the others.
   */
  private List<Map<String, Object>> combat(ServerLevel level) throws Exception {
    List<Map<String, Object>> result = new ArrayList<>();
    ClassLoader loader = content.services().loader();
    Object worldObject = content.services().worlds().bound(level);
    FakePlayer player = FakePlayerFactory.getMinecraft(level);
    player.m_7678_(zombie.m_20185_(), zombie.m_20186_(), zombie.m_20189_(), 0.0F, 0.0F);
    for (String className :
        List.of(
            "thaumcraft.common.entities.monster.EntityMindSpider",
            "thaumcraft.common.entities.monster.EntityTaintChicken",
            "thaumcraft.common.entities.monster.boss.EntityTaintacleGiant")) {
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("class", className);
      try {
        Object creature =
            content.services().items().inLegacy(() -> {
        Object value =
            loader
                .loadClass(className)
                .getConstructor(loader.loadClass("net.minecraft.world.World"))
                .newInstance(worldObject);
        // The creature is placed 2 blocks along X from the zombie.
        content.services().entityHosting().position(value, zombie.m_20185_() + 2.0, zombie.m_20186_(), zombie.m_20189_());
        // Leave the creature at 1 health so the hit kills it.
        loader
            .loadClass("net.minecraft.entity.EntityLivingBase")
            .getMethod("func_70606_j", float.class)
            .invoke(value, 1.0F);
        return value;
        });
        LegacyHostedEntity host = LegacyHostedEntity.host(content, level, creature);
        level.m_7967_(host);
        row.put(
            "hurt",
            host.m_6469_(level.m_269111_().m_269075_(player), 10.0F));
        row.put("removedImmediately", host.m_213877_());
        // If the hit did not remove the host at once, one m_8119_ tick runs. The row then records
        // the legacy field field_70725_aQ and whether the host was removed after that tick.
        if (!host.m_213877_()) {
          host.m_8119_();
          row.put(
              "deathTime",
              loader
                  .loadClass("net.minecraft.entity.EntityLivingBase")
                  .getField("field_70725_aQ")
                  .getInt(creature));
          row.put("removedAfterTick", host.m_213877_());
        }
        // m_146870_ runs on each host that got through without throwing, so the row outcome does
        // not depend on it.
        host.m_146870_();
      } catch (Throwable error) {
        // Reflective calls wrap failures, for example in InvocationTargetException, so the loop
        // unwraps to the root cause, whose toString goes into the row.
        Throwable cause = error;
        while (cause.getCause() != null) {
          cause = cause.getCause();
        }
        row.put("error", cause.toString());
      }
      result.add(row);
    }
    return result;
  }

  /**
   * Two placers share one UUID and differ only in the creative flag. The survival actor is set on
   * the zombie through func_70624_b, and a new EntityAIHurtByTarget is asked func_75253_b before
   * and after the creative actor is requested. The result records whether both requests returned
   * the same actor and both answers.
   */
  private Map<String, Object> creativeTransition(ServerLevel level) throws Exception {
    return content.services().items().inLegacy(() -> {
    ClassLoader loader = content.services().loader();
    UUID player = UUID.randomUUID();
    Object worldObject = content.services().worlds().bound(level);
    var survival = new LegacyTiles.Placer(
        player, "Audit", zombie.m_20185_() + 1.0, zombie.m_20186_(), zombie.m_20189_(), 0.0F, 0.0F, false, false);
    var creative = new LegacyTiles.Placer(
        player, "Audit", zombie.m_20185_() + 1.0, zombie.m_20186_(), zombie.m_20189_(), 0.0F, 0.0F, true, false);
    Object first = content.itemUse().clientActor(worldObject, survival, null);
    Class<?> creature = loader.loadClass("net.minecraft.entity.EntityCreature");
    Class<?> living =
        loader.loadClass("net.minecraft.entity.EntityLivingBase");
    Class<?> entityLiving =
        loader.loadClass("net.minecraft.entity.EntityLiving");
    entityLiving
        .getMethod("func_70624_b", living)
        .invoke(zombie.legacyOrNull(), first);
    Object targetAi =
        loader
            .loadClass("net.minecraft.entity.ai.EntityAIHurtByTarget")
            .getConstructor(creature, boolean.class)
            .newInstance(zombie.legacyOrNull(), false);
    boolean survivalRank =
        (boolean) targetAi.getClass().getMethod("func_75253_b").invoke(targetAi);
    Object second = content.itemUse().clientActor(worldObject, creative, null);
    boolean creativeRank =
        (boolean) targetAi.getClass().getMethod("func_75253_b").invoke(targetAi);
    return Map.of(
        "sameActor",
        first == second,
        "continuesInSurvival",
        survivalRank,
        "continuesInCreative",
        creativeRank);
    });
  }

  /**
   * Records tick, position, yaw and victim health, then reads target, path, brightness, burning
   * and both task lists from the legacy object. A missing legacy object gives "absent" instead.
   */
  private void sample(ServerLevel level) throws Exception {
    Map<String, Object> row = new LinkedHashMap<>();
    row.put("tick", tick);
    row.put("position", List.of(zombie.m_20185_(), zombie.m_20186_(), zombie.m_20189_()));
    row.put("yaw", zombie.m_146908_());
    row.put("victimHealth", victim.m_21223_());
    content.services().items().inLegacy(() -> {
      Object old = zombie.legacyOrNull();
      if (old == null) {
        row.put("legacy", "absent");
        return null;
      }
      ClassLoader loader = content.services().loader();
      Class<?> livingClass = loader.loadClass("net.minecraft.entity.EntityLiving");
      Object target = livingClass.getMethod("func_70638_az").invoke(old);
      row.put("target", target == null ? "none" : target.getClass().getName());
      Object navigation = livingClass.getMethod("func_70661_as").invoke(old);
      row.put(
          "noPath",
          navigation
              .getClass()
              .getMethod("func_75500_f")
              .invoke(navigation));
      Class<?> entityClass = loader.loadClass("net.minecraft.entity.Entity");
      row.put(
          "brightness",
          entityClass.getMethod("func_70013_c", float.class).invoke(old, 1.0F));
      row.put(
          "legacyBurning",
          entityClass.getMethod("func_70027_ad").invoke(old));
      // Record the AI task and target task selectors.
      for (String field : List.of("field_70714_bg", "field_70715_bh")) {
        // Each selector's field_75782_a list is walked, and the simple class name of each entry's
        // field_75733_a object is stored under the selector field's name.
        Object selector = livingClass.getField(field).get(old);
        List<String> names = new ArrayList<>();
        for (Object task : (List<?>) selector.getClass().getField("field_75782_a").get(selector)) {
          names.add(task.getClass().getField("field_75733_a").get(task).getClass().getSimpleName());
        }
        row.put(field, names);
      }
      return null;
    });
    // The row is added after the legacy call returns, so rows marked "absent" are kept too.
    samples.add(row);
  }
}
