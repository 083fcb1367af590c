// Stand-in for Mojang's NativeImage, with the members the mod calls.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
