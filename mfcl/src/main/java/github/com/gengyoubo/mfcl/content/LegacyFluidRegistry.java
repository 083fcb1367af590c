/*
 * Turns the legacy fluids catalog into host Forge fluid types and fluids, and maps legacy
 * fluid-block keys to host fluid states. The constructor reads the catalog and container keys
 * once, builds one FluidType per definition and indexes every definition's block forms by key,
 * keeping each form's list position as its variant. register adds the types and, inside the fluid
 * registry callback, creates the fluids and fills the forward and reverse maps; until that
 * callback runs, fluids, host, legacy and state find no fluids. Each fluid state carries a level
 * property and a variant property, both limited to 0..15.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyFluidAccess;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/** Maps original fluid definitions and their blocks to registered host fluid types and fluids. */
final class LegacyFluidRegistry {
    private final ModernContentBridge content;
    private final List<LegacyFluidAccess.Definition> definitions;
    private final Set<String> containerKeys;
    /**
     * Keyed by block key: the form itself, the owning fluid's name, and the form's index in its
     * definition, which becomes VARIANT.
     */
    private final Map<String, LegacyFluidAccess.FluidBlock> blocks = new HashMap<>();
    private final Map<String, String> fluidOfBlock = new HashMap<>();
    private final Map<String, Integer> blockVariants = new HashMap<>();
    /**
     * Insertion-ordered, so iteration follows catalog order.
     */
    private final Map<String, FluidType> types = new LinkedHashMap<>();
    private final Map<String, Fluid> fluids = new LinkedHashMap<>();
    /**
     * Looked up by instance identity, so only the exact fluid objects registered here resolve to a
     * name.
     */
    private final Map<Fluid, String> reverse = new IdentityHashMap<>();

    LegacyFluidRegistry(ModernContentBridge content) throws Exception {
        this.content = content;
        definitions = content.services().fluids().catalog();
        containerKeys = content.services().fluids().containerKeys();
        for (LegacyFluidAccess.Definition def : definitions) {
            types.put(def.name(), new OriginalType(def));
        }
        for (LegacyFluidAccess.Definition def : definitions) {
            // VARIANT only spans 0..15, so a sixteenth-plus form index could not be stored in a
            // state.
            if (def.blocks().size() > 16) {
                throw new IllegalStateException("Too many block forms for old fluid " + def.name());
            }
            for (int index = 0; index < def.blocks().size(); index++) {
                LegacyFluidAccess.FluidBlock block = def.blocks().get(index);
                blockVariants.put(block.key(), index);
                // A block key already claimed by any definition, including an earlier form of this
                // one, aborts construction.
                if (fluidOfBlock.putIfAbsent(block.key(), def.name()) != null) {
                    throw new IllegalStateException(
                            "Duplicate original fluid block " + block.key()
                    );
                }
                blocks.put(block.key(), block);
            }
        }
    }
    /**
     * Hex-encoding the UTF-8 name keeps any characters valid in a path; the name "ab" becomes
     * mfcl:legacy_fluid/6162.
     */
    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath(
                "mfcl",
                "legacy_fluid/" + HexFormat.of()
                        .formatHex(name.getBytes(StandardCharsets.UTF_8))
        );
    }
    void register(RegisterEvent event) {
        // Types and fluids use the same id, so each fluid shares its location with its type.
        event.register(ForgeRegistries.Keys.FLUID_TYPES, registry -> {
            for (LegacyFluidAccess.Definition def : definitions) {
                registry.register(id(def.name()), types.get(def.name()));
            }
        });
        event.register(Registries.f_256808_, registry -> {
            for (LegacyFluidAccess.Definition def : definitions) {
                // Fluids are created inside the callback, and only here do the fluids and reverse
                // maps gain entries.
                OriginalFluid fluid = new OriginalFluid(def);
                registry.register(id(def.name()), fluid);
                fluids.put(def.name(), fluid);
                reverse.put(fluid, def.name());
            }
        });
    }

    boolean isContainerItem(String key) {
        return containerKeys.contains(key);
    }

    Collection<Fluid> fluids() {
        // Returns a copy, so callers cannot alter the registry's map.
        return List.copyOf(fluids.values());
    }

    Fluid host(String name) {
        return fluids.get(name);
    }

    String legacy(Fluid fluid) {
        return reverse.get(fluid);
    }

    /**
     * Unknown keys, unregistered fluids, forms with positive densityDirection and non-liquid forms
     * yield Fluids.f_76191_.m_76145_(); otherwise metadata goes into META and the form's index
     * into VARIANT.
     */
    FluidState state(String key, int metadata) {
        String name = fluidOfBlock.get(key);
        if (name == null) {
            return Fluids.f_76191_.m_76145_();
        }
        LegacyFluidAccess.FluidBlock block = blocks.get(key);
        Fluid fluid = fluids.get(name);
        if (fluid == null
                || block.densityDirection() > 0
                || !block.liquidMaterial()) {
            return Fluids.f_76191_.m_76145_();
        }
        return fluid.m_76145_()
                .m_61124_(OriginalFluid.META, metadata)
                .m_61124_(OriginalFluid.VARIANT, blockVariants.get(key));
    }

    /**
     * && binds tighter than ||: gaseous fluids are non-liquid, and so is any fluid whose forms
     * include none that is liquid with densityDirection at most zero; a non-gaseous fluid with no
     * forms counts as liquid.
     */
    private boolean nonLiquid(LegacyFluidAccess.Definition def) {
        return def.gaseous() || !def.blocks().isEmpty()
                && def.blocks().stream().noneMatch(b ->
                b.liquidMaterial() && b.densityDirection() <= 0
        );
    }
    private final class OriginalType extends FluidType {
        private final LegacyFluidAccess.Definition definition;

        OriginalType(LegacyFluidAccess.Definition definition) {
            // Non-liquid fluids get swimming, drowning, entity pushing and extinguishing switched
            // off together.
            super(FluidType.Properties.create()
                    .descriptionId(definition.description())
                    .density(definition.density())
                    .viscosity(definition.viscosity())
                    .temperature(definition.temperature())
                    .lightLevel(definition.luminosity())
                    .canSwim(!nonLiquid(definition))
                    .canDrown(!nonLiquid(definition))
                    .canPushEntity(!nonLiquid(definition))
                    .canExtinguish(!nonLiquid(definition)));
            this.definition = definition;
        }

        @Override
        public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
            consumer.accept(new IClientFluidTypeExtensions() {
                // Any failure resolving the definition's icon through the pack falls back to the
                // vanilla still water texture; still and flowing share one texture.
                private ResourceLocation texture() {
                    try {
                        return ResourceLocation.parse(
                                content.pack().worldTexture(definition.icon())
                        );
                    } catch (Exception absent) {
                        return ResourceLocation.parse("minecraft:block/water_still");
                    }
                }

                @Override
                public ResourceLocation getStillTexture() {
                    return texture();
                }

                @Override
                public ResourceLocation getFlowingTexture() {
                    return texture();
                }

                @Override
                public int getTintColor() {
                    // Forces full alpha onto the colour, so 0x3366CC becomes 0xFF3366CC.
                    return definition.color() | 0xff000000;
                }

                // The position-aware overloads return a transparent texture instead of the icon.
                @Override
                public ResourceLocation getStillTexture(
                        FluidState state,
                        BlockAndTintGetter level,
                        BlockPos pos
                ) {
                    return ResourceLocation.parse("mfcl:block/legacy/fluid_transparent");
                }

                @Override
                public ResourceLocation getFlowingTexture(
                        FluidState state,
                        BlockAndTintGetter level,
                        BlockPos pos
                ) {
                    return ResourceLocation.parse("mfcl:block/legacy/fluid_transparent");
                }
            });
        }
    }
    private final class OriginalFluid extends Fluid {
        /**
         * META holds the legacy block metadata and VARIANT selects which of the definition's block
         * forms a state belongs to.
         */
        static final IntegerProperty META = IntegerProperty.m_61631_(
                "legacy_level",
                0,
                15
        );
        static final IntegerProperty VARIANT = IntegerProperty.m_61631_(
                "legacy_variant",
                0,
                15
        );

        private final LegacyFluidAccess.Definition definition;
        private final LegacyFluidAccess.FluidBlock primary;

        OriginalFluid(LegacyFluidAccess.Definition definition) {
            this.definition = definition;
            // The first form, or null for a fluid without blocks; it also serves as the fallback
            // for out-of-range variants.
            primary = definition.blocks().isEmpty()
                    ? null
                    : definition.blocks().get(0);
            // The default state uses variant 0 and the primary form's source level.
            m_76142_(f_76105_.m_61090_()
                    .m_61124_(VARIANT, 0)
                            .m_61124_(META, sourceMeta(primary)));
        }

        /**
         * Non-finite or missing forms use level 0 as source; finite forms use quanta minus 1
         * clamped to 0..15, so quanta 8 gives 7 and quanta 20 gives 15.
         */
        private int sourceMeta(LegacyFluidAccess.FluidBlock block) {
            return block == null || !block.finite()
                    ? 0
                    : Math.max(0, Math.min(15, block.quanta() - 1));
        }

        /**
         * A VARIANT past the end of the form list falls back to primary, which may be null.
         */
        private LegacyFluidAccess.FluidBlock block(FluidState state) {
            int index = state.m_61143_(VARIANT);
            return index < definition.blocks().size()
                    ? definition.blocks().get(index)
                    : primary;
        }

        @Override
        protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) {
            builder.m_61104_(META, VARIANT);
        }

        @Override
        public FluidType getFluidType() {
            return Objects.requireNonNull(
                    types.get(definition.name()),
                    "Unregistered old fluid type " + definition.name()
            );
        }

        @Override
        public Item m_6859_() {
            return definition.bucket() == null
                    ? Items.f_41852_
                    : content.gameplayStack(definition.bucket()).m_41720_();
        }

        @Override
        protected boolean m_5486_(
                FluidState state,
                BlockGetter level,
                BlockPos pos,
                Fluid fluid,
                Direction direction
        ) {
            return !m_6212_(fluid);
        }

        @Override
        protected Vec3 m_7000_(
                BlockGetter level,
                BlockPos pos,
                FluidState state
        ) {
            // Sums, over the four horizontal sides, this state's height minus the neighbour's,
            // weighted by the side's x and z steps, then normalises. A neighbour failing m_6212_
            // still counts through the fluid below it, with one added, when it passes m_76178_()
            // and its block fails m_280555_(). For example, height 0.5 beside an east neighbour at
            // 0.25 adds 0.25 along x.
            double x = 0;
            double z = 0;
            float height = m_7427_(state);
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos next = pos.m_121945_(side);
                FluidState neighbour = level.m_6425_(next);
                float delta;
                if (m_6212_(neighbour.m_76152_())) {
                    delta = height - neighbour.m_76182_();
                } else if (neighbour.m_76178_()
                        && !level.m_8055_(next).m_280555_()) {
                    FluidState below = level.m_6425_(next.m_7495_());
                    if (!m_6212_(below.m_76152_())) {
                        continue;
                    }
                    delta = height - below.m_76182_() + 1;
                } else {
                    continue;
                }
                x += side.m_122429_() * delta;
                z += side.m_122431_() * delta;
            }
            return new Vec3(x, 0, z).m_82541_();
        }

        @Override
        public int m_6718_(LevelReader level) {
            return 5;
        }

        @Override
        protected float m_6752_() {
            return 100;
        }

        @Override
        public float m_6098_(
                FluidState state,
                BlockGetter level,
                BlockPos pos
        ) {
            // Full height 1 when the fluid above passes m_6212_, otherwise the state's own height.
            return m_6212_(level.m_6425_(pos.m_7494_()).m_76152_())
                    ? 1
                    : m_7427_(state);
        }

        @Override
        public float m_7427_(FluidState state) {
            // Height is the m_7430_ amount over 9, so amount 8 gives about 0.889.
            return m_7430_(state) / 9F;
        }

        @Override
        protected BlockState m_5804_(FluidState state) {
            // Resolves the host block registered under the form's key and copies META into its
            // METADATA property; a missing form or block yields Blocks.f_50016_'s default state.
            LegacyFluidAccess.FluidBlock original = block(state);
            if (original == null) {
                return Blocks.f_50016_.m_49966_();
            }
            Block block = content.blocks().get(original.key());
            return block == null
                    ? Blocks.f_50016_.m_49966_()
                    : block.m_49966_()
                    .m_61124_(ModernContentBridge.METADATA, state.m_61143_(META));
        }

        @Override
        public boolean m_7444_(FluidState state) {
            // True when META equals the form's source level: 0 for non-finite forms, quanta minus
            // 1 for finite ones.
            return state.m_61143_(META) == sourceMeta(block(state));
        }

        @Override
        public int m_7430_(FluidState state) {
            // Without a form the amount is 8. Quanta is floored at 1, which keeps the finite
            // division from dividing by zero.
            LegacyFluidAccess.FluidBlock original = block(state);
            if (original == null) {
                return 8;
            }
            int meta = state.m_61143_(META);
            int q = Math.max(1, original.quanta());
            if (original.finite()) {
                // Finite forms scale META+1 over quanta to 1..8, rounding up: quanta 16 with meta
                // 3 gives ceil(32/16) = 2, and meta 15 gives 8.
                return Math.max(1, Math.min(8, (int) Math.ceil((meta + 1) * 8.0 / q)));
            }
            // Non-finite forms count down from quanta: quanta 8 with meta 0 gives 8 and meta 5
            // gives 3; meta 8 or more reads as 8.
            return meta >= 8 ? 8 : Math.max(1, Math.min(8, q - meta));
        }

        @Override
        public VoxelShape m_7999_(
                FluidState state,
                BlockGetter level,
                BlockPos pos
        ) {
            // A full-width box whose top is the m_6098_ height at this position.
            return Shapes.m_83048_(
                    0,
                    0,
                    0,
                    1,
                    m_6098_(state, level, pos),
                    1
            );
        }
    }
}
