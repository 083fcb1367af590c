// Stand-in for Forge's LazyOptional: a capability value made on first use that can be invalidated.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);
    private Supplier<? extends T> supplier;
    private T value;
    private boolean valid = true;

    private LazyOptional(Supplier<? extends T> supplier) { this.supplier = supplier; }

    public static <T> LazyOptional<T> of(Supplier<? extends T> supplier) { return supplier == null ? empty() : new LazyOptional<>(supplier); }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    private T get() {
        if (!valid || supplier == null) return null;
        // A supplier that returns null makes this give null and call the supplier again next time,
        // while Forge's LazyOptional throws an IllegalStateException.
        if (value == null) value = supplier.get();
        return value;
    }

    public boolean isPresent() { return get() != null; }

    public Optional<T> resolve() { return Optional.ofNullable(get()); }

    public T orElse(T other) { T v = get(); return v != null ? v : other; }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() { return (LazyOptional<X>) this; }

    public void invalidate() { if (this != EMPTY) { valid = false; value = null; } }

    public T orElseThrow() {
        T v = get();
        if (v == null) throw new java.util.NoSuchElementException("No value present");
        return v;
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> failure) throws X {
        T v = get();
        if (v == null) throw failure.get();
        return v;
    }
}
