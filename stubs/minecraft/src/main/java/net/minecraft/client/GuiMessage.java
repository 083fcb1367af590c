// Stand-in for Minecraft's GuiMessage: one line in the chat history.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public record GuiMessage(int f_240362_, Component f_240363_) {
}
