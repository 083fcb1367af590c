// Stand-in for Mojang's Codec: reads a value from its JSON form.
package com.mojang.serialization;

import com.google.gson.JsonElement;

@FunctionalInterface
public interface Codec<A> {
    A parse(JsonElement json);

    /** An integer from min to max, both included. */
    static Codec<Integer> intRange(int min, int max) {
        return json -> {
            int value = json.getAsInt();
            if (value < min || value > max) throw new IllegalArgumentException("Value " + value + " outside of range [" + min + ":" + max + "]");
            return value;
        };
    }

    /** This codec applied to one named field of an object. */
    default MapCodec<A> fieldOf(String name) { return new MapCodec<>(name, this); }
}
