/*
 * Connects Forge client screen events to original GUI objects reached through LegacyServices. When
 * a container screen initializes, bind builds a Bound (GUI adapter plus screen session) keyed by
 * that screen's identity, and every later handler looks it up there. Render.Pre runs the original
 * draw inside a LegacyGuiGraphics frame to capture commands, Render.Post replays them through
 * LegacyGuiRenderer, and input events go through dispatch, whose true result cancels the native
 * event. Client tick end drains packets queued by receive, refreshes slot snapshots, rebinds on a
 * layout change and ticks the session. A Bound with failure set is ignored by capture, render,
 * tick and dispatch, and screens with a native view skip capture, replay and most forwarded input.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.api.LegacyClientScreens;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyContainers;
import github.com.gengyoubo.mfcl.bridge.LegacyDeviceInput;
import github.com.gengyoubo.mfcl.bridge.LegacyGuiGraphics;
import github.com.gengyoubo.mfcl.bridge.LegacyItemUse;
import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.LegacyScreens;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.content.LegacyDeviceMenu;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;
import github.com.gengyoubo.mfcl.content.ScanSyncChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/** Binds original GUI adapters to container screens and replays the command lists captured while they draw. */
public final class ClientContainerBridge {
    private final LegacyServices services;
    private final LegacyGuiRenderer renderer;
    /**
     * Identity keys give each open Screen instance its own binding regardless of equals; entries
     * leave on close or when bind or HostedScreen init replaces them.
     */
    private final Map<Screen, Bound> bindings = new IdentityHashMap<>();
    /**
     * Maps a GUI object back to the screen that hosts it, so transition can reopen that screen
     * instead of wrapping the GUI again; it is cleared only by tick once there is no world and no
     * binding.
     */
    private final Map<Object, Screen> origins = new IdentityHashMap<>();
    /**
     * Lazily built from the item catalog and keyed by registry id string; null means snapshot
     * rebuilds it on its next use.
     */
    private Map<String, LegacyClientData.Stack> reverse;
    /**
     * A concurrent queue, because receive may run on another thread while tick drains it on the
     * client thread.
     */
    private final Queue<LegacyPackets.Message> pendingPackets = new ConcurrentLinkedQueue<>();
    /**
     * Set only by install when the GUI bridge is enabled; otherwise it stays null, which the
     * static helpers check.
     */
    private static ClientContainerBridge active;

    /**
     * Returns null while the GUI bridge is disabled or before install has run.
     */
    public static ClientContainerBridge active() {
        return active;
    }

    public static void install(LegacyServices services) {
        // The packet sender is registered even when the GUI bridge is off; it returns false while
        // mc.f_91074_ or mc.m_91403_() is null and throws when called from any thread other than
        // the client thread.
        LegacyPackets.clientSender(services.loader(), message -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.m_91403_() == null) {
                return false;
            }
            if (!mc.m_18695_()) {
                throw new IllegalStateException("Original client packets require the native client thread");
            }
            ScanSyncChannel.sendLegacyPacket(message);
            return true;
        });
        // With the bridge off, active stays null, so receive drops messages and withScreenRequests
        // throws as soon as an action requests a screen.
        if (!LegacyScreens.guiBridgeEnabled()) {
            return;
        }
        ClientContainerBridge bridge = new ClientContainerBridge(services);
        active = bridge;
        // Each listener's parameter type selects the Forge event it receives.
        MinecraftForge.EVENT_BUS.addListener((ScreenEvent.Init.Post event) -> bridge.init(event));
        MinecraftForge.EVENT_BUS.addListener(bridge::capture);
        MinecraftForge.EVENT_BUS.addListener(bridge::render);
        MinecraftForge.EVENT_BUS.addListener(bridge::tooltip);
        MinecraftForge.EVENT_BUS.addListener(bridge::mouse);
        MinecraftForge.EVENT_BUS.addListener(bridge::release);
        MinecraftForge.EVENT_BUS.addListener(bridge::scroll);
        MinecraftForge.EVENT_BUS.addListener(bridge::character);
        MinecraftForge.EVENT_BUS.addListener(bridge::key);
        MinecraftForge.EVENT_BUS.addListener(bridge::close);
        MinecraftForge.EVENT_BUS.addListener(bridge::tick);
        // Recipe updates invalidate the cached reverse item lookup.
        MinecraftForge.EVENT_BUS.addListener((RecipesUpdatedEvent event) -> bridge.reverse = null);
    }

    private ClientContainerBridge(LegacyServices services) {
        this.services = services;
        renderer = new LegacyGuiRenderer(services);
    }

    /**
     * Runs an item use.
     *
     * When the use opened a screen, the returned result is marked as such.
     */
    public static LegacyItemUse.Result useItem(Callable<LegacyItemUse.Result> action) throws Exception {
        // A one-element array serves as an out-parameter written by withScreenRequests.
        boolean[] opened = {false};
        LegacyItemUse.Result result = withScreenRequests(action, opened);
        if (opened[0]) {
            // The rebuilt result copies every field of the original except the first, which is
            // forced to true.
            return new LegacyItemUse.Result(true, result.useDuration(), result.prompt(), result.messages(),
                    result.feedback(), result.device());
        }
        return result;
    }

    /**
     * Runs an action inside a legacy GUI frame, reports whether it requested a screen and opens that screen.
     */
    public static <T> T withScreenRequests(Callable<T> action, boolean[] opened) throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        // The item language follows the client option before the action runs, but only while a
        // bridge exists.
        if (active != null) active.services.items().language(mc.f_91066_.f_92075_);
        T result;
        Object requested;
        // The frame uses the window's scaled size, a pointer at 0,0 and the currently held keys.
        try (LegacyGuiGraphics.Frame frame = LegacyGuiGraphics.begin(mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(), 0, 0, keys())) {
            result = action.call();
            requested = frame.requestedScreen();
            opened[0] = frame.hasScreenRequest();
        }
        // The screen change happens after the try block has closed the frame; the current screen
        // mc.f_91080_ becomes the parent, and a null request closes the screen.
        if (opened[0]) {
            if (active == null) {
                throw new UnsupportedOperationException("Legacy GUI bridge is disabled");
            }
            active.transition(mc.f_91080_, requested);
        }
        return result;
    }

    public static void receive(LegacyPackets.Message message) {
        // Queued messages are handled at the next client tick end once a world and a player exist.
        if (active != null) {
            active.pendingPackets.add(message);
        }
    }

    /**
     * Per-screen state; commands are replaced on every capture, while graphics and tooltipReady
     * only carry meaning between the Render.Pre and Render.Post of one frame.
     */
    private static final class Bound {
        final Object gui;
        final LegacyScreens.Session session;
        List<LegacyGuiGraphics.Command> commands = List.of();
        Throwable failure; // once set, the binding is skipped from then on
        /**
         * True only between a capture whose frame reported a tooltip and the following render,
         * which resets it.
         */
        boolean tooltipReady;
        /**
         * Lets tooltip match a tooltip event to the graphics object of the frame that was
         * captured.
         */
        GuiGraphics graphics;
        /**
         * A non-null controller means the screen draws and takes input through it instead of
         * through captured commands.
         */
        LegacyClientScreens.Controller nativeView;

        Bound(Object gui, LegacyScreens.Session session) {
            this.gui = gui;
            this.session = session;
        }
    }

    /**
     * Returns whether the input was handled; dispatch passes this back, and callers cancel the
     * native event or report it as handled.
     */
    private interface Action {
        boolean run(Bound bound) throws Exception;
    }

    private void init(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?>)) {
            return;
        }
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) event.getScreen();
        // Device screens are always bound; other container screens only when the containers
        // service has input hooks.
        if (screen instanceof LegacyDeviceScreen || services.containers().hasInputHooks()) {
            bind(screen);
        }
    }

    /**
     * Any exception inside the frame is logged and returns before put, leaving the screen without
     * a binding, so every later handler skips it.
     */
    private void bind(AbstractContainerScreen<?> screen) {
        try (LegacyGuiGraphics.Frame frame = LegacyGuiGraphics.begin(screen.f_96543_, screen.f_96544_, 0, 0, keys())) {
            services.items().language(Minecraft.m_91087_().f_91066_.f_92075_);
            // The old binding is removed before anything new is built, so a failed rebind leaves
            // the screen unbound rather than holding a stale session.
            Bound existing = bindings.remove(screen);
            if (existing != null) {
                // A rebound screen closes its previous native view and session first.
                if (existing.nativeView != null) {
                    existing.nativeView.close();
                }
                existing.session.close();
            }
            List<LegacyContainers.Slot> slots = new ArrayList<>();
            for (Slot slot : screen.m_6262_().f_38839_) {
                // Each slot carries its menu position and a snapshot of its stack, or null for an
                // empty slot.
                slots.add(new LegacyContainers.Slot(slot.f_40220_, slot.f_40221_, snapshot(slot.m_7993_())));
            }
            // Device screens reuse their original GUI; other containers get a generic adapter.
            Object gui = screen instanceof LegacyDeviceScreen
                    ? ((LegacyDeviceScreen) screen).originalGui()
                    : services.containers().create(screen.f_96543_, screen.f_96544_, screen.getGuiLeft(),
                    screen.getGuiTop(), screen.getXSize(), screen.getYSize(), slots);
            LegacyScreens.Session session = services.screens().open(gui, screen.f_96543_, screen.f_96544_);
            services.containers().position(gui, screen.getGuiLeft(), screen.getGuiTop());
            // A device menu only hands slot contents to its GUI once receivedContents is true;
            // generic adapters always get them.
            if (!(screen instanceof LegacyDeviceScreen) || ((LegacyDeviceMenu) screen.m_6262_()).receivedContents()) {
                services.containers().update(gui, slots);
            }
            bindings.put(screen, new Bound(gui, session));
            origins.put(gui, screen);
        } catch (Exception e) {
            LogUtils.getLogger().error("MFCL legacy container initialization failed", e);
            return;
        }
        // The native view step runs after the frame has closed.
        Bound bound = bindings.get(screen);
        if (screen instanceof LegacyDeviceScreen) {
            try {
                bound.nativeView = ApiClientScreens.create(screen, bound.gui,
                        () -> bindings.get(screen) == bound);
                ((LegacyDeviceScreen) screen).nativeView(bound.nativeView);
                if (bound.nativeView != null) bound.nativeView.tick();
            } catch (Exception e) {
                // Setting failure before throwing makes capture, render, tick and dispatch ignore
                // this binding from now on.
                bound.failure = e;
                throw new IllegalStateException("Cannot initialize native device view", e);
            }
        }
    }

    /**
     * Empty stacks yield null. With an active content bridge, its render snapshot is tried and
     * then containerStack, so the reverse map is only used without a content bridge; stacks
     * passing m_41782_ then yield null.
     */
    private LegacyClientData.Stack snapshot(ItemStack value) throws Exception {
        if (value.m_41619_()) return null;
        ModernContentBridge content = ModernContentBridge.active();
        if (content != null) {
            LegacyClientData.Stack old = content.renderSnapshot(value);
            if (old != null) {
                return old;
            }
        }
        if (content != null) return content.containerStack(value);
        if (value.m_41782_()) return null;
        if (reverse == null) {
            // The map is built once per invalidation from every catalog stack whose modern render
            // stack is non-empty and fails m_41782_.
            reverse = new HashMap<>();
            for (LegacyClientData.Stack s : services.items().catalog()) {
                ItemStack modern = ModernItemMapping.renderStack(s);
                if (!modern.m_41619_() && !modern.m_41782_()) {
                    // putIfAbsent keeps the first catalog stack per item id, so when two legacy
                    // stacks render as the same modern item, only the earlier one can ever be
                    // returned.
                    reverse.putIfAbsent(BuiltInRegistries.f_257033_.m_7981_(modern.m_41720_()).toString(), s);
                }
            }
        }
        LegacyClientData.Stack old = reverse.get(BuiltInRegistries.f_257033_.m_7981_(value.m_41720_()).toString());
        if (old == null) return null;
        // Keep the legacy identity but take damage and count from the modern stack.
        return new LegacyClientData.Stack(old.key(), value.m_41763_() ? value.m_41773_() : old.metadata(),
                value.m_41613_(), old.name(), old.tag());
    }

    /**
     * Skips bindings that failed or have a native view, and any throwable during drawing marks the
     * binding as failed.
     */
    private void capture(ScreenEvent.Render.Pre event) {
        Bound bound = bindings.get(event.getScreen());
        if (bound == null || bound.failure != null) {
            return;
        }
        if (bound.nativeView != null) return;
        bound.tooltipReady = false;
        // Stored so tooltip can tell whether a tooltip event belongs to this frame.
        bound.graphics = event.getGuiGraphics();
        try (LegacyGuiGraphics.Frame frame = LegacyGuiGraphics.begin(event.getScreen().f_96543_,
                event.getScreen().f_96544_, event.getMouseX(), event.getMouseY(), keys())) {
            services.items().inLegacy(() -> deviceAction(event.getScreen(), () -> {
                Screen screen = event.getScreen();
                if (screen instanceof AbstractContainerScreen<?>) {
                    // The stack from the menu's m_142621_ is given to the adapter as the carried
                    // stack before the session draws.
                    services.containers().carried(snapshot(((AbstractContainerScreen<?>) screen).m_6262_().m_142621_()));
                }
                bound.session.draw(event.getMouseX(), event.getMouseY(), event.getPartialTick());
                return null;
            }));
            // Commands and the tooltip flag are read while the frame is still open; slots move to
            // the adapter's positions after each draw.
            bound.commands = frame.commands();
            followSlots(event.getScreen(), bound);
            bound.tooltipReady = frame.hasTooltip();
        } catch (Throwable e) {
            bound.failure = e;
            LogUtils.getLogger().error("MFCL original GUI drawing failed", e);
        }
    }

    private void tooltip(RenderTooltipEvent.Pre event) {
        Bound bound = bindings.get(Minecraft.m_91087_().f_91080_);
        // Only non-empty item tooltips drawn with this frame's graphics are cancelled, and only
        // while the capture reported a tooltip.
        if (bound != null && bound.failure == null && bound.tooltipReady
                && bound.graphics == event.getGraphics() && !event.getItemStack().m_41619_()) {
            // The captured frame already holds a tooltip from the original GUI.
            event.setCanceled(true);
        }
    }

    private void render(ScreenEvent.Render.Post event) {
        Bound bound = bindings.get(event.getScreen());
        if (bound == null || bound.failure != null) {
            return;
        }
        if (bound.nativeView != null) return;
        try {
            renderer.draw(event.getGuiGraphics(), bound.commands,
                    bound.gui.getClass().getName().equals("thaumcraft.client.gui.GuiResearchBrowser"));
        } catch (Throwable e) {
            bound.failure = e;
            LogUtils.getLogger().error("MFCL original GUI replay failed", e);
        } finally {
            // Runs even when replay throws, so no frame-scoped state leaks into the next frame.
            bound.tooltipReady = false;
            bound.graphics = null;
        }
    }

    private void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase does any work, so each tick is handled once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Received packets wait until a world and a player exist.
        if (mc.f_91073_ != null && mc.f_91074_ != null && !pendingPackets.isEmpty()) {
            // The content bridge is read once and reused for every message drained in this tick.
            ModernContentBridge content = ModernContentBridge.active();
            LegacyPackets.Message message;
            while ((message = pendingPackets.poll()) != null) {
                LegacyPackets.Message current = message;
                try {
                    // Each message runs in its own frame, so screen requests it raises go through
                    // transition; the opened flag is thrown away.
                    withScreenRequests(() -> {
                        services.items().inLegacy(() -> {
                            // The client actor is set from the player's id, name, position and
                            // rotation before the packet is handled, but only when a content
                            // bridge exists.
                            if (content != null) content.itemUse().clientActor(services.worlds().bound(mc.f_91073_),
                                    new LegacyTiles.Placer(mc.f_91074_.m_20148_(), mc.f_91074_.m_7755_().getString(),
                                            mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                                            mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_()), null);
                            LegacyPackets.receiveClient(services, current);
                            return null;
                        });
                        return null;
                    }, new boolean[1]);
                } catch (Exception failure) {
                    LogUtils.getLogger().error("MFCL old client packet failed", failure);
                }
            }
        }
        Screen screen = Minecraft.m_91087_().f_91080_;
        // Leftover state is only dropped when there is neither a world nor any binding.
        if (Minecraft.m_91087_().f_91073_ == null && bindings.isEmpty()) {
            // Without a world or bindings, drop leftover state.
            origins.clear();
            reverse = null;
            return;
        }
        Bound bound = bindings.get(screen);
        if (bound == null || bound.failure != null) {
            return;
        }
        if (screen instanceof AbstractContainerScreen<?>) {
            try {
                followSlots(screen, bound);
                // Slots are rebuilt without stacks, so sameLayout compares positions only.
                java.util.ArrayList<LegacyContainers.Slot> slots = new java.util.ArrayList<LegacyContainers.Slot>();
                for (Slot slot : ((AbstractContainerScreen<?>) screen).m_6262_().f_38839_)
                    slots.add(new LegacyContainers.Slot(slot.f_40220_, slot.f_40221_, null));
                if (!services.containers().sameLayout(bound.gui, slots)) {
                    // The slot layout changed since binding; rebuild the adapter.
                    bind((AbstractContainerScreen<?>) screen);
                    // The binding is read again because bind replaced it; null means bind failed
                    // and the screen is now unbound.
                    bound = bindings.get(screen);
                    if (bound == null) return;
                }
            } catch (Exception e) {
                bound.failure = e;
                LogUtils.getLogger().error("MFCL legacy container layout refresh failed", e);
                return;
            }
        }
        // Tick input uses pointer 0,0; slot contents are refreshed under the same receivedContents
        // rule as bind, then the session ticks, and returning false means nothing is reported as
        // handled.
        dispatch(screen, 0, 0, b -> {
            if (screen instanceof AbstractContainerScreen<?>
                    && (!(screen instanceof LegacyDeviceScreen)
                    || ((LegacyDeviceMenu) ((AbstractContainerScreen<?>) screen).m_6262_())
                    .receivedContents())) {
                java.util.ArrayList<LegacyContainers.Slot> slots = new java.util.ArrayList<LegacyContainers.Slot>();
                for (Slot slot : ((AbstractContainerScreen<?>) screen).m_6262_().f_38839_) {
                    slots.add(new LegacyContainers.Slot(slot.f_40220_, slot.f_40221_, snapshot(slot.m_7993_())));
                }
                services.containers().update(b.gui, slots);
            }
            b.session.tick();
            return false;
        });
        // The native view only ticks if dispatch did not mark the binding as failed.
        if (bound.nativeView != null && bound.failure == null) {
            bound.nativeView.tick();
        }
    }

    private void mouse(ScreenEvent.MouseButtonPressed.Pre event) {
        // Hosted screens handle their own input.
        if (event.getScreen() instanceof HostedScreen || nativeScreen(event.getScreen())) return;
        if (dispatch(event.getScreen(), (int) event.getMouseX(), (int) event.getMouseY(),
                b -> services.containers().mouse(b.gui, (int) event.getMouseX(), (int) event.getMouseY(),
                        event.getButton()))) {
            event.setCanceled(true);
        }
    }

    private void release(ScreenEvent.MouseButtonReleased.Pre event) {
        if (event.getScreen() instanceof HostedScreen || nativeScreen(event.getScreen())) return;
        if (dispatch(event.getScreen(), (int) event.getMouseX(), (int) event.getMouseY(),
                b -> services.containers().release(b.gui, (int) event.getMouseX(), (int) event.getMouseY(),
                        event.getButton()))) {
            event.setCanceled(true);
        }
    }

    private void scroll(ScreenEvent.MouseScrolled.Pre event) {
        // Unlike the other input handlers, scroll has no HostedScreen check, so hosted screens
        // also get wheel input through the container hooks.
        if (nativeScreen(event.getScreen())) return;
        if (dispatch(event.getScreen(), (int) event.getMouseX(), (int) event.getMouseY(),
                b -> services.containers().scroll(b.gui, (int) event.getMouseX(), (int) event.getMouseY(),
                        event.getScrollDelta() > 0 ? 1 : -1))) {
            event.setCanceled(true);
        }
    }

    private void character(ScreenEvent.CharacterTyped.Pre event) {
        if (event.getScreen() instanceof HostedScreen || nativeScreen(event.getScreen())) return;
        // Character and key events carry no pointer, so the position is derived from the cursor.
        int[] point = pointer(event.getScreen());
        if (dispatch(event.getScreen(), point[0], point[1], b -> services.containers().key(b.gui,
                event.getCodePoint(), 0))) event.setCanceled(true);
    }

    private void key(ScreenEvent.KeyPressed.Pre event) {
        if (event.getScreen() instanceof HostedScreen || nativeScreen(event.getScreen())) return;
        // Keys that map to 0 are never forwarded, and the native event is left uncancelled.
        int legacy = legacyKey(event.getKeyCode());
        int[] point = pointer(event.getScreen());
        if (legacy == 0 || !dispatch(event.getScreen(), point[0], point[1], b -> services.containers()
                .key(b.gui, '\0', legacy))) return;
        event.setCanceled(true); return;
    }

    /** Screens with a native view do not pass pointer/key events to the original GUI. */
    private boolean nativeScreen(Screen screen) {
        Bound bound = bindings.get(screen);
        return bound != null && bound.nativeView != null;
    }

    /** Maps the GLFW key codes original GUIs need to their LWJGL 2 codes; other keys map to 0. */
    private static int legacyKey(int key) {
        switch (key) {
            case 256: return 1;    // escape
            case 257: return 28;   // enter
            case 259: return 14;   // backspace
            case 82: return 19;    // R
            case 79: return 24;    // O
            case 85: return 22; // U
            default:
                return 0;
        }
    }

    /**
     * Scales the raw cursor to screen coordinates with integer truncation; for example, cursor x
     * 960 in a 1920-wide window with screen width 480 gives 960 * 480 / 1920 = 240.
     */
    private static int[] pointer(Screen screen) {
        Minecraft mc = Minecraft.m_91087_();
        return new int[] {
                (int) (mc.f_91067_.m_91589_() * screen.f_96543_ / mc.m_91268_().m_85443_()),
                (int) (mc.f_91067_.m_91594_() * screen.f_96544_ / mc.m_91268_().m_85444_())
        };
    }

    /**
     * Any throwable marks the binding as failed and returns false, so the native screen keeps
     * handling the event.
     */
    private boolean dispatch(Screen screen, int x, int y, Action action) {
        Bound bound = bindings.get(screen);
        if (bound == null || bound.failure != null) {
            return false;
        }
        try {
            try (LegacyGuiGraphics.Frame frame = LegacyGuiGraphics.begin(screen.f_96543_, screen.f_96544_, x, y, keys())) {
                // deviceAction sends any packets the action produced before the frame is inspected
                // for screen requests or sounds.
                boolean handled = services.items().inLegacy(() -> deviceAction(screen, () -> action.run(bound)));
                Object requested = frame.requestedScreen();
                // The screen change is queued through m_6937_ rather than run inline, so the
                // screen is not replaced while its own input handler is still running.
                if (frame.hasScreenRequest()) Minecraft.m_91087_().m_6937_(() -> transition(screen, requested));
                if (frame.hasClickSound()) Minecraft.m_91087_().m_91106_().m_120367_(
                        net.minecraft.client.resources.sounds.SimpleSoundInstance.m_263171_(
                                net.minecraft.sounds.SoundEvents.f_12490_, 1F));
                return handled;
            }
        } catch (Throwable e) {
            bound.failure = e;
            LogUtils.getLogger().error("MFCL original GUI input failed", e);
            return false;
        }
    }

    /** Runs one original GUI callback inside a legacy frame and plays any requested click sound. */
    <T> T nativeAction(Screen screen, Callable<T> action) {
        // Unlike dispatch, this neither marks the binding as failed nor handles screen requests;
        // runtime exceptions pass through unchanged and checked ones are wrapped.
        try (LegacyGuiGraphics.Frame frame = LegacyGuiGraphics.begin(screen.f_96543_, screen.f_96544_, 0, 0, keys())) {
            T result = services.items().inLegacy(() -> deviceAction(screen, action));
            if (frame.hasClickSound()) Minecraft.m_91087_().m_91106_().m_120367_(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance.m_263171_(
                            net.minecraft.sounds.SoundEvents.f_12490_, 1F));
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Native device action failed", e);
        }
    }

    /**
     * Plain screens run the action directly. Device and hosted screens run it inside a
     * LegacyDeviceInput that collects packets, and those packets are sent only if the action
     * returns without throwing.
     */
    private <T> T deviceAction(Screen screen, Callable<T> action) throws Exception {
        boolean device = screen instanceof LegacyDeviceScreen;
        boolean hosted = screen instanceof HostedScreen;
        if (!device && !hosted) return action.call();
        try (LegacyDeviceInput input = new LegacyDeviceInput()) {
            if (screen instanceof LegacyDeviceScreen) {
                ((LegacyDeviceScreen) screen).m_6262_().refreshClientEffects();
            }
            T result = action.call();
            if (device) {
                // Device packets are addressed to the open menu's window.
                for (LegacyPackets.Message packet : input.packets()) {
                    ScanSyncChannel.sendDevicePacket(((LegacyDeviceScreen) screen)
                            .m_6262_().f_38840_, packet);
                }
            } else {
                // Hosted screens have no menu window, so their packets go out as plain legacy
                // packets.
                for (LegacyPackets.Message packet : input.packets()) ScanSyncChannel.sendLegacyPacket(packet);
            }
            return result;
        }
    }

    /**
     * The session always sees the press or release first; the result is false inside any 16-pixel
     * slot box, true elsewhere inside the GUI rectangle, and false outside it. Example: with
     * guiLeft 100 and slot x 8, the box covers x 108 to 123, so a click at 110 returns false.
     */
    public boolean deviceMouse(LegacyDeviceScreen screen, int x, int y, int button, boolean release) {
        return dispatch(screen, x, y, b -> {
            if (release) b.session.mouseReleased(x, y, button);
            else b.session.mousePressed(x, y, button);
            // Clicks on a slot stay with the native menu.
            for (Slot slot : screen.m_6262_().f_38839_) {
                if (x >= screen.getGuiLeft() + slot.f_40220_ && x < screen.getGuiLeft() + slot.f_40220_ + 16
                        && y >= screen.getGuiTop() + slot.f_40221_ && y < screen.getGuiTop() + slot.f_40221_ + 16)
                    return false;
            }
            return x >= screen.getGuiLeft() && x < screen.getGuiLeft() + screen.getXSize()
                    && y >= screen.getGuiTop() && y < screen.getGuiTop() + screen.getYSize();
        });
    }

    /**
     * Only device menus follow the adapter; their slots move to the positions the GUI reports,
     * after each capture and each tick.
     */
    private void followSlots(Screen screen, Bound bound) throws Exception {
        if (screen instanceof LegacyDeviceScreen) {
            ((LegacyDeviceScreen) screen).m_6262_()
                    .moveSlots(services.containers().positions(bound.gui));
        }
    }

    /** Routes wheel input only to original GUIs that declare func_146274_d. */
    public boolean deviceScroll(LegacyDeviceScreen screen, int x, int y, double delta) {
        // A zero delta is rejected before any reflection; the wheel is set to ±120 before
        // mouseInput reads it, and the true result marks the input as handled.
        return delta != 0 && readsMouseInput(screen.originalGui()) && dispatch(screen, x, y, b -> {
            LegacyGuiGraphics.wheel(delta > 0 ? 120 : -120);
            b.session.mouseInput();
            return true;
        });
    }

    public void deviceDrag(LegacyDeviceScreen screen, int x, int y, int button) {
        // The handled flag is ignored, since drags are not cancelled.
        dispatch(screen, x, y, b -> {
            b.session.mouseDragged(x, y, button); return false;
        });
    }

    /**
     * Walks from the GUI's class up to, but not including, GuiContainer loaded through the legacy
     * loader; for a GUI outside that hierarchy the walk goes up to Object. Nothing is cached, so
     * each wheel event reflects again.
     */
    private boolean readsMouseInput(Object gui) {
        try {
            Class<?> container =
                    services.loader().loadClass("net.minecraft.client.gui.inventory.GuiContainer");
            for (Class<?> type = gui.getClass(); type != null && type != container;
                    type = type.getSuperclass()) {
                for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals("func_146274_d") && method.getParameterCount() == 0) {
                        return true;
                    }
                }
            }
            return false;
        } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    /**
     * Counts are dropped unless the player's current menu f_36096_ is a LegacyDeviceMenu with the
     * same window id.
     */
    public static void receiveCounts(int window, int[] counts) {
        net.minecraft.client.player.LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && player.f_36096_ instanceof LegacyDeviceMenu
                && ((LegacyDeviceMenu) player.f_36096_).f_38840_ == window) {
            ((LegacyDeviceMenu) player.f_36096_).receiveCounts(counts);
        }
    }

    private void transition(Screen parent, Object requested) {
        if (requested == null) {
            // A null request closes the current screen.
            Minecraft.m_91087_().m_91152_(null);
            return;
        }
        // A GUI that already belongs to a screen reopens that screen.
        Screen original = origins.get(requested);
        if (original != null) {
            Minecraft.m_91087_().m_91152_(original);
            return;
        }
        // Other GUIs get a hosted screen that returns to the parent when closed.
        Minecraft.m_91087_().m_91152_(new HostedScreen(parent, requested));
    }

    /**
     * Hosts a requested GUI that has no screen of its own; its own overrides route input through
     * dispatch, while the bridge's mouse, key and character handlers skip it. Render.Pre and
     * Render.Post capture and replay its drawing like any other bound screen.
     */
    private final class HostedScreen extends Screen {
        private final Screen parent;
        private final Object old;

        HostedScreen(Screen parent, Object old) {
            super(Component.m_237119_());
            this.parent = parent;
            this.old = old;
        }

        @Override
        protected void m_7856_() {
            // Init can run again on the same screen, for example after a resize, so any previous
            // session is closed before a new one opens.
            try (LegacyGuiGraphics.Frame frame = LegacyGuiGraphics.begin(
                    f_96543_, f_96544_, 0, 0, keys())) {
                services.items().language(Minecraft.m_91087_().f_91066_.f_92075_);
                Bound existing = bindings.remove(this);
                if (existing != null) existing.session.close();
                bindings.put(this, new Bound(old, services.screens().open(old, f_96543_, f_96544_)));
                origins.put(old, this);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot open original legacy screen", e);
            }
        }

        @Override
        public void m_88315_(net.minecraft.client.gui.GuiGraphics graphics, int x, int y,
                float partialTick) {
            // Only m_280273_ is called here; the original GUI's output comes from the capture and
            // replay handlers.
            m_280273_(graphics);
        }

        @Override
        public boolean m_7043_() {
            try {
                // The pause answer is read by reflection from the GUI's func_73868_f on every
                // call, and any failure throws.
                return (Boolean) old.getClass().getMethod("func_73868_f").invoke(old);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read legacy GUI pause policy", e);
            }
        }

        @Override
        public boolean m_6375_(double x, double y, int button) {
            // These overrides return true whenever dispatch runs without failure, so a healthy
            // hosted screen reports every click and key as handled.
            return dispatch(this, (int) x, (int) y, b -> {
                b.session.mousePressed((int) x, (int) y, button); return true;
            });
        }

        @Override
        public boolean m_6348_(double x, double y, int button) {
            return dispatch(this, (int) x, (int) y, b -> {
                b.session.mouseReleased((int) x, (int) y, button); return true;
            });
        }

        @Override
        public boolean m_7933_(int key, int scan, int modifiers) {
            int[] p = pointer(this);
            return dispatch(this, p[0], p[1], b -> {
                // Unmapped keys are passed on as 0 here, whereas the event-bus key handler drops
                // them.
                b.session.keyPressed((char) 0, legacyKey(key));
                return true;
            });
        }

        @Override
        public boolean m_5534_(char character, int modifiers) {
            int[] p = pointer(this);
            return dispatch(this, p[0], p[1], b -> {
                // Characters go to the container hooks first, then to the screen as character-only events.
                if (!services.containers().key(b.gui, character, 0)) {
                    b.session.keyPressed(character, 0);
                }
                return true;
            });
        }

        @Override
        public void m_7379_() {
            Minecraft.m_91087_().m_91152_(parent);
        }
    }

    private void close(ScreenEvent.Closing event) {
        // The binding is removed before cleanup, so even if closing fails, later events no longer
        // find it; origins keeps its entry until tick clears it.
        Bound bound = bindings.remove(event.getScreen());
        if (bound == null) {
            return;
        }
        try {
            if (bound.nativeView != null) bound.nativeView.close();
            services.items().inLegacy(() -> {
                if (event.getScreen() instanceof AbstractContainerScreen<?>) {
                    // Container screens have their carried stack cleared before the session
                    // closes.
                    services.containers().carried(null);
                }
                bound.session.close();
                return null;
            });
        } catch (Exception e) {
            LogUtils.getLogger().error("MFCL legacy GUI close failed", e);
        }
    }

    /** Held modifiers as LWJGL 2 key codes (ctrl, shift, alt) and pressed mouse buttons as 1000 + button. */
    private static Set<Integer> keys() {
        // Only mouse buttons 0 to 2 are checked; for example, shift held with the left button down
        // gives {42, 1000}.
        HashSet<Integer> result = new HashSet<>();
        if (Screen.m_96637_()) result.add(29);
        if (Screen.m_96638_()) result.add(42);
        if (Screen.m_96639_()) result.add(56);
        for (int button = 0; button < 3; button++) {
            if (GLFW.glfwGetMouseButton(Minecraft.m_91087_().m_91268_().m_85439_(), button)
                    == GLFW.GLFW_PRESS) {
                result.add(1000 + button);
            }
        }
        return result;
    }

    public List<LegacyGuiGraphics.Command> commands(Screen screen) {
        // Throws when the screen was never bound, and rethrows a recorded failure as the cause, so
        // callers never see stale commands.
        Bound bound = bindings.get(screen);
        if (bound == null) {
            throw new IllegalStateException("No old GUI binding");
        }
        if (bound.failure != null) {
            throw new IllegalStateException("Old GUI failed", bound.failure);
        }
        return bound.commands;
    }

    public Object legacyScreen(Screen screen) {
        // bindings.get returns null for an unbound screen, so reading gui then throws a
        // NullPointerException.
        return bindings.get(screen).gui;
    }
}
