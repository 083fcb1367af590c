package github.com.gengyoubo.mfcl.legacy;

/** One finding of discovery, the dependency checks or the runtime check; an error blocks the runtime. */
public record LegacyDiagnostic(String code, String message, boolean error) {
    public static LegacyDiagnostic error(String code, String message) {
        return new LegacyDiagnostic(code, message, true);
    }

    public static LegacyDiagnostic notice(String code, String message) {
        return new LegacyDiagnostic(code, message, false);
    }
}
