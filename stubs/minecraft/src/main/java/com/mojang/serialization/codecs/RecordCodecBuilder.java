// Stand-in for Mojang's RecordCodecBuilder: builds a codec for a record from its fields.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.kinds.App;
import com.mojang.serialization.Codec;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private RecordCodecBuilder() {}

    public static final class Mu<O> {
        private Mu() {}
    }

    public static final class Instance<O> {
        Instance() {}
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        App<Mu<O>, O> reader = builder.apply(new Instance<>());
        return reader::read;
    }
}
