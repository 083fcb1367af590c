// Stand-in for Minecraft's ToastComponent: the toasts waiting to be shown.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<Toast> queued = new ArrayList<>();

    public void m_94922_(Toast toast) { queued.add(toast); }

    public List<Toast> queued() { return queued; }
}
