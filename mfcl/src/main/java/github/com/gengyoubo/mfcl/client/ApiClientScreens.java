/*
 * Keeps a table of controller factories that legacy code registers by view id, and gives container
 * screens a controller built from the factory whose key equals the class name of the screen's
 * legacy spec object. The most recently constructed instance is held in a static field, and that
 * is the instance create consults. Each controller receives a ScreenContext that re-checks before
 * every operation that the runtime is open, the call is on the client thread and the caller's
 * bound flag still holds. Screen work and outgoing packets run through runtime.call under a label
 * plus the gui class name.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.api.LegacyClientScreens;
import github.com.gengyoubo.mfcl.api.LegacyObject;
import github.com.gengyoubo.mfcl.api.LegacyRuntime;
import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;
import github.com.gengyoubo.mfcl.content.ScanSyncChannel;
import github.com.gengyoubo.mfcl.internal.api.LegacyApiRuntime;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.client.Minecraft;

/** Binds the neutral GUI API to mapped Minecraft objects. */
public final class ApiClientScreens implements LegacyClientScreens {
    /**
     * Set by each constructor call, so a later instance replaces an earlier one; create copies it
     * into a local so one lookup uses a single owner.
     */
    private static ApiClientScreens active;
    private final LegacyApiRuntime runtime;
    private final ModernContentBridge content;
    /**
     * Keys are legacy GUI class names as matched in create; every read and write happens while
     * holding this instance's monitor.
     */
    private final Map<String, Function<Context, Controller>> factories = new HashMap<>();

    public ApiClientScreens(LegacyApiRuntime runtime, ModernContentBridge content) {
        this.runtime = runtime;
        this.content = content;
        active = this;
    }

    /** Registers a native controller factory for a legacy GUI class name. */
    @Override
    public synchronized AutoCloseable register(String viewId, Function<Context, Controller> factory) {
        Objects.requireNonNull(viewId);
        Objects.requireNonNull(factory);
        if (!runtime.isOpen()) throw new IllegalStateException("Legacy runtime is closed");
        // putIfAbsent keeps the first registration: registering the same id again throws and
        // leaves the earlier factory in place.
        if (factories.putIfAbsent(viewId, factory) != null) {
            throw new IllegalArgumentException("Native view already registered: " + viewId);
        }
        // The returned handle removes only this exact factory under the same lock, so closing it
        // twice, or after the id was re-registered, leaves other factories untouched.
        return () -> { synchronized (ApiClientScreens.this) { factories.remove(viewId, factory); } };
    }

    /**
     * Returns null when there is no instance, the runtime is closed or no factory matches. The key
     * is the runtime class name of legacySpec, so a subclass of a registered class does not match,
     * and legacySpec must be non-null.
     */
    static Controller create(net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> host,
                             Object legacySpec, BooleanSupplier bound) {
        ApiClientScreens owner = active;
        if (owner == null || !owner.runtime.isOpen()) return null;
        Function<Context, Controller> factory;
        // Only the map read is locked; the factory runs after the lock is released, so a slow
        // factory does not hold up register on other threads.
        synchronized (owner) { factory = owner.factories.get(legacySpec.getClass().getName()); }
        return factory == null ? null : factory.apply(owner.new ScreenContext(host, legacySpec, bound));
    }

    private final class ScreenContext implements Context {
        private final net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> host;
        private final Object gui;
        private final BooleanSupplier bound;
        ScreenContext(net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> host,
                      Object gui, BooleanSupplier bound) {
            this.host = host;
            this.gui = gui;
            this.bound = bound;
        }
        private void check() {
            // bound comes from the caller of create; once it returns false, every later call on
            // this context throws.
            if (!runtime.isOpen() || !LocalPlayerAccess.onClientThread() || !bound.getAsBoolean()) {
                throw new IllegalStateException("Expired or foreign native screen context");
            }
        }
        @Override public LegacyRuntime runtime() { return runtime; }
        @Override public <H> H hostScreen(Class<H> type) {
            check();
            // type.cast throws ClassCastException when host is not of the requested type.
            return type.cast(host);
        }
        @Override public <T> T withScreen(Function<LegacyObject, T> operation) {
            check();
            Objects.requireNonNull(operation);
            // check is repeated inside the callback so the conditions are tested when the
            // operation actually runs, not only on entry.
            return runtime.call("CLIENT_SCREEN", gui.getClass().getName(), () -> {
                check();
                // alive limits the borrowed handle to this call: the finally clears it, so a
                // LegacyObject kept by operation fails its validity test after withScreen returns,
                // even while bound still holds.
                AtomicBoolean alive = new AtomicBoolean(true);
                try {
                    return content.<T>withApiClientPlayer(player -> ClientContainerBridge.active().nativeAction(host, () ->
                            operation.apply(runtime.borrowed(gui, () -> alive.get() && bound.getAsBoolean()))));
                } finally {
                    alive.set(false);
                }
            });
        }
        @Override public void clickMenuButton(int buttonId) {
            check();
            Minecraft mc = Minecraft.m_91087_();
            // Throws unless the client fields read here are non-null and the compared field equals
            // host.m_6262_(), whose f_38840_ is then passed as the packet's first argument.
            if (mc.f_91074_ == null || mc.f_91074_.f_36096_ != host.m_6262_() || mc.m_91403_() == null) {
                throw new IllegalStateException("Device menu is not active");
            }
            mc.m_91403_().m_104955_(new net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket(
                    host.m_6262_().f_38840_, buttonId));
        }
        @Override public void sendToServer(LegacyObject channel, LegacyObject packet) {
            check();
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.f_91074_.f_36096_ != host.m_6262_() || mc.m_91403_() == null) {
                throw new IllegalStateException("Device menu is not active");
            }
            // The channel and packet are unwrapped to raw objects, encoded with direction SERVER
            // and sent keyed by the host's f_38840_ value.
            runtime.call("CLIENT_SCREEN_PACKET", gui.getClass().getName(), () -> {
                LegacyPackets.Message message = LegacyPackets.encode(runtime.raw(channel),
                        runtime.raw(packet), "SERVER");
                ScanSyncChannel.sendDevicePacket(host.m_6262_().f_38840_, message);
                return null;
            });
        }
    }
}
