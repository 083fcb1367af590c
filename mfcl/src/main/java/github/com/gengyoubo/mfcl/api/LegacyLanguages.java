package github.com.gengyoubo.mfcl.api;

import java.util.Map;
import java.util.Set;

/** Language entries of the legacy runtime. */
public interface LegacyLanguages {
    /** Adds entries for keys the language does not have yet. */
    void supplement(String language, Map<String, String> entries);
    /** Replaces entries of the language. */
    void override(String language, Map<String, String> entries);
    /** Keys that have no entry in the language. */
    Set<String> missingKeys(String language);
}
