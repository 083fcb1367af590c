/*
 * Looks a key up in the loaded vanilla language and returns its translation wrapped in the
 * fallback's leading and trailing whitespace. The fallback itself is returned when the key is
 * missing or the language calls throw.
 */
package github.com.gengyoubo.mfcl.bridge;

import net.minecraft.locale.Language;

/** Translates legacy text through the loaded language, keeping the original's surrounding whitespace. */
public final class LegacyText {
    private LegacyText() {
    }

    public static String translate(String key, String fallback) {
        String value;
        try {
            Language language = Language.m_128107_();
            if (!language.m_6722_(key)) return fallback;
            value = language.m_6834_(key);
        } catch (Throwable vanillaUnavailable) {
            return fallback;
        }
        int start = 0;
        int end = fallback.length();
        while (start < end && Character.isWhitespace(fallback.charAt(start))) start++;
        while (end > start && Character.isWhitespace(fallback.charAt(end - 1))) end--;
        // For a fallback of two spaces, Hello and a newline, with value Hallo, the result is two
        // spaces, Hallo and the newline.
        return fallback.substring(0, start) + value + fallback.substring(end);
    }

    public static String indexed(String fallback, String prefix, int index) {
        // The key is the prefix with the index appended, so prefix tip. and index 3 look up tip.3.
        return translate(prefix + index, fallback);
    }
}
