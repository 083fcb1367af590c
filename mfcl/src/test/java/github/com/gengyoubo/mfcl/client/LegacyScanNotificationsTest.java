/*
 * Checks the feed over a live notification list. Plain strings and objects with a String text
 * field, as in Notification, are shown. Each element expires one lifetime after the feed first
 * sees it and is then removed from the backing list, whether or not it was shown.
 */
package github.com.gengyoubo.mfcl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;

class LegacyScanNotificationsTest {
    /** Shaped like the original notification: text in a field. */
    static final class Notification {
        private final String text;

        Notification(String text) { this.text = text; }
    }

    static final class Silent {
        /**
         * This class has a text field, but it is an int, so it is never shown; it still expires
         * and leaves the list.
         */
        private final int text = 3;
    }

    @Test
    void entriesShowTheirTextUntilTheirLifetimeEndsThenLeaveTheOriginalList() {
        AtomicLong now = new AtomicLong(1_000);
        List<Object> original = new ArrayList<>(List.of(new Notification("You found Terra"), "Unknown prerequisite", new Silent()));
        var feed = new LegacyScanNotifications.Feed(original, now::get);
        assertEquals(List.of("You found Terra", "Unknown prerequisite"), feed.lines(), "entries without text are not shown");

        // One millisecond short of the lifetime everything is still shown; the entry added now is
        // first seen at this moment.
        now.addAndGet(LegacyScanNotifications.LIFETIME_MILLIS - 1);
        original.add(new Notification("Scan complete"));
        assertEquals(List.of("You found Terra", "Unknown prerequisite", "Scan complete"), feed.lines());

        // Exactly one lifetime after they were first seen, the first three elements go, Silent
        // included, leaving one element in the backing list.
        now.addAndGet(1);
        assertEquals(List.of("Scan complete"), feed.lines(), "the first entries expired");
        assertEquals(1, original.size(), "expired entries leave the original list");

        // Scan complete was first seen at 1000 + LIFETIME - 1, so by now more than a lifetime has
        // passed and it goes too.
        now.addAndGet(LegacyScanNotifications.LIFETIME_MILLIS);
        assertEquals(List.of(), feed.lines());
        assertEquals(List.of(), original);
    }
}
