package github.com.gengyoubo.mfcl.api;

import java.util.Optional;

/** Registers host entities for legacy entity classes and moves their state between both sides. */
public interface LegacyEntityHosts {
    /**
     * One factory per legacy entity class name. The returned handle belongs to that registration.
     */
    AutoCloseable register(String legacyEntityClass, Factory factory);

    Optional<LegacyObject> original(Object hostEntity);
    byte[] save(Object hostEntity);
    /**
     * The legacy class name is passed so restore knows what to rebuild from the NBT bytes.
     */
    void restore(Object hostEntity, String legacyClass, byte[] nbt);
    void sync(Object hostEntity);

    @FunctionalInterface
    interface Factory {
        Object create(Object hostWorld, LegacyObject original);
    }
}
