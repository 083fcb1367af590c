// Stand-in for Mojang's audio Channel: the source a playing sound was given.
package com.mojang.blaze3d.audio;

public class Channel {
}
