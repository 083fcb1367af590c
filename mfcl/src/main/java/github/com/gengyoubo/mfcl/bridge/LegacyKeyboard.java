/*
 * Holds one key event in static fields for the length of a callback, so legacy code reading
 * `eventKey` during it sees that event. Every method locks the class, so `during` calls run one at
 * a time, and reads outside a callback see 0 and false.
 */
package github.com.gengyoubo.mfcl.bridge;

/** Original 1.7.10 keyboard state used while forwarding Forge input events. */
public final class LegacyKeyboard {
    private LegacyKeyboard() {}
    public record Event(int key, boolean down) {}
    private static int eventKey; private static boolean eventState;

    public static synchronized void during(Event event, Runnable action) {
        eventKey = event.key(); eventState = event.down();
        try { action.run(); } finally { eventKey = 0; eventState = false; }
    }
    public static synchronized int eventKey() { return eventKey; }
    public static synchronized boolean eventKeyState() { return eventState; }
}
