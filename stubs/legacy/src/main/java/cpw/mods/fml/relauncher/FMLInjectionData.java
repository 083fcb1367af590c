// Stand-in for Forge 1.7.10's FMLInjectionData: the container classes and game data handed to the Loader.
package cpw.mods.fml.relauncher;

import java.util.ArrayList;
import java.util.List;

public class FMLInjectionData {
    public static final List<String> containers = new ArrayList<String>();

    public static Object[] data() {
        return new Object[] {CoreModManager.mcDir, containers.toArray(new String[0])};
    }
}
