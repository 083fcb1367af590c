// Stand-in for Minecraft's Component: chat text, literal or translated, with JSON form.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public interface Component extends FormattedText {
    /** The plain text, translated through the loaded language. */
    String getString();

    /** The text or translation key the component holds. */
    default ComponentContents m_214077_() {
        if (this instanceof MutableComponent c && c.key() != null) return new net.minecraft.network.chat.contents.TranslatableContents(c.key(), c.fallback(), c.args());
        return new net.minecraft.network.chat.contents.LiteralContents(getString());
    }

    /** A mutable copy. */
    default MutableComponent m_6881_() {
        return this instanceof MutableComponent c ? new MutableComponent(c.text(), c.key(), c.fallback(), c.args()) : m_237113_(getString());
    }

    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, null, new Object[0]); }

    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, null, new Object[0]); }

    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, null, args); }

    static MutableComponent m_264568_(String key, String fallback) { return new MutableComponent(null, key, fallback, new Object[0]); }

    static MutableComponent m_237119_() { return m_237113_(""); }

    /** Reads and writes components as JSON objects: {"text"} or {"translate", "fallback", "with"}. */
    final class Serializer {
        private Serializer() {}

        public static String m_130703_(Component component) { return json(component).toString(); }

        private static JsonElement json(Component component) {
            JsonObject json = new JsonObject();
            if (!(component instanceof MutableComponent c)) {
                json.addProperty("text", component.getString());
                return json;
            }
            if (c.key() == null) json.addProperty("text", c.text());
            else {
                json.addProperty("translate", c.key());
                if (c.fallback() != null) json.addProperty("fallback", c.fallback());
                if (c.args().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : c.args()) {
                        if (arg instanceof Component nested) with.add(json(nested));
                        else with.add(String.valueOf(arg));
                    }
                    json.add("with", with);
                }
            }
            return json;
        }

        /** Null for null or blank text; a bare JSON string is literal text. */
        public static MutableComponent m_130701_(String text) {
            if (text == null || text.isBlank()) return null;
            return read(JsonParser.parseString(text));
        }

        private static MutableComponent read(JsonElement json) {
            if (json.isJsonPrimitive()) return m_237113_(json.getAsString());
            JsonObject o = json.getAsJsonObject();
            if (!o.has("translate")) return m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            Object[] args = new Object[0];
            if (o.has("with")) {
                JsonArray with = o.getAsJsonArray("with");
                args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) args[i] = read(with.get(i));
            }
            return new MutableComponent(null, o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args);
        }
    }
}
