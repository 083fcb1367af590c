package github.com.gengyoubo.mfcl.bridge;

/** Marks a rejected client-side mutation; causes() looks for it in a cause chain. */
public final class LegacyClientMutationException extends UnsupportedOperationException {
    public LegacyClientMutationException(String message) {
        super(message);
    }

    /**
     * Walks the whole cause chain, including failure itself. A null failure returns false.
     */
    public static boolean causes(Throwable failure) {
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof LegacyClientMutationException) return true;
        }
        return false;
    }
}
