// Stand-in for Minecraft's TitleScreen, with the members the mod calls.
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {
    public TitleScreen() { super(net.minecraft.network.chat.Component.m_237115_("narrator.screen.title")); }
}
