// Stand-in for Minecraft's Holder: a value, optionally under a registry key, with its tags.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> extends java.util.function.Supplier<T> {
    T m_203334_();

    /** Forge: the value, as a supplier. */
    @Override default T get() { return m_203334_(); }

    /** A holder of a value that is in no registry. */
    static <T> Holder<T> m_205709_(T value) {
        return new Holder<>() {
            @Override public T m_203334_() { return value; }
            @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
            @Override public boolean m_203656_(TagKey<T> tag) { return false; }
        };
    }

    Optional<ResourceKey<T>> m_203543_();

    boolean m_203656_(TagKey<T> tag);

    /** Whether the holder stands under the key. */
    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().filter(key::equals).isPresent(); }


    /** A registered holder; its tags are bound by whoever loads them. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        @Override public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }
        public void bindTag(TagKey<T> tag) { tags.add(tag); }
    }
}
