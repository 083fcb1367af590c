package github.com.gengyoubo.mfcl.bridge;

import com.google.common.collect.MapMaker;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Persists and synchronises a legacy player's extra compound state. */
public final class LegacyPlayerData {
    /**
     * Returning null or an empty array makes restore do nothing.
     */
    public interface Persistence { byte[] load(UUID player); }
    private final LegacyServices services;
    private volatile Persistence persistence = player -> null;
    /** Weak player identity for the last synchronised snapshot. */
    private final Map<Object, byte[]> synced = new MapMaker().weakKeys().makeMap();
    public LegacyPlayerData(LegacyServices services) { this.services = services; }
    public void persistence(Persistence value) { persistence = Objects.requireNonNull(value); }

    /** Serialise old player custom data through CompressedStreamTools's gzip encoding. */
    public byte[] read(Object player) throws Exception {
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Object nbt = loader.loadClass("net.minecraft.entity.Entity").getMethod("getEntityData").invoke(player);
            // Player state is saved into the compound first, so the serialised bytes include it.
            services.playerState().save(player, nbt);
            Class<?> nbtType = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
            byte[] bytes = (byte[])loader.loadClass("net.minecraft.nbt.CompressedStreamTools").getMethod("func_74798_a", nbtType).invoke(null, nbt);
            // The produced bytes become the synced snapshot, so restoring the same bytes later is
            // skipped.
            synced.put(player, bytes);
            return bytes;
        });
    }

    /** Restore gzipped compound data into the player's customEntityData field. */
    public void write(Object player, byte[] bytes) throws Exception {
        services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Class<?> trackerType = loader.loadClass("net.minecraft.nbt.NBTSizeTracker");
            // The size tracker limit is 8 * 1024 * 1024 = 8,388,608.
            Object tracker = trackerType.getConstructor(long.class).newInstance(8L * 1024L * 1024L);
            Object nbt = loader.loadClass("net.minecraft.nbt.CompressedStreamTools")
                    .getMethod("func_152457_a", byte[].class, trackerType).invoke(null, bytes, tracker);
            // The decoded compound replaces the field's object instead of being merged into it.
            Field field = loader.loadClass("net.minecraft.entity.Entity").getDeclaredField("customEntityData");
            field.setAccessible(true);
            field.set(player, nbt);
            // Load runs after the field is set, so it sees the new compound.
            services.playerState().load(player, nbt);
            // The array is cloned, so a caller changing its own array cannot alter the snapshot.
            synced.put(player, bytes.clone());
            return null;
        });
    }

    /** Writes the bytes unless they are empty or equal to the last synchronised snapshot. */
    public void restore(Object player, byte[] bytes) throws Exception {
        // Null input, empty input, or bytes equal to the last read or written snapshot cause no
        // write.
        if (bytes == null || bytes.length == 0 || Arrays.equals(bytes, synced.get(player))) return;
        write(player, bytes);
    }

    /** Restores the persisted data for the given player id. */
    public void restore(Object player, UUID id) throws Exception { restore(player, persistence.load(id)); }
}
