// Stand-in for Mojang's RecordCodecBuilder: builds a codec for a record from its fields.
package com.mojang.serialization.codecs;

import com.google.gson.JsonElement;
import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<JsonElement, F> reader;

    private RecordCodecBuilder(Function<JsonElement, F> reader) { this.reader = reader; }

    /** A field of the record O read by the codec; the getter is how the game writes it back. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) { return new RecordCodecBuilder<>(codec::read); }

    public static final class Mu<O> {
        private Mu() {}
    }

    public static final class Instance<O> {
        Instance() {}

        public <T1, T2, T3, T4, T5> Products.P5<Mu<O>, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5) {
            return new Products.P5<>(t1.reader, t2.reader, t3.reader, t4.reader, t5.reader);
        }
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        App<Mu<O>, O> reader = builder.apply(new Instance<>());
        return reader::read;
    }
}
