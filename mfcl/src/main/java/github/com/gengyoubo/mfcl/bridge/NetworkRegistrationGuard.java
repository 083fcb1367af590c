package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rejects a message id that a channel already gives to another message type in an overlapping
 * direction. Legacy channels route on the low byte of the id, so 1 and 257 collide there.
 */
public final class NetworkRegistrationGuard {
    private record Entry(Class<?> type, String direction) {}

    private final String channel;
    private final int mask;
    private final Map<Integer, List<Entry>> entries = new HashMap<>();

    private NetworkRegistrationGuard(String channel, int mask) {
        this.channel = channel;
        this.mask = mask;
    }

    public static NetworkRegistrationGuard legacy(String channel) {
        return new NetworkRegistrationGuard(channel, 0xFF);
    }

    public static NetworkRegistrationGuard host(String channel) {
        return new NetworkRegistrationGuard(channel, -1);
    }

    /** "ANY" overlaps every direction; the same type may take one id once per direction. */
    public synchronized void register(int id, Class<?> type, String direction) {
        List<Entry> taken = entries.computeIfAbsent(id & mask, ignored -> new ArrayList<>());
        for (Entry entry : taken) {
            boolean overlaps = entry.direction.equals(direction) || entry.direction.equals("ANY")
                    || direction.equals("ANY");
            if (overlaps && (!entry.type.equals(type) || entry.direction.equals(direction))) {
                throw new IllegalStateException("Network channel " + channel + " already uses id "
                        + id + " for " + entry.type.getName() + " (" + entry.direction + ")");
            }
        }
        taken.add(new Entry(type, direction));
    }
}
