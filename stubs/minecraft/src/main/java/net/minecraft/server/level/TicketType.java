// Stand-in for Minecraft's TicketType: a kind of chunk loading ticket.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    /**
     * Never read in this stub; Minecraft orders the tickets of one type with it.
     */
    private final Comparator<? super T> comparator;

    private TicketType(String name, Comparator<? super T> comparator) { this.name = name; this.comparator = comparator; }

    public static <T> TicketType<T> m_9462_(String name, Comparator<? super T> comparator) { return new TicketType<>(name, comparator); }

    @Override public String toString() { return name; }
}
