package github.com.gengyoubo.mfcl.api;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/** Access to the running legacy runtime. */
public interface LegacyRuntime {
    /**
     * Selects the registry that registryKeys and find look in.
     */
    enum Registry { ITEM, BLOCK }

    boolean isOpen();
    String sourceVersion();
    Set<String> loadedMods();

    /**
     * Feature keys supported by this runtime build.
     */
    default Set<String> features() {
        // With no override, supports() returns false for every key.
        return Set.of();
    }

    /**
     * Returns whether {@code feature} is supported.
     */
    default boolean supports(String feature) {
        // Check this before calling the optional defaults below, because they throw
        // UnsupportedOperationException instead of returning empty.
        return features().contains(feature);
    }

    /** Returns an accessor for the given interface definition. */
    <T> T accessor(Class<T> definition);
    /** Returns an accessor bound to the given legacy object. */
    <T> T accessor(Class<T> definition, LegacyObject bound);

    /**
     * Creates a direct class for the given contract.
     *
     * @throws UnsupportedOperationException when this build does not provide direct classes
     */
    default <T> T direct(Class<T> contract, String implementation) {
        throw new UnsupportedOperationException("This MFCL build does not provide direct classes");
    }

    Set<String> registryKeys(Registry registry);
    Optional<LegacyObject> find(Registry registry, String key);

    LegacyObject stack(LegacyStack stack);
    LegacyStack snapshot(LegacyObject stack);

    LegacyMappings mappings();

    /**
     * @throws UnsupportedOperationException when this build does not provide host registry representations
     */
    default LegacyHostRepresentations hostRepresentations() {
        throw new UnsupportedOperationException("This MFCL build does not provide host registry representations");
    }

    default LegacyEntityHosts entityHosts() {
        throw new UnsupportedOperationException("This MFCL build does not provide entity host registration");
    }

    /**
     * Looks up the host block state for a legacy block key and metadata.
     */
    default <H> Optional<H> hostBlock(String legacyKey, int metadata, Class<H> type) {
        // An unsupported build throws here. A supported build returns empty for an unknown block,
        // so the two cases stay distinct.
        throw new UnsupportedOperationException("This MFCL build does not provide host block states");
    }
    default LegacyLanguages languages() {
        throw new UnsupportedOperationException("This MFCL build does not provide legacy language supplements");
    }
    default <T> T withPlayer(Object player, Function<LegacyObject, T> action) {
        throw new UnsupportedOperationException("This MFCL build does not provide scoped player access");
    }
    default <T> T withClientPlayer(Function<LegacyObject, T> action) {
        throw new UnsupportedOperationException("This MFCL build does not provide client player access");
    }
    default LegacyEquipment equipment() {
        throw new UnsupportedOperationException("This MFCL build does not provide equipment sources");
    }
    default LegacyEvents events() {
        throw new UnsupportedOperationException("This MFCL build does not forward host events");
    }
    default LegacyValues values() {
        throw new UnsupportedOperationException("This MFCL build does not provide legacy value access");
    }
    default LegacyScenes scenes() {
        throw new UnsupportedOperationException("This MFCL build does not provide preview scenes");
    }
    default LegacyClientScreens clientScreens() {
        throw new UnsupportedOperationException("This MFCL build does not provide native device views");
    }

    List<Diagnostic> diagnostics();
    record Diagnostic(String code, String operation, String detail) {
    }
}
