// Stand-in for Forge's IEventBus: listeners added to it are called with every posted event of their type.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> listener);

    <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> type, Consumer<T> listener);

    /** Calls the listeners of the event's type in priority order; true when the event ends canceled. */
    boolean post(Event event);
}
