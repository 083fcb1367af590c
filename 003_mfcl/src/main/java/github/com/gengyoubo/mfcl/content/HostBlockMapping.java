/*
 * Translates between host block states and legacy key-plus-metadata pairs. The constructor builds
 * two tables from the given legacy keys. The blocks table maps a host Block to a legacy pair and
 * is used by read. The variants table maps a legacy pair back to a host Block and is write's
 * fallback. read starts from the block's table entry and rewrites key or metadata from state
 * properties such as facing, axis, slab type, half and liquid level. write decodes torches,
 * liquids, cauldrons, stone bricks and stone slabs itself, otherwise consults variants and
 * reapplies orientation bits. Every stored legacy key is in the minecraft namespace.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;
import github.com.gengyoubo.mfcl.bridge.UnmappedLegacyBlockException;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraftforge.common.Tags;

public final class HostBlockMapping {
    /**
     * Keyed by block identity. In the render passes the first legacy pair seen for a block wins,
     * while the block-only table at the end of the constructor overwrites entries.
     */
    private final Map<Block, HostWorldAccess.Block> blocks = new IdentityHashMap<>();
    /**
     * Reverse table filled only by the constructor's first pass: a pair maps to the first block
     * its render stack produced. write looks pairs up by freshly built instances, so matching
     * depends on the pair type's equality.
     */
    private final Map<HostWorldAccess.Block, Block> variants = new HashMap<>();

    public HostBlockMapping(Set<String> oldKeys) {
        // Metadata is the outer loop, so every key is tried at meta 0 before any at meta 1. With
        // putIfAbsent a host block therefore keeps its lowest-meta pair; if metas 2 and 5 of one
        // key render the same block, read returns meta 2.
        for (int meta = 0; meta < 16; meta++) {
            for (String key : oldKeys) {
                if (!key.startsWith("minecraft:")) {
                    continue;
                }
                // Each key/meta is resolved through the item-stack mapping; only results that are
                // block items contribute.
                ItemStack stack = HostStackMapping.renderStack(new LegacyClientData.Stack(key, meta, 1, "", ""));
                if (stack.m_41720_() instanceof BlockItem item) {
                    HostWorldAccess.Block old = new HostWorldAccess.Block(key, meta);
                    this.blocks.putIfAbsent(item.m_40614_(), old);
                    this.variants.putIfAbsent(old, item.m_40614_());
                }
            }
        }

        // Second pass: keys that the stack check below selects are mapped straight to the block
        // registered under the same id, at meta 0, guarded by a registry check on the id. These
        // entries never reach variants, so write returns null for them unless one of its special
        // cases matches.
        for (String key : oldKeys) {
            if (key.startsWith("minecraft:")
                    && HostStackMapping.renderStack(new LegacyClientData.Stack(key, 0, 1, "", "")).m_41619_()) {
                ResourceLocation id = ResourceLocation.m_135820_(key);
                if (BuiltInRegistries.f_256975_.m_7804_(id)) {
                    this.blocks.putIfAbsent(BuiltInRegistries.f_256975_.m_7745_(id),
                            new HostWorldAccess.Block(key, 0));
                }
            }
        }

        // Modern block ids paired with the legacy key they are read as; each pair is added only
        // when that legacy key was supplied.
        Map<String, String> blockOnly = Map.ofEntries(
                Map.entry("oak_sign", "standing_sign"),
                Map.entry("oak_wall_sign", "wall_sign"),
                Map.entry("redstone_wall_torch", "redstone_torch"),
                Map.entry("wall_torch", "torch"),
                Map.entry("water_cauldron", "cauldron"),
                Map.entry("spawner", "mob_spawner"),
                Map.entry("carrots", "carrots"),
                Map.entry("potatoes", "potatoes"),
                Map.entry("nether_portal", "portal"),
                Map.entry("tripwire", "tripwire"),
                Map.entry("dead_bush", "deadbush"),
                Map.entry("cave_air", "air"),
                Map.entry("void_air", "air"),
                Map.entry("soul_fire", "fire")
        );
        blockOnly.forEach((modern, legacy) -> {
            if (oldKeys.contains("minecraft:" + legacy)) {
                // put rather than putIfAbsent, so these replace earlier entries for the same
                // block. They land only in blocks, so they affect read alone; cave_air and
                // void_air both read as minecraft:air meta 0.
                this.blocks.put(BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.fromNamespaceAndPath("minecraft", modern)),
                        new HostWorldAccess.Block("minecraft:" + legacy, 0));
            }
        });
    }

    /**
     * Throws UnmappedLegacyBlockException after reporting to diagnostics when no entry fits. A
     * bookshelf-tagged block without its own entry borrows the entry of Blocks.f_50078_.
     */
    public HostWorldAccess.Block read(BlockState state) {
        HostWorldAccess.Block mapped = this.blocks.get(state.m_60734_());
        if (mapped == null && state.m_204336_(Tags.Blocks.BOOKSHELVES)) {
            mapped = this.blocks.get(Blocks.f_50078_);
        }
        if (mapped == null) {
            LegacyDiagnostics.missingMapping(
                    "block " + BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()),
                    "host block has no original representation");
            throw new UnmappedLegacyBlockException("No old Block representation: " + state);
        }
        String key = mapped.legacyKey();
        int meta = mapped.metadata();
        // Torch metadata encodes attachment. A state with the facing property gets 1 to 4 (east 1,
        // west 2, south 3, otherwise 4); one without it gets 5. A redstone torch whose f_61443_
        // property is false switches to the unlit key.
        if (state.m_60734_() instanceof TorchBlock) {
            meta = state.m_61138_(BlockStateProperties.f_61374_)
                    ? switch (state.m_61143_(BlockStateProperties.f_61374_)) {
                    case EAST -> 1;
                    case WEST -> 2;
                    case SOUTH -> 3;
                    default -> 4;
                }
                    : 5;
            if (state.m_60734_() instanceof RedstoneTorchBlock
                    && !state.m_61143_(BlockStateProperties.f_61443_)) {
                key = "minecraft:unlit_redstone_torch";
            }
        } else if (state.m_60713_(Blocks.f_152476_)) {
            // Layered cauldrons read as the plain cauldron key with their level as meta; write
            // reverses this for levels 1 to 3.
            key = "minecraft:cauldron";
            meta = state.m_61143_(LayeredCauldronBlock.f_153514_);
        } else if (state.m_60734_() instanceof RotatedPillarBlock
                && state.m_61138_(BlockStateProperties.f_61365_)) {
            // Axis bits depend on the legacy key. Logs keep their wood bits and OR in 4 for X or 8
            // for Z. Quartz at meta 2 becomes 3 for X or 4 for Z. Hay uses 0, 4 or 8. A log mapped
            // to meta 1 lying on Z reads as 1|8 = 9.
            Direction.Axis axis = state.m_61143_(BlockStateProperties.f_61365_);
            if (key.equals("minecraft:log") || key.equals("minecraft:log2")) {
                meta |= axis == Direction.Axis.X ? 4 : axis == Direction.Axis.Z ? 8 : 0;
            } else if (key.equals("minecraft:quartz_block") && meta == 2) {
                meta = axis == Direction.Axis.X ? 3 : axis == Direction.Axis.Z ? 4 : 2;
            } else if (key.equals("minecraft:hay_block")) {
                meta = axis == Direction.Axis.X ? 4 : axis == Direction.Axis.Z ? 8 : 0;
            }
        }

        // Slabs: a double slab switches key, with wooden_slab going to double_wooden_slab and
        // every other slab to double_stone_slab. A top slab sets bit 8, so a top slab at meta 3
        // reads as 11.
        if (state.m_60734_() instanceof SlabBlock) {
            SlabType slab = state.m_61143_(BlockStateProperties.f_61397_);
            if (slab == SlabType.DOUBLE) {
                key = key.equals("minecraft:wooden_slab")
                        ? "minecraft:double_wooden_slab"
                        : "minecraft:double_stone_slab";
            } else if (slab == SlabType.TOP) {
                meta |= 8;
            }
        } else if (state.m_60734_() instanceof StairBlock) {
            // Stairs replace the meta entirely: facing gives 0 to 3 (east, west, south, otherwise
            // north) and bit 4 marks the top half. A north-facing top stair reads as 3|4 = 7.
            meta = switch (state.m_61143_(BlockStateProperties.f_61374_)) {
                case EAST -> 0;
                case WEST -> 1;
                case SOUTH -> 2;
                default -> 3;
            };
            if (state.m_61143_(BlockStateProperties.f_61402_) == Half.TOP) {
                meta |= 4;
            }
        } else if (state.m_60734_() instanceof FenceGateBlock) {
            // Fence gates take 0 to 3 from horizontal and bit 4 from the f_61446_ flag; write
            // decodes the same layout.
            meta = horizontal(state);
            if (state.m_61143_(BlockStateProperties.f_61446_)) {
                meta |= 4;
            }
        } else if (state.m_60734_() instanceof LeavesBlock) {
            // Leaves add bit 4 when their f_61447_ flag is set, keeping the mapped low bits.
            if (state.m_61143_(BlockStateProperties.f_61447_)) {
                meta |= 4;
            }
        } else if (state.m_60734_() instanceof LiquidBlock) {
            // Liquids use their level directly as meta, which write accepts in 0 to 15.
            meta = state.m_61143_(LiquidBlock.f_54688_);
        }
        return new HostWorldAccess.Block(key, meta);
    }

    /**
     * Returns null when no host state fits the pair, so callers must handle that. Special keys are
     * decoded before the variants lookup, so their metadata is never treated as a stored pair.
     */
    public BlockState write(HostWorldAccess.Block old) {
        String key = old.legacyKey();
        int meta = old.metadata();
        if (key.equals("minecraft:fence") && meta == 0) {
            return Blocks.f_50132_.m_49966_();
        }
        if (key.equals("minecraft:mob_spawner") && meta == 0) {
            return Blocks.f_50085_.m_49966_();
        }
        if (key.equals("minecraft:water") || key.equals("minecraft:flowing_water")
                || key.equals("minecraft:lava") || key.equals("minecraft:flowing_lava")) {
            // Out-of-range levels give null. Still and flowing keys of one fluid resolve to the
            // same block, differing only in level, since endsWith("water") picks the block.
            if (meta < 0 || meta > 15) {
                return null;
            }
            return (key.endsWith("water") ? Blocks.f_49990_ : Blocks.f_49991_)
                    .m_49966_().m_61124_(LiquidBlock.f_54688_, meta);
        }
        if (key.equals("minecraft:torch") || key.equals("minecraft:redstone_torch")
                || key.equals("minecraft:unlit_redstone_torch")) {
            // Metas 1 to 4 give a wall torch facing east, west, south or north, matching read.
            // Metas 0 and 5 both give a standing torch, so meta 0 reads back as 5. Other values
            // give null.
            if (meta < 0 || meta > 5) {
                return null;
            }
            boolean redstone = !key.equals("minecraft:torch");
            boolean wall = meta >= 1 && meta <= 4;
            BlockState state = (redstone
                    ? (wall ? Blocks.f_50123_ : Blocks.f_50174_)
                    : (wall ? Blocks.f_50082_ : Blocks.f_50081_)).m_49966_();
            if (wall) {
                state = state.m_61124_(BlockStateProperties.f_61374_, switch (meta) {
                    case 1 -> Direction.EAST;
                    case 2 -> Direction.WEST;
                    case 3 -> Direction.SOUTH;
                    default -> Direction.NORTH;
                });
            }
            // Redstone torches get f_61443_ set true unless the key is the unlit one.
            return redstone
                    ? state.m_61124_(BlockStateProperties.f_61443_,
                    !key.equals("minecraft:unlit_redstone_torch"))
                    : state;
        }
        if (key.equals("minecraft:cauldron")) {
            if (meta == 0) {
                return Blocks.f_50256_.m_49966_();
            }
            // Meta 0 is the other cauldron block. Metas 1 to 3 become cauldron levels; negative or
            // larger values give null.
            return meta < 1 || meta > 3 ? null
                    : Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, meta);
        }
        // Stone bricks 0 to 3 and stone slabs 0 to 15 are rendered through the stack mapping. For
        // slabs the low three bits pick the variant and bit 8 the top half, so meta 11 renders
        // variant 3 as a top slab. If the stack is not a block item, control falls through to the
        // table lookup.
        if ((key.equals("minecraft:stonebrick") && meta >= 0 && meta <= 3)
                || (key.equals("minecraft:stone_slab") && meta >= 0 && meta <= 15)) {
            int variant = key.equals("minecraft:stone_slab") ? meta & 7 : meta;
            ItemStack stack = HostStackMapping.renderStack(
                    new LegacyClientData.Stack(key, variant, 1, "", ""));
            if (stack.m_41720_() instanceof BlockItem item) {
                BlockState state = item.m_40614_().m_49966_();
                return state.m_60734_() instanceof SlabBlock
                        ? state.m_61124_(BlockStateProperties.f_61397_,
                        (meta & 8) != 0 ? SlabType.TOP : SlabType.BOTTOM)
                        : state;
            }
        }
        // Pairs stored by the constructor's first pass resolve here. Log metadata is looked up by
        // its wood bits, and oriented stairs, fence gates and hay blocks fall back to their meta-0
        // pair. Orientation bits are then applied as read produced them.
        boolean log = key.equals("minecraft:log") || key.equals("minecraft:log2");
        // For a log, meta 9 queries the pair with meta 1; the axis comes from bit 8 further down.
        Block renamed = this.variants.get(new HostWorldAccess.Block(key,
                log && meta >= 0 && meta <= 15 ? meta & 3 : meta));
        // The meta-0 fallback covers only metas 1 to 15. Stair and fence-gate bases accept metas
        // up to 7, and hay accepts any meta in that range. Everything else that missed the table
        // returns null.
        if (renamed == null && meta > 0 && meta <= 15) {
            Block base = this.variants.get(new HostWorldAccess.Block(key, 0));
            renamed = (base instanceof StairBlock || base instanceof FenceGateBlock) && meta <= 7
                    || key.equals("minecraft:hay_block") ? base : null;
        }
        if (renamed == null) {
            return null;
        }
        BlockState state = renamed.m_49966_();
        // Decodes exactly what read encodes for stairs: the low two bits give facing, bit 4 the
        // half. Meta 6 gives a south-facing top stair, which reads back as 6.
        if (renamed instanceof StairBlock) {
            state = state.m_61124_(BlockStateProperties.f_61374_, switch (meta & 3) {
                case 0 -> Direction.EAST;
                case 1 -> Direction.WEST;
                case 2 -> Direction.SOUTH;
                default -> Direction.NORTH;
            }).m_61124_(BlockStateProperties.f_61402_, (meta & 4) != 0 ? Half.TOP : Half.BOTTOM);
        } else if (renamed instanceof FenceGateBlock) {
            // Facing follows horizontal's table (0 south, 1 west, 2 north, 3 east), and bit 4 sets
            // f_61446_. Meta 6 gives north with the flag set.
            state = state.m_61124_(BlockStateProperties.f_61374_, switch (meta & 3) {
                case 0 -> Direction.SOUTH;
                case 1 -> Direction.WEST;
                case 2 -> Direction.NORTH;
                default -> Direction.EAST;
            }).m_61124_(BlockStateProperties.f_61446_, (meta & 4) != 0);
        } else if ((log || key.equals("minecraft:hay_block"))
                && state.m_61138_(BlockStateProperties.f_61365_)) {
            // Bits 4 and 8 choose X or Z. Both bits set (12) or neither gives Y.
            state = state.m_61124_(BlockStateProperties.f_61365_,
                    (meta & 12) == 4 ? Direction.Axis.X : (meta & 12) == 8 ? Direction.Axis.Z : Direction.Axis.Y);
        }
        return state;
    }

    /**
     * Fence-gate-only encoding shared by read and write. It differs from the stair and torch
     * tables, which number east as 0 or 1.
     */
    private static int horizontal(BlockState state) {
        return switch (state.m_61143_(BlockStateProperties.f_61374_)) {
            case WEST -> 1;
            case SOUTH -> 0;
            case NORTH -> 2;
            default -> 3;
        };
    }
}
