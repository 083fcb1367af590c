// Stand-in for Minecraft's BlockBehaviour: the settings a block is built from.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SoundType;

public abstract class BlockBehaviour {
    protected final Properties f_60439_;

    protected BlockBehaviour(Properties properties) { this.f_60439_ = properties; }

    public boolean randomTicks() { return f_60439_.randomTicks; }

    public boolean redstoneConductor(BlockState state, BlockGetter level, BlockPos pos) { return f_60439_.isRedstoneConductor.m_61035_(state, level, pos); }

    /** The menu the block opens, or null. */
    public net.minecraft.world.MenuProvider m_7246_(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) { return null; }

    /** A test of a state at a position, such as whether it suffocates. */
    @FunctionalInterface
    public interface StatePredicate {
        boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos);
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        boolean randomTicks;
        boolean requiresTool;
        boolean canOcclude = true;
        SoundType soundType;
        /**
         * Both tests default to true for every state; Minecraft's defaults check for a full-block
         * collision shape, and for suffocation, also that the state blocks motion.
         */
        StatePredicate isRedstoneConductor = (state, level, pos) -> true;
        StatePredicate isSuffocating = (state, level, pos) -> true;

        public static Properties m_284310_() { return new Properties(); }

        /**
         * Always true here; Minecraft's can be turned off with noCollission.
         */
        public boolean hasCollision() { return true; }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime; this.explosionResistance = Math.max(0, explosionResistance); return this;
        }
        public Properties m_60953_(ToIntFunction<BlockState> light) { this.lightEmission = light; return this; }
        public Properties m_60977_() { this.randomTicks = true; return this; }
        public Properties m_60918_(SoundType sound) { this.soundType = sound; return this; }
        public Properties m_60999_() { this.requiresTool = true; return this; }
        public Properties m_60955_() { this.canOcclude = false; return this; }
        public Properties m_60960_(StatePredicate predicate) { this.isSuffocating = predicate; return this; }
        public Properties m_60971_(StatePredicate predicate) { this.isRedstoneConductor = predicate; return this; }
    }
}
