// Stand-in for Minecraft's TicketType, with the members the mod calls.
package net.minecraft.server.level;

public class TicketType<T> {
}
