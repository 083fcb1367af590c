// Stand-in for Forge's FMLEnvironment: the side the game runs on, set by the launcher from the mfcl.dist property.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = "client".equalsIgnoreCase(System.getProperty("mfcl.dist")) ? Dist.CLIENT : Dist.DEDICATED_SERVER;
}
