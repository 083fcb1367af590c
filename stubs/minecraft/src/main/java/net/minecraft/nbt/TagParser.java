// Stand-in for Minecraft's TagParser: reads the text form of a compound tag.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

public class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) { this.text = text; }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.compound();
        parser.skip();
        if (parser.pos != text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) { return new CommandSyntaxException(message + " at: " + pos); }

    private void skip() { while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++; }

    private boolean peek(char c) { skip(); return pos < text.length() && text.charAt(pos) == c; }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        pos++;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) { pos++; return tag; }
        do {
            String key = string();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.m_128365_(key, value());
        } while (consume(','));
        expect('}');
        return tag;
    }

    private boolean consume(char c) { if (peek(c)) { pos++; return true; } return false; }

    private Tag value() throws CommandSyntaxException {
        if (peek('{')) return compound();
        if (peek('[')) return list();
        skip();
        if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) return StringTag.m_129297_(string());
        return primitive(string());
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(text.charAt(pos)) >= 0) {
            char type = text.charAt(pos);
            pos += 2;
            List<Long> values = new ArrayList<>();
            if (!peek(']')) do { values.add(Long.parseLong(strip(string()))); } while (consume(','));
            expect(']');
            return switch (type) {
                case 'B' -> { byte[] a = new byte[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue(); yield new CompoundTag.Value(7, a); }
                case 'I' -> new CompoundTag.Value(11, values.stream().mapToInt(Long::intValue).toArray());
                default -> new CompoundTag.Value(12, values.stream().mapToLong(Long::longValue).toArray());
            };
        }
        ListTag list = new ListTag();
        if (!peek(']')) do { list.add(value()); } while (consume(','));
        expect(']');
        return list;
    }

    private static String strip(String number) { return number.replaceAll("[bBsSlL]$", ""); }

    private String string() throws CommandSyntaxException {
        skip();
        if (pos >= text.length()) throw error("Expected value");
        char quote = text.charAt(pos);
        if (quote == '"' || quote == '\'') {
            StringBuilder out = new StringBuilder();
            pos++;
            while (pos < text.length() && text.charAt(pos) != quote) {
                char c = text.charAt(pos++);
                // Any escaped character is kept as it is here, whereas Minecraft accepts only an
                // escaped backslash or the closing quote.
                if (c == '\\' && pos < text.length()) c = text.charAt(pos++);
                out.append(c);
            }
            if (pos >= text.length()) throw error("Unclosed quoted string");
            pos++;
            return out.toString();
        }
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-.+".indexOf(text.charAt(pos)) >= 0)) pos++;
        return text.substring(start, pos);
    }

    private static Tag primitive(String s) {
        try {
            char last = s.isEmpty() ? ' ' : Character.toLowerCase(s.charAt(s.length() - 1));
            String body = s.substring(0, Math.max(0, s.length() - 1));
            switch (last) {
                case 'b': return new CompoundTag.Value(1, Byte.parseByte(body));
                case 's': return new CompoundTag.Value(2, Short.parseShort(body));
                case 'l': return new CompoundTag.Value(4, Long.parseLong(body));
                case 'f': return new CompoundTag.Value(5, Float.parseFloat(body));
                case 'd': return new CompoundTag.Value(6, Double.parseDouble(body));
                default: break;
            }
            if (s.equals("true")) return new CompoundTag.Value(1, (byte) 1);
            if (s.equals("false")) return new CompoundTag.Value(1, (byte) 0);
            if (s.matches("[-+]?\\d+")) return new CompoundTag.Value(3, Integer.parseInt(s));
            // A number ending in a dot, such as 1., or a decimal with an exponent, such as 1.5e3,
            // stays a string here, though Minecraft reads both as doubles.
            if (s.matches("[-+]?\\d*\\.\\d+")) return new CompoundTag.Value(6, Double.parseDouble(s));
        } catch (NumberFormatException ignored) {
            // Falls through to a string, as unquoted text that is no number is one.
        }
        return StringTag.m_129297_(s);
    }
}
