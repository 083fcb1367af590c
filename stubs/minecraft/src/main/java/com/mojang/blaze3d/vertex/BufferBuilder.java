// Stand-in for Mojang's BufferBuilder, with the members the mod calls.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
