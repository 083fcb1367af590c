/*
 * Keeps a global, append-only table of redirect sites, each described by four strings and
 * identified by its index, and forwards calls for a site id to a single installed Dispatcher.
 * Registration through site works only until freeze or sites is called; after that the table is
 * fixed and further site calls throw. dispatch fails until a dispatcher has been set.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Static redirection sites rewritten while old bytecode is transformed. */
public final class LegacyRedirects {
    private LegacyRedirects() {}

    public interface Dispatcher {
        Object dispatch(int site, Class<?> caller, Object[] arguments) throws Throwable;
    }

    private static final List<String[]> SITES = new ArrayList<>();
    private static volatile boolean frozen;
    private static volatile Dispatcher dispatcher;

    /** Registers a redirect site and returns its id; an identical site reuses its existing id. */
    public static synchronized int site(String callerOwner, String serviceOwner,
                                              String serviceName, String serviceDescriptor) {
        if (frozen) {
            throw new IllegalStateException("Legacy redirects are fixed once the old runtime boots");
        }
        // Linear search for an identical entry. Example: registering the same four strings twice
        // returns the id from the first call, such as 0, without adding a row.
        for (int i = 0; i < SITES.size(); i++) {
            String[] site = SITES.get(i);
            if (site[0].equals(callerOwner) && site[1].equals(serviceOwner)
                    && site[2].equals(serviceName) && site[3].equals(serviceDescriptor)) {
                return i;
            }
        }
        SITES.add(new String[] {callerOwner, serviceOwner, serviceName, serviceDescriptor});
        // New ids are consecutive from 0 and equal the entry's index, so ids already handed out
        // never change.
        return SITES.size() - 1;
    }

    /** Closes registration. */
    public static synchronized void freeze() {
        frozen = true;
    }

    /** Captures the complete fixed registry without permitting later method ids. */
    public static synchronized String[][] sites() {
        // Reading the table also freezes it, so no id can be issued beyond the returned array.
        frozen = true;
        return SITES.toArray(new String[0][]);
    }

    public static void dispatcher(Dispatcher value) {
        // Null is rejected, and a later call replaces any dispatcher installed earlier.
        dispatcher = Objects.requireNonNull(value);
    }

    public static Object dispatch(int site, Class<?> jarCaller, Object[] arguments) throws Throwable {
        // The volatile field is read once into a local so the null check and the call use the same
        // dispatcher.
        Dispatcher current = dispatcher;
        if (current == null) {
            throw new IllegalStateException("Legacy redirect dispatcher is not installed");
        }
        return current.dispatch(site, jarCaller, arguments);
    }
}
