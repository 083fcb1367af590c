// Stand-in for Minecraft's MutableComponent, with the members the mod calls.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
}
