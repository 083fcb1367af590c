/*
 * Hosts an original tile object inside a modern block entity. The tile is built lazily from the
 * block's legacy key and metadata, or restored from saved bytes, and those bytes are the single
 * copy that NBT saving, client sync and rendering read. Server ticks run the original logic, and
 * captureChanges re-saves the tile and sends a block update when the bytes differ; on the client,
 * loading a tag rebuilds or reloads the local copy. A tick failure suspends this entity and pauses
 * the block key and metadata pair for every instance. Capabilities wrap the tile per side, and
 * removal keeps its inventory and data before invalidating it.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyBlockLogic;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

public final class LegacyBlockEntity extends BlockEntity {
    /**
     * legacy stays null until legacy() builds it, and returns to null whenever invalidateLegacy
     * runs; removedInventory stays empty until removal captures the tile's inventory.
     */
    private final ModernContentBridge content; private Object legacy; private List<LegacyClientData.Stack> removedInventory=List.of();
    /**
     * saved holds the original tile's serialized bytes, where an empty array means there is
     * nothing to restore; savedBlock is the legacy key those bytes were written for and is checked
     * before they are loaded into a tile for another block.
     */
    private volatile byte[] saved=new byte[0]; private String savedBlock; private boolean updatePending;private boolean logicSuspended;
    /**
     * Returns a copy so callers cannot alter the bytes that later saves and change comparisons
     * rely on.
     */
    public byte[] renderData(){return saved.clone();} public ModernContentBridge content(){return content;}
    /**
     * Identity comparison, so only the exact tile object held here counts, not an equal one.
     */
    public boolean owns(Object original){return legacy==original;} public boolean logicSuspended(){return logicSuspended;}
    private long successfulTicks; public long successfulTicks(){return successfulTicks;}
    /**
     * One cached capability per side, including the null side, so repeated queries get the same
     * LazyOptional until invalidateCaps invalidates and clears them.
     */
    private final Map<Direction,LazyOptional<IItemHandler>> inventories=new HashMap<>();
    private final Map<Direction,LazyOptional<IEnergyStorage>> energy=new HashMap<>();
    private final Map<Direction,LazyOptional<IFluidHandler>> fluids=new HashMap<>();
    public LegacyBlockEntity(ModernContentBridge c,BlockPos p,BlockState s){super(c.tileType(),p,s);content=c;}
    /**
     * The key is read from the current block state, so it follows state changes rather than being
     * fixed at construction.
     */
    private String key(){return content.legacyBlock(m_58900_()).legacyKey();}
    /**
     * Fails when there is no level or the entity was removed; otherwise it builds the tile on the
     * first call and returns the cached one after that. Any exception clears the field, so the
     * next call starts over instead of keeping a half-loaded tile.
     */
    public Object legacy(){if(f_58857_==null||m_58901_())throw new IllegalStateException("Legacy tile has no live host level");try{var bound=content.services().worlds().bound(f_58857_);if(legacy==null){
        if(savedBlock!=null&&!savedBlock.equals(key()))throw new IllegalStateException("Saved legacy tile belongs to "+savedBlock+", not "+key());
        // With no saved bytes a fresh tile is created for the key, metadata and position;
        // otherwise an instance is produced from the bytes alone.
        legacy=saved.length==0?content.services().tiles().create(key(),m_58900_().m_61143_(ModernContentBridge.METADATA),bound,f_58858_.m_123341_(),f_58858_.m_123342_(),f_58858_.m_123343_()):content.services().tiles().snapshotInstance(null,saved);
        // A restored tile is attached to the world and position before its bytes are loaded, so
        // the load already sees its location.
        if(legacy!=null&&saved.length!=0){content.services().tiles().attach(legacy,key(),m_58900_().m_61143_(ModernContentBridge.METADATA),bound,f_58858_.m_123341_(),f_58858_.m_123342_(),f_58858_.m_123343_());content.services().tiles().load(legacy,saved);
            // Attach again once the saved data has been loaded.
            content.services().tiles().attach(legacy,key(),m_58900_().m_61143_(ModernContentBridge.METADATA),bound,f_58858_.m_123341_(),f_58858_.m_123342_(),f_58858_.m_123343_());}}return legacy;}catch(Exception e){legacy=null;throw new IllegalStateException("Cannot create/load original TileEntity "+key()+" at "+f_58858_,e);}}
    /** Returns the original tile only when this block state is declared to have a TileEntity. */
    public Object legacyOrNull(){var b=content.declarations().blocks().stream().filter(x->x.key().equals(key())).findFirst().orElse(null);return b!=null&&b.hasTile(m_58900_().m_61143_(ModernContentBridge.METADATA))?legacy():null;}
    /** Returns the inventory retained at removal, or the live original tile's inventory. */
    public List<LegacyClientData.Stack> inventoryDrops() throws Exception{return m_58901_()?removedInventory:content.services().tiles().inventory(legacyOrNull());}
    /**
     * Adopts a tile supplied from outside: it is attached here, and the saved bytes are cleared so
     * they cannot later override it. The entity is marked changed so the next save writes the new
     * tile's data; the previous tile is not invalidated here.
     */
    public void replace(Object value){try{var bound=content.services().worlds().bound(f_58857_);content.services().tiles().attach(value,key(),m_58900_().m_61143_(ModernContentBridge.METADATA),bound,f_58858_.m_123341_(),f_58858_.m_123342_(),f_58858_.m_123343_());legacy=value;saved=new byte[0];m_6596_();}catch(Exception e){throw new IllegalStateException("Cannot replace old TileEntity",e);}}
    /**
     * An absent block key leaves savedBlock null, which later counts as matching any block.
     */
    @Override public void m_142466_(CompoundTag tag){super.m_142466_(tag);saved=tag.m_128463_("mfcl_legacy_nbt");savedBlock=tag.m_128441_("mfcl_legacy_block")?tag.m_128461_("mfcl_legacy_block"):null;
        // When a tile is held on the client, it is refreshed from the new bytes and swapped for
        // the returned instance if snapshotInstance gives a different object. It is then attached
        // around the load as in legacy(). In any other case with a held tile, that tile is
        // invalidated and legacy() rebuilds it from saved on next use.
        if(legacy!=null)if(f_58857_!=null&&f_58857_.f_46443_&&!m_58901_()&&saved.length!=0&&(savedBlock==null||savedBlock.equals(key()))){try{var snapshot=content.services().tiles().snapshotInstance(legacy,saved);if(snapshot!=legacy){invalidateLegacy();legacy=snapshot;}content.services().tiles().attach(legacy,key(),m_58900_().m_61143_(ModernContentBridge.METADATA),content.services().worlds().bound(f_58857_),f_58858_.m_123341_(),f_58858_.m_123342_(),f_58858_.m_123343_());
                content.services().tiles().load(legacy,saved);content.services().tiles().attach(legacy,key(),m_58900_().m_61143_(ModernContentBridge.METADATA),content.services().worlds().bound(f_58857_),f_58858_.m_123341_(),f_58858_.m_123342_(),f_58858_.m_123343_());}catch(Exception e){throw new IllegalStateException("Cannot update original client TileEntity",e);}}else invalidateLegacy();
        // On the client, model data and a block update are requested so renderers pick up the new
        // state.
        if(f_58857_!=null&&f_58857_.f_46443_){requestModelDataUpdate();f_58857_.m_7260_(f_58858_,m_58900_(),m_58900_(),3);}}
    /**
     * Bytes are re-saved only when a tile exists. Otherwise the last loaded or captured bytes are
     * written back unchanged, so an entity whose tile was never built keeps its data; the current
     * key is always written beside them.
     */
    @Override protected void m_183515_(CompoundTag tag){super.m_183515_(tag);try{if(legacy!=null)saved=content.services().tiles().save(legacy);}catch(Exception e){throw new IllegalStateException("Cannot save original TileEntity "+key(),e);}tag.m_128359_("mfcl_legacy_block",key());tag.m_128382_("mfcl_legacy_nbt",saved);}
    /**
     * Render-bounds cache, keyed by the tile object and the game time it was computed at.
     */
    private AABB bounds;private Object boundsOwner;private long boundsTime;
    /**
     * Custom bounds apply only on the client, for a live entity whose block has a tile renderer
     * and whose state declares a tile. Any failure, including a linkage error, falls back to the
     * default box.
     */
    @Override public AABB getRenderBoundingBox(){
        if(f_58857_==null||!f_58857_.f_46443_||m_58901_())return super.getRenderBoundingBox();
        var block=content.legacyBlock(m_58900_());var rendering=content.blockRendering();
        if(rendering==null||!rendering.hasTileRenderer(block.legacyKey(),block.metadata()))return super.getRenderBoundingBox();
        try{var tile=legacyOrNull();if(tile==null)return super.getRenderBoundingBox();
            // Recomputed when the tile changes or 20 ticks have passed: bounds computed at time
            // 100 are reused up to 119 and refreshed at 120. A null result means infinite extent;
            // otherwise the six values go to the AABB constructor in order.
            if(tile!=boundsOwner||bounds==null||f_58857_.m_46467_()-boundsTime>=20){var b=content.services().tiles().renderBounds(tile);bounds=b==null?INFINITE_EXTENT_AABB:new AABB(b[0],b[1],b[2],b[3],b[4],b[5]);boundsOwner=tile;boundsTime=f_58857_.m_46467_();}
            return bounds;}catch(Exception|LinkageError e){return super.getRenderBoundingBox();}}
    /**
     * The initial chunk tag is the entity's saved tag, so it carries the legacy bytes to the
     * client.
     */
    @Override public CompoundTag m_5995_(){return m_187482_();}
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket(){return ClientboundBlockEntityDataPacket.m_195640_(this);}
    /** Server-side bridge method for synchronizing a still-live TileEntity with clients. */
    public void synchronize(){captureChanges(true);}
    /** Captures changes in the original tile's saved data and throttles update packets. */
    public void captureChanges(boolean force){try{if(legacy!=null){var next=content.services().tiles().save(legacy);if(!Arrays.equals(next,saved)){saved=next;updatePending=true;m_6596_();}}}catch(Exception e){throw new IllegalStateException("Cannot snapshot legacy tile for rendering",e);}if(updatePending&&f_58857_!=null&&!f_58857_.f_46443_&&(force||f_58857_.m_46467_()%5==0)){updatePending=false;f_58857_.m_7260_(f_58858_,m_58900_(),m_58900_(),3);}}
    /** Marks the tile changed and schedules a client update. */
    public void markLegacyDirty(){m_6596_();updatePending=true;}

    /**
     * Legacy keys already logged for a client tick failure, so each key warns only once across all
     * entities.
     */
    private static final Set<String> clientFailures=ConcurrentHashMap.newKeySet();

    /** Block keys and metadata whose original logic is paused after a failure. */
    private static final Set<String> pausedLogic=ConcurrentHashMap.newKeySet();
    /**
     * Entries are "key@metadata": key "stone" with metadata 3 becomes "stone@3", so a pause covers
     * a single metadata value of a block.
     */
    public static boolean logicPaused(String block,int metadata){return pausedLogic.contains(block+"@"+metadata);}
    static void logicFailed(String block,int metadata){pausedLogic.add(block+"@"+metadata);}
    /**
     * Runs only on the client while not suspended or removed, and counts ticks the logic reports
     * as true. A failure suspends this entity, pauses the key and metadata pair, and logs a
     * warning only the first time that key fails.
     */
    public void tickClient(){if(logicSuspended||m_58901_()||f_58857_==null||!f_58857_.f_46443_)return;try{if(content.services().logic().tick(legacyOrNull()))successfulTicks++;}catch(Exception|LinkageError e){logicSuspended=true;logicFailed(key(),m_58900_().m_61143_(ModernContentBridge.METADATA));if(clientFailures.add(key()))LogUtils.getLogger().warn("MFCL paused client-side original tile logic for {}",key(),e);}}
    /**
     * The server tick runs through LegacyTilePlayers inside a chat capture that is closed when the
     * block ends. Captured lines whose recipient has no entity id, or is not found in this level,
     * are dropped.
     */
    public void tickServer(){if(logicSuspended||m_58901_()||f_58857_==null||f_58857_.f_46443_)return;try{boolean ticked;try(var chat=new LegacyBlockLogic.AddressedChatCapture()){
        ticked=LegacyTilePlayers.tick(content,(ServerLevel)f_58857_,f_58858_,legacyOrNull());
        // Deliver chat captured during the tick to its addressed players.
        for(var message:chat.lines()){var host=content.services().entityId(message.recipient());var player=host==null?null:f_58857_.m_46003_(host);if(player!=null)player.m_213846_(Component.m_237113_(message.text()));}}
        // On failure, the entity currently found at this position is suspended as well, which
        // matters when it is no longer this object; the failure is also reported to
        // LegacyDiagnostics.
        if(ticked)successfulTicks++;}
        catch(Exception|LinkageError e){logicSuspended=true;logicFailed(key(),m_58900_().m_61143_(ModernContentBridge.METADATA));LegacyDiagnostics.legacyFailure("tile tick "+key(),e);if(f_58857_.m_7702_(f_58858_) instanceof LegacyBlockEntity current)current.logicSuspended=true;LogUtils.getLogger().error("MFCL paused original tile logic for {} at {} after rollback",key(),f_58858_,e);}}

    /**
     * Energy, fluid and item capabilities are offered only with a level and before removal, and
     * only when the tile reports a connection on that side or support; otherwise the default
     * answers. A null side is passed as null, any other as its numeric value, and errors are
     * rethrown.
     */
    @Override public <T> LazyOptional<T> getCapability(Capability<T> capability,Direction side){
        if(capability==ForgeCapabilities.ENERGY&&f_58857_!=null&&!m_58901_())try{var energyAccess=content.services().energy();var tile=legacyOrNull();if(energyAccess.connected(tile,side==null?null:side.m_122411_()))return energy.computeIfAbsent(side,ignored->LazyOptional.of(()->new LegacyEnergyHandler(this,side))).cast();}catch(Exception e){throw new IllegalStateException("Cannot expose original RF energy",e);}
        if(capability==ForgeCapabilities.FLUID_HANDLER&&f_58857_!=null&&!m_58901_())try{if(content.services().fluids().supports(legacyOrNull()))return fluids.computeIfAbsent(side,ignored->LazyOptional.of(()->new LegacyFluidHandler(this,side))).cast();}catch(Exception e){throw new IllegalStateException("Cannot expose original fluid tanks",e);}
        if(capability==ForgeCapabilities.ITEM_HANDLER&&f_58857_!=null&&!m_58901_())try{if(content.services().inventories().supports(legacyOrNull()))return inventories.computeIfAbsent(side,ignored->LazyOptional.of(()->new LegacyInventoryHandler(this,side))).cast();}catch(Exception e){throw new IllegalStateException("Cannot expose original inventory",e);}
        return super.getCapability(capability,side);}
    /**
     * Invalidates each cached handler so holders stop using it, and clears the maps so later
     * queries create new ones.
     */
    @Override public void invalidateCaps(){super.invalidateCaps();inventories.values().forEach(LazyOptional::invalidate);inventories.clear();energy.values().forEach(LazyOptional::invalidate);energy.clear();fluids.values().forEach(LazyOptional::invalidate);fluids.clear();}
    /**
     * A new block state's metadata is pushed into the held tile; with no tile, legacy() reads
     * metadata from the state when it builds one.
     */
    @Override public void m_155250_(BlockState s){super.m_155250_(s);if(legacy!=null)try{content.services().tiles().metadata(legacy,s.m_61143_(ModernContentBridge.METADATA));}catch(Exception e){throw new IllegalStateException("Cannot synchronize old tile metadata",e);}}
    /**
     * The field is cleared even if invalidation throws, so a failed invalidation still forces a
     * rebuild.
     */
    private void invalidateLegacy(){try{content.services().tiles().invalidate(legacy);}catch(Exception e){throw new IllegalStateException("Cannot invalidate original TileEntity "+key(),e);}finally{legacy=null;}}
    /**
     * A tile that was never built but has saved bytes is built first, when its state declares a
     * tile, so its inventory can be kept for inventoryDrops. The inventory and bytes are stored
     * with the current key, and the tile is invalidated before the default removal runs.
     */
    @Override public void m_7651_(){if(legacy==null&&saved.length>0&&f_58857_!=null&&!m_58901_())legacyOrNull();if(legacy!=null){try{removedInventory=content.services().tiles().inventory(legacy);saved=content.services().tiles().save(legacy);savedBlock=key();}catch(Exception e){throw new IllegalStateException("Cannot retain old tile data during removal",e);}invalidateLegacy();}super.m_7651_();}
}
