// Stand-in for Minecraft's Entity: position, motion, rotation, identity, data and life of a game object.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double f_19854_, f_19855_, f_19856_;
    /** The pitch at the last tick. */
    public float f_19860_;
    private Vec3 motion = Vec3.f_82478_;
    private float yRot, xRot;
    private boolean removed, onGround, inWater, shiftDown, invulnerable, addedToWorld;
    public boolean f_19794_;
    public boolean f_19864_;
    public float f_19789_;
    public int f_19797_;
    private int fireTicks;
    private int portalCooldown;
    private byte sharedFlags;
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final RandomSource random = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    public abstract Packet<ClientGamePacketListener> m_5654_();

    /** Forge's per-entity data that survives saving; created on first use. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    protected void m_284535_(Level level) { this.level = level; }
    public int m_19879_() { return id; }
    public UUID m_20148_() { return uuid; }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public BlockPos m_20183_() { return BlockPos.m_274446_(new Vec3(x, y, z)); }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public Vec3 m_20184_() { return motion; }
    public void m_20256_(Vec3 motion) { this.motion = motion; }
    public void m_20334_(double dx, double dy, double dz) { m_20256_(new Vec3(dx, dy, dz)); }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yaw) { yRot = yaw; }
    public void m_146926_(float pitch) { xRot = pitch; }
    public void m_6034_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    /** The yaw a tick ago. */
    public float f_19859_;
    public void m_7678_(double x, double y, double z, float yaw, float pitch) { m_6034_(x, y, z); f_19854_ = x; f_19855_ = y; f_19856_ = z; yRot = yaw; xRot = pitch; f_19859_ = yaw; }
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) { m_6034_(x, y, z); yRot = yaw; xRot = pitch; }
    public double m_20275_(double px, double py, double pz) { double dx = x - px, dy = y - py, dz = z - pz; return dx * dx + dy * dy + dz * dz; }

    /** Why an entity leaves its level. */
    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }

        public boolean m_146965_() { return destroy; }
        public boolean m_146966_() { return save; }
    }

    private RemovalReason removalReason;

    /**
     * Each call replaces the stored reason in this stub, unlike Minecraft, which keeps the first
     * reason and also unmounts riders.
     */
    public void m_142467_(RemovalReason reason) { removed = true; removalReason = reason; }
    public RemovalReason m_146911_() { return removalReason; }
    public void m_146870_() { m_142467_(RemovalReason.DISCARDED); }
    /** Ticks during which the entity takes no further damage. */
    public int f_19802_;
    /** How far the entity has walked, now and a tick ago. */
    public float f_19867_, f_19787_;
    private boolean noGravity;
    /** Invisibility is shared flag 5. */
    public boolean m_20145_() { return m_20291_(5); }
    public void m_6842_(boolean value) { m_20115_(5, value); }
    public void m_20242_(boolean value) { noGravity = value; }
    public boolean m_20068_() { return noGravity; }
    public void m_6853_(boolean value) { onGround = value; }
    public void m_20084_(UUID id) { uuid = id; }
    /** The eye height: 0.85 of the entity's height. */
    public float m_20192_() { return m_20206_() * 0.85F; }
    public net.minecraft.world.level.ChunkPos m_146902_() { return new net.minecraft.world.level.ChunkPos(m_20183_().m_123341_() >> 4, m_20183_().m_123343_() >> 4); }
    /** Moves the entity to the position, as a teleport does. */
    /** The box the entity takes up: its width around its position, its height up from its feet. */
    public net.minecraft.world.phys.AABB m_20191_() {
        double half = m_20205_() / 2.0;
        return new net.minecraft.world.phys.AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }
    public void m_6021_(double x, double y, double z) { m_6027_(x, y, z); }
    public void m_6027_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    /** Turns the entity so that its anchor point faces the target. */
    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor.m_90377_(this);
        double dx = target.f_82479_ - from.f_82479_, dy = target.f_82480_ - from.f_82480_, dz = target.f_82481_ - from.f_82481_;
        // This stub leaves both angles unwrapped, so dx=-1, dz=-1 gives yaw -225 here, unlike
        // Minecraft, which wraps angles into -180 to 180 and gives 135.
        xRot = f_19860_ = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        yRot = f_19859_ = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
    }

    private final java.util.Map<net.minecraftforge.fluids.FluidType, Double> fluidHeights = new java.util.HashMap<>();

    /**
     * Forge: records, for each fluid type the test accepts, how far its fluid reaches up the
     * entity's box; whether the box is in any such fluid.
     */
    public boolean updateFluidHeightAndDoFluidPushing(java.util.function.Predicate<net.minecraft.world.level.material.FluidState> test) {
        // This stub records heights only and never changes motion, unlike Forge, which pushes the
        // entity along the fluid's flow.
        fluidHeights.clear();
        net.minecraft.world.phys.AABB box = m_20191_();
        for (int bx = (int) Math.floor(box.f_82288_); bx < Math.ceil(box.f_82291_); bx++)
            for (int by = (int) Math.floor(box.f_82289_); by < Math.ceil(box.f_82292_); by++)
                for (int bz = (int) Math.floor(box.f_82290_); bz < Math.ceil(box.f_82293_); bz++) {
                    net.minecraft.world.level.material.FluidState state = level.m_6425_(new BlockPos(bx, by, bz));
                    if (state.m_76178_() || !test.test(state)) continue;
                    double top = by + state.m_76182_();
                    if (top >= box.f_82289_) fluidHeights.merge(state.getFluidType(), top - box.f_82289_, Math::max);
                }
        return !fluidHeights.isEmpty();
    }

    /** Forge: how far the fluid type reached up the box at the last update; 0 outside it. */
    public double getFluidTypeHeight(net.minecraftforge.fluids.FluidType type) { return fluidHeights.getOrDefault(type, 0.0); }
    public boolean m_213877_() { return removed; }
    public boolean m_6084_() { return !removed; }
    /** Forge: whether the entity has been added to its level. */
    public boolean isAddedToWorld() { return addedToWorld; }
    public void onAddedToWorld() { addedToWorld = true; }

    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }

    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }
    public float m_20205_() { return m_6972_(pose).f_20377_; }
    public float m_20206_() { return m_6972_(pose).f_20378_; }
    private Pose pose = Pose.STANDING;
    public Pose m_20089_() { return pose; }
    public void m_20124_(Pose pose) { this.pose = pose; }
    public void m_6210_() {}

    public boolean m_20096_() { return onGround; }
    /**
     * Nothing in this stub sets the water flag, so this is always false, unlike Minecraft, which
     * updates it each tick.
     */
    public boolean m_20069_() { return inWater; }
    public boolean m_6144_() { return shiftDown; }
    public void m_20260_(boolean shift) { shiftDown = shift; }
    private float maxUpStep = 0.6F;
    public float m_274421_() { return maxUpStep; }
    public void m_274367_(float step) { maxUpStep = step; }
    /** Forge's step height, the vanilla maximum step. */
    public float getStepHeight() { return m_274421_(); }
    public RandomSource m_217043_() { return random; }

    public boolean m_20291_(int flag) { return (sharedFlags & 1 << flag) != 0; }
    public void m_20115_(int flag, boolean value) { sharedFlags = (byte) (value ? sharedFlags | 1 << flag : sharedFlags & ~(1 << flag)); }
    public void m_146868_(boolean burning) { m_20115_(0, burning); }
    public int m_287157_() { return portalCooldown; }
    public void m_287199_(int ticks) { portalCooldown = ticks; }
    public void m_20254_(int seconds) { fireTicks = Math.max(fireTicks, seconds * 20); }
    /**
     * This stub ignores fire immunity and the client check, unlike Minecraft, where a fire-immune
     * entity is never on fire and the burning flag counts only on the client.
     */
    public boolean m_6060_() { return fireTicks > 0 || m_20291_(0); }

    /**
     * This stub ignores the source, and invulnerable has no setter, so only removal protects,
     * unlike Minecraft, which lets bypassing sources and creative players through.
     */
    public boolean m_6673_(DamageSource source) { return invulnerable || removed; }
    /** Plain entities take no damage; living ones override this. */
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    public void m_6593_(Component name) { customName = name; }
    public Component m_7770_() { return customName; }
    public boolean m_8077_() { return customName != null; }
    public Component m_7755_() {
        if (customName != null) return customName;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
        return Component.m_237115_(id == null ? "entity.unknown" : "entity." + id.m_135827_() + "." + id.m_135815_());
    }

    /**
     * A tick in this stub only counts up, unlike Minecraft, whose tick also burns down fire ticks
     * and portal cooldown.
     */
    public void m_8119_() { f_19797_++; }
    public void m_7822_(byte event) {}
    public void m_7350_(EntityDataAccessor<?> key) {}
    public boolean m_6087_() { return false; }
    public boolean m_6051_() { return false; }
    public boolean m_6094_() { return false; }
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Writes the entity with its type id; false for removed entities and passengers, which are saved with their vehicle. */
    public boolean m_20223_(CompoundTag tag) {
        // This stub refuses to save after any removal, unlike Minecraft, which still saves when
        // the reason's save flag is set, as for UNLOADED_TO_CHUNK.
        if (removed || vehicle != null) return false;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
        if (id == null) return false;
        tag.m_128359_("id", id.toString());
        m_20240_(tag);
        return true;
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        // This stub writes Pos and Motion as comma-joined strings and Yaw and Pitch as floats,
        // unlike Minecraft, which writes lists of doubles, a Rotation list, and Fire as a short.
        tag.m_128359_("Pos", x + "," + y + "," + z);
        tag.m_128359_("Motion", motion.f_82479_ + "," + motion.f_82480_ + "," + motion.f_82481_);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", fireTicks);
        tag.m_128385_("UUID", new int[] {(int) (uuid.getMostSignificantBits() >> 32), (int) uuid.getMostSignificantBits(), (int) (uuid.getLeastSignificantBits() >> 32), (int) uuid.getLeastSignificantBits()});
        if (customName != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        double[] pos = doubles(tag.m_128461_("Pos"));
        if (pos.length == 3) m_6034_(pos[0], pos[1], pos[2]);
        double[] mo = doubles(tag.m_128461_("Motion"));
        if (mo.length == 3) m_20334_(mo[0], mo[1], mo[2]);
        yRot = tag.m_128457_("Yaw");
        xRot = tag.m_128457_("Pitch");
        f_19789_ = tag.m_128457_("FallDistance");
        fireTicks = tag.m_128451_("Fire");
        if (tag.m_128425_("UUID", 11)) uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("CustomName")) customName = Component.Serializer.m_130701_(tag.m_128461_("CustomName"));
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    private static double[] doubles(String text) {
        if (text.isEmpty()) return new double[0];
        return java.util.Arrays.stream(text.split(",")).mapToDouble(Double::parseDouble).toArray();
    }

    /** The eye position: the standing height times 0.85 above the feet. */
    public double m_20188_() { return y + m_20192_(); }
    public Vec3 m_146892_() { return new Vec3(x, y + m_20206_() * 0.85F, z); }

    /** The first block along the look within the distance, or a miss at its end. */
    public net.minecraft.world.phys.HitResult m_19907_(double distance, float partialTick, boolean fluids) {
        Vec3 eye = new Vec3(x, m_20188_(), z), look = m_20252_(partialTick);
        Vec3 end = new Vec3(eye.f_82479_ + look.f_82479_ * distance, eye.f_82480_ + look.f_82480_ * distance, eye.f_82481_ + look.f_82481_ * distance);
        return level.m_45547_(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    /** The unit vector the entity looks along. */
    public Vec3 m_20252_(float partialTick) {
        // This stub ignores the partial tick, unlike Minecraft, which blends the last tick's
        // angles in.
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** The position between the last tick's and this one's. */
    public Vec3 m_20318_(float partialTick) { return new Vec3(f_19854_ + (x - f_19854_) * partialTick, f_19855_ + (y - f_19855_) * partialTick, f_19856_ + (z - f_19856_) * partialTick); }

    /** A command source for the entity at permission level 0; a player's answers would go to its chat, here to standard output. */
    public net.minecraft.commands.CommandSourceStack m_20203_() {
        return new net.minecraft.commands.CommandSourceStack(0, this instanceof net.minecraft.server.level.ServerPlayer player ? player : null, System.out::println, System.err::println);
    }
}
