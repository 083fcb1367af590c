// Stand-in for Mojang's PoseStack, with the members the mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
