// Stand-in for Mojang's Tesselator, with the members the mod calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
}
