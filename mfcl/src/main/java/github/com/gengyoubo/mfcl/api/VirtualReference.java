package github.com.gengyoubo.mfcl.api;

import java.util.Optional;
import java.util.function.Supplier;

/** Reference resolved on demand; {@link #get()} fails when nothing is found. */
@FunctionalInterface
public interface VirtualReference<T> extends Supplier<T> {
    Optional<T> find();

    @Override
    default T get() {
        // Throws NoSuchElementException when find() is empty.
        return find().orElseThrow();
    }
}
