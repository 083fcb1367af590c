/*
 * Tests HostBlockMapping, which converts between legacy (key, metadata) blocks and host
 * BlockStates. write turns a legacy block into a state, or null for metadata it does not accept.
 * read turns a state back into the legacy block and throws UnmappedLegacyBlockException when no
 * legacy form exists. Host blocks are put into the shared registries through HostRegistries before
 * a mapping is built from the set of legacy keys it should handle. Most cases check that read
 * inverts write.
 */
package github.com.gengyoubo.mfcl.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.UnmappedLegacyBlockException;
import java.util.Set;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import org.junit.jupiter.api.Test;

class HostBlockMappingTest {
    /**
     * Static fields start in textual order, so PROPS exists before the blocks and both blocks are
     * registered before MAPPING is built.
     */
    private static final BlockBehaviour.Properties PROPS = BlockBehaviour.Properties.m_284310_();
    /**
     * The returned block is the one the registry holds, which may be an earlier entry if another
     * test registered this id first.
     */
    private static final Block STAIRS = HostRegistries.block("minecraft:oak_stairs", new StairBlock(PROPS));
    private static final Block LEAVES = HostRegistries.block("minecraft:birch_leaves", new LeavesBlock(PROPS));
    /**
     * The legacy key minecraft:leaves is listed while the host block is birch_leaves, so the
     * mapping picks the host variant from the key plus metadata.
     */
    private static final HostBlockMapping MAPPING = new HostBlockMapping(Set.of("minecraft:oak_stairs", "minecraft:leaves",
            "minecraft:torch", "minecraft:wheat", "minecraft:cauldron"));

    private static HostWorldAccess.Block old(String key, int meta) { return new HostWorldAccess.Block(key, meta); }

    @Test
    void stairFacingAndHalfRoundTrip() {
        // Metadata 7 yields facing north and the top half, read returns exactly 7, and 8 is
        // outside what stairs accept, so write gives null.
        BlockState state = MAPPING.write(old("minecraft:oak_stairs", 7));
        assertSame(STAIRS, state.m_60734_());
        assertEquals(Direction.NORTH, state.m_61143_(BlockStateProperties.f_61374_));
        assertEquals(Half.TOP, state.m_61143_(BlockStateProperties.f_61402_));
        assertEquals(old("minecraft:oak_stairs", 7), MAPPING.read(state));
        assertNull(MAPPING.write(old("minecraft:oak_stairs", 8)));
    }

    @Test
    void leavesTorchesCropsAndCauldronsKeepTheirMetadata() {
        // Leaves with metadata 6 become birch leaves with the boolean property true, and read
        // restores metadata 6.
        BlockState leaves = MAPPING.write(old("minecraft:leaves", 6));
        assertSame(LEAVES, leaves.m_60734_());
        assertEquals(true, leaves.m_61143_(BlockStateProperties.f_61447_));
        assertEquals(old("minecraft:leaves", 6), MAPPING.read(leaves));

        BlockState torch = MAPPING.write(old("minecraft:torch", 2));
        assertSame(Blocks.f_50082_, torch.m_60734_());
        assertEquals(old("minecraft:torch", 2), MAPPING.read(torch));
        // Metadata 0 writes the other torch block, yet reading that block's default state gives 5,
        // so a torch with 0 does not come back as 0.
        assertSame(Blocks.f_50081_, MAPPING.write(old("minecraft:torch", 0)).m_60734_());
        assertEquals(5, MAPPING.read(Blocks.f_50081_.m_49966_()).metadata());

        BlockState wheat = MAPPING.write(old("minecraft:wheat", 6));
        assertEquals(old("minecraft:wheat", 6), MAPPING.read(wheat));
        // Wheat accepts 6 but not 8, which gives null.
        assertNull(MAPPING.write(old("minecraft:wheat", 8)));

        assertEquals(old("minecraft:cauldron", 2), MAPPING.read(MAPPING.write(old("minecraft:cauldron", 2))));
        // Cauldron metadata 0 writes a different host block than metadata 2.
        assertSame(Blocks.f_50256_, MAPPING.write(old("minecraft:cauldron", 0)).m_60734_());
    }

    @Test
    void doubleAndTopWoodenSlabsWriteBackWhatReadGives() {
        // The mapping lists only minecraft:wooden_slab, yet it also writes and reads
        // minecraft:double_wooden_slab.
        Block slab = HostRegistries.block("minecraft:spruce_slab", new SlabBlock(PROPS));
        HostBlockMapping mapping = new HostBlockMapping(Set.of("minecraft:wooden_slab"));
        // Metadata 1 picks the spruce slab; the double key gives the DOUBLE slab type and read
        // hands the double key back.
        BlockState full = mapping.write(old("minecraft:double_wooden_slab", 1));
        assertSame(slab, full.m_60734_());
        assertEquals(SlabType.DOUBLE, full.m_61143_(BlockStateProperties.f_61397_));
        assertEquals(old("minecraft:double_wooden_slab", 1), mapping.read(full));
        // Metadata 9 on the single slab key gives the TOP slab type.
        BlockState top = mapping.write(old("minecraft:wooden_slab", 9));
        assertEquals(SlabType.TOP, top.m_61143_(BlockStateProperties.f_61397_));
        assertEquals(old("minecraft:wooden_slab", 9), mapping.read(top));
    }

    @Test
    void logAxisAndFenceGateFacingWriteBackWhatReadGives() {
        Block gate = HostRegistries.block("minecraft:oak_fence_gate", new FenceGateBlock(PROPS));
        // The spruce log id is registered with an existing vanilla block as its value; assertSame
        // compares against whatever the registry returns for the id.
        Block spruce = HostRegistries.block("minecraft:spruce_log", Blocks.f_50000_);
        HostBlockMapping mapping = new HostBlockMapping(Set.of("minecraft:log", "minecraft:fence_gate"));
        // Log metadata 5 gives the spruce log on the X axis.
        BlockState log = mapping.write(old("minecraft:log", 5));
        assertSame(spruce, log.m_60734_());
        assertEquals(Direction.Axis.X, log.m_61143_(BlockStateProperties.f_61365_));
        assertEquals(old("minecraft:log", 5), mapping.read(log));
        // Fence gate metadata 6 gives facing north, and read returns 6.
        BlockState open = mapping.write(old("minecraft:fence_gate", 6));
        assertSame(gate, open.m_60734_());
        assertEquals(Direction.NORTH, open.m_61143_(BlockStateProperties.f_61374_));
        assertEquals(old("minecraft:fence_gate", 6), mapping.read(open));
    }

    @Test
    void unmappedHostBlocksAreRefused() {
        // No key in MAPPING produces this vanilla block, so read refuses it instead of returning
        // null.
        assertThrows(UnmappedLegacyBlockException.class, () -> MAPPING.read(Blocks.f_50085_.m_49966_()));
    }
}
