// Stand-in for Minecraft's Screenshot: saves the framebuffer as a PNG under screenshots/ and reports the file.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import net.minecraft.network.chat.Component;

public class Screenshot {
    private Screenshot() {}

    /** Reads the framebuffer into an image. */
    public static com.mojang.blaze3d.platform.NativeImage m_92279_(RenderTarget target) {
        // Returns a blank image of the target's size, at least 1 by 1; Minecraft's version copies
        // the framebuffer's pixels into it.
        return new com.mojang.blaze3d.platform.NativeImage(Math.max(1, target.f_83915_), Math.max(1, target.f_83916_), true);
    }

    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            // Saves an all-black image rather than the framebuffer's contents.
            ImageIO.write(new BufferedImage(Math.max(1, target.f_83915_), Math.max(1, target.f_83916_), BufferedImage.TYPE_INT_RGB), "png", file);
            messages.accept(Component.m_237110_("screenshot.success", file.getName()));
        } catch (IOException failure) {
            messages.accept(Component.m_237110_("screenshot.failure", failure.getMessage()));
        }
    }

}
