// Stand-in for Mojang's GameProfile, with the members the mod calls.
package com.mojang.authlib;

public class GameProfile {
}
