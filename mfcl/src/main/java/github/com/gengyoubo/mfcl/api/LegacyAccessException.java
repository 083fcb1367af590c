package github.com.gengyoubo.mfcl.api;

/** A failed operation of the legacy runtime, named by its diagnostic code and operation. */
public final class LegacyAccessException extends RuntimeException {
    public LegacyAccessException(String code, String operation, Throwable cause) {
        super(code + " " + operation + ": " + cause, cause);
    }
}
