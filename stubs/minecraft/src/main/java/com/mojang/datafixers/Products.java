// Stand-in for Mojang's Products: groups of record fields that a constructor is applied to.
package com.mojang.datafixers;

import com.google.gson.JsonElement;
import com.mojang.datafixers.kinds.App;
import java.util.function.Function;

public final class Products {
    private Products() {}

    public static final class P1<F, T1> {
        private final Function<JsonElement, T1> first;

        public P1(Function<JsonElement, T1> first) { this.first = first; }

        public <R> App<F, R> apply(Object instance, Function<T1, R> constructor) { return json -> constructor.apply(first.apply(json)); }
    }
}
