// Stand-in for Mojang's VertexFormat, with the members the mod calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
}
