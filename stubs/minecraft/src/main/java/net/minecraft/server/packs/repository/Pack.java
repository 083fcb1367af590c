// Stand-in for Minecraft's Pack: a resource or data pack offered to the repository, read from its pack.mcmeta.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class Pack {
    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources m_247679_(String name);
    }

    public enum Position { TOP, BOTTOM }

    private final String id;
    private final Component title;
    private final boolean required;
    private final ResourcesSupplier resources;
    private final Component description;
    private final PackType type;
    private final Position position;
    private final PackSource source;

    private Pack(String id, Component title, boolean required, ResourcesSupplier resources, Component description, PackType type, Position position, PackSource source) {
        this.id = id; this.title = title; this.required = required; this.resources = resources; this.description = description; this.type = type; this.position = position; this.source = source;
    }

    /** The pack when its pack.mcmeta holds a "pack" section, else null. */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources, PackType type, Position position, PackSource source) {
        try (PackResources opened = resources.m_247679_(id)) {
            IoSupplier<InputStream> meta = opened.m_8017_("pack.mcmeta");
            if (meta == null) return null;
            JsonObject json;
            try (InputStream in = meta.m_247737_()) {
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            // Only the pack section's presence is checked, and pack_format is never read, unlike
            // Minecraft, which needs it to judge compatibility.
            if (!json.has("pack")) return null;
            JsonObject pack = json.getAsJsonObject("pack");
            // The description is read as a plain string and may be missing, where Minecraft parses
            // a text component and rejects a missing one.
            Component description = Component.m_237113_(pack.has("description") ? pack.get("description").getAsString() : "");
            return new Pack(id, title, required, resources, description, type, position, source);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public String m_10446_() { return id; }

    public PackResources m_10445_() { return resources.m_247679_(id); }
}
