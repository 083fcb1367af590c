// Stand-in for Forge's ForgeHooksClient: the client's calls into Forge events.
package net.minecraftforge.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeHooksClient {
    private ForgeHooksClient() {}

    /** Draws the screen between its render events; a cancelled pre event skips the drawing. */
    public static void drawScreen(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, partialTick))) {
            screen.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partialTick));
    }
}
