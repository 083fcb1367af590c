// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name, kept in a folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path folder;

    public DimensionDataStorage(Path folder) { this.folder = folder; }

    /** The named data: cached, else read from its file, else newly made. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData found = cache.get(name);
        if (found != null) return (T) found;
        T data = null;
        // A null folder, which this stub accepts, means data is never read or written.
        Path file = folder == null ? null : folder.resolve(name + ".dat");
        if (file != null && Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                data = load.apply(NbtIo.m_128939_(in).m_128469_("data"));
            } catch (IOException e) {
                // Read errors are thrown, unlike Minecraft, which logs them and makes new data.
                throw new java.io.UncheckedIOException(e);
            }
        }
        if (data == null) data = create.get();
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty data to its file. */
    public void m_78151_() {
        if (folder == null) return;
        cache.forEach((name, data) -> {
            if (!data.m_77764_()) return;
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            try {
                Files.createDirectories(folder);
                try (OutputStream out = Files.newOutputStream(folder.resolve(name + ".dat"))) { NbtIo.m_128947_(root, out); }
                data.m_77760_(false);
            } catch (IOException e) {
                // Write errors are thrown; Minecraft logs them.
                throw new java.io.UncheckedIOException(e);
            }
        });
    }
}
