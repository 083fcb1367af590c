// Stand-in for Forge's IConfigurable: a parsed mods.toml table.
package net.minecraftforge.forgespi.language;

import java.util.List;
import java.util.Optional;

public interface IConfigurable {
    <T> Optional<T> getConfigElement(String... key);

    List<? extends IConfigurable> getConfigList(String... key);
}
