/*
 * Runs an acceptance test of 1:1 energy transfer between a legacy RF generator block entity and
 * native Forge energy storages placed beside it. place registers a Battery under a position before
 * setting a block there. The AttachCapabilitiesEvent listener from install then attaches that
 * Battery to a block entity of the matching type at that position, so BATTERIES is the state
 * shared between them and install must run before verify. verify works through extraction, push
 * and pull each way, port reconfiguration, transaction rollback, NBT round trips and invalidation
 * on removal, recording a flag for each passed group. Its finally block restores the generator and
 * clears every position it used.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public final class EnergyHostAcceptance {
    /**
     * Shared by place, the attach listener and verify's cleanup. Entries are added and removed
     * within a verify run.
     */
    private static final Map<BlockPos, Battery> BATTERIES = new HashMap<>();

    private EnergyHostAcceptance() {}

    public static void install() {
        // A Battery is attached only when one is registered for the block entity's position and
        // the type equals BlockEntityType.f_58918_. The invalidate listener empties the battery's
        // capability when the block entity drops its capabilities, which verify checks after
        // replacing the sink.
        MinecraftForge.EVENT_BUS.addGenericListener(BlockEntity.class, (AttachCapabilitiesEvent<BlockEntity> event) -> {
            Battery battery = BATTERIES.get(event.getObject().m_58899_());
            if (battery == null || event.getObject().m_58903_() != BlockEntityType.f_58918_) return;
            event.addCapability(ResourceLocation.fromNamespaceAndPath("mfcl", "energy_acceptance"), battery);
            event.addListener(battery.capability::invalidate);
        });
    }

    /**
     * A test storage with a fixed capacity of 10,000 and a per-call cap of limit. verify can
     * switch input and output while a test is running.
     */
    private static final class Battery
            implements ICapabilitySerializable<CompoundTag>, IEnergyStorage {
        final int limit;
        /**
         * There is one LazyOptional per battery, so invalidating it affects every holder that
         * cached it.
         */
        final LazyOptional<IEnergyStorage> capability = LazyOptional.of(() -> this);
        /**
         * lastSide starts at -1 and holds side.m_122411_() from the last served query. verify
         * expects 4 after the generator pushes.
         */
        int energy, lastSide = -1;
        boolean input, output;

        Battery(int energy, boolean input, boolean output, int limit) {
            this.energy = energy;
            this.input = input;
            this.output = output;
            this.limit = limit;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // Only the ENERGY capability on WEST is served. Any other capability or side,
            // including null, gets empty.
            if (cap != ForgeCapabilities.ENERGY || side != Direction.WEST) return LazyOptional.empty();
            lastSide = side.m_122411_();
            return capability.cast();
        }

        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            // The amount is capped by the request, limit and free space. For example, with limit
            // 17, energy 0 and amount 100: min(min(100, 17), 10000 - 0) = 17. A simulated call
            // returns the same number without changing energy.
            if (!input || amount <= 0) return 0;
            int accepted = Math.min(Math.min(amount, limit), 10_000 - energy);
            if (!simulate) energy += accepted;
            return accepted;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            if (!output || amount <= 0) return 0;
            // For example, with limit 19, energy 1000 and amount 100, this gives 19, leaving 981
            // when not simulated. It returns 0 if output is off or the amount is not positive.
            int extracted = Math.min(Math.min(amount, limit), energy);
            if (!simulate) energy -= extracted;
            return extracted;
        }

        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return 10_000; }
        @Override public boolean canExtract() { return output; }
        @Override public boolean canReceive() { return input; }

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("energy", energy);
            return tag;
        }

        @Override
        public void deserializeNBT(CompoundTag tag) { energy = tag.m_128451_("energy"); }
    }

    /**
     * The battery is registered before m_46597_ so the block entity created there can find it in
     * the map when capabilities attach. The key is pos.m_7949_().
     */
    private static Battery place(ServerLevel level, BlockPos pos, int energy,
            boolean input, boolean output, int limit) {
        Battery battery = new Battery(energy, input, output, limit);
        BATTERIES.put(pos.m_7949_(), battery);
        level.m_46597_(pos, Blocks.f_50087_.m_49966_());
        return battery;
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * The steps run in sequence, and each one relies on the energy left by the previous one. The
     * first failed require throws IllegalStateException and returns no proof, but the finally
     * block still restores state.
     */
    public static Map<String, Object> verify(ModernContentBridge content, ServerLevel level,
            BlockPos richAt) throws Exception {
        LinkedHashMap<String, Object> proof = new LinkedHashMap<>();
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        Object world = services.worlds().bound(level);
        Class<?> worldClass = loader.loadClass("net.minecraft.world.World");
        Method tileAt = worldClass.getMethod("func_147438_o", int.class, int.class, int.class);
        LegacyBlockEntity rich = (LegacyBlockEntity) level.m_7702_(richAt);
        // The generator's legacy state is saved before anything changes, so the finally block can
        // load it back whatever happens.
        byte[] snapshot = services.tiles().save(rich.legacy());
        BlockPos sink = richAt.m_122029_(), source = richAt.m_7918_(4, 0, 0);
        BlockPos richPull = richAt.m_7918_(0, 0, 4);
        BlockPos removal = richAt.m_7918_(0, 0, 6);
        // nativeFe only accepts energy, 17 per call, starting empty. nativeRf only gives energy,
        // 19 per call, starting at 1000.
        Battery nativeFe = place(level, sink, 0, true, false, 17);
        Battery nativeRf = place(level, source, 1000, false, true, 19);
        try {
            IEnergyStorage rf = rich.getCapability(ForgeCapabilities.ENERGY, Direction.EAST).orElseThrow(
                    () -> new IllegalStateException("RF generator exposes no FE capability"));
            Object richLogic = rich.legacy();
            Object storage = richLogic.getClass().getMethod("getStorage").invoke(richLogic);
            // The generator's storage is forced to 1000 and coolDown to 0, so the amounts below
            // are exact: 1000 - 37 = 963, then a 17 push leaves 946.
            storage.getClass().getMethod("setEnergyStored", int.class).invoke(storage, 1000);
            richLogic.getClass().getField("coolDown").setDouble(richLogic, 0.0d);
            require(rf.extractEnergy(37, true) == 37 && rf.getEnergyStored() == 1000,
                    "Modern extraction simulation changed RF storage");
            require(rf.receiveEnergy(100, false) == 0 && rf.extractEnergy(-1, false) == 0,
                    "Generator accepted unsupported/negative FE transfer");
            require(rf.extractEnergy(37, false) == 37 && rf.getEnergyStored() == 963,
                    "Modern FE extraction is not 1:1");
            // Two tileAt lookups at the same coordinates must return the same legacy object.
            Object nativePeer = tileAt.invoke(world, sink.m_123341_(), sink.m_123342_(), sink.m_123343_());
            require(nativePeer == tileAt.invoke(world, sink.m_123341_(), sink.m_123342_(),
                    sink.m_123343_()), "FE neighbor facade identity was not retained");
            Class<?> receiver = loader.loadClass("cofh.api.energy.IEnergyReceiver");
            Class<?> extractable = loader.loadClass("cofh.api.energy.IEnergyProvider");
            require(receiver.isInstance(nativePeer) && !extractable.isInstance(nativePeer),
                    "Receive-only FE tile advertises RF extraction");
            Class<?> forgeDirection = loader.loadClass("net.minecraftforge.common.util.ForgeDirection");
            // The ForgeDirection constants at ordinals 4 and 5 serve as the side the batteries
            // answer and the side they refuse. Ordinal 4 matches the lastSide == 4 check below.
            Object nativeSide = forgeDirection.getEnumConstants()[4];
            Object blockedSide = forgeDirection.getEnumConstants()[5];
            Method receiveFe = receiver.getMethod("receiveEnergy", forgeDirection, int.class, boolean.class);
            // The refused side must move 0. A simulated call on the served side must return 17,
            // the cap, with energy still 0.
            require((Integer) receiveFe.invoke(nativePeer, blockedSide, 100, false) == 0
                    && nativeFe.energy == 0, "Native FE face restriction lost");
            require((Integer) receiveFe.invoke(nativePeer, nativeSide, 100, true) == 17
                    && nativeFe.energy == 0, "Native FE simulation/rate limit lost");

            // One generator logic tick runs inside a transaction. It must push exactly one capped
            // call: nativeFe goes from 0 to 17 and the generator from 963 to 946.
            content.logicTransaction(level, richAt, () -> services.logic().tick(richLogic), false);
            require(nativeFe.energy == 17 && rf.getEnergyStored() == 946
                    && nativeFe.lastSide == 4, "Original RF generator push failed energy conservation/side mapping");
            proof.put("rfPushToNativeFe", true);
            proof.put("nativeFePullFromRf", true);
            proof.put("sidesRatesSimulation", true);

            // An extractor block with metadata 12 serves as the RF receiver. Its capability is
            // requested with a null side.
            level.m_46597_(richPull, content.blocks().get("ExtraUtilities:extractor_base")
                    .m_49966_().m_61124_(ModernContentBridge.METADATA, 12));
            LegacyBlockEntity richSink = (LegacyBlockEntity) level.m_7702_(richPull);
            IEnergyStorage rfSink = richSink.getCapability(ForgeCapabilities.ENERGY, null)
                    .orElseThrow(IllegalStateException::new);
            require(rfSink.receiveEnergy(91, true) == 91 && rfSink.getEnergyStored() == 0,
                    "Native FE -> RF receive simulation changed state");
            require(rfSink.receiveEnergy(91, false) == 91 && rfSink.getEnergyStored() == 91,
                    "Native FE -> RF receive is not 1:1");
            Object nativeSource = tileAt.invoke(world, source.m_123341_(), source.m_123342_(), source.m_123343_());
            require(extractable.isInstance(nativeSource) && !receiver.isInstance(nativeSource),
                    "Output-only FE tile advertises RF insertion");
            Method sendFe = extractable.getMethod("extractEnergy", forgeDirection, int.class, boolean.class);
            // A simulated extract must return 19 with the source still at 1000. The transaction
            // then moves a real 19: nativeRf goes from 1000 to 981, and rfSink from 91 to 110.
            require((Integer) sendFe.invoke(nativeSource, nativeSide, 100, true) == 19
                    && nativeRf.energy == 1000, "RF -> native FE extract simulation changed state");
            content.logicTransaction(level, richPull, () -> {
                int fe = (Integer) sendFe.invoke(nativeSource, nativeSide, 100, false);
                Object accepted = services.energy().receive(richSink.legacy(),
                        null, fe, false);
                require((Integer) accepted == fe, "RF receiver rejected extracted FE");
                return null;
            }, false);
            require(nativeRf.energy == 981 && rfSink.getEnergyStored() == 110,
                    "RF pull from native FE source is not conserved");
            proof.put("nativeFePushToRf", true);
            proof.put("rfPullFromNativeFe", true);

            // After flipping the flags, a fresh lookup must show a receiver-only peer, and the
            // earlier nativeSource facade must now extract 0. The flags are restored afterwards
            // for the persistence checks.
            nativeRf.input = true;
            nativeRf.output = false;
            Object nativeReceiver = tileAt.invoke(world, source.m_123341_(), source.m_123342_(), source.m_123343_());
            require(receiver.isInstance(nativeReceiver) && !extractable.isInstance(nativeReceiver)
                    && (Integer) sendFe.invoke(nativeSource, nativeSide, 1, false) == 0,
                    "Native port reconfiguration left a stale RF interface");
            nativeRf.input = false;
            nativeRf.output = true;
            proof.put("nativePortReconfiguration", true);

            // The transaction moves 17 each way and then throws a marked exception, so both sides
            // must be rolled back. If it commits, the AssertionError is not caught here and ends
            // verify. Any other IllegalStateException is rethrown.
            int richBeforeRollback = rf.getEnergyStored();
            int nativeBeforeRollback = nativeFe.energy;
            try {
                content.logicTransaction(level, richAt, () -> {
                    require(services.energy().extract(richLogic, Integer.valueOf(5),
                            17, false) == 17, "Rollback setup cannot debit RF");
                    require((Integer) receiveFe.invoke(nativePeer, nativeSide, 17, false) == 17,
                            "Rollback setup cannot credit FE");
                    throw new IllegalStateException("intentional-energy-rollback");
                }, false);
                throw new AssertionError("Failed energy transaction committed");
            } catch (IllegalStateException expected) {
                if (!expected.getMessage().equals("intentional-energy-rollback")) throw expected;
            }
            require(rf.getEnergyStored() == richBeforeRollback
                    && nativeFe.energy == nativeBeforeRollback,
                    "Failed old callback duplicated/lost energy");
            proof.put("crossRuntimeRollback", true);

            // The tag is saved at 110, the energy is raised to 111, and loading the tag must bring
            // it back to 110. The native peer is checked the same way: its tag is saved at 981,
            // energy is zeroed, and loading must restore 981.
            CompoundTag richTag = richSink.m_187480_();
            rfSink.receiveEnergy(1, false);
            richSink.m_142466_(richTag);
            require(rfSink.getEnergyStored() == 110,
                    "RF capability mutation did not survive NBT restoration");
            BlockEntity nativeTile = level.m_7702_(source);
            CompoundTag peerTag = nativeTile.m_187480_();
            nativeRf.energy = 0;
            nativeTile.m_142466_(peerTag);
            require(nativeRf.energy == 981, "Native FE persistence lost bridged transfer");
            proof.put("bothSidesNbtPersistence", true);

            // After the sink is replaced, the old nativePeer facade must move nothing into the new
            // battery. The old battery's capability must also be invalidated through the listener
            // added in install.
            level.m_7471_(sink, false);
            place(level, sink, 0, true, false, 17);
            require((Integer) receiveFe.invoke(nativePeer, nativeSide, 10, false) == 0,
                    "Cached RF facade mutated a replacement native tile");
            require(!nativeFe.capability.isPresent(),
                    "Removed native capability was not invalidated");
            level.m_46597_(removal, content.blocks().get("ExtraUtilities:generator")
                    .m_49966_());
            LegacyBlockEntity removedRf = (LegacyBlockEntity) level.m_7702_(removal);
            // The capability is fetched before the block is removed. Afterwards it must report
            // absent, and the storage already obtained from it must refuse extraction.
            LazyOptional<IEnergyStorage> oldCapability = removedRf.getCapability(
                    ForgeCapabilities.ENERGY, null);
            IEnergyStorage oldStorage = oldCapability.orElseThrow(IllegalStateException::new);
            level.m_7471_(removal, false);
            require(!oldCapability.isPresent() && oldStorage.extractEnergy(1, false) == 0,
                    "Removed RF capability remained usable");
            proof.put("removalReplacementInvalidation", true);

            // A query with a null side on the generator must still yield a storage with a positive
            // maximum.
            IEnergyStorage unknown = rich.getCapability(ForgeCapabilities.ENERGY, null)
                    .orElseThrow(IllegalStateException::new);
            require(unknown.getMaxEnergyStored() > 0, "UNKNOWN RF side mapping failed");
            proof.put("ratio", "1 RF = 1 FE");
            return proof;
        } finally {
            // This runs on success and on failure. It loads the saved generator snapshot, then
            // removes each test block and its BATTERIES entry by the same positions.
            services.tiles().load(rich.legacy(), snapshot);
            rich.synchronize();
            for (BlockPos pos : List.of(sink, source, richPull, removal)) {
                level.m_7471_(pos, false);
                BATTERIES.remove(pos);
            }
        }
    }
}
