// Stand-in for Forge's ServerAboutToStartEvent: posted before the server starts.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerAboutToStartEvent extends Event {
}
