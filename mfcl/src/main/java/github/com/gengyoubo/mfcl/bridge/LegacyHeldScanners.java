package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Held items whose use scans what the player looks at, each handled by a compat scanner. */
public final class LegacyHeldScanners {
    public interface Scanner {
        String id();
        boolean supports(String item);
        /** Whether an outgoing original packet completes a scan. */
        boolean completion(Object packet);
        LegacyItemUse.Scan read(Object packet) throws Exception;
        /** The prompt shown while the item is held, or null. */
        String prompt(Object item) throws Exception;
        boolean complete(Object world, Object player, Object heldStack,
                         LegacyItemUse.Scan reported, String prefix) throws Exception;
    }

    private final List<Scanner> scanners = new ArrayList<>();

    /** A scanner with the id of an earlier one replaces it. */
    public synchronized void register(Scanner scanner) {
        scanners.removeIf(existing -> existing.id().equals(scanner.id()));
        scanners.add(scanner);
    }

    public synchronized Optional<Scanner> forItem(String item) {
        return scanners.stream().filter(scanner -> scanner.supports(item)).findFirst();
    }
}
