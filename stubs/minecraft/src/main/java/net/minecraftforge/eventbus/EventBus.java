// Stand-in for Forge's event bus: keeps listeners and calls those whose event type matches a posted event.
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, Class<?> type, Class<?> generic, Consumer<Event> consumer) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Keeps the listener for the event type of its Consumer, found as Forge finds it. */
    @SuppressWarnings("unchecked")
    private void add(EventPriority priority, Class<?> generic, Consumer<?> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        if (type == TypeResolver.Unknown.class) throw new IllegalStateException("Failed to resolve consumer event type: " + listener);
        listeners.add(new Listener(priority, type, generic, (Consumer<Event>) listener));
    }

    @Override public <T extends Event> void addListener(Consumer<T> listener) { add(EventPriority.NORMAL, null, listener); }

    @Override public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) { add(priority, null, listener); }

    @Override public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> type, Consumer<T> listener) { add(EventPriority.NORMAL, type, listener); }

    @Override public boolean post(Event event) {
        List<Listener> ordered = new ArrayList<>(listeners);
        ordered.sort(Comparator.comparing(Listener::priority));
        // Every matching listener runs even after one cancels the event; Forge skips canceled
        // events for listeners not set to receive them.
        for (Listener l : ordered) {
            if (!l.type().isInstance(event)) continue;
            if (l.generic() != null && !(event instanceof GenericEvent<?> g && g.getGenericType() == l.generic())) continue;
            l.consumer().accept(event);
        }
        return event.isCanceled();
    }
}
