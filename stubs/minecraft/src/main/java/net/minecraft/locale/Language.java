// Stand-in for Minecraft's Language: the loaded translation table.
package net.minecraft.locale;

import java.util.HashMap;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import java.util.Map;

public class Language {
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> table;

    public Language(Map<String, String> table) {
        this.table = new HashMap<>(table);
    }

    /** A language with no table of its own, which answers through its overrides. */
    protected Language() {
        this(Map.of());
    }

    /** The loaded language. */
    public static Language m_128107_() {
        return instance;
    }

    /** Makes the language the loaded one, as a resource reload does. */
    public static void m_128114_(Language language) {
        instance = language;
    }

    /** Whether the key has a translation. */
    public boolean m_6722_(String key) {
        return table.containsKey(key);
    }

    /** The translation of the key, or the key itself. */
    public String m_6834_(String key) {
        return m_118919_(key, key);
    }

    /** The translation of the key, or the fallback. */
    public String m_118919_(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    /** Whether the language reads right to left. */
    public boolean m_6627_() {
        return false;
    }

    /** The text as one line in display order. */
    public FormattedCharSequence m_5536_(FormattedText text) {
        String plain = text.getString();
        return () -> plain;
    }
}
