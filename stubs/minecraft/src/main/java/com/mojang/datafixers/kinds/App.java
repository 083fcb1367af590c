// Stand-in for Mojang's App: a value of kind F holding an A, here a reader of A from JSON.
package com.mojang.datafixers.kinds;

import com.google.gson.JsonElement;

@FunctionalInterface
public interface App<F, A> {
    A read(JsonElement json);
}
