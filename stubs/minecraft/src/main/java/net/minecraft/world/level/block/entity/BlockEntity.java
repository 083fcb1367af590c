// Stand-in for Minecraft's BlockEntity with Forge's capabilities: data attached to a block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

public class BlockEntity implements ICapabilityProvider {
    /** Forge: a render box that is never culled. */
    public static final AABB INFINITE_EXTENT_AABB = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    private final BlockEntityType<?> type;
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    private BlockState blockState;
    private boolean removed;
    private int changes;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { this.type = type; this.f_58858_ = pos.m_7949_(); this.blockState = state; }

    public BlockEntityType<?> m_58903_() { return type; }
    public Level m_58904_() { return f_58857_; }
    public void m_142339_(Level level) { f_58857_ = level; }
    public BlockPos m_58899_() { return f_58858_; }
    public BlockState m_58900_() { return blockState; }
    public void m_155250_(BlockState state) { blockState = state; }
    public boolean m_58901_() { return removed; }
    public void m_7651_() { removed = true; invalidateCaps(); }
    public void m_6339_() { removed = false; }
    /**
     * Only tells the level that the block entity changed; Minecraft's version also updates
     * neighbours' comparator output when the block is not air.
     */
    public void m_6596_() { changes++; if (f_58857_ != null) f_58857_.m_151543_(f_58858_); }

    /** Loads the block entity; the base loads the attached capabilities saved under ForgeCaps. */
    public void m_142466_(CompoundTag tag) {
        // Only ForgeCaps is read here; Forge's block entity also loads its ForgeData tag.
        if (!tag.m_128441_("ForgeCaps")) return;
        CompoundTag saved = tag.m_128469_("ForgeCaps");
        capabilities().forEach((key, provider) -> {
            if (provider instanceof net.minecraftforge.common.util.INBTSerializable<?> serializable && saved.m_128441_(key.toString())) load(serializable, saved.m_128423_(key.toString()));
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends net.minecraft.nbt.Tag> void load(net.minecraftforge.common.util.INBTSerializable<T> serializable, net.minecraft.nbt.Tag tag) { serializable.deserializeNBT((T) tag); }

    protected void m_183515_(CompoundTag tag) {}

    /** Saves the block entity's data and, under ForgeCaps, its attached capabilities that save themselves. */
    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        // Capabilities are saved here even when an override of m_183515_ does not call super; in
        // Forge, the base of that method writes ForgeCaps.
        m_183515_(tag);
        CompoundTag caps = new CompoundTag();
        capabilities().forEach((key, provider) -> {
            if (provider instanceof net.minecraftforge.common.util.INBTSerializable<?> serializable) caps.m_128365_(key.toString(), serializable.serializeNBT());
        });
        if (!caps.m_128431_().isEmpty()) tag.m_128365_("ForgeCaps", caps);
        return tag;
    }

    private java.util.Map<net.minecraft.resources.ResourceLocation, ICapabilityProvider> capabilities;
    private java.util.List<Runnable> capabilityListeners = java.util.List.of();

    /** The capabilities listeners attached to this block entity, asked for once on first use. */
    private java.util.Map<net.minecraft.resources.ResourceLocation, ICapabilityProvider> capabilities() {
        if (capabilities == null) {
            var event = new net.minecraftforge.event.AttachCapabilitiesEvent<>(BlockEntity.class, this);
            capabilities = java.util.Map.of();
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
            capabilities = new java.util.LinkedHashMap<>(event.getCapabilities());
            capabilityListeners = java.util.List.copyOf(event.getListeners());
        }
        return capabilities;
    }
    public CompoundTag m_187482_() {
        CompoundTag tag = m_187480_();
        tag.m_128359_("id", String.valueOf(BlockEntityType.m_58954_(type)));
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    public CompoundTag m_5995_() { return new CompoundTag(); }
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return null; }
    public AABB getRenderBoundingBox() { return new AABB(f_58858_); }
    /** Forge: asks the client to rebuild the block's model data; the stand-in has no client. */
    public void requestModelDataUpdate() {}

    /** The first attached capability provider that has the capability on the side. */
    @Override public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        for (ICapabilityProvider provider : capabilities().values()) {
            LazyOptional<T> found = provider.getCapability(capability, side);
            if (found.isPresent()) return found;
        }
        return LazyOptional.empty();
    }

    /** Tells the attaching listeners that the capabilities are gone. */
    public void invalidateCaps() {
        if (capabilities == null) return;
        capabilityListeners.forEach(Runnable::run);
    }
}
