package github.com.gengyoubo.mfcl.api;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Value translations between host objects and legacy runtime objects.
 */
public interface LegacyMappings {
    /** Host {@code ItemStack} to classic {@code net.minecraft.item.ItemStack}. */
    String ITEM_STACK = "mfcl:item_stack";
    /** Host {@code Level} to classic {@code net.minecraft.world.World}. */
    String WORLD = "mfcl:world";

    /**
     * Mapping ids such as ITEM_STACK and WORLD that this instance can translate.
     */
    Set<String> supported();
    Optional<LegacyObject> toLegacy(String mapping, Object hostObject);
    <H> Optional<H> toHost(String mapping, LegacyObject legacyObject, Class<H> hostType);

    /**
     * Applies a legacy value to an existing host object.
     *
     * <p>Unsupported by default.
     */
    default <H> H applyTo(String mapping, H existingHostValue, LegacyObject legacyValue) {
        // By default this always throws, so callers can rely on merging only where an
        // implementation overrides it.
        throw new UnsupportedOperationException("This MFCL build does not merge host values");
    }

    /**
     * Registers a bidirectional mapping; closing the result removes it.
     */
    <H> AutoCloseable register(String mapping, Class<H> hostType,
                               Function<H, LegacyObject> toLegacy,
                               Function<LegacyObject, H> toHost);
}
