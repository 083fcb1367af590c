package github.com.gengyoubo.mfcl.bridge;

/** A host block state or legacy key that has no block on the other side. */
public class UnmappedLegacyBlockException extends RuntimeException {
    public UnmappedLegacyBlockException(String message) {
        super(message);
    }

    /** The first such exception in the cause chain of failure, or null. */
    public static UnmappedLegacyBlockException find(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof UnmappedLegacyBlockException unmapped) return unmapped;
            if (cause.getCause() == cause) break;
        }
        return null;
    }
}
