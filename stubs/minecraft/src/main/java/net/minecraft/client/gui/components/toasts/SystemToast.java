// Stand-in for Minecraft's SystemToast: a titled system notice of one kind.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    public enum SystemToastIds { TUTORIAL_HINT, NARRATOR_TOGGLE, WORLD_BACKUP, PACK_LOAD_FAILURE }

    private final SystemToastIds id;
    private final Component title;
    private final Component message;

    private SystemToast(SystemToastIds id, Component title, Component message) { this.id = id; this.title = title; this.message = message; }

    /**
     * Ignores the client; Minecraft uses its font to wrap the message.
     */
    public static SystemToast m_94847_(Minecraft minecraft, SystemToastIds id, Component title, Component message) { return new SystemToast(id, title, message); }

    public Component title() { return title; }
}
