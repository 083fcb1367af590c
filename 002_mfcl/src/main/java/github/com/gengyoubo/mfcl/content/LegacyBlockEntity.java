/*
 * Wraps a legacy tile object in a host block entity and keeps its serialized state as a byte
 * snapshot in saved. legacy() builds the tile lazily: from scratch when there is no snapshot, or
 * from the snapshot otherwise. m_142466_ reads the snapshot and its key from the tag under
 * mfcl_legacy_nbt and mfcl_legacy_block, and m_183515_ writes them back. tickServer and tickClient
 * run the tile's logic, while captureChanges refreshes the snapshot and tells clients when it
 * changed. Energy, fluid and item capabilities are served by handler wrappers cached per side, and
 * a logic failure suspends this instance and records its key and metadata in a static set shared
 * by all instances.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyBlockLogic;
import github.com.gengyoubo.mfcl.bridge.LegacyBlockRendering;
import github.com.gengyoubo.mfcl.bridge.LegacyContent;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;
import github.com.gengyoubo.mfcl.bridge.LegacyEnergyAccess;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

/** NBT/render bridge for an original-version TileEntity. */
public final class LegacyBlockEntity extends BlockEntity {
  /**
   * Source of the tile type, the block declarations and the legacy services; every call into the
   * legacy tile goes through its services().
   */
  private final ModernContentBridge content;
  /**
   * Live legacy tile; null until legacy() builds it, and reset to null by invalidateLegacy().
   */
  private Object legacy;
  /**
   * An empty array means there is no snapshot, so legacy() creates a fresh tile instead of
   * restoring one; renderData() hands out copies so callers cannot change these bytes.
   */
  private volatile byte[] saved = new byte[0];
  /**
   * Key stored with the snapshot; legacy() refuses a snapshot whose key differs from the current
   * block's key, and m_142466_ drops the live tile in that case.
   */
  private String savedBlock;
  /**
   * True when the snapshot changed but clients have not been notified yet; only captureChanges
   * sends the update and clears it.
   */
  private boolean updatePending;

  // Set after a logic failure so later ticks do not retry the broken original tile.
  private boolean logicSuspended;
  /**
   * Counts server ticks for which LegacyTilePlayers.tick returned true.
   */
  private long successfulTicks;
  /**
   * Per-side handler caches, keyed by Direction with null allowed for an unsided request;
   * invalidateCaps empties all three.
   */
  private final Map<Direction, LazyOptional<IItemHandler>> inventories = new HashMap<>();
  private final Map<Direction, LazyOptional<IEnergyStorage>> energy = new HashMap<>();
  private final Map<Direction, LazyOptional<IFluidHandler>> fluids = new HashMap<>();
  /**
   * Render-bounds cache: the tile the bounds came from, the m_46467_() value when they were taken,
   * and the box itself.
   */
  private Object boundsOwner;
  private long boundsTime;
  private AABB bounds;
  /**
   * Keys whose client-side failure was already logged, so the warning appears once per key across
   * all instances.
   */
  private static final Set<String> clientFailures = ConcurrentHashMap.newKeySet();
  /**
   * Entries have the form key + "@" + meta, for example "x@3"; nothing here removes an entry once
   * it is added.
   */
  private static final Set<String> pausedLogic =
      ConcurrentHashMap.newKeySet();


  /** Copy of the saved original NBT for rendering. */
  public byte[] renderData() {
    return saved.clone();
  }

  public ModernContentBridge content() {
    return content;
  }
  /**
   * Identity comparison, so an equal but distinct object does not count.
   */
  public boolean owns(Object original) {
    return legacy == original;
  }
  public boolean logicSuspended() { return logicSuspended; }
  public long successfulTicks() { return successfulTicks; }

  public LegacyBlockEntity(ModernContentBridge content, BlockPos position, BlockState state) {
    super(content.tileType(), position, state);
    this.content = content;
  }

  /**
   * Looked up from the current block state on each call, so it follows state changes.
   */
  private String key() {
    return content.legacyBlock(m_58900_()).legacyKey();
  }


  /**
   * Throws when f_58857_ is null or m_58901_() is true, so callers need a live tile. With a
   * snapshot, the instance comes from snapshotInstance with no existing tile, then is attached,
   * loaded and attached again, so it always ends bound to this world and position.
   */
  public Object legacy() {
    if (f_58857_ == null || m_58901_()) {
      throw new IllegalStateException("Legacy tile has no live host level");
    }
    try {
      Object world = content.services().worlds().bound(f_58857_);
      if (legacy == null) {
        // A snapshot written for another block key is never loaded into this block.
        if (savedBlock != null && !savedBlock.equals(key())) {
          throw new IllegalStateException("Saved legacy tile belongs to " + savedBlock + ", not " + key());
        }
        legacy = saved.length == 0
            ? content.services().tiles().create(key(), (Integer) m_58900_().m_61143_(ModernContentBridge.METADATA),
                world, f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_())
            : content.services().tiles().snapshotInstance(null, saved);
        if (legacy != null && saved.length != 0) {
          content.services().tiles().attach(legacy, key(), (Integer) m_58900_().m_61143_(ModernContentBridge.METADATA),
              world, f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_());
          content.services().tiles().load(legacy, saved);
          content.services().tiles().attach(legacy, key(), (Integer) m_58900_().m_61143_(ModernContentBridge.METADATA),
              world, f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_());
        }
      }
      return legacy;
    } catch (Exception failure) {
      // The partly built tile is dropped so the next call starts over instead of reusing it.
      legacy = null;
      throw new IllegalStateException("Cannot create/load original TileEntity " + key() + " at " + f_58858_, failure);
    }
  }

  /**
   * Returns null when no declared block has this key or the declaration has no tile for the
   * current METADATA value; the declarations are searched on every call.
   */
  public Object legacyOrNull() {
    LegacyContent.Block entry = content.declarations().blocks().stream()
        .filter(block -> block.key().equals(key())).findFirst().orElse(null);
    if (entry == null || !entry.hasTile((Integer) m_58900_().m_61143_(ModernContentBridge.METADATA))) return null;
    return legacy();
  }

  /**
   * Binds the given object to this position and clears the snapshot, since the old bytes no longer
   * describe the tile; renderData() returns an empty array until the next capture.
   */
  public void replace(Object value) {
    try {
      Object world = content.services().worlds().bound(f_58857_);
      content.services().tiles().attach(value, key(), (Integer) m_58900_().m_61143_(ModernContentBridge.METADATA),
          world, f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_());
      legacy = value;
      saved = new byte[0];
      m_6596_();
    } catch (Exception error) { throw new IllegalStateException("Cannot replace old TileEntity", error); }
  }

  @Override
  public void m_142466_(CompoundTag tag) {
    super.m_142466_(tag);
    saved = tag.m_128463_("mfcl_legacy_nbt");
    savedBlock = tag.m_128441_("mfcl_legacy_block") ? tag.m_128461_("mfcl_legacy_block") : null;
    // A live tile is refreshed in place only under the conditions below; otherwise it is
    // invalidated, and the next legacy() call rebuilds it from the new snapshot.
    if (legacy != null) {
      if (f_58857_ == null || !f_58857_.f_46443_ || m_58901_()
          || saved.length == 0 || savedBlock != null && !savedBlock.equals(key())) {
        // Only a live client tile with matching saved data is updated in place.
        invalidateLegacy();
      } else try {
        Object updated = content.services().tiles().snapshotInstance(legacy, saved);
        // snapshotInstance may keep the current object or return a new one; a new one replaces the
        // old, which is invalidated first.
        if (updated != legacy) {
          invalidateLegacy();
          legacy = updated;
        }
        content.services().tiles().attach(legacy, key(), (Integer) m_58900_().m_61143_(ModernContentBridge.METADATA),
            content.services().worlds().bound(f_58857_), f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_());
        content.services().tiles().load(legacy, saved);
        content.services().tiles().attach(legacy, key(), (Integer) m_58900_().m_61143_(ModernContentBridge.METADATA),
            content.services().worlds().bound(f_58857_), f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_());
      } catch (Exception failure) {
        throw new IllegalStateException("Cannot update original client TileEntity", failure);
      }
    }
    // When f_46443_ is true, model data is refreshed and m_7260_ is called with the same state
    // passed twice, so rendering picks up the new snapshot.
    if (f_58857_ != null && f_58857_.f_46443_) {
      requestModelDataUpdate();
      f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }
  }

  @Override
  protected void m_183515_(CompoundTag tag) {
    // With a live tile the snapshot is taken afresh; without one the last snapshot is written
    // unchanged, so data kept by m_7651_ still reaches the tag.
    super.m_183515_(tag);
    try { if (legacy != null) saved = content.services().tiles().save(legacy); }
    catch (Exception error) { throw new IllegalStateException("Cannot save original TileEntity " + key(), error); }
    tag.m_128359_("mfcl_legacy_block", key());
    tag.m_128382_("mfcl_legacy_nbt", saved);
  }

  @Override
  public AABB getRenderBoundingBox() {
    if (f_58857_ == null || !f_58857_.f_46443_ || m_58901_()) {
      return super.getRenderBoundingBox();
    }
    HostWorldAccess.Block cell = content.legacyBlock(m_58900_());
    LegacyBlockRendering rendering = content.blockRendering();
    if (rendering == null || !rendering.hasTileRenderer(cell.legacyKey(), cell.metadata())) {
      return super.getRenderBoundingBox();
    }
    try {
      Object tile = legacyOrNull();
      if (tile == null) return super.getRenderBoundingBox();
      // Cache the original bounds and refresh them every 20 ticks.
      if (tile != boundsOwner || bounds == null || f_58857_.m_46467_() - boundsTime >= 20) {
        // A null result means the tile gives no bounds and the infinite box is used; otherwise the
        // six values go into the AABB in order. For example, bounds taken at 100 are reused until
        // m_46467_() reaches 120.
        double[] old = content.services().tiles().renderBounds(tile);
        bounds = old == null ? INFINITE_EXTENT_AABB
            : new AABB(old[0], old[1], old[2], old[3], old[4], old[5]);
        boundsOwner = tile;
        boundsTime = f_58857_.m_46467_();
      }
      return bounds;
    } catch (Exception | LinkageError e) {
      return super.getRenderBoundingBox();
    }
  }

  @Override public CompoundTag m_5995_() {
    return m_187482_();
  }

  @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
    return ClientboundBlockEntityDataPacket.m_195640_(this);
  }

  /** Force an immediate snapshot and client update. */
  public void synchronize() { captureChanges(true); }

  /**
   * Refresh the saved snapshot of the original tile and, on the server, notify
   * clients when it changed.
   */
  public void captureChanges(boolean immediate) {
    try {
      if (legacy != null) {
        byte[] next = content.services().tiles().save(legacy);
        if (!Arrays.equals(next, saved)) {
          saved = next;
          updatePending = true;
          m_6596_();
        }
      }
    } catch (Exception error) {
      throw new IllegalStateException("Cannot snapshot legacy tile for rendering", error);
    }
    if (updatePending && f_58857_ != null && !f_58857_.f_46443_
        && (immediate || f_58857_.m_46467_() % 5 == 0)) {
      updatePending = false;
      // The block state is unchanged; this only tells listeners the render data changed.
      f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }
  }


  /** Mark the tile changed and queue a client update. */
  public void markLegacyDirty() { m_6596_(); updatePending = true; }


  /** Whether logic for this block key and metadata has failed before. */
  public static boolean logicPaused(String key, int meta) { return pausedLogic.contains(key + "@" + meta); }

  /**
   * Pauses the key and metadata pair for all instances, not only the failing one.
   */
  static void logicFailed(String key, int meta) { pausedLogic.add(key + "@" + meta); }

  /**
   * Runs only where f_46443_ is true. The first failure suspends this instance for good and pauses
   * the key and metadata pair.
   */
  public void tickClient() {
    if (logicSuspended || m_58901_() || f_58857_ == null || !f_58857_.f_46443_) return;
    try {
      content.services().logic().tick(legacyOrNull());
    } catch (Exception | LinkageError failure) {
      logicSuspended = true;
      logicFailed(key(), (Integer) m_58900_().m_61143_(ModernContentBridge.METADATA));
      if (clientFailures.add(key())) LogUtils.getLogger()
          .warn("MFCL paused client-side original tile logic for {}", key(), failure);
    }
  }

  public void tickServer() {
    if (logicSuspended || m_58901_() || f_58857_ == null || f_58857_.f_46443_) return;
    try {
      boolean ticked;
      // Chat that the tile addresses to players during its tick is captured; try-with-resources
      // closes the capture even when the tick throws.
      try (LegacyBlockLogic.AddressedChatCapture chat = new LegacyBlockLogic.AddressedChatCapture()) {
        ticked = LegacyTilePlayers.tick(content, (ServerLevel) f_58857_, f_58858_, legacyOrNull());
        for (LegacyBlockLogic.AddressedChat line : chat.lines()) {
          // Lines whose recipient has no id, or whose player is not found by m_46003_, are
          // dropped.
          UUID id = content.services().entityId(line.recipient());
          Player player = id == null ? null : f_58857_.m_46003_(id);
          if (player != null) player.m_213846_(Component.m_237113_(line.text()));
        }
      }
      if (ticked) successfulTicks++;
    } catch (Exception | LinkageError failure) {
      // The tile entity stays attached, but its logic is disabled.
      logicSuspended = true;
      logicFailed(key(), (Integer) m_58900_().m_61143_(ModernContentBridge.METADATA));
      LegacyDiagnostics.legacyFailure("tile tick " + key(), failure);
      // m_7702_ may return another instance at this position than this one, and that instance is
      // suspended too.
      if (f_58857_.m_7702_(f_58858_) instanceof LegacyBlockEntity current) current.logicSuspended = true;
      LogUtils.getLogger()
          .error("MFCL paused original tile logic for {} at {} after rollback", key(), f_58858_, failure);
    }
  }

  @Override
  public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
    // Energy is checked first, then fluids, then items. Each check may build the legacy tile
    // through legacyOrNull, and the first supported one returns a LazyOptional cached for that
    // side.
    if (capability == ForgeCapabilities.ENERGY && f_58857_ != null && !m_58901_()) {
      try {
        LegacyEnergyAccess access = content.services().energy();
        if (access.connected(legacyOrNull(), side == null ? null : side.m_122411_())) {
          return energy.computeIfAbsent(side, key -> LazyOptional.of(() -> new LegacyEnergyHandler(this, key))).cast();
        }
      } catch (Exception failure) {
        throw new IllegalStateException("Cannot expose original RF energy", failure);
      }
    }
    if (capability == ForgeCapabilities.FLUID_HANDLER && f_58857_ != null && !m_58901_()) {
      try {
        if (content.services().fluids().supports(legacyOrNull())) {
          return fluids.computeIfAbsent(side, key -> LazyOptional.of(() -> new LegacyFluidHandler(this, key))).cast();
        }
      } catch (Exception failure) {
        throw new IllegalStateException("Cannot expose original fluid tanks", failure);
      }
    }
    if (capability == ForgeCapabilities.ITEM_HANDLER && f_58857_ != null && !m_58901_()) {
      try {
        if (content.services().inventories().supports(legacyOrNull())) {
          return inventories.computeIfAbsent(side, key -> LazyOptional.of(() -> new LegacyInventoryHandler(this, key))).cast();
        }
      } catch (Exception failure) {
        throw new IllegalStateException("Cannot expose original inventory", failure);
      }
    }
    return super.getCapability(capability, side);
  }
  /**
   * Each cached optional is invalidated and then removed, so the next getCapability call creates a
   * new handler.
   */
  @Override public void invalidateCaps() { super.invalidateCaps(); inventories.values().forEach(LazyOptional::invalidate); inventories.clear(); energy.values().forEach(LazyOptional::invalidate); energy.clear(); fluids.values().forEach(LazyOptional::invalidate); fluids.clear(); }

  @Override
  public void m_155250_(BlockState state) {
    super.m_155250_(state);
    // Pushes the new METADATA value into a live tile; with no tile the new value is used when
    // legacy() builds one.
    if (legacy != null) try { content.services().tiles().metadata(legacy, (Integer) state.m_61143_(ModernContentBridge.METADATA)); }
      catch (Exception error) { throw new IllegalStateException("Cannot synchronize old tile metadata", error); }
  }

  private void invalidateLegacy() {
    // legacy is reset to null in finally, even when the legacy invalidate call throws.
    try { content.services().tiles().invalidate(legacy); }
    catch (Exception error) { throw new IllegalStateException("Cannot invalidate original TileEntity " + key(), error); }
    finally { legacy = null; }
  }

  @Override public void m_7651_() {
    // The snapshot and its key are kept before the tile is invalidated, so its data survives for a
    // later m_183515_ or restore.
    if (legacy != null) { try { saved = content.services().tiles().save(legacy); savedBlock = key(); } catch (Exception e) { throw new IllegalStateException("Cannot retain old tile data during removal", e); } invalidateLegacy(); }
    super.m_7651_();
  }

  /**
   * Returns the same packet as getUpdatePacket.
   */
  @Override public Packet m_58483_() { return getUpdatePacket(); }
}
