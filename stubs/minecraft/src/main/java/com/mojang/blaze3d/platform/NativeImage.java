// Stand-in for Mojang's NativeImage: a decoded image with its size.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) { this.width = width; this.height = height; this.pixels = new int[width * height]; }

    /** Reads a PNG; anything that is no image is refused. */
    public static NativeImage m_85058_(InputStream input) throws IOException {
        BufferedImage read = ImageIO.read(input);
        if (read == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        read.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    /** The pixel at x, y. */
    public int m_84985_(int x, int y) { return pixels[y * width + x]; }

    public int m_84982_() { return width; }
    public int m_85084_() { return height; }

    /** Writes the image as a PNG. */
    public void m_85066_(java.nio.file.Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, width, height, pixels, 0, width);
        ImageIO.write(out, "png", path.toFile());
    }

    @Override public void close() {}

}
