package github.com.gengyoubo.mfcl.api;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Java access to a running legacy runtime.
 */
public interface LegacyRuntime {
    boolean isOpen();
    String sourceVersion();
    Set<String> loadedMods();

    /** Capability identifiers supported by this runtime. */
    default Set<String> features() {
        // With no features listed, supports() returns false for every id.
        return Set.of();
    }

    /** Convenience for {@link #features()}, using {@link LegacyFeatures}. */
    default boolean supports(String feature) {
        // Exact string membership only. A prefix such as "equipment" does not imply
        // "equipment.baubles".
        return features().contains(feature);
    }

    /** Type-checked accessor for this runtime. */
    <T> T accessor(Class<T> type);

    /** Type-checked accessor bound to a legacy receiver. */
    <T> T accessor(Class<T> type, LegacyObject target);

    Set<String> registryKeys(Registry registry);
    Optional<LegacyObject> find(Registry registry, String key);

    /** Creates a legacy item stack for the requested item and size. */
    LegacyObject stack(LegacyStack request);

    /** Snapshots a legacy item stack into a host-side value. */
    LegacyStack snapshot(LegacyObject runtimeStack);

    /**
     * The registries that registryKeys and find can look up.
     */
    enum Registry { ITEM, BLOCK }

    /**
     * Translations between host and legacy values.
     */
    LegacyMappings mappings();

    /**
     * Converts legacy item/block registry keys into the host's keys.
     *
     * <p>Unsupported by default.
     */
    default LegacyHostRepresentations hostRepresentations() {
        // The optional capabilities below throw UnsupportedOperationException unless overridden,
        // rather than returning empty. Check supports() with a LegacyFeatures id before calling
        // them.
        throw new UnsupportedOperationException("This MFCL build does not provide host registry representations");
    }

    /** Converts one legacy block and metadata to a host block state. */
    default <H> Optional<H> hostBlock(String legacyKey, int metadata, Class<H> hostType) {
        throw new UnsupportedOperationException("This MFCL build does not provide host block states");
    }

    /**
     * Legacy language supplements.
     */
    default LegacyLanguages languages() {
        throw new UnsupportedOperationException("This MFCL build does not provide legacy language supplements");
    }

    /**
     * Runs one operation against a host player as a legacy object.
     */
    default <T> T withPlayer(Object hostPlayer, Function<LegacyObject, T> operation) {
        throw new UnsupportedOperationException("This MFCL build does not provide scoped player access");
    }

    /** Client-side variant of {@link #withPlayer(Object, Function)} for the local player. */
    default <T> T withClientPlayer(Function<LegacyObject, T> operation) {
        throw new UnsupportedOperationException("This MFCL build does not provide client player access");
    }

    /** Host-bridged equipment sources. */
    default LegacyEquipment equipment() {
        throw new UnsupportedOperationException("This MFCL build does not provide equipment sources");
    }

    /** Host-to-legacy event forwarding. */
    default LegacyEvents events() {
        throw new UnsupportedOperationException("This MFCL build does not forward host events");
    }

    /** Access to legacy arrays and collections. */
    default LegacyValues values() {
        throw new UnsupportedOperationException("This MFCL build does not provide legacy value access");
    }

    /** Preview scenes in the legacy runtime. */
    default LegacyScenes scenes() {
        throw new UnsupportedOperationException("This MFCL build does not provide preview scenes");
    }

    List<Diagnostic> diagnostics();

    /**
     * code identifies the problem, operation names what was attempted, and detail holds free text.
     */
    record Diagnostic(String code, String operation, String detail) {}
}
