// Stand-in for Forge's IModFileInfo: a loaded mod file with its mods and its mods.toml.
package net.minecraftforge.forgespi.language;

import java.util.List;

public interface IModFileInfo {
    List<IModInfo> getMods();

    IConfigurable getConfig();
}
