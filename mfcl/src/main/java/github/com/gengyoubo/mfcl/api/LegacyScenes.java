package github.com.gengyoubo.mfcl.api;

/** Factory for preview scenes. */
public interface LegacyScenes {
    /**
     * Usable only where the runtime overrides scenes(), which throws by default.
     */
    LegacyScene create();
}
