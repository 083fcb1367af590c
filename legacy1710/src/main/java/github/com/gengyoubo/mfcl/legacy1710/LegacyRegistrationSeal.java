package github.com.gengyoubo.mfcl.legacy1710;

/**
 * Closes legacy item and block registration once mod initialization is over; check() runs at the
 * start of GameData.registerItem and registerBlock.
 */
public final class LegacyRegistrationSeal {
    private static volatile boolean sealed;

    private LegacyRegistrationSeal() {}

    public static void seal() {
        sealed = true;
    }

    public static void check() {
        if (sealed) throw new IllegalStateException("Legacy item and block registration is sealed after mod initialization");
    }
}
