/*
 * Maps legacy item keys to projectile factories for crossbow ammunition, accepting each key once
 * and keeping registration order. Registering also passes the key to the arrowTag consumer given
 * at construction, and both register and factory synchronize on the instance.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/** Registry of projectile factories for legacy crossbow ammunition. */
public final class LegacyCrossbowAmmo {
    private final Map<String, Factory> factories = new LinkedHashMap<>();
    private final Consumer<String> arrowTag;

    LegacyCrossbowAmmo(Consumer<String> arrowTag) { this.arrowTag = arrowTag; }

    public synchronized void register(String legacyItem, Factory factory) {
        Objects.requireNonNull(legacyItem);
        Objects.requireNonNull(factory);
        // A repeated key throws and keeps the first factory; the tag consumer runs only after a
        // successful insert, and if it throws the factory stays registered.
        if (factories.putIfAbsent(legacyItem, factory) != null)
            throw new IllegalArgumentException("Crossbow ammunition already registered: " + legacyItem);
        arrowTag.accept(legacyItem);
    }

    /**
     * Empty when no factory was registered for the key.
     */
    public synchronized Optional<Factory> factory(String legacyItem) {
        return Optional.ofNullable(factories.get(legacyItem));
    }

    @FunctionalInterface
    public interface Factory {
        /**
         * Returns the projectile for the given world, shooter and stack; exceptions propagate to
         * the caller.
         */
        Object create(Object world, Object shooter, LegacyClientData.Stack stack) throws Exception;
    }
}
