/*
 * Connects the host's spawner block entities to legacy spawner tile objects created through
 * LegacyServices, keeping one legacy view per host tile in a weak map. find builds and caches the
 * view, copying the host spawn entity id into the legacy data under a legacy name. type later
 * receives a legacy entity name for a view and turns it back into a host id. It then either sets
 * the host spawner to that registered type or, when none matches, stores a legacy entity template
 * via configureLegacy. Each host change runs between content.beforeMutation and a
 * content.afterCommit callback.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class HostSpawnerTiles {
    private final ModernContentBridge content;
    private final ServerLevel level;
    /**
     * Keys are held weakly, so once a host tile is no longer otherwise reachable its view can be
     * dropped. A view is only added after find finishes without error.
     */
    private final Map<SpawnerBlockEntity, Object> views = new WeakHashMap<>();

    HostSpawnerTiles(ModernContentBridge content, ServerLevel level) {
        this.content = content;
        this.level = level;
    }

    /**
     * Returns null when m_58901_ is true, when the level's m_46805_ check on the position fails,
     * or when the level's block entity at that position is a different object. A cached view is
     * returned as is, so the legacy data is built only once per tile.
     */
    Object find(SpawnerBlockEntity tile) {
        if (tile.m_58901_() || !level.m_46805_(tile.m_58899_())
                || level.m_7702_(tile.m_58899_()) != tile) return null;
        Object v = views.get(tile);
        if (v != null) return v;
        try {
            BlockPos p = tile.m_58899_();
            LegacyServices services = content.services();
            // The legacy tile is created with the id minecraft:mob_spawner, the number 0, the
            // legacy world bound to this level and the tile's coordinates.
            v = services.tiles().create("minecraft:mob_spawner", 0,
                    services.worlds().bound(level), p.m_123341_(), p.m_123342_(), p.m_123343_());
            ClassLoader loader = services.loader();
            Class<?> nbtClass = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
            Object nbt = nbtClass.getConstructor().newInstance();
            Class<?> tileClass = loader.loadClass("net.minecraft.tileentity.TileEntity");
            // func_145841_b is handed the fresh compound first, so that after EntityId is set the
            // same compound can be fed back through func_145839_a.
            tileClass.getMethod("func_145841_b", nbtClass).invoke(v, nbt);
            CompoundTag spawn = tile.m_187482_().m_128469_("SpawnData").m_128469_("entity");
            String id = spawn.m_128461_("id");
            ResourceLocation modern = ResourceLocation.m_135820_(id);
            // Only two kinds of entity get a legacy name: a parsed id in the minecraft namespace
            // with a non-empty path, or an entity tagged with LegacySpawnerName by
            // configureLegacy. Otherwise the view is cached without that step.
            if (modern != null && (modern.m_135827_().equals("minecraft") && !modern.m_135815_().isEmpty()
                    || spawn.m_128441_("LegacySpawnerName"))) {
                // A stored LegacySpawnerName wins over any derived name. Six entities use fixed
                // names; the others are rebuilt from the path by capitalising each
                // underscore-separated part, e.g. cave_spider becomes Cave + Spider = CaveSpider.
                // A doubled underscore yields an empty part, which is skipped.
                String old = spawn.m_128441_("LegacySpawnerName")
                        ? spawn.m_128461_("LegacySpawnerName") : switch (modern.m_135815_()) {
                    case "zombified_piglin" -> "PigZombie";
                    case "magma_cube" -> "LavaSlime";
                    case "horse" -> "EntityHorse";
                    case "snow_golem" -> "SnowMan";
                    case "iron_golem" -> "VillagerGolem";
                    case "wither" -> "WitherBoss";
                    default -> {
                        StringBuilder name = new StringBuilder();
                        for (String part : modern.m_135815_().split("_")) if (!part.isEmpty())
                            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
                        yield name.toString();
                    }
                };
                nbtClass.getMethod("func_74778_a", String.class, String.class)
                        .invoke(nbt, "EntityId", old);
                tileClass.getMethod("func_145839_a", nbtClass).invoke(v, nbt);
            }
            views.put(tile, v);
            return v;
        } catch (Exception unsupported) {
            throw new IllegalStateException("Cannot expose native spawner to original structure generator", unsupported);
        }
    }

    /**
     * True when the cached view for tile is the same object as old; a tile with no view matches a
     * null old.
     */
    boolean owns(SpawnerBlockEntity tile, Object old) { return views.get(tile) == old; }

    /**
     * Acts only if the spawner at pos still has a cached view and that view's func_145881_a result
     * is the very logic object passed in, so calls for stale or foreign spawner logic are ignored.
     */
    void type(BlockPos pos, Object logic, String original) {
        if (!level.m_46805_(pos) || !(level.m_7702_(pos) instanceof SpawnerBlockEntity tile)) return;
        Object view = views.get(tile);
        if (view == null) return;
        try {
            if (content.services().loader().loadClass("net.minecraft.tileentity.TileEntityMobSpawner")
                    .getMethod("func_145881_a").invoke(view) != logic) return;
        } catch (ReflectiveOperationException invalidMapping) {
            throw new IllegalStateException("Cannot identify original spawner view", invalidMapping);
        }
        // Reverses the naming in find. The six fixed names map back exactly; any other name gets
        // an underscore before each capital that follows a lowercase letter or digit and is then
        // lowercased, e.g. CaveSpider gives Cave_Spider, then cave_spider.
        String path = switch (original) {
            case "PigZombie" -> "zombified_piglin";
            case "LavaSlime" -> "magma_cube";
            case "EntityHorse" -> "horse";
            case "SnowMan" -> "snow_golem";
            case "VillagerGolem" -> "iron_golem";
            case "WitherBoss" -> "wither";
            default -> original.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        };
        // A name already containing a colon keeps its namespace; anything else is placed in
        // minecraft. An id that fails to parse or is not registered as an entity type falls back
        // to the legacy template path.
        ResourceLocation type = ResourceLocation.m_135820_(path.contains(":") ? path : "minecraft:" + path);
        if (type == null || !BuiltInRegistries.f_256780_.m_7804_(type)) {
            configureLegacy(tile, pos, original);
            return;
        }

        // beforeMutation runs before the spawner is changed. The afterCommit callback sends the
        // block update only if the same tile is still at pos, since the tile may have been
        // replaced by then.
        content.beforeMutation(level, pos);
        tile.m_252803_((EntityType<?>) BuiltInRegistries.f_256780_.m_7745_(type), level.f_46441_);
        tile.m_6596_();
        content.afterCommit(level, () -> {
            if (level.m_7702_(pos) != tile) return;
            BlockState state = level.m_8055_(pos);
            level.m_7260_(pos, state, state, 3);
        });
    }

    /**
     * Builds a host-side template for a legacy entity with no host counterpart. It looks up name
     * in EntityList's field_75625_b map and constructs that entity class with the bound legacy
     * world inside items().inLegacy. It then saves the entity to bytes and stores type name, bytes
     * and spawner name in SpawnData.entity of a spawner set to content.legacyEntityType().
     */
    private void configureLegacy(SpawnerBlockEntity tile, BlockPos pos, String name) {
        LegacyServices services = content.services();
        try {
            ClassLoader loader = services.loader();
            Map<?, ?> names = (Map<?, ?>) loader.loadClass("net.minecraft.entity.EntityList")
                    .getField("field_75625_b").get(null);
            Object entry = names.get(name);
            if (!(entry instanceof Class<?> type) || !loader.loadClass("net.minecraft.entity.Entity").isAssignableFrom(type))
                throw new UnsupportedOperationException("No host spawner entity mapping for " + name);
            Object world = services.worlds().bound(level);
            Object old = services.items().inLegacy(() -> type
                    .getConstructor(loader.loadClass("net.minecraft.world.World")).newInstance(world));
            byte[] nbt = services.entityHosting().save(old);
            content.beforeMutation(level, pos);
            tile.m_252803_(content.legacyEntityType(), level.f_46441_);
            CompoundTag data = tile.m_187482_();
            CompoundTag spawn = data.m_128469_("SpawnData");
            CompoundTag entity = spawn.m_128469_("entity");
            entity.m_128359_("LegacyType", type.getName());
            entity.m_128382_("LegacyNbt", nbt);
            // find reads LegacySpawnerName back, so a view built later from this spawner reports
            // the same legacy name instead of one derived from the entity id.
            entity.m_128359_("LegacySpawnerName", name);
            entity.m_128379_("LegacySpawnerTemplate", true);
            // Putting entity back into spawn and spawn back into data ensures the edits are part
            // of data before m_142466_ loads it, whether or not the lookups returned attached
            // compounds.
            spawn.m_128365_("entity", entity);
            data.m_128365_("SpawnData", spawn);
            // SpawnPotentials is dropped from data, leaving SpawnData as the only spawn entry
            // written back.
            data.m_128473_("SpawnPotentials");
            tile.m_142466_(data);
            tile.m_6596_();
            content.afterCommit(level, () -> {
                if (level.m_7702_(pos) != tile) return;
                level.m_7260_(pos, level.m_8055_(pos), level.m_8055_(pos), 3);
            });
        } catch (UnsupportedOperationException unsupported) {
            throw unsupported;
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot configure original entity spawner for " + name, failure);
        }
    }
}
