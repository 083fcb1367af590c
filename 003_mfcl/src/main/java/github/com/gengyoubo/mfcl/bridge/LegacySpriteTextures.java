/*
 * Drives Forge texture stitch callbacks and turns atlas sprites that have a custom loader into
 * standalone PNG payloads, with animation metadata where present. load asks each sprite whether it
 * has a custom loader and runs that loader's load. For each such sprite it then finds the sprite
 * object that actually holds frame data, draws all frames stacked vertically into one ARGB image,
 * and encodes it. Payloads are cached by the identity of the frame-holding sprite, so wrappers
 * that share one are encoded once. Every Minecraft type is reached by reflection through the given
 * class loader.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Converts a legacy stitched sprite, or its committed source frames, into
 * per-sprite legacy texture payloads.
 */
final class LegacySpriteTextures {
    /** A PNG plus the optional legacy mcmeta generated from Forge animation state. */
    record Texture(byte[] png, String metadata) {
    }

    /** Starts or completes one Forge stitch event for {@code TextureMap}. */
    static void event(ClassLoader loader, Object atlas, String name) throws Exception {
        Class<?> hooks = loader.loadClass("net.minecraftforge.client.ForgeHooksClient");
        Class<?> map = loader.loadClass("net.minecraft.client.renderer.texture.TextureMap");
        // The hook method is onTextureStitched followed by name, and it is invoked statically with
        // the atlas as its only argument.
        Method callback = hooks.getMethod("onTextureStitched" + name, map);
        callback.invoke(null, atlas);
    }

    /** Loads only those referenced sprites that have a custom loader. */
    static Map<String, Texture> load(ClassLoader loader, Object resourceManager,
        Map<?, ?> sprites) throws Exception {
        Class<?> spriteType =
            loader.loadClass("net.minecraft.client.renderer.texture.TextureAtlasSprite");
        Class<?> manager =
            loader.loadClass("net.minecraft.client.resources.IResourceManager");
        Class<?> resource = loader.loadClass("net.minecraft.util.ResourceLocation");
        Map<String, Object> custom = new LinkedHashMap<>();
        // Loops over a copy of the entries, so a load call that changes the sprites map cannot
        // break the iteration. Keys must be strings, or the casts throw.
        for (Map.Entry<?, ?> sprite : new ArrayList<>(sprites.entrySet())) {
            Object location = resource.getConstructor(String.class)
                .newInstance((String) sprite.getKey());
            Method hasCustomLoader = spriteType.getMethod("hasCustomLoader", manager, resource);
            // Sprites without a custom loader are neither loaded nor given an entry in the result.
            if ((Boolean) hasCustomLoader.invoke(sprite.getValue(), resourceManager, location)) {
                spriteType.getMethod("load", manager, resource)
                    .invoke(sprite.getValue(), resourceManager, location);
                custom.put((String) sprite.getKey(), sprite.getValue());
            }
        }
        LinkedHashMap<String, Texture> result = new LinkedHashMap<>();
        IdentityHashMap<Object, Texture> encoded = new IdentityHashMap<>();
        for (Map.Entry<String, Object> sprite : custom.entrySet()) {
            // A fresh identity-based visited set for each sprite stops the recursive search from
            // looping on reference cycles.
            Object pixels = pixels(spriteType, sprite.getValue(),
                Collections.newSetFromMap(new IdentityHashMap<>()));
            // A sprite is left out of the result when no frame holder is found, or when the holder
            // reports a non-positive width or height.
            if (pixels == null) {
                continue;
            }
            Texture cached = encoded.get(pixels);
            if (cached != null) {
                // Sprites that share one source frame container reuse its
                // already encoded payload.
                result.put(sprite.getKey(), cached);
                continue;
            }
            // Example: a 16x16 holder with 4 frames gives a 16x64 image, with frame 2 drawn
            // starting at y = 32.
            int width = (Integer) spriteType.getMethod("func_94211_a").invoke(pixels);
            int height = (Integer) spriteType.getMethod("func_94216_b").invoke(pixels);
            int frames = (Integer) spriteType.getMethod("func_110970_k").invoke(pixels);
            if (width <= 0 || height <= 0) {
                continue;
            }

            BufferedImage image = new BufferedImage(width, height * frames,
                BufferedImage.TYPE_INT_ARGB);
            for (int frame = 0; frame < frames; frame++) {
                int[][] data = (int[][]) spriteType.getMethod("func_147965_a", int.class)
                    .invoke(pixels, frame);
                // Only the first level of each frame is written; further
                // levels are mipmaps.
                if (data != null && data[0] != null) {
                    // Frames whose data is null stay fully transparent, because a new ARGB image
                    // starts with all-zero pixels.
                    image.setRGB(0, height * frame, width, height, data[0], 0, width);
                }
            }

            String metadata = null;
            Field field = spriteType.getDeclaredField("field_110982_k");
            field.setAccessible(true);
            Object animation = field.get(pixels);
            // Metadata is written only for sprites with more than one frame and a non-null
            // animation object. The frame list is added only when the animation reports at least
            // one entry, and each entry pairs the reflected index and time values.
            if (animation != null && frames > 1) {
                LinkedHashMap<String, Object> time = new LinkedHashMap<>();
                time.put("frametime", animation.getClass().getMethod("func_110469_d").invoke(animation));
                int count = (Integer) animation.getClass().getMethod("func_110473_c").invoke(animation);
                if (count > 0) {
                    ArrayList<Object> values = new ArrayList<>();
                    for (int index = 0; index < count; index++) {
                        values.add(Map.of("index", animation.getClass()
                            .getMethod("func_110468_c", int.class).invoke(animation, index),
                            "time", animation.getClass()
                                .getMethod("func_110472_a", int.class).invoke(animation, index)));
                    }
                    time.put("frames", values);
                }
                // Produces JSON of the form {animation: {frametime, frames: [{index, time}]}}. The
                // key order inside each frame entry is not fixed, since Map.of defines no order.
                metadata = new Gson().toJson(Map.of("animation", time));
            }

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The output stream is closed before toByteArray is called, so the image data cached
            // by ImageIO is flushed into the byte buffer.
            try (MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(png)) {
                ImageIO.write(image, "png", output);
            }
            Texture texture = new Texture(png.toByteArray(), metadata);
            encoded.put(pixels, texture);
            result.put(sprite.getKey(), texture);
        }
        return result;
    }

    /**
     * Finds the TextureAtlasSprite that actually holds frames, searching
     * non-static sprite-typed fields of wrapper sprites recursively.
     */
    private static Object pixels(Class<?> spriteType, Object sprite,
        Set<Object> visited) throws Exception {
        // Returns null for a sprite already seen in this search, which ends cycles.
        if (!visited.add(sprite)) {
            return null;
        }
        // A sprite reporting at least one frame is taken as the holder before any of its fields
        // are searched.
        if ((Integer) spriteType.getMethod("func_110970_k").invoke(sprite) > 0) {
            return sprite;
        }
        // Walks from the runtime class upward only while the class is still a sprite type, so
        // fields of non-sprite superclasses are never searched. The first non-null result, in the
        // order getDeclaredFields returns fields, wins.
        for (Class<?> owner = sprite.getClass(); owner != null && spriteType.isAssignableFrom(owner);
             owner = owner.getSuperclass()) {
            for (Field field : owner.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                    || !spriteType.isAssignableFrom(field.getType())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(sprite);
                if (value != null) {
                    Object nested = pixels(spriteType, value, visited);
                    if (nested != null) return nested;
                }
            }
        }
        return null;
    }
}
