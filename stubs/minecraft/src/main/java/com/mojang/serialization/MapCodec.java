// Stand-in for Mojang's MapCodec: reads one named field of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;

    MapCodec(String name, Codec<A> codec) { this.name = name; this.codec = codec; }

    public A read(JsonElement json) {
        JsonElement field = json.isJsonObject() ? json.getAsJsonObject().get(name) : null;
        if (field == null) throw new IllegalArgumentException("No key " + name + " in " + json);
        return codec.parse(field);
    }

    /** The field of a record, read by this codec and taken from the record by the getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }
}
