// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered under their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public final class Blocks {
    private Blocks() {}

    private static BlockBehaviour.Properties props() { return BlockBehaviour.Properties.m_284310_(); }

    private static <B extends Block> B register(String id, B block) {
        BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", id), block);
        return block;
    }

    /** A plain block with the given properties. */
    private static Block with(Property<?>... properties) {
        return new Block(props()) {
            @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(properties); }
        };
    }

    public static final Block f_50016_ = register("air", new Block(props()));
    public static final Block f_50069_ = register("stone", new Block(props()));
    public static final Block f_50093_ = register("farmland", with(BlockStateProperties.f_61423_));
    public static final Block f_49999_ = register("oak_log", new RotatedPillarBlock(props()));
    public static final Block f_50002_ = register("jungle_log", new RotatedPillarBlock(props()));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(props()));
    public static final Block f_50440_ = register("grass_block", new Block(props()));
    public static final Block f_50186_ = register("melon", new Block(props()));
    public static final Block f_50133_ = register("pumpkin", new Block(props()));
    public static final Block f_49992_ = register("sand", new Block(props()));
    public static final Block f_50128_ = register("cactus", with(net.minecraft.world.level.block.state.properties.IntegerProperty.m_61631_("age", 0, 15)));
    public static final Block f_50135_ = register("soul_sand", new Block(props()));
    public static final Block f_50034_ = register("grass", new Block(props()));
    public static final Block f_50752_ = register("bedrock", new Block(props()));
    public static final Block f_50493_ = register("dirt", new Block(props()));
    public static final Block f_50089_ = register("diamond_ore", new Block(props()));
    public static final Block f_50078_ = register("bookshelf", new Block(props()));
    public static final LayeredCauldronBlock f_152476_ = register("water_cauldron", new LayeredCauldronBlock(props()));
    public static final Block f_50256_ = register("cauldron", new Block(props()));
    public static final Block f_50200_ = register("nether_wart", with(BlockStateProperties.f_61407_));
    public static final Block f_50262_ = register("cocoa", with(BlockStateProperties.f_61374_, BlockStateProperties.f_61406_));
    public static final LadderBlock f_50155_ = register("ladder", new LadderBlock(props()));
    public static final Block f_50132_ = register("oak_fence", new Block(props()));
    public static final Block f_50085_ = register("spawner", new SpawnerBlock(props()));
    public static final Block f_50087_ = register("chest", new ChestBlock(props()));
    public static final LiquidBlock f_49990_ = register("water", new LiquidBlock(props()));
    public static final LiquidBlock f_49991_ = register("lava", new LiquidBlock(props()));
    public static final TorchBlock f_50081_ = register("torch", new TorchBlock(props()));
    public static final TorchBlock f_50082_ = register("wall_torch", new WallTorchBlock(props()));
    public static final RedstoneTorchBlock f_50174_ = register("redstone_torch", new RedstoneTorchBlock(props()));
    public static final RedstoneTorchBlock f_50123_ = register("redstone_wall_torch", new RedstoneWallTorchBlock(props()));
    public static final CropBlock f_50092_ = register("wheat", new CropBlock(props()));
    public static final CropBlock f_50249_ = register("carrots", new CropBlock(props()));
    public static final CropBlock f_50250_ = register("potatoes", new CropBlock(props()));

    static {
        // The blocks' own items, so stacks of these blocks are not empty.
        String[] ids = {"stone", "chest", "sand", "oak_log", "jungle_log", "oak_leaves", "grass_block", "pumpkin", "melon", "cactus", "soul_sand", "spawner"};
        Block[] blocks = {f_50069_, f_50087_, f_49992_, f_49999_, f_50002_, f_50050_, f_50440_, f_50133_, f_50186_, f_50128_, f_50135_, f_50085_};
        for (int i = 0; i < ids.length; i++) {
            BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", ids[i]), new net.minecraft.world.item.BlockItem(blocks[i], new net.minecraft.world.item.Item.Properties()));
        }
    }
}
