/*
 * Copies legacy post-processing shaders into the content pack in a form the host loads. export()
 * reads a post chain from the loader's resources, exports each pass's program, points the pass at
 * the renamed program, and then writes the chain where location() says. exportProgram() upgrades
 * the program's vertex and fragment GLSL and rewrites the program JSON to the new names. The
 * written set lives for one instance, so reusing an instance is what keeps a program from being
 * exported twice.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class LegacyPotionShaderPack {
    private final LegacyServices services;
    private final LegacyContentPack pack;
    private final Set<String> written = new HashSet<>();

    LegacyPotionShaderPack(LegacyServices services, LegacyContentPack pack) {
        this.services = services;
        this.pack = pack;
    }

    /**
     * Expects a path beginning with shaders/post/ and keeps what follows; for example,
     * foo:shaders/post/blur.json becomes mfcl:shaders/post/legacy_potions/foo/blur.json.
     */
    static ResourceLocation location(String resource) {
        ResourceLocation id = ResourceLocation.parse(resource);
        return ResourceLocation.fromNamespaceAndPath("mfcl",
                "shaders/post/legacy_potions/" + id.m_135827_() + "/"
                        + id.m_135815_().substring("shaders/post/".length()));
    }

    private String namespace(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? "minecraft" : name.substring(0, colon);
    }

    /**
     * Without a colon, indexOf gives -1, so the whole name is returned.
     */
    private String path(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * Lowercased because resource paths may not contain uppercase letters; for example, Foo:Blur
     * becomes mfcl:legacy_potions/foo/blur.
     */
    private String program(String name) {
        return ("mfcl:legacy_potions/" + namespace(name) + "/" + path(name))
                .toLowerCase(Locale.ROOT);
    }

    /**
     * A missing resource raises FileNotFoundException rather than returning null, so the whole
     * export fails.
     */
    private String read(String resource) throws IOException {
        try (InputStream input = services.loader().getResourceAsStream(
                "assets/" + namespace(resource) + "/" + path(resource))) {
            if (input == null) {
                throw new FileNotFoundException("Original potion shader: " + resource);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    void export(String resource) throws IOException {
        JsonObject json = JsonParser.parseString(read(resource)).getAsJsonObject();
        // Every pass needs a name; the JSON object is edited in place and written out after the
        // loop.
        for (JsonElement pass : json.getAsJsonArray("passes")) {
            JsonObject object = pass.getAsJsonObject();
            String name = object.get("name").getAsString();
            exportProgram(name);
            object.addProperty("name", program(name));
        }
        ResourceLocation target = location(resource);
        pack.json("assets/" + target.m_135827_() + "/" + target.m_135815_(), json);
    }

    private void exportProgram(String name) throws IOException {
        // A program name that has already been seen is skipped. It is marked before reading, so
        // repeats across passes or filters do nothing.
        if (!written.add(name)) {
            return;
        }
        JsonObject json = JsonParser.parseString(read(namespace(name)
                + ":shaders/program/" + path(name) + ".json")).getAsJsonObject();
        for (String stage : List.of("vertex", "fragment")) {
            String original = json.get(stage).getAsString();
            String extension = stage.equals("vertex") ? ".vsh" : ".fsh";
            String glsl = read(namespace(original) + ":shaders/program/"
                    + path(original) + extension);
            // Converts GLSL 120 syntax: attribute becomes in, varying becomes out in the vertex
            // stage and in in the fragment stage, and texture2D becomes texture.
            glsl = glsl.replace("#version 120", "#version 150")
                    .replaceAll("\\battribute\\b", "in")
                    .replaceAll("\\bvarying\\b", stage.equals("vertex") ? "out" : "in")
                    .replaceAll("\\btexture2D\\b", "texture");
            // The output declaration is inserted after the #version 150 line, so it only appears
            // when that line exists after the rewrite.
            if (stage.equals("fragment") && glsl.contains("gl_FragColor")) {
                glsl = glsl.replace("#version 150",
                        "#version 150\nout vec4 mfclFragColor;")
                        .replace("gl_FragColor", "mfclFragColor");
            }
            // Stage sources are stored under their own renamed ids, and the program JSON is
            // pointed at them.
            ResourceLocation host = ResourceLocation.parse(program(original));
            Path path = pack.directory().resolve("assets/" + host.m_135827_()
                    + "/shaders/program/" + host.m_135815_() + extension);
            Files.createDirectories(path.getParent());
            Files.writeString(path, glsl, StandardCharsets.UTF_8);
            json.addProperty(stage, program(original));
        }
        ResourceLocation host = ResourceLocation.parse(program(name));
        pack.json("assets/" + host.m_135827_() + "/shaders/program/" + host.m_135815_()
                + ".json", json);
    }
}
