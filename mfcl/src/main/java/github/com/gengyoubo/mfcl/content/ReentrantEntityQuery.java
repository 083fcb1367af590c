/*
 * Stops a boolean query from re-entering for the same entity on the same thread: a nested call
 * returns false instead of running the query again.
 */
package github.com.gengyoubo.mfcl.content;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class ReentrantEntityQuery {
    private final ThreadLocal<Set<Object>> active = ThreadLocal
            .withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    boolean get(Object entity, BooleanSupplier query) {
        var entities = active.get();
        // Identity comparison lets distinct entities that compare equal still run their own
        // queries, and the finally block clears the entry even when the query throws.
        if (!entities.add(entity)) {
            return false;
        }
        try {
            return query.getAsBoolean();
        } finally {
            entities.remove(entity);
            if (entities.isEmpty()) {
                active.remove();
            }
        }
    }
}
