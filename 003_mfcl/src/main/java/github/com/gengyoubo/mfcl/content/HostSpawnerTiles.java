/*
 * Builds and caches a legacy mob spawner tile object that mirrors a host spawner block entity, and
 * carries entity type changes made through that object back onto the host. find creates the view
 * through LegacyServices, copies the host tile's spawn entity id into it under a legacy name, and
 * stores it in a weak map keyed by the host tile. owns and type both read that map, so they only
 * act on tiles that find has already wrapped. type turns the legacy name back into a registry id
 * and applies it to the host tile between the content bridge's beforeMutation and afterCommit
 * calls, deferring the block update until commit.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class HostSpawnerTiles {
    private final ModernContentBridge content;
    private final ServerLevel level;
    /**
     * Keyed weakly, so an entry is dropped once its host tile is no longer strongly referenced.
     * View identity matters because owns and type compare views with ==.
     */
    private final Map<SpawnerBlockEntity, Object> views = new WeakHashMap<>();

    HostSpawnerTiles(ModernContentBridge content, ServerLevel level) {
        this.content = content;
        this.level = level;
    }

    Object find(SpawnerBlockEntity tile) {
        // Returns null, and caches nothing, when tile.m_58901_() is true, when the level rejects
        // the position, or when the level no longer holds this same tile object at that position.
        if (tile.m_58901_() || !level.m_46805_(tile.m_58899_()) || level.m_7702_(tile.m_58899_()) != tile) {
            return null;
        }
        Object view = views.get(tile);
        if (view != null) {
            return view;
        }
        try {
            BlockPos pos = tile.m_58899_();
            LegacyServices services = content.services();
            view = services.tiles().create(
                    "minecraft:mob_spawner",
                    0,
                    services.worlds().bound(level),
                    pos.m_123341_(),
                    pos.m_123342_(),
                    pos.m_123343_());
            ClassLoader loader = services.loader();
            Class<?> nbt = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
            Object data = nbt.getConstructor().newInstance();
            Class<?> oldTile = loader.loadClass("net.minecraft.tileentity.TileEntity");
            // The view writes into the fresh compound first, so the later func_145839_a call
            // receives the view's own data with only EntityId replaced.
            oldTile.getMethod("func_145841_b", nbt).invoke(view, data);
            // Reads SpawnData.entity.id from the host tile's tag. If the parsed id is null, is
            // outside the minecraft namespace or has an empty path, the view keeps its own entity
            // and is still cached.
            String modern = tile.m_187482_().m_128469_("SpawnData").m_128469_("entity").m_128461_("id");
            ResourceLocation id = ResourceLocation.m_135820_(modern);
            if (id != null && id.m_135827_().equals("minecraft") && !id.m_135815_().isEmpty()) {
                String entityName;
                // Six names that differ between the two sides are listed. Any other path is
                // rebuilt by capitalising each underscore-separated part, so cave_spider becomes
                // CaveSpider. type performs the inverse mapping.
                switch (id.m_135815_()) {
                    case "zombified_piglin" -> entityName = "PigZombie";
                    case "magma_cube" -> entityName = "LavaSlime";
                    case "horse" -> entityName = "EntityHorse";
                    case "snow_golem" -> entityName = "SnowMan";
                    case "iron_golem" -> entityName = "VillagerGolem";
                    case "wither" -> entityName = "WitherBoss";
                    default -> {
                        StringBuilder text = new StringBuilder();
                        for (String part : id.m_135815_().split("_")) {
                            if (!part.isEmpty()) {
                                text.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
                            }
                        }
                        entityName = text.toString();
                    }
                }
                String old = entityName;
                nbt.getMethod("func_74778_a", String.class, String.class).invoke(data, "EntityId", old);
                oldTile.getMethod("func_145839_a", nbt).invoke(view, data);
            }
            views.put(tile, view);
            return view;
        } catch (Exception failure) {
            // Any creation or reflective failure surfaces as IllegalStateException, and no partly
            // built view is cached.
            throw new IllegalStateException("Cannot expose native spawner to original structure generator", failure);
        }
    }

    /**
     * Compares by identity. With no cached view, it is true only when old is null.
     */
    boolean owns(SpawnerBlockEntity tile, Object old) {
        return views.get(tile) == old;
    }

    /**
     * Applies a legacy entity name chosen on a view to the host spawner at pos. It returns
     * silently if there is no spawner tile there, if find has not wrapped the tile, or if logic is
     * not the exact object the view returns from func_145881_a.
     */
    void type(BlockPos pos, Object logic, String original) {
        if (!level.m_46805_(pos) || !(level.m_7702_(pos) instanceof SpawnerBlockEntity tile)) {
            return;
        }
        Object view = views.get(tile);
        if (view == null) {
            return;
        }
        try {
            if (content.services().loader().loadClass("net.minecraft.tileentity.TileEntityMobSpawner")
                    .getMethod("func_145881_a").invoke(view) != logic) {
                return;
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot identify original spawner view", failure);
        }
        String entityPath = switch (original) {
            case "PigZombie" -> "zombified_piglin";
            case "LavaSlime" -> "magma_cube";
            case "EntityHorse" -> "horse";
            case "SnowMan" -> "snow_golem";
            case "VillagerGolem" -> "iron_golem";
            case "WitherBoss" -> "wither";
            // Inserts an underscore before each capital that follows a lower-case letter or digit,
            // then lower-cases the result, so CaveSpider becomes cave_spider.
            default -> original.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        };
        // A name that already contains a colon is used as a full id; otherwise the minecraft
        // namespace is added. An unregistered id throws before any mutation starts.
        ResourceLocation key = ResourceLocation.m_135820_(entityPath.contains(":") ? entityPath : "minecraft:" + entityPath);
        if (key == null || !BuiltInRegistries.f_256780_.m_7804_(key)) {
            throw new UnsupportedOperationException("No host spawner entity mapping for " + original);
        }
        content.beforeMutation(level, pos);
        tile.m_252803_(BuiltInRegistries.f_256780_.m_7745_(key), level.f_46441_);
        tile.m_6596_();
        // The deferred callback checks that the same tile still sits at pos before sending m_7260_
        // with the unchanged state, so a block replaced before commit gets no update.
        content.afterCommit(level, () -> {
            if (level.m_7702_(pos) != tile) {
                return;
            }
            BlockState state = level.m_8055_(pos);
            level.m_7260_(pos, state, state, 3);
        });
    }
}
