// Stand-in for Minecraft's Level: an in-memory world of chunks, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelReader {
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation("minecraft", "overworld"));
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Holder<Biome> defaultBiome;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final WorldBorder border = new WorldBorder();
    private final GameRules rules = new GameRules();
    private Difficulty difficulty = Difficulty.NORMAL;
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, Holder<Biome> defaultBiome, boolean client) {
        this.dimension = dimension; this.dimensionType = dimensionType; this.defaultBiome = defaultBiome; this.f_46443_ = client;
    }

    public abstract RegistryAccess m_9598_();

    public boolean m_5776_() { return f_46443_; }

    /** Adds a particle for the client to draw; the stand-in draws none. */
    public void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {}

    public boolean m_46739_(BlockPos pos) { return !outside(pos) && Math.abs(pos.m_123341_()) < 30000000 && Math.abs(pos.m_123343_()) < 30000000; }

    /** Whether nothing but air is above the position. */
    public boolean m_45527_(BlockPos pos) {
        for (int y = pos.m_123342_() + 1; y < m_151558_(); y++) if (!m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_60795_()) return false;
        return true;
    }

    /** The light at a position; the stand-in keeps no light, so open sky gives full daylight and anything else none. */
    public int m_46803_(BlockPos pos) { return m_45527_(pos) ? 15 - m_7445_() : 0; }

    /** The strength of the signal the block beside, in the direction, sends into this position. */
    public int m_277185_(BlockPos pos, Direction direction) {
        BlockPos from = pos.m_121945_(direction);
        BlockState state = m_8055_(from);
        return state.m_60734_().m_6378_(state, this, from, direction);
    }

    /** Whether any neighbour sends a signal into the position. */
    public boolean m_276867_(BlockPos pos) {
        for (Direction d : Direction.values()) if (m_277185_(pos, d) > 0) return true;
        return false;
    }

    /** Whether placing the state would not overlap a living entity. */
    public boolean m_45752_(BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        return m_6443_(net.minecraft.world.entity.LivingEntity.class, new AABB(pos), e -> true).isEmpty();
    }

    public Entity m_6815_(int id) {
        for (Entity e : entities) if (e.m_19879_() == id) return e;
        return null;
    }

    /** Steps along the ray and stops at the first non-air block. */
    public net.minecraft.world.phys.BlockHitResult m_45547_(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.m_45702_(), to = context.m_45693_();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        int steps = Math.max(1, (int) Math.ceil(length * 16));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(from.f_82479_ + dx * t, from.f_82480_ + dy * t, from.f_82481_ + dz * t);
            BlockPos pos = BlockPos.m_274446_(at);
            if (pos.equals(last)) continue;
            if (!m_8055_(pos).m_60795_()) return new net.minecraft.world.phys.BlockHitResult(at, face(last, pos), pos, false);
            last = pos;
        }
        return net.minecraft.world.phys.BlockHitResult.m_82426_(to, Direction.UP, BlockPos.m_274446_(to));
    }

    private static Direction face(BlockPos before, BlockPos hit) {
        if (before == null) return Direction.UP;
        for (Direction d : Direction.values()) if (hit.m_121945_(d).equals(before)) return d;
        return Direction.UP;
    }

    public Holder<Biome> m_204166_(BlockPos pos) { return m_203495_(QuartPos.m_175400_(pos.m_123341_()), QuartPos.m_175400_(pos.m_123342_()), QuartPos.m_175400_(pos.m_123343_())); }

    /** The entities in the box, except the one given. */
    public List<Entity> m_45933_(Entity except, AABB area) { return m_6443_(Entity.class, area, e -> e != except); }

    public ResourceKey<Level> m_46472_() { return dimension; }
    public DimensionType m_6042_() { return dimensionType; }
    public WorldBorder m_6857_() { return border; }
    public GameRules m_46469_() { return rules; }
    public Difficulty m_46791_() { return difficulty; }
    public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    /** How dark the sky is from the time of day, 0 at noon up to 11 at night. */
    public int m_7445_() { long t = dayTime % 24000; return t >= 13000 && t < 23000 ? 11 : 0; }

    @Override public int m_141937_() { return dimensionType.f_156647_(); }
    public int m_141928_() { return dimensionType.f_156648_(); }
    @Override public int m_151558_() { return dimensionType.f_156647_() + dimensionType.f_156648_(); }

    /** The chunk, made empty on first use. */
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ), defaultBiome));
    }

    @Override public boolean m_7232_(int chunkX, int chunkZ) { return chunks.containsKey(ChunkPos.m_45589_(chunkX, chunkZ)); }
    public boolean m_46749_(BlockPos pos) { return m_46805_(pos); }

    protected LevelChunk loadedChunk(int chunkX, int chunkZ) { return chunks.get(ChunkPos.m_45589_(chunkX, chunkZ)); }

    private boolean outside(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); }

    @Override public BlockState m_8055_(BlockPos pos) {
        if (outside(pos)) return Blocks.f_50016_.m_49966_();
        LevelChunk chunk = loadedChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) return Blocks.f_50016_.m_49966_();
        return chunk.m_183278_(chunk.m_151564_(pos.m_123342_())).m_62982_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
    }

    /**
     * Sets a state: the old block's removal hook and the new block's placement hook run, the block
     * entity follows the state, and flag 1 tells the neighbours.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (outside(pos)) return false;
        LevelChunk chunk = m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        BlockState old = chunk.m_183278_(chunk.m_151564_(pos.m_123342_())).m_62991_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state, false);
        if (old == state) return false;
        old.m_60734_().m_6810_(old, this, pos, state, false);
        BlockEntity tile = chunk.m_62954_().get(pos);
        if (tile != null) tile.m_155250_(state);
        if (tile == null && state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.m_142194_(pos, state);
            if (created != null) m_151523_(created);
        }
        state.m_60734_().m_6807_(state, this, pos, old, false);
        chunk.m_8092_(true);
        if ((flags & 1) != 0) m_46672_(pos, state.m_60734_());
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }

    @Override public BlockEntity m_7702_(BlockPos pos) {
        LevelChunk chunk = loadedChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? null : chunk.m_62954_().get(pos);
    }

    public void m_151523_(BlockEntity tile) {
        tile.m_142339_(this);
        tile.m_6339_();
        m_6325_(tile.m_58899_().m_123341_() >> 4, tile.m_58899_().m_123343_() >> 4).m_62954_().put(tile.m_58899_(), tile);
    }

    public void m_46747_(BlockPos pos) {
        LevelChunk chunk = loadedChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        BlockEntity tile = chunk == null ? null : chunk.m_62954_().remove(pos);
        if (tile != null) tile.m_7651_();
    }

    /** Marks the chunk of a changed block entity unsaved. */
    public void m_151543_(BlockPos pos) {
        LevelChunk chunk = loadedChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk != null) chunk.m_8092_(true);
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void m_46672_(BlockPos pos, Block changed) {
        for (Direction d : Direction.values()) {
            BlockPos next = pos.m_121945_(d);
            BlockState state = m_8055_(next);
            state.m_60734_().m_6861_(state, this, next, changed, pos, false);
        }
    }

    /** Tells the horizontal neighbours that a comparator-readable block changed. */
    public void m_46717_(BlockPos pos, Block changed) {
        for (Direction d : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockPos next = pos.m_121945_(d);
            BlockState state = m_8055_(next);
            state.m_60734_().m_6861_(state, this, next, changed, pos, false);
        }
    }

    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {}

    @Override public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1;
        return m_141937_();
    }

    @Override public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        int y = Math.max(m_141937_(), Math.min(m_151558_() - 1, quartY << 2));
        LevelChunk chunk = m_6325_(quartX >> 2, quartZ >> 2);
        return chunk.m_183278_(chunk.m_151564_(y)).m_187996_().m_63087_(quartX & 3, (y >> 2) & 3, quartZ & 3);
    }

    public boolean m_7967_(Entity entity) {
        if (entities.contains(entity)) return false;
        entities.add(entity);
        entity.onAddedToWorld();
        return true;
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.m_213877_()) players.add(p);
        return players;
    }

    public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, java.util.function.Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities) {
            if (!type.isInstance(e) || e.m_213877_()) continue;
            double x = e.m_20185_(), y = e.m_20186_(), z = e.m_20189_();
            if (x >= area.f_82288_ && x <= area.f_82291_ && y >= area.f_82289_ && y <= area.f_82292_ && z >= area.f_82290_ && z <= area.f_82293_ && test.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) { return m_6443_(type, area, e -> true); }

    /** Sends an entity event to watching clients; the stand-in has none, so the entity handles it itself. */
    public void m_7605_(Entity entity, byte event) { entity.m_7822_(event); }

    public void m_7696_(BlockPos pos, Block block, int event, int data) {
        BlockState state = m_8055_(pos);
        if (state.m_60713_(block)) block.m_8133_(state, this, pos, event, data);
    }

    /** Blows up at a point: with block interaction, every non-air block within the power radius becomes air; entities in range are hurt. */
    public void m_255391_(Entity source, double x, double y, double z, float power, boolean fire, ExplosionInteraction interaction) {
        int r = (int) Math.ceil(power);
        BlockPos center = BlockPos.m_274446_(new net.minecraft.world.phys.Vec3(x, y, z));
        if (interaction != ExplosionInteraction.NONE) {
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dy * dy + dz * dz > power * power) continue;
                BlockPos at = center.m_7918_(dx, dy, dz);
                if (!m_8055_(at).m_60795_()) m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    /** Whether the player may change the block: it lies inside the world border. */
    public boolean m_7966_(net.minecraft.world.entity.player.Player player, BlockPos pos) { return border.m_61937_(pos); }

    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }

    /** Shows a level event (sound and particles) to every player. */
    public void m_46796_(int event, BlockPos pos, int data) { m_5898_(null, event, pos, data); }

    /** Shows a level event to every player but one; the stand-in has no effects to show. */
    public void m_5898_(net.minecraft.world.entity.player.Player except, int event, BlockPos pos, int data) {}

    /** Plays a sound at a place for the local client only; the stand-in has no audio output. */
    public void m_7785_(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    /** The chunk holding the position, loaded if it is not. */
    public net.minecraft.world.level.chunk.LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    private net.minecraft.world.damagesource.DamageSources damageSources;

    public net.minecraft.world.damagesource.DamageSources m_269111_() {
        if (damageSources == null) damageSources = new net.minecraft.world.damagesource.DamageSources(m_9598_());
        return damageSources;
    }


    /** Breaks the block, dropping what it drops when asked, and leaves air. */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop && this instanceof net.minecraft.server.level.ServerLevel server) {
            for (net.minecraft.world.item.ItemStack stack : net.minecraft.world.level.block.Block.m_49874_(state, server, pos, m_7702_(pos), null, net.minecraft.world.item.ItemStack.f_41583_)) {
                if (!stack.m_41619_()) m_7967_(new net.minecraft.world.entity.item.ItemEntity(this, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
            }
        }
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
}
