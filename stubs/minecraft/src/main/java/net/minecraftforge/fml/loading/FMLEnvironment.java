// Stand-in for Forge's FMLEnvironment: the side the launcher was started on.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by the launcher. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
