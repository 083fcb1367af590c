/*
 * Looks up a language key in the host's current language and returns the translation, with the
 * original string's leading and trailing whitespace put back around it. If the key is missing or
 * the lookup throws, the original string is returned unchanged.
 */
package github.com.gengyoubo.mfcl.bridge;

import net.minecraft.locale.Language;

/**
 * Translates Forge 1.12 language keys and preserves the original string's
 * leading and trailing whitespace.
 */
public final class LegacyText {
    private LegacyText() {
    }

    public static String translate(String key, String original) {
        String translated;
        try {
            Language language = Language.m_128107_();
            if (!language.m_6722_(key)) {
                return original;
            }

            translated = language.m_6834_(key);
        } catch (Throwable unavailable) {
            return original;
        }
        int start = 0;
        int end = original.length();
        // Example: for the original "  Hello \n" and the translation "Hi", the result is "  Hi
        // \n".
        while (start < end && Character.isWhitespace(original.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(original.charAt(end - 1))) {
            end--;
        }
        return original.substring(0, start) + translated + original.substring(end);
    }

    /**
     * Appends the index to the prefix to form the key; for example, prefix tip. with index 3 looks
     * up tip.3.
     */
    public static String indexed(String original, String prefix, int index) {
        return translate(prefix + index, original);
    }
}
