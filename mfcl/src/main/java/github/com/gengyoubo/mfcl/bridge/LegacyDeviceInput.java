/*
 * Collects original client-to-server packets into a list while an instance is open on the current
 * thread, instead of sending them. Instances nest: each remembers the scope that was active when
 * it was created, and close restores it. send encodes into the innermost scope. closeContainer and
 * sendButton act only while some scope is active and otherwise return false.
 */
package github.com.gengyoubo.mfcl.bridge;

import github.com.gengyoubo.mfcl.content.LegacyDeviceMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Buffers original client-to-server packets sent while this scope is active. */
public final class LegacyDeviceInput implements AutoCloseable {
    private static final ThreadLocal<LegacyDeviceInput> CURRENT = new ThreadLocal<>();
    private final List<LegacyPackets.Message> packets = new ArrayList<>();
    /**
     * Read during field initialization, before the constructor body installs this scope, so it
     * holds the outer scope that close restores.
     */
    private final LegacyDeviceInput previous = CURRENT.get();

    public LegacyDeviceInput() { CURRENT.set(this); }

    public static boolean active() { return CURRENT.get() != null; }

    /**
     * Only a LegacyDeviceMenu is closed, and the close is handed to mc.m_6937_ as a task. The task
     * checks again that the same menu is still open, so a menu replaced in the meantime is left
     * alone.
     */
    public static boolean closeContainer() {
        if (!active()) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.f_36096_ instanceof LegacyDeviceMenu) {
            AbstractContainerMenu menu = mc.f_91074_.f_36096_;
            mc.m_6937_(() -> {
                if (mc.f_91074_ != null && mc.f_91074_.f_36096_ == menu) mc.f_91074_.m_6915_();
            });
            return true;
        }
        return false;
    }

    /**
     * Encodes the packet with direction SERVER and appends it to the innermost scope; returns
     * false when no scope is active, so the caller sends it normally.
     */
    public static boolean send(Object wrapper, Object packet) throws Exception {
        LegacyDeviceInput scope = CURRENT.get();
        if (scope == null) return false;
        scope.packets.add(LegacyPackets.encode(wrapper, packet, "SERVER"));
        return true;
    }

    /**
     * Sends a real button-click packet at once rather than buffering it. It does so only when a
     * connection and player exist and the open menu's f_38840_ equals the given window id.
     */
    public static boolean sendButton(int windowId, int button) {
        if (CURRENT.get() == null) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() == null || mc.f_91074_ == null || mc.f_91074_.f_36096_ == null
                || mc.f_91074_.f_36096_.f_38840_ != windowId) return false;
        mc.m_91403_().m_104955_(new ServerboundContainerButtonClickPacket(windowId, button));
        return true;
    }

    /**
     * Unmodifiable copy, in the order packets were encoded.
     */
    public List<LegacyPackets.Message> packets() { return List.copyOf(packets); }

    @Override
    public void close() {
        if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
    }
}
