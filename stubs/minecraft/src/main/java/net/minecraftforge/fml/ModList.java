// Stand-in for Forge's ModList: the mod files the launcher loaded.
package net.minecraftforge.fml;

import java.util.List;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public final class ModList {
    private static volatile ModList instance = new ModList(List.of());

    private final List<IModFileInfo> files;

    private ModList(List<IModFileInfo> files) {
        this.files = files;
    }

    /** Called by the launcher with the mod files it loaded. */
    public static void setModFiles(List<? extends IModFileInfo> files) {
        instance = new ModList(List.copyOf(files));
    }

    public static ModList get() {
        return instance;
    }

    public List<IModFileInfo> getModFiles() {
        return files;
    }

    public List<IModInfo> getMods() {
        return files.stream().flatMap(file -> file.getMods().stream()).toList();
    }

    public int size() {
        return files.stream().mapToInt(file -> file.getMods().size()).sum();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        // Each call wraps the mod info in a new ModContainer, unlike Forge, which returns the one
        // container it built for that mod.
        return getMods().stream().filter(mod -> mod.getModId().equals(modId)).findFirst().map(ModContainer::new);
    }

    public boolean isLoaded(String modId) {
        return getMods().stream().anyMatch(mod -> mod.getModId().equals(modId));
    }
}
