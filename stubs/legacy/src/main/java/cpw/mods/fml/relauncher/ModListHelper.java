// Stand-in for Forge 1.7.10's ModListHelper: the extra mod files given to the loader, by path.
package cpw.mods.fml.relauncher;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModListHelper {
    public static final Map<String, File> additionalMods = new LinkedHashMap<String, File>();
}
