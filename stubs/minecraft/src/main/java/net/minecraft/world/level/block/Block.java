// Stand-in for Minecraft's Block: a block type with its states and the hooks blocks override.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block type whose constructor builds its state definition from the properties declared in
 * m_7926_ and takes the first state as default; most hooks do nothing or return a fixed value.
 */
public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        f_49792_ = builder.create(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** Declares the block's properties; blocks with properties override this. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void m_49959_(BlockState state) { defaultState = state; }

    private static final java.util.Map<BlockState, Integer> STATE_IDS = new java.util.concurrent.ConcurrentHashMap<>();

    /** The state's number, given in the order states are first asked for. */
    public static int m_49956_(BlockState state) {
        synchronized (STATE_IDS) { return STATE_IDS.computeIfAbsent(state, s -> STATE_IDS.size()); }
    }

    public final BlockState m_49966_() { return defaultState; }

    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; }

    public Item m_5456_() { return Item.BY_BLOCK.getOrDefault(this, Items.f_41852_); }

    public String m_7705_() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return id == null ? "block.unknown" : "block." + id.m_135827_() + "." + id.m_135815_();
    }

    public Component m_49954_() { return Component.m_237115_(m_7705_()); }

    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {}
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        if (state.m_155947_() && !state.m_60713_(next.m_60734_())) level.m_46747_(pos);
    }
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos from, boolean moving) {}
    public FluidState m_5888_(BlockState state) { return Fluids.f_76191_.m_76145_(); }
    public boolean m_7899_(BlockState state) { return false; }
    public boolean m_7278_(BlockState state) { return false; }
    public int m_6782_(BlockState state, Level level, BlockPos pos) { return 0; }
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 0; }
    public int m_6376_(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 0; }
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {}
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int event, int data) { return false; }
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {}
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {}
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { m_213897_(state, level, pos, random); }
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83144_(); }
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return f_60439_.hasCollision() ? m_5940_(state, level, pos, context) : Shapes.m_83040_(); }
    /**
     * Always false here, while Minecraft lets a replaceable block such as grass be replaced when a
     * different block is placed into it.
     */
    public boolean m_6864_(BlockState state, BlockPlaceContext context) { return false; }
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) { return new ItemStack(m_5456_()); }
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
    /** The drops of the state as broken by the entity with the tool. */
    public static List<ItemStack> m_49874_(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity tile, Entity entity, ItemStack tool) {
        // The entity argument is ignored here, while Minecraft passes it to the loot table as the
        // breaking entity.
        LootParams.Builder params = new LootParams.Builder(level)
                .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81460_, net.minecraft.world.phys.Vec3.m_82512_(pos))
                .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81463_, tool)
                .m_287289_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81462_, tile);
        return state.m_60734_().m_49635_(state, params);
    }

    /** The block's drops: its own item, unless it has none. */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        // Minecraft rolls the block's loot table instead, so a block that drops nothing or
        // something else there still drops its own item here.
        Item item = m_5456_();
        return item == Items.f_41852_ ? List.of() : List.of(new ItemStack(item));
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}"; }
}
