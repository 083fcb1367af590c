// Stand-in for Forge's FluidType: the physical and descriptive properties of a fluid.
package net.minecraftforge.fluids;

import java.util.function.Consumer;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;

public class FluidType {
    private final Properties properties;

    public FluidType(Properties properties) { this.properties = properties; }

    /** Hands the client extensions to the consumer; fluid types without client looks give none. */
    public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {}

    /** Whether the entity can swim in the fluid. */
    public boolean canSwim(net.minecraft.world.entity.Entity entity) { return properties.canSwim; }

    public static final class Properties {
        String descriptionId;
        int density = 1000, temperature = 300, viscosity = 1000, lightLevel;
        boolean canSwim = true, canDrown = true, canPushEntity = true, canExtinguish;

        private Properties() {}

        public static Properties create() { return new Properties(); }

        public Properties descriptionId(String id) { descriptionId = id; return this; }
        public Properties density(int value) { density = value; return this; }
        public Properties viscosity(int value) { viscosity = value; return this; }
        public Properties temperature(int value) { temperature = value; return this; }
        public Properties lightLevel(int value) { lightLevel = value; return this; }
        public Properties canSwim(boolean value) { canSwim = value; return this; }
        public Properties canDrown(boolean value) { canDrown = value; return this; }
        public Properties canPushEntity(boolean value) { canPushEntity = value; return this; }
        public Properties canExtinguish(boolean value) { canExtinguish = value; return this; }
    }
}
