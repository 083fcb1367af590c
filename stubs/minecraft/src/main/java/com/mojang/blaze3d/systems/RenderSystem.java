// Stand-in for Mojang's RenderSystem, with the members the mod calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
