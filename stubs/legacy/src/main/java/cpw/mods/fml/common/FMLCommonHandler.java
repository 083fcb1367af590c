// Stand-in for Forge 1.7.10's FMLCommonHandler: keeps the sided handler that loading began with.
package cpw.mods.fml.common;

public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();
    private IFMLSidedHandler sidedDelegate;

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    public void beginLoading(IFMLSidedHandler handler) {
        sidedDelegate = handler;
    }
}
