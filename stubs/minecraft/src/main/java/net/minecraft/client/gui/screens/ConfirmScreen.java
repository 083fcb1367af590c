// Stand-in for Minecraft's ConfirmScreen: a question with a yes and a no button that answer through a callback.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer f_95649_;
    private final Component message, yes, no;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.f_95649_ = callback; this.message = message; this.yes = yes; this.no = no;
    }

    /**
     * The message is stored but never drawn here, unlike Minecraft's ConfirmScreen, which shows it
     * above the buttons.
     */
    @Override protected void m_7856_() {
        m_142416_(Button.m_253074_(yes, button -> f_95649_.accept(true)).m_252987_(f_96543_ / 2 - 155, f_96544_ / 6 + 96, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(no, button -> f_95649_.accept(false)).m_252987_(f_96543_ / 2 + 5, f_96544_ / 6 + 96, 150, 20).m_253136_());
    }
}
