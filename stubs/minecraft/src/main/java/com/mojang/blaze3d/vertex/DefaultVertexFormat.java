// Stand-in for Mojang's DefaultVertexFormat, with the members the mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
