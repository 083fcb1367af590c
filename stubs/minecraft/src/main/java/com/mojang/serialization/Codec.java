// Stand-in for Mojang's Codec, with the members the mod calls.
package com.mojang.serialization;

public interface Codec<A> {
}
