/*
 * Calls legacy Forge stitch hooks and extracts sprite pixels from legacy atlas sprites by
 * reflection, encoding them as PNG bytes with optional animation metadata JSON. load first lets
 * each sprite that has a custom loader load itself. For those sprites it then finds the object
 * actually holding frames through pixels, draws all frames stacked vertically into one image and
 * records frame timing. Sprites that resolve to the same pixel holder share one Texture through an
 * identity cache. Every class is loaded from the given class loader.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** Reads sprite pixels through legacy classes, never through modern Minecraft texture classes. */
final class LegacySpriteTextures {
    /**
     * PNG-encoded pixels plus animation JSON; metadata is null when there is one frame or no
     * animation object.
     */
    record Texture(byte[] png, String metadata) {
    }

    /**
     * Invokes the static ForgeHooksClient method named onTextureStitched followed by suffix,
     * passing the atlas; a suffix with no such method fails with NoSuchMethodException.
     */
    static void event(ClassLoader classes, Object atlas, String suffix) throws Exception {
        classes.loadClass("net.minecraftforge.client.ForgeHooksClient")
                .getMethod("onTextureStitched" + suffix, classes.loadClass("net.minecraft.client.renderer.texture.TextureMap"))
                .invoke(null, atlas);
    }

    /**
     * Keys of sprites must be Strings, as each is cast and wrapped in a legacy ResourceLocation;
     * the result keeps input order and holds only sprites that had a custom loader and yielded
     * pixels.
     */
    static Map<String, Texture> load(ClassLoader classes, Object resourceManager, Map<?, ?> sprites)
            throws Exception {
        Class<?> spriteType = classes.loadClass("net.minecraft.client.renderer.texture.TextureAtlasSprite");
        Class<?> resourceType = classes.loadClass("net.minecraft.client.resources.IResourceManager");
        Class<?> idType = classes.loadClass("net.minecraft.util.ResourceLocation");
        var custom = new LinkedHashMap<String, Object>();
        // Iterates a copy of the entries, so changes made to the passed map while sprites load do
        // not disturb this loop.
        for (var entry : new ArrayList<>(sprites.entrySet())) {
            Object id = idType.getConstructor(String.class).newInstance((String) entry.getKey());
            boolean load = (Boolean) spriteType.getMethod("hasCustomLoader", resourceType, idType)
                    .invoke(entry.getValue(), resourceManager, id);
            if (load) {
                spriteType.getMethod("load", resourceType, idType).invoke(entry.getValue(), resourceManager, id);
                custom.put((String) entry.getKey(), entry.getValue());
            }
        }

        var result = new LinkedHashMap<String, Texture>();
        var cache = new IdentityHashMap<Object, Texture>();
        for (var entry : custom.entrySet()) {
            // A fresh seen set per sprite lets pixels stop on sprites that reference each other;
            // null means nothing in the chain has frames, and the key is left out.
            Object source = pixels(spriteType, entry.getValue(),
                    Collections.newSetFromMap(new IdentityHashMap<>()));
            if (source == null) continue;
            // Identity decides sharing: keys whose sprites lead to the same pixel holder reuse the
            // texture already encoded.
            Texture shared = cache.get(source);
            if (shared != null) {
                result.put(entry.getKey(), shared);
                continue;
            }
            int width = (Integer) spriteType.getMethod("func_94211_a").invoke(source);
            int height = (Integer) spriteType.getMethod("func_94216_b").invoke(source);
            int frames = (Integer) spriteType.getMethod("func_110970_k").invoke(source);
            // A non-positive size skips the sprite without caching it, so another key reaching the
            // same source repeats these lookups and skips again.
            if (width <= 0 || height <= 0) continue;
            // Frames are stacked top to bottom: a 16 by 16 sprite with 4 frames gives a 16 by 64
            // image, frame 2 starting at row 32.
            var image = new BufferedImage(width, height * frames, BufferedImage.TYPE_INT_ARGB);
            for (int frame = 0; frame < frames; frame++) {
                int[][] data = (int[][]) spriteType.getMethod("func_147965_a", int.class)
                        .invoke(source, frame);
                // Only the first array of each frame is drawn, and it must hold at least width
                // times height values; a frame without data stays transparent, the image's initial
                // state.
                if (data != null && data[0] != null) {
                    image.setRGB(0, frame * height, width, height, data[0], 0, width);
                }
            }
            String metadata = null;
            // getDeclaredField needs the field on the loaded sprite class itself; the value is
            // then read from source, which may be a subclass instance.
            Field animationField = spriteType.getDeclaredField("field_110982_k");
            animationField.setAccessible(true);
            Object animation = animationField.get(source);
            // Metadata is written only for more than one frame: an animation object with
            // frametime, plus a frames list of index and time pairs when an explicit count above
            // zero is reported.
            if (animation != null && frames > 1) {
                var sequence = new LinkedHashMap<String, Object>();
                sequence.put("frametime", animation.getClass().getMethod("func_110469_d").invoke(animation));
                int explicit = (Integer) animation.getClass().getMethod("func_110473_c").invoke(animation);
                if (explicit > 0) {
                    var list = new ArrayList<Object>();
                    for (int index = 0; index < explicit; index++) {
                        list.add(Map.of(
                                "index", animation.getClass().getMethod("func_110468_c", int.class).invoke(animation, index),
                                "time", animation.getClass().getMethod("func_110472_a", int.class).invoke(animation, index)));
                    }
                    sequence.put("frames", list);
                }
                metadata = new Gson().toJson(Map.of("animation", sequence));
            }
            var output = new ByteArrayOutputStream();
            // Closing the memory-cached stream flushes all PNG bytes into output before
            // toByteArray reads them.
            try (var memory = new MemoryCacheImageOutputStream(output)) {
                ImageIO.write(image, "png", memory);
            }
            var texture = new Texture(output.toByteArray(), metadata);
            cache.put(source, texture);
            result.put(entry.getKey(), texture);
        }
        return result;
    }

    /**
     * Depth-first search returning value itself when its frame count is above zero, else the first
     * sprite with frames found through its non-static sprite-typed fields.
     */
    private static Object pixels(Class<?> spriteType, Object value, Set<Object> seen) throws Exception {
        // A sprite met before returns null, which ends cycles.
        if (!seen.add(value)) return null;
        if (((Integer) spriteType.getMethod("func_110970_k").invoke(value)) > 0) return value;
        // Walks up the superclasses only while they are still sprite types, so fields declared
        // above the sprite base class are never searched.
        for (Class<?> type = value.getClass(); type != null && spriteType.isAssignableFrom(type);
             type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !spriteType.isAssignableFrom(field.getType()))
                    continue;
                field.setAccessible(true);
                Object nested = field.get(value);
                if (nested == null) continue;
                Object result = pixels(spriteType, nested, seen);
                if (result != null) return result;
            }
        }
        return null;
    }
}
