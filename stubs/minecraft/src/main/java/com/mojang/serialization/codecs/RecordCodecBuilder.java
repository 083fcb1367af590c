// Stand-in for Mojang's RecordCodecBuilder, with the members the mod calls.
package com.mojang.serialization.codecs;

public final class RecordCodecBuilder<O,F> {
}
