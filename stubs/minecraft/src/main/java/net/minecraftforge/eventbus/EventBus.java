// Stand-in for Forge's event bus: keeps listeners and calls those whose event type matches a posted event.
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, Class<?> generic, Consumer<Event> consumer, Map<Class<?>, Boolean> accepts) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    private void add(EventPriority priority, Class<?> generic, Consumer<?> listener) {
        listeners.add(new Listener(priority, generic, (Consumer<Event>) listener, new ConcurrentHashMap<>()));
    }

    @Override public <T extends Event> void addListener(Consumer<T> listener) { add(EventPriority.NORMAL, null, listener); }

    @Override public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) { add(priority, null, listener); }

    @Override public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> type, Consumer<T> listener) { add(EventPriority.NORMAL, type, listener); }

    /**
     * A listener's event type is not kept by its lambda, so the first event of each class is
     * offered to it: a cast failure raised in the listener's own frame marks the class as not
     * its type, and the answer is remembered.
     */
    @Override public boolean post(Event event) {
        List<Listener> ordered = new ArrayList<>(listeners);
        ordered.sort(Comparator.comparing(Listener::priority));
        for (Listener l : ordered) {
            if (l.generic() != null && !(event instanceof GenericEvent<?> g && g.getGenericType() == l.generic())) continue;
            Boolean accepts = l.accepts().get(event.getClass());
            if (Boolean.FALSE.equals(accepts)) continue;
            if (accepts != null) {
                l.consumer().accept(event);
                continue;
            }
            try {
                l.consumer().accept(event);
                l.accepts().put(event.getClass(), true);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                // Lambda frames are hidden from traces, so a cast in the lambda shows as this frame.
                String top = trace.length == 0 ? "" : trace[0].getClassName();
                if (!top.equals(EventBus.class.getName()) && !top.equals(l.consumer().getClass().getName())) throw e;
                l.accepts().put(event.getClass(), false);
            }
        }
        return event.isCanceled();
    }
}
