// Stand-in for Minecraft's MutableComponent: a component that can take a style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private ChatFormatting style;

    MutableComponent(String text, String key, String fallback, Object[] args) { this.text = text; this.key = key; this.fallback = fallback; this.args = args; }

    String text() { return text; }
    String key() { return key; }
    String fallback() { return fallback; }
    Object[] args() { return args; }

    /**
     * Each call replaces the previous formatting here; Minecraft adds it to the existing style.
     */
    public MutableComponent m_130940_(ChatFormatting formatting) { this.style = formatting; return this; }

    private Style textStyle = Style.f_131099_;

    public MutableComponent m_130938_(java.util.function.UnaryOperator<Style> change) { textStyle = change.apply(textStyle); return this; }

    @Override public ComponentContents m_214077_() {
        return key == null ? new net.minecraft.network.chat.contents.LiteralContents(text) : new net.minecraft.network.chat.contents.TranslatableContents(key, fallback, args);
    }

    @Override public String getString() {
        if (key == null) return text;
        Language language = Language.m_128107_();
        String format = language.m_6722_(key) || fallback == null ? language.m_6834_(key) : fallback;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            // String.format accepts every Java conversion, but Minecraft's translation handles
            // only %s, indexed %s and %%.
            return plain.length == 0 ? format : String.format(format, plain);
        } catch (java.util.IllegalFormatException e) {
            return format;
        }
    }

    @Override public boolean equals(Object other) {
        return other instanceof MutableComponent that && java.util.Objects.equals(text, that.text) && java.util.Objects.equals(key, that.key)
                && java.util.Objects.equals(fallback, that.fallback) && java.util.Arrays.equals(args, that.args) && style == that.style;
    }

    @Override public int hashCode() { return java.util.Objects.hash(text, key, fallback, java.util.Arrays.hashCode(args)); }

    @Override public String toString() { return (style == null ? "" : style.toString()) + getString(); }
}
