// Stand-in for Mojang's Products: groups of record fields that a constructor is applied to.
package com.mojang.datafixers;

import com.google.gson.JsonElement;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.util.Function5;
import java.util.function.Function;

public final class Products {
    private Products() {}

    public static final class P1<F, T1> {
        private final Function<JsonElement, T1> first;

        public P1(Function<JsonElement, T1> first) { this.first = first; }

        /**
         * The instance is ignored in this stub, unlike DataFixerUpper, which combines the field
         * codecs through it; P5 does likewise.
         */
        public <R> App<F, R> apply(Object instance, Function<T1, R> constructor) { return json -> constructor.apply(first.apply(json)); }
    }

    public static final class P5<F, T1, T2, T3, T4, T5> {
        private final Function<JsonElement, T1> t1;
        private final Function<JsonElement, T2> t2;
        private final Function<JsonElement, T3> t3;
        private final Function<JsonElement, T4> t4;
        private final Function<JsonElement, T5> t5;

        public P5(Function<JsonElement, T1> t1, Function<JsonElement, T2> t2, Function<JsonElement, T3> t3, Function<JsonElement, T4> t4, Function<JsonElement, T5> t5) {
            this.t1 = t1; this.t2 = t2; this.t3 = t3; this.t4 = t4; this.t5 = t5;
        }

        public <R> App<F, R> apply(Object instance, Function5<T1, T2, T3, T4, T5, R> constructor) {
            return json -> constructor.apply(t1.apply(json), t2.apply(json), t3.apply(json), t4.apply(json), t5.apply(json));
        }
    }
}
