// Stand-in for Mojang's BufferUploader, with the members the mod calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
}
