package github.com.gengyoubo.mfcl.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * Access to legacy arrays and Java collections.
 */
public interface LegacyValues {
    /**
     * Valid indices for get and set run from 0 to length(array) - 1.
     */
    int length(LegacyObject array);
    Object get(LegacyObject array, int index);
    void set(LegacyObject array, int index, Object loaderValue);

    /**
     * Creates a typed legacy array.
     *
     * @param componentType legacy Java name of the component type
     */
    LegacyObject newArray(String componentType, int length);

    /** Creates and fills a typed legacy array. */
    default LegacyObject array(String componentType, Object... elements) {
        // The array length equals the number of elements, so calling array(type) with no elements
        // gives an empty array. Passing a null varargs array throws NullPointerException.
        LegacyObject array = newArray(componentType, elements.length);
        // Elements are stored in order through set(), so each goes through the same conversion as
        // a single set call.
        for (int i = 0; i < elements.length; i++) set(array, i, elements[i]);
        return array;
    }

    /** Copies a legacy collection or array into a list. */
    List<Object> list(LegacyObject value);

    /** Creates a legacy list holding the given values. */
    LegacyObject newList(Iterable<?> values);

    /** Adds a value to a legacy collection. */
    boolean add(LegacyObject collection, Object value);

    /** Removes a value from a legacy collection. */
    boolean remove(LegacyObject collection, Object value);

    /** Removes matching values from a legacy collection. */
    int removeIf(LegacyObject collection, Predicate<Object> remove);

    /** Copies a legacy map. */
    Map<Object, Object> map(LegacyObject map);

    /** Creates a legacy map holding the given entries. */
    LegacyObject newMap(Map<?, ?> values);

    /** Stores an entry in a legacy map. */
    Object put(LegacyObject map, Object key, Object value);

    /** Removes a key from a legacy map. */
    Object removeKey(LegacyObject map, Object key);

    /** Removes matching entries from a legacy map. */
    int removeEntries(LegacyObject map, BiPredicate<Object, Object> remove);

    /** Clears a legacy collection or map. */
    void clear(LegacyObject collection);

    /** Size of a legacy collection, map or array. */
    int size(LegacyObject value);

    /** Legacy {@code ==} identity of two values. */
    boolean same(Object left, Object right);

    /**
     * Tests whether the legacy object is an instance of the named legacy class.
     */
    boolean isInstance(LegacyObject value, String legacyClassName);

    /** Class-token variant of {@link #isInstance(LegacyObject, String)}. */
    boolean isInstance(LegacyObject value, Class<?> hostClass);

    /**
     * Converts a legacy value into a host type when possible.
     */
    <T> Optional<T> as(LegacyObject value, Class<T> hostType);
}
