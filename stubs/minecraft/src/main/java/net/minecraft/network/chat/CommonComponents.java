// Stand-in for Minecraft's CommonComponents: shared button labels.
package net.minecraft.network.chat;

public final class CommonComponents {
    private CommonComponents() {}

    public static final Component f_130659_ = Component.m_237115_("gui.proceed");
}
