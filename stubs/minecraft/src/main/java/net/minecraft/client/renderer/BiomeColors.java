// Stand-in for Minecraft's BiomeColors: the grass colour of the biome at a position.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LevelReader;

public final class BiomeColors {
    private BiomeColors() {}

    /** The biome's grass colour; a view without biomes has the colour of a missing colormap. */
    public static int m_108804_(BlockAndTintGetter level, BlockPos pos) {
        if (!(level instanceof LevelReader reader)) return GrassColor.MISSING;
        var biome = reader.m_203495_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2).m_203334_();
        return GrassColor.of(biome.m_47554_(), biome.getModifiedClimateSettings().f_47683_());
    }

    /** The grass colormap: 256 by 256 colours by temperature and downfall, read once from the client resources. */
    static final class GrassColor {
        static final int MISSING = -65281;
        private static int[] pixels;

        private GrassColor() {}

        static synchronized int of(float temperature, float downfall) {
            if (pixels == null) pixels = load();
            double t = Math.max(0, Math.min(1, temperature)), d = Math.max(0, Math.min(1, downfall)) * t;
            int index = (int) ((1 - d) * 255) << 8 | (int) ((1 - t) * 255);
            return index < pixels.length ? pixels[index] : MISSING;
        }

        private static int[] load() {
            var resource = net.minecraft.client.Minecraft.m_91087_().m_91098_()
                    .m_213713_(new net.minecraft.resources.ResourceLocation("minecraft", "textures/colormap/grass.png"));
            if (resource.isEmpty()) return new int[0];
            try (var input = resource.get().m_215507_()) {
                var image = javax.imageio.ImageIO.read(input);
                return image == null ? new int[0] : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            } catch (java.io.IOException failure) {
                return new int[0];
            }
        }
    }
}
