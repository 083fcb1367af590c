// Stand-in for Minecraft's EntityAnchorArgument: the point of an entity something is aimed from, its feet or its eyes.
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET, EYES;

        /** The anchor point of the entity. */
        public Vec3 m_90377_(Entity entity) {
            return this == EYES ? entity.m_146892_() : new Vec3(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        }
    }
}
