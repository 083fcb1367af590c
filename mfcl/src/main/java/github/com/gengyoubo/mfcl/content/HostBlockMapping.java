/*
 * Builds a two-way table between host blocks and old (key, meta) pairs from a set of old keys,
 * then converts single block states in either direction. The constructor fills blocks (host block
 * to old pair, used by read) and variants (old pair to host block, used by write) by rendering
 * each minecraft key and meta through HostStackMapping, then adds item-less keys and a fixed list
 * of renamed blocks. read starts from the table entry and recomputes key and meta from state
 * properties. write decodes the same property families by key before an exact variants lookup, so
 * both directions must keep the same bit layout for each family.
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
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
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

/** Converts old full block states to/from the host's in-memory block registry. Keys remain old names. */
public final class HostBlockMapping {
    /**
     * Keyed by block identity; a host block holds one old pair even when several pairs render to
     * it.
     */
    private final Map<Block, HostWorldAccess.Block> blocks = new IdentityHashMap<>();
    /**
     * write uses this for exact pairs and, with meta 0 or the wood bits, to find the base block of
     * stairs, gates, logs and leaves.
     */
    private final Map<HostWorldAccess.Block, Block> variants = new HashMap<>();

    public HostBlockMapping(Set<String> oldKeys) {
        // Meta is the outer loop, so every key is tried at meta 0 before any key at meta 1; with
        // putIfAbsent a host block reached from several metas keeps the lowest one, and ties
        // within one meta follow the set's iteration order.
        for (int meta = 0; meta < 16; meta++) for (String key : oldKeys) {
            // Keys in other namespaces are skipped and never enter either map.
            if (!key.startsWith("minecraft:")) continue;
            ItemStack stack = HostStackMapping.renderStack(new LegacyClientData.Stack(key, meta, 1, "", ""));
            if (stack.m_41720_() instanceof BlockItem item) {
                HostWorldAccess.Block old = new HostWorldAccess.Block(key, meta);
                blocks.putIfAbsent(item.m_40614_(), old);
                variants.putIfAbsent(old, item.m_40614_());
            }
        }
        // Keys without an item form map directly to the host block of the same id.
        for (String key : oldKeys) {
            // These entries go into blocks only, not variants.
            if (!key.startsWith("minecraft:") || !HostStackMapping.renderStack(new LegacyClientData.Stack(key, 0, 1, "", "")).m_41619_()) continue;
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(key);
            // The registry check guards the lookup, so an old key with no host block of the same
            // id is skipped without error.
            if (BuiltInRegistries.f_256975_.m_7804_(id)) blocks.putIfAbsent(BuiltInRegistries.f_256975_.m_7745_(id), new HostWorldAccess.Block(key, 0));
        }

        // Host block ids mapped to the old block keys they replace.
        Map.ofEntries(
                Map.entry("oak_sign", "standing_sign"), Map.entry("oak_wall_sign", "wall_sign"),
                Map.entry("redstone_wall_torch", "redstone_torch"), Map.entry("wall_torch", "torch"),
                Map.entry("water_cauldron", "cauldron"), Map.entry("spawner", "mob_spawner"),
                Map.entry("wheat", "wheat"), Map.entry("carrots", "carrots"),
                Map.entry("potatoes", "potatoes"), Map.entry("nether_portal", "portal"),
                Map.entry("tripwire", "tripwire"), Map.entry("dead_bush", "deadbush"),
                Map.entry("cave_air", "air"), Map.entry("void_air", "air"),
                Map.entry("soul_fire", "fire")
        ).forEach((modern, legacy) -> {
            // put rather than putIfAbsent, so these renamed blocks override earlier entries; an
            // entry is added only when the old key set holds its legacy key, and cave_air and
            // void_air both read back as air meta 0.
            if (oldKeys.contains("minecraft:" + legacy)) blocks.put(BuiltInRegistries.f_256975_.m_7745_(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", modern)),
                    new HostWorldAccess.Block("minecraft:" + legacy, 0));
        });
    }

    public HostWorldAccess.Block read(BlockState state) {
        // The lookup uses the block alone, so every state of a block starts from the same pair;
        // the branches below then rewrite key and meta.
        HostWorldAccess.Block mapped = blocks.get(state.m_60734_());
        // A tagged bookshelf block without its own entry borrows the entry of the f_50078_ block.
        if (mapped == null && state.m_204336_(Tags.Blocks.BOOKSHELVES))
            mapped = blocks.get(net.minecraft.world.level.block.Blocks.f_50078_);
        if (mapped == null) {
            // The gap is reported to diagnostics before the throw, so an unmapped block never
            // reaches the caller as a guessed pair.
            LegacyDiagnostics.missingMapping("block " + BuiltInRegistries.f_256975_
                    .m_7981_(state.m_60734_()), "host block has no original representation");
            throw new UnmappedLegacyBlockException("No old Block representation: " + state);
        }
        String key = mapped.legacyKey();
        int meta = mapped.metadata();
        // Two separate chains follow: this one sets key and base meta for torches, filled
        // cauldrons and pillars, and the next one rewrites meta from shape and growth properties.
        if (state.m_60734_() instanceof TorchBlock) {
            // Old metadata encodes the attachment facing: 1 east, 2 west, 3 south, 4 north, 5 top.
            meta = state.m_61138_(BlockStateProperties.f_61374_)
                    ? switch (state.m_61143_(BlockStateProperties.f_61374_)) {
                    case EAST -> 1;
                    case WEST -> 2;
                    case SOUTH -> 3;
                    default -> 4;
                } : 5;
            // Lit and unlit redstone torches share one host block, so the unlit state is told
            // apart only by its key.
            if (state.m_60734_() instanceof RedstoneTorchBlock && !state.m_61143_(BlockStateProperties.f_61443_))
                key = "minecraft:unlit_redstone_torch";

        } else if (state.m_60713_(net.minecraft.world.level.block.Blocks.f_152476_)) {
            key = "minecraft:cauldron";
            // The level property becomes the meta, so levels 1 to 3 give cauldron meta 1 to 3, as
            // write decodes them.
            meta = state.m_61143_(LayeredCauldronBlock.f_153514_);

        } else if (state.m_60734_() instanceof RotatedPillarBlock
                && state.m_61138_(BlockStateProperties.f_61365_)) {
            Direction.Axis axis = state.m_61143_(BlockStateProperties.f_61365_);
            // Log axis is ORed onto the wood bits: a log of meta 1 lying on X becomes 1 | 4 = 5.
            // quartz_block is re-encoded only at meta 2, as 2, 3 or 4 for Y, X or Z, and hay gets
            // 0, 4 or 8 outright.
            if (key.equals("minecraft:log") || key.equals("minecraft:log2"))
                meta |= axis == Direction.Axis.X ? 4 : axis == Direction.Axis.Z ? 8 : 0;
            else if (key.equals("minecraft:quartz_block") && meta == 2)
                meta = axis == Direction.Axis.X ? 3 : axis == Direction.Axis.Z ? 4 : 2;
            else if (key.equals("minecraft:hay_block"))
                meta = axis == Direction.Axis.X ? 4 : axis == Direction.Axis.Z ? 8 : 0;
        }

        if (state.m_60734_() instanceof SlabBlock) {
            SlabType type = state.m_61143_(BlockStateProperties.f_61397_);
            // Any slab key other than wooden_slab becomes double_stone_slab, and a double slab
            // gets no top bit.
            if (type == SlabType.DOUBLE)
                key = key.equals("minecraft:wooden_slab") ? "minecraft:double_wooden_slab" : "minecraft:double_stone_slab";
            else if (type == SlabType.TOP) meta |= 8;
        } else if (state.m_60734_() instanceof StairBlock) {
            // East, west, south and north give 0 to 3, and an upside-down half adds 4: a top stair
            // facing north gives 3 | 4 = 7, which write decodes back.
            meta = switch (state.m_61143_(BlockStateProperties.f_61374_)) {
                case EAST -> 0; case WEST -> 1; case SOUTH -> 2; default -> 3;
            };
            if (state.m_61143_(BlockStateProperties.f_61402_) == Half.TOP) meta |= 4;
        } else if (state.m_60734_() instanceof FenceGateBlock) {
            // An open gate facing north gives 2 | 4 = 6.
            meta = horizontal(state); if (state.m_61143_(BlockStateProperties.f_61446_)) meta |= 4;
        } else if (state.m_60734_() instanceof LadderBlock) {
            // North, south, west and east give 2 to 5; write rejects any other ladder meta.
            meta = switch (state.m_61143_(BlockStateProperties.f_61374_)) {
                case WEST -> 4; case SOUTH -> 3; case NORTH -> 2; default -> 5;
            };
        } else if (state.m_60734_() instanceof LeavesBlock) {
            // Only the 4 bit is added, so the wood bits from the table entry stay in bits 0-1.
            if (state.m_61143_(BlockStateProperties.f_61447_)) meta |= 4;
        } else if (state.m_60734_() instanceof LiquidBlock) {
            // The liquid's level replaces the table meta outright.
            meta = state.m_61143_(LiquidBlock.f_54688_);
        } else if (state.m_60734_() instanceof CropBlock crop) {
            // Crop age comes from the block itself, 0 to 7 as write accepts it for wheat, carrots
            // and potatoes.
            meta = crop.m_52305_(state);
        } else if (state.m_60713_(net.minecraft.world.level.block.Blocks.f_50200_)) {
            // This is the block that write builds for nether_wart; its age, 0 to 3, becomes the
            // meta.
            meta = state.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61407_);
        } else if (state.m_60713_(net.minecraft.world.level.block.Blocks.f_50262_)) {
            // This is the block that write builds for cocoa: facing fills bits 0-1 and age is
            // shifted into bits 2-3, so age 2 facing north gives 2 | 8 = 10.
            meta = horizontal(state) | state.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61406_) << 2;
        }
        return new HostWorldAccess.Block(key, meta);
    }

    public BlockState write(HostWorldAccess.Block old) {
        String key = old.legacyKey(); int meta = old.metadata();
        // Special cases run first and return early; only a pair that none of them claims reaches
        // the exact variants lookup at the end.
        if (key.equals("minecraft:ladder")) {
            // Null means the pair has no host state, not that a default state is used.
            if (meta < 2 || meta > 5) return null;
            return net.minecraft.world.level.block.Blocks.f_50155_.m_49966_()
                    .m_61124_(BlockStateProperties.f_61374_, switch (meta) {
                        case 2 -> Direction.NORTH;
                        case 3 -> Direction.SOUTH;
                        case 4 -> Direction.WEST;
                        default -> Direction.EAST;
                    });
        }

        // The base block is always looked up at meta 0, and the same result serves stairs and
        // fence gates, told apart by the block's class.
        Block stair = variants.get(new HostWorldAccess.Block(key, 0));
        // Bits 0-1 hold the facing as read() encodes it and the 4 bit selects the top half; meta 8
        // and above skips this branch.
        if (stair instanceof StairBlock && meta >= 0 && meta <= 7) {
            return stair.m_49966_()
                    .m_61124_(BlockStateProperties.f_61374_, switch (meta & 3) {
                        case 0 -> Direction.EAST; case 1 -> Direction.WEST;
                        case 2 -> Direction.SOUTH; default -> Direction.NORTH;
                    })
                    .m_61124_(BlockStateProperties.f_61402_,
                            (meta & 4) == 0 ? Half.BOTTOM : Half.TOP);
        }
        // A fence gate mirrors read(): facing in bits 0-1 (south, west, north, east) and open in
        // bit 4.
        if (stair instanceof FenceGateBlock gate && meta >= 0 && meta <= 7) {
            return gate.m_49966_()
                    .m_61124_(BlockStateProperties.f_61374_, switch (meta & 3) {
                        case 0 -> Direction.SOUTH; case 1 -> Direction.WEST;
                        case 2 -> Direction.NORTH; default -> Direction.EAST;
                    })
                    .m_61124_(BlockStateProperties.f_61446_, (meta & 4) != 0);
        }
        // Logs keep the wood in bits 0-1 and hay has none; both carry the axis in bits 4 and 8 as
        // read() ORs it in.
        boolean hay = key.equals("minecraft:hay_block");
        if ((hay || key.equals("minecraft:log") || key.equals("minecraft:log2")) && meta >= 0 && meta <= 15) {
            // Logs look up their base by the wood bits meta & 3, and hay always uses meta 0. meta
            // & 12 equal to 12 also gives Y, and log meta 6 gives wood 2 on the X axis.
            Block pillar = variants.get(new HostWorldAccess.Block(key, hay ? 0 : meta & 3));
            // A base without an axis property falls through to the later checks and the final
            // exact lookup.
            if (pillar != null && pillar.m_49966_().m_61138_(BlockStateProperties.f_61365_))
                return pillar.m_49966_().m_61124_(BlockStateProperties.f_61365_,
                        (meta & 12) == 4 ? Direction.Axis.X : (meta & 12) == 8 ? Direction.Axis.Z : Direction.Axis.Y);
        }
        if (key.equals("minecraft:leaves") || key.equals("minecraft:leaves2")) {
            if (meta < 0 || meta > 15) return null;
            // Bits 0-1 pick the leaf block and the 4 bit sets its property; the 8 bit is ignored.
            Block leaf = variants.get(new HostWorldAccess.Block(key, meta & 3));
            return leaf instanceof LeavesBlock
                    ? leaf.m_49966_().m_61124_(BlockStateProperties.f_61447_, (meta & 4) != 0)
                    : null;
        }
        if (key.equals("minecraft:fence") && meta == 0) return net.minecraft.world.level.block.Blocks.f_50132_.m_49966_();
        if (key.equals("minecraft:mob_spawner") && meta == 0) return net.minecraft.world.level.block.Blocks.f_50085_.m_49966_();
        // The still and flowing keys of a fluid give the same block with meta as its level, so the
        // still or flowing distinction does not survive the trip.
        if (key.equals("minecraft:water") || key.equals("minecraft:flowing_water")
                || key.equals("minecraft:lava") || key.equals("minecraft:flowing_lava")) {
            if (meta < 0 || meta > 15) return null;
            Block liquid = key.endsWith("water") ? net.minecraft.world.level.block.Blocks.f_49990_
                    : net.minecraft.world.level.block.Blocks.f_49991_;
            return liquid.m_49966_().m_61124_(LiquidBlock.f_54688_, meta);
        }
        if (key.equals("minecraft:torch") || key.equals("minecraft:redstone_torch")
                || key.equals("minecraft:unlit_redstone_torch")) {
            if (meta < 0 || meta > 5) return null;
            // Meta 1 to 4 gives a wall torch with the facing that read() encodes; 0 and 5 give the
            // standing torch.
            boolean redstone = !key.equals("minecraft:torch"), wall = meta >= 1 && meta <= 4;
            Block block = redstone ? (wall ? net.minecraft.world.level.block.Blocks.f_50123_
                    : net.minecraft.world.level.block.Blocks.f_50174_) : (wall
                    ? net.minecraft.world.level.block.Blocks.f_50082_
                    : net.minecraft.world.level.block.Blocks.f_50081_);
            BlockState state = block.m_49966_();
            if (wall) state = state.m_61124_(BlockStateProperties.f_61374_, switch (meta) {
                case 1 -> Direction.EAST; case 2 -> Direction.WEST; case 3 -> Direction.SOUTH; default -> Direction.NORTH;
            });
            // Lit follows the key, so unlit_redstone_torch gives a redstone torch with lit set to
            // false.
            return redstone ? state.m_61124_(BlockStateProperties.f_61443_,
                    !key.equals("minecraft:unlit_redstone_torch")) : state;
        }
        if (key.equals("minecraft:wheat") || key.equals("minecraft:carrots")
                || key.equals("minecraft:potatoes")) {
            if (meta < 0 || meta > 7) return null;
            Block crop = key.equals("minecraft:wheat") ? net.minecraft.world.level.block.Blocks.f_50092_
                    : key.equals("minecraft:carrots") ? net.minecraft.world.level.block.Blocks.f_50249_
                    : net.minecraft.world.level.block.Blocks.f_50250_;
            return crop.m_49966_().m_61124_(BlockStateProperties.f_61409_, meta);
        }
        if (key.equals("minecraft:nether_wart")) return meta < 0 || meta > 3 ? null
                : net.minecraft.world.level.block.Blocks.f_50200_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61407_, meta);
        // meta >> 2 is the age, at most 2, so meta 0 to 11 is accepted; the low two bits are the
        // facing as horizontal() encodes it.
        if (key.equals("minecraft:cocoa")) return meta < 0 || meta >> 2 > 2 ? null
                : net.minecraft.world.level.block.Blocks.f_50262_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61406_, meta >> 2)
                .m_61124_(BlockStateProperties.f_61374_, switch (meta & 3) {
                    case 0 -> Direction.SOUTH; case 1 -> Direction.WEST; case 2 -> Direction.NORTH; default -> Direction.EAST;
                });
        if (key.equals("minecraft:cauldron")) {
            // Meta 0 is the plain cauldron and 1 to 3 are the levels of the layered cauldron; any
            // other meta gives null.
            if (meta == 0) return net.minecraft.world.level.block.Blocks.f_50256_.m_49966_();
            if (meta >= 1 && meta <= 3) return net.minecraft.world.level.block.Blocks.f_152476_.m_49966_()
                    .m_61124_(LayeredCauldronBlock.f_153514_, meta);
            return null;
        }
        // && binds tighter than ||, so each range applies only to its own key. A slab's bit 8 is
        // stripped before rendering and then sets the half. A double key renders through its
        // single slab key and gives a double slab; double stone slab meta 8 is smooth stone, an
        // exact pair.
        boolean doubleSlab = (key.equals("minecraft:double_stone_slab") || key.equals("minecraft:double_wooden_slab"))
                && meta >= 0 && meta <= 7;
        // A single slab key passes through unchanged, so slabKey differs from key only for a
        // double key.
        String slabKey = !doubleSlab ? key : key.equals("minecraft:double_stone_slab") ? "minecraft:stone_slab"
                : "minecraft:wooden_slab";
        if (key.equals("minecraft:stonebrick") && meta >= 0 && meta <= 3
                || (slabKey.equals("minecraft:stone_slab") || slabKey.equals("minecraft:wooden_slab")) && meta >= 0 && meta <= 15) {
            // Stonebrick keeps its meta, while a slab drops the 8 bit so the render lookup sees
            // only the material: stone_slab meta 11 renders base 3 and becomes a top slab.
            int base = key.equals("minecraft:stonebrick") ? meta : meta & 7;
            ItemStack stack = HostStackMapping.renderStack(new LegacyClientData.Stack(slabKey, base, 1, "", ""));
            if (stack.m_41720_() instanceof BlockItem item) {
                BlockState state = item.m_40614_().m_49966_();
                // A render that is not a slab, as with stonebrick, is returned in its default
                // state.
                return state.m_60734_() instanceof SlabBlock
                        ? state.m_61124_(BlockStateProperties.f_61397_, doubleSlab ? SlabType.DOUBLE
                                : (meta & 8) != 0 ? SlabType.TOP : SlabType.BOTTOM)
                        : state;
            }
        }

        // Exact pair lookup; a pair the constructor never placed gives null.
        Block block = variants.get(new HostWorldAccess.Block(key, meta));
        return block == null ? null : block.m_49966_();
    }

    /**
     * Same facing layout as the gate and cocoa decoding in write: south 0, west 1, north 2, and
     * east or any other value 3.
     */
    private static int horizontal(BlockState state) {
        return switch (state.m_61143_(BlockStateProperties.f_61374_)) {
            case WEST -> 1; case SOUTH -> 0; case NORTH -> 2; default -> 3;
        };
    }
}
