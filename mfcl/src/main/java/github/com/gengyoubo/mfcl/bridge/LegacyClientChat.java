/*
 * Collects chat line additions and deletions in a separate bounded queue for each class loader
 * until drain hands them over. message takes the text from a chat component's func_150254_d, and
 * delete enqueues a flagged entry with empty text. The map has weak keys, so a collected loader's
 * pending messages are dropped.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Queues Forge 1710's client chat line additions and deletions per class loader. */
public final class LegacyClientChat {
    private static final Map<ClassLoader, Deque<Message>> PENDING = new WeakHashMap<>();

    private LegacyClientChat() {
    }

    public static void message(Object component, int lineId) throws Exception {
        ClassLoader loader = component.getClass().getClassLoader();
        String text = (String) loader.loadClass("net.minecraft.util.IChatComponent")
                .getMethod("func_150254_d").invoke(component);
        enqueue(loader, new Message(text, lineId));
    }

    public static void delete(Object chat, int lineId) {
        enqueue(chat.getClass().getClassLoader(), new Message("", lineId, true));
    }

    private static void enqueue(ClassLoader loader, Message message) {
        synchronized (PENDING) {
            Deque<Message> queue = PENDING.computeIfAbsent(loader, ignored -> new ArrayDeque<>());
            // The queue holds at most 100 entries: when the 101st arrives, the oldest is
            // discarded.
            if (queue.size() == 100) queue.removeFirst();
            queue.addLast(message);
        }
    }

    public static List<Message> drain(ClassLoader loader) {
        synchronized (PENDING) {
            Deque<Message> queue = PENDING.remove(loader);
            // drain removes the loader's queue and returns an immutable copy, or an empty list if
            // nothing was queued.
            return queue == null ? List.of() : List.copyOf(queue);
        }
    }

    public record Message(String text, int lineId, boolean deletion) {
        public Message(String text, int lineId) {
            this(text, lineId, false);
        }
    }
}
