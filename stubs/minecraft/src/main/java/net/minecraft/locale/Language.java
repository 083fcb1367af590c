// Stand-in for Minecraft's Language: the loaded translation table.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public class Language {
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> table;

    public Language(Map<String, String> table) {
        this.table = new HashMap<>(table);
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
        return table.getOrDefault(key, key);
    }
}
