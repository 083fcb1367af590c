// Stand-in for Forge's RenderTooltipEvent: a stack's tooltip about to be drawn; cancelling hides it.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class RenderTooltipEvent extends Event {
    private final ItemStack stack;
    private final GuiGraphics graphics;

    protected RenderTooltipEvent(ItemStack stack, GuiGraphics graphics) { this.stack = stack; this.graphics = graphics; }

    public ItemStack getItemStack() { return stack; }

    public GuiGraphics getGraphics() { return graphics; }

    /**
     * Forge's Pre also carries position, screen size, font and tooltip lines.
     */
    public static class Pre extends RenderTooltipEvent {
        public Pre(ItemStack stack, GuiGraphics graphics) { super(stack, graphics); }
    }
}
