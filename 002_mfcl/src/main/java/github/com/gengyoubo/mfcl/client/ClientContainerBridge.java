/*
 * Bridges old-style GUI objects onto modern container screens. When a container screen
 * initialises, a legacy GUI is created, or taken from a LegacyDeviceScreen, and opened as a
 * session. The session is stored in bindings, keyed by screen identity, and origins maps each GUI
 * back to its screen. Each frame is drawn in two passes: the Pre render event runs the legacy GUI
 * inside a LegacyGuiGraphics frame to record commands, and the Post event replays them through
 * LegacyGuiRenderer. Input events go through dispatch, which runs the handler in the legacy
 * context, forwards device packets and applies any screen change the GUI asked for. A client tick
 * drains queued packets, refreshes slot contents and rebinds when the layout changes; a binding
 * that throws is marked failed and skipped from then on.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.logging.LogUtils;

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

import java.lang.reflect.Method;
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
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/**
 * install stores its newest instance in the static active field, and every listener it registers
 * is bound to that instance.
 */
public final class ClientContainerBridge {
    private final LegacyServices services;
    private final LegacyGuiRenderer renderer;
    /**
     * Keyed by identity, so two screens that compare equal still keep separate bindings. An entry
     * lives from bind or HostedScreen init until the Closing event removes it.
     */
    private final Map<Screen, Bound> bindings = new IdentityHashMap<>();
    /**
     * Maps each legacy GUI object back to the screen that hosts it, so transition can reshow that
     * screen instead of wrapping the GUI in a new HostedScreen. Closing a screen does not remove
     * its entry; tick clears the map only when f_91073_ is null and bindings is empty.
     */
    private final Map<Object, Screen> origins = new IdentityHashMap<>();
    /**
     * Lazily built lookup from registry id string to catalog stack; null means not built yet.
     * Recipe updates and the same tick cleanup as origins reset it.
     */
    private Map<String, LegacyClientData.Stack> reverse;
    /**
     * ConcurrentLinkedQueue lets receive add messages from any thread while tick polls them on the
     * client tick.
     */
    private final Queue<LegacyPackets.Message> pendingPackets = new ConcurrentLinkedQueue<>();
    private static ClientContainerBridge active;

    public static ClientContainerBridge active() {
        return active;
    }

    /**
     * When the GUI bridge is disabled nothing is registered and active stays null, so receive
     * drops messages and useItem throws if the action requests a screen.
     */
    public static void install(LegacyServices services) {
        if (!LegacyScreens.guiBridgeEnabled()) return;
        ClientContainerBridge bridge = new ClientContainerBridge(services);
        active = bridge;
        MinecraftForge.EVENT_BUS.addListener(bridge::init);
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
        // A recipe update drops the reverse lookup, so the next snapshot rebuilds it from the
        // catalog.
        MinecraftForge.EVENT_BUS.addListener((RecipesUpdatedEvent event) -> bridge.reverse = null);
    }

    private ClientContainerBridge(LegacyServices services) {
        this.services = services;
        renderer = new LegacyGuiRenderer(services);
    }

    /**
     * Runs an item-use action inside a frame sized to the window, so a screen the legacy code asks
     * to open is captured. Without a request the action's result is returned unchanged. With one,
     * transition switches screens and the result is rebuilt with its first field set to true and
     * every other field copied.
     */
    public static LegacyItemUse.Result useItem(Callable<LegacyItemUse.Result> action) throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        // Sets the legacy item language from the game options before the action runs; this is
        // skipped when no bridge is installed.
        if (active != null) active.services.items().language(mc.f_91066_.f_92075_);
        LegacyItemUse.Result result;
        Object requested;
        boolean opened;
        try (LegacyGuiGraphics.Frame frame = LegacyGuiGraphics.begin(
                mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(), 0, 0, keys())) {
            result = action.call();
            requested = frame.requestedScreen();
            opened = frame.hasScreenRequest();
        }
        if (!opened) return result;
        // Reached only when a screen was requested, which cannot be honoured without a bridge.
        if (active == null) throw new UnsupportedOperationException("Legacy GUI bridge is disabled");
        active.transition(mc.f_91080_, requested);
        return new LegacyItemUse.Result(true, result.useDuration(), result.prompt(), result.messages(),
                result.feedback(), result.device());
    }

    /**
     * Messages are only queued here; tick applies them later in the legacy context.
     */
    public static void receive(LegacyPackets.Message message) {
        if (active != null) active.pendingPackets.add(message);
    }

    /**
     * Per-screen state: the legacy GUI and its open session, the commands recorded by the last Pre
     * render, the first failure seen, and the GuiGraphics of the frame in progress, which tooltip
     * compares against.
     */
    private static final class Bound {
        final Object gui;
        final LegacyScreens.Session session;
        List<LegacyGuiGraphics.Command> commands = List.of();
        Throwable failure;
        boolean tooltipReady;
        GuiGraphics graphics;

        Bound(Object gui, LegacyScreens.Session session) {
            this.gui = gui;
            this.session = session;
        }
    }

    /**
     * Input handler body run inside dispatch; its boolean says whether the event was consumed and
     * should be cancelled.
     */
    private interface Action { boolean run(Bound bound) throws Exception; }

    /**
     * Only container screens are bound: device screens always, and other containers only when the
     * container service reports input hooks.
     */
    private void init(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        if (screen instanceof LegacyDeviceScreen || services.containers().hasInputHooks()) bind(screen);
    }

    /**
     * Builds or rebuilds the binding for a screen, closing any previous session for it first so
     * one screen never keeps two sessions open. A failure is logged and leaves the screen unbound,
     * so later events on it are ignored.
     */
    private void bind(AbstractContainerScreen<?> screen) {
        try (LegacyGuiGraphics.Frame frame = LegacyGuiGraphics.begin(
                screen.f_96543_, screen.f_96544_, 0, 0, keys())) {
            services.items().language(Minecraft.m_91087_().f_91066_.f_92075_);
            Bound previous = bindings.remove(screen);
            if (previous != null) previous.session.close();
            // Slot list in menu order with each slot's x, y and a legacy snapshot of its item;
            // snapshot gives null for empty slots.
            List<LegacyContainers.Slot> slots = new ArrayList<>();
            for (Slot slot : screen.m_6262_().f_38839_) {
                slots.add(new LegacyContainers.Slot(slot.f_40220_, slot.f_40221_, snapshot(slot.m_7993_())));
            }
            // A device screen already owns its legacy GUI; any other screen gets a new container
            // GUI built from its size, position and slots.
            Object gui = screen instanceof LegacyDeviceScreen device
                    ? device.originalGui()
                    : services.containers().create(screen.f_96543_, screen.f_96544_, screen.getGuiLeft(), screen.getGuiTop(),
                    screen.getXSize(), screen.getYSize(), slots);
            LegacyScreens.Session session = services.screens().open(gui, screen.f_96543_, screen.f_96544_);
            services.containers().position(gui, screen.getGuiLeft(), screen.getGuiTop());
            // A device screen gets slot contents only after its menu reports receivedContents, so
            // the GUI is not filled before the menu holds its contents.
            if (!(screen instanceof LegacyDeviceScreen device) || device.m_6262_().receivedContents()) {
                services.containers().update(gui, slots);
            }
            bindings.put(screen, new Bound(gui, session));
            origins.put(gui, screen);
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL legacy container initialization failed", failure);
        }
    }

    /**
     * Converts a modern stack to a legacy one, trying in order the content bridge's render
     * snapshot, its gameplay stack, then a reverse catalog lookup by item id. It returns null when
     * m_41619_ is true, and the catalog route also returns null when m_41782_ is true or the id is
     * unknown.
     */
    private LegacyClientData.Stack snapshot(ItemStack value) throws Exception {
        if (value.m_41619_()) return null;
        ModernContentBridge content = ModernContentBridge.active();
        if (content != null) {
            LegacyClientData.Stack old = content.renderSnapshot(value);
            if (old != null) return old;
        }
        if (content != null) {
            try {
                return content.gameplayStack(value);
            } catch (Exception ignored) {
                // Fall back to the catalog lookup below.
            }
        }
        if (value.m_41782_()) return null;
        // Built once on first use: each catalog stack is rendered to a modern stack and indexed by
        // its registry id. Entries that render with m_41619_ or m_41782_ true are skipped, and
        // putIfAbsent keeps the first catalog stack when several share an id.
        if (reverse == null) {
            reverse = new HashMap<>();
            for (LegacyClientData.Stack stack : services.items().catalog()) {
                ItemStack modern = ModernItemMapping.renderStack(stack);
                if (!modern.m_41619_() && !modern.m_41782_()) {
                    reverse.putIfAbsent(BuiltInRegistries.f_257033_.m_7981_(modern.m_41720_()).toString(), stack);
                }
            }
        }
        LegacyClientData.Stack old = reverse.get(BuiltInRegistries.f_257033_.m_7981_(value.m_41720_()).toString());
        if (old == null) return null;
        // Keeps the catalog key, name and tag and takes the count from the modern stack. Metadata
        // comes from m_41773_ only when m_41763_ holds, otherwise from the catalog entry.
        return new LegacyClientData.Stack(old.key(),
                value.m_41763_() ? value.m_41773_() : old.metadata(),
                value.m_41613_(), old.name(), old.tag());
    }

    /**
     * First render pass: records the legacy GUI's drawing at the current mouse position, stores
     * the commands for render, moves device slots to the GUI's positions and notes whether a
     * tooltip was drawn. Any throwable marks the binding failed, so neither pass runs again for
     * this screen.
     */
    private void capture(ScreenEvent.Render.Pre event) {
        Bound bound = bindings.get(event.getScreen());
        if (bound == null || bound.failure != null) return;
        // Cleared before drawing, so an exception mid-draw leaves no tooltip claim from an earlier
        // frame.
        bound.tooltipReady = false;
        bound.graphics = event.getGuiGraphics();
        try (LegacyGuiGraphics.Frame frame = LegacyGuiGraphics.begin(
                event.getScreen().f_96543_, event.getScreen().f_96544_, event.getMouseX(), event.getMouseY(), keys())) {
            services.items().inLegacy(() -> deviceAction(event.getScreen(), () -> {
                Screen current = event.getScreen();
                if (current instanceof AbstractContainerScreen<?> container) {
                    // The stack from m_142621_ is snapshotted and handed to the legacy side before
                    // it draws.
                    services.containers().carried(snapshot(container.m_6262_().m_142621_()));
                }
                bound.session.draw(event.getMouseX(), event.getMouseY(), event.getPartialTick());
                return null;
            }));
            bound.commands = frame.commands();
            followSlots(event.getScreen(), bound);
            bound.tooltipReady = frame.hasTooltip();
        } catch (Throwable failure) {
            bound.failure = failure;
            LogUtils.getLogger().error("MFCL original GUI drawing failed", failure);
        }
    }
    /**
     * Cancels a modern item tooltip only when the legacy GUI drew a tooltip in this same frame.
     * The frame is matched by the GuiGraphics captured in capture, and empty stacks are left
     * alone.
     */
    private void tooltip(RenderTooltipEvent.Pre event) {
        Bound bound = bindings.get(Minecraft.m_91087_().f_91080_);
        if (bound == null || bound.failure != null || !bound.tooltipReady
                || bound.graphics != event.getGraphics() || event.getItemStack().m_41619_()) return;
        // The original GUI drew a tooltip this frame, so the modern item tooltip is suppressed.
        event.setCanceled(true);
    }

    /**
     * Second pass: replays the recorded commands over the modern screen. The finally block clears
     * tooltipReady and graphics even on failure, so a later tooltip event cannot match a stale
     * frame.
     */
    private void render(ScreenEvent.Render.Post event) {
        Bound bound = bindings.get(event.getScreen());
        if (bound == null || bound.failure != null) return;
        try {
            renderer.draw(event.getGuiGraphics(), bound.commands);
        } catch (Throwable failure) {
            bound.failure = failure;
            LogUtils.getLogger().error("MFCL original GUI replay failed", failure);
        } finally {
            bound.tooltipReady = false;
            bound.graphics = null;
        }
    }

    /**
     * Works only in the END phase: it applies queued packets, then refreshes the current screen's
     * binding. A packet failure clears the rest of the queue so the same messages are not retried
     * every tick.
     */
    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && mc.f_91074_ != null && !pendingPackets.isEmpty()) try {
            ModernContentBridge content = ModernContentBridge.active();
            services.items().inLegacy(() -> {
                // Before any message is applied, the content bridge's item-use actor is set from
                // fields of the local player.
                if (content != null) content.itemUse().clientActor(services.worlds().bound(mc.f_91073_),
                        new LegacyTiles.Placer(mc.f_91074_.m_20148_(), mc.f_91074_.m_7755_().getString(),
                                mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                                mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_()), null);
                LegacyPackets.Message message;
                while ((message = pendingPackets.poll()) != null) LegacyPackets.receiveClient(services, message);
                return null;
            });
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL old client packet failed", failure);
            pendingPackets.clear();
        }
        Screen screen = Minecraft.m_91087_().f_91080_;
        // With f_91073_ null and nothing bound, leftover origins and the reverse lookup are
        // dropped and the tick ends here.
        if (Minecraft.m_91087_().f_91073_ == null && bindings.isEmpty()) {
            origins.clear();
            reverse = null;
            return;
        }
        Bound bound = bindings.get(screen);
        if (bound == null || bound.failure != null) return;
        // The slots built here carry positions and null items for the sameLayout comparison; if it
        // reports a different layout, the screen is rebound. A failure marks the binding failed.
        if (screen instanceof AbstractContainerScreen<?> container) try {
            followSlots(screen, bound);
            ArrayList<LegacyContainers.Slot> slots = new ArrayList<>();
            for (Slot slot : container.m_6262_().f_38839_) {
                slots.add(new LegacyContainers.Slot(slot.f_40220_, slot.f_40221_, null));
            }
            if (!services.containers().sameLayout(bound.gui, slots)) bind(container);
        } catch (Exception failure) {
            bound.failure = failure;
            LogUtils.getLogger().error("MFCL legacy container layout refresh failed", failure);
            return;
        }
        // Runs through dispatch, so screen requests or packets produced by the GUI's tick are
        // handled. It pushes fresh slot snapshots under the same receivedContents rule as bind,
        // and returns false because no event needs cancelling.
        dispatch(screen, 0, 0, b -> {
            if (screen instanceof AbstractContainerScreen<?> containerScreen
                    && (!(screen instanceof LegacyDeviceScreen device)
                    || device.m_6262_().receivedContents())) {
                ArrayList<LegacyContainers.Slot> slotList = new ArrayList<>();
                for (Slot slot : containerScreen.m_6262_().f_38839_) {
                    slotList.add(new LegacyContainers.Slot(slot.f_40220_, slot.f_40221_,
                            snapshot(slot.m_7993_())));
                }
                services.containers().update(b.gui, slotList);
            }
            b.session.tick();
            return false;
        });
    }

    /**
     * HostedScreen sends its presses through its own overrides, so this hook skips it to avoid
     * handling each press twice; the same holds for release, character and key.
     */
    private void mouse(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getScreen() instanceof HostedScreen) return;
        if (dispatch(event.getScreen(), (int) event.getMouseX(), (int) event.getMouseY(), bound ->
                services.containers().mouse(bound.gui, (int) event.getMouseX(), (int) event.getMouseY(), event.getButton())))
            event.setCanceled(true);
    }

    private void release(ScreenEvent.MouseButtonReleased.Pre event) {
        if (event.getScreen() instanceof HostedScreen) return;
        if (dispatch(event.getScreen(), (int) event.getMouseX(), (int) event.getMouseY(), bound ->
                services.containers().release(bound.gui, (int) event.getMouseX(), (int) event.getMouseY(), event.getButton())))
            event.setCanceled(true);
    }

    /**
     * HostedScreen has no scroll override, so scrolls there also come through this hook. The delta
     * is reduced to a sign: above zero gives 1, and zero or below gives -1.
     */
    private void scroll(ScreenEvent.MouseScrolled.Pre event) {
        if (dispatch(event.getScreen(), (int) event.getMouseX(), (int) event.getMouseY(), bound ->
                services.containers().scroll(bound.gui, (int) event.getMouseX(), (int) event.getMouseY(),
                        event.getScrollDelta() > 0 ? 1 : -1))) event.setCanceled(true);
    }

    /**
     * Character events carry no mouse position, so pointer supplies one for the frame.
     */
    private void character(ScreenEvent.CharacterTyped.Pre event) {
        if (event.getScreen() instanceof HostedScreen) return;
        int[] point = pointer(event.getScreen());
        if (dispatch(event.getScreen(), point[0], point[1], bound ->
                services.containers().key(bound.gui, event.getCodePoint(), 0))) event.setCanceled(true);
    }

    /**
     * Only keys that legacyKey maps to a nonzero code are dispatched; others reach the modern
     * screen untouched.
     */
    private void key(ScreenEvent.KeyPressed.Pre event) {
        if (event.getScreen() instanceof HostedScreen) return;
        int legacy = legacyKey(event.getKeyCode());
        int[] point = pointer(event.getScreen());
        if (legacy != 0 && dispatch(event.getScreen(), point[0], point[1], bound ->
                services.containers().key(bound.gui, '\0', legacy))) event.setCanceled(true);
    }

    /**
     * Maps a few GLFW keys to legacy codes; every other key yields 0, which key treats as
     * unmapped.
     */
    private static int legacyKey(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_ENTER -> 28;
            case GLFW.GLFW_KEY_BACKSPACE -> 14;
            case GLFW.GLFW_KEY_R -> 19;
            case GLFW.GLFW_KEY_U -> 22;
            case GLFW.GLFW_KEY_O -> 24;
            case GLFW.GLFW_KEY_ESCAPE -> 1;
            default -> 0;
        };
    }

    /**
     * Scales the raw cursor position into screen units using the window values from m_85443_ and
     * m_85444_. For example, a cursor x of 960 on a screen 480 wide, with m_85443_ at 1920, gives
     * 960 * 480 / 1920 = 240.
     */
    private static int[] pointer(Screen screen) {
        Minecraft mc = Minecraft.m_91087_();
        return new int[]{(int) (mc.f_91067_.m_91589_() * screen.f_96543_ / mc.m_91268_().m_85443_()),
                (int) (mc.f_91067_.m_91594_() * screen.f_96544_ / mc.m_91268_().m_85444_())};
    }

    /**
     * Shared input path: runs the action in the legacy context within a frame at x, y. It then
     * schedules transition through m_6937_ when the GUI requested a screen, and plays a click
     * sound when asked. It returns the action's answer; an unbound or failed screen gives false,
     * and a throwable marks the binding failed.
     */
    private boolean dispatch(Screen screen, int x, int y, Action action) {
        Bound bound = bindings.get(screen);
        if (bound == null || bound.failure != null) return false;
        try (LegacyGuiGraphics.Frame frame = LegacyGuiGraphics.begin(screen.f_96543_, screen.f_96544_, x, y, keys())) {
            boolean handled = (Boolean) services.items()
                    .inLegacy(() -> deviceAction(screen, () -> action.run(bound)));
            Object requested = frame.requestedScreen();
            if (frame.hasScreenRequest()) Minecraft.m_91087_().m_6937_(() -> transition(screen, requested));
            if (frame.hasClickSound()) Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1F));
            return handled;
        } catch (Throwable failure) {
            bound.failure = failure;
            LogUtils.getLogger().error("MFCL original GUI input failed", failure);
            return false;
        }
    }

    /**
     * Device and hosted screens run the action while a LegacyDeviceInput collects outgoing
     * packets, then send each one. Device screens tag them with their menu's f_38840_; plain
     * screens just run the action.
     */
    private <T> T deviceAction(Screen screen, Callable<T> action) throws Exception {
        boolean device = screen instanceof LegacyDeviceScreen;
        boolean hosted = screen instanceof HostedScreen;
        if (!device && !hosted) return action.call();
        try (LegacyDeviceInput input = new LegacyDeviceInput()) {
            T result = action.call();
            if (device) {
                for (LegacyPackets.Message packet : input.packets()) {
                    ScanSyncChannel.sendDevicePacket(((LegacyDeviceScreen) screen).m_6262_().f_38840_, packet);
                }
            } else {
                // Hosted screens have no menu window id, so their packets go over the legacy channel.
                for (LegacyPackets.Message packet : input.packets()) ScanSyncChannel.sendLegacyPacket(packet);
            }
            return result;
        }
    }

    /**
     * Forwards a press or release to the device session. It reports the event consumed only when
     * it lands inside the GUI box and not on any 16 by 16 slot square. With guiLeft 100 and a slot
     * at x 8, for example, x from 108 to 123 counts as the slot and returns false.
     */
    public boolean deviceMouse(LegacyDeviceScreen screen, int x, int y, int button, boolean release) {
        return dispatch(screen, x, y, bound -> {
            if (release) bound.session.mouseReleased(x, y, button); else bound.session.mousePressed(x, y, button);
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
     * Only device menus move their slots, to the positions the legacy GUI reports.
     */
    private void followSlots(Screen screen, Bound bound) throws Exception {
        if (screen instanceof LegacyDeviceScreen device) {
            device.m_6262_().moveSlots(services.containers().positions(bound.gui));
        }
    }

    /**
     * The wheel reaches the session only for a nonzero delta and a GUI that declares its own
     * mouse-input method. It is passed as plus or minus 120 before mouseInput runs.
     */
    public boolean deviceScroll(LegacyDeviceScreen screen, int x, int y, double delta) {
        if (delta == 0.0f || !readsMouseInput(screen.originalGui())) return false;
        return dispatch(screen, x, y, bound -> {
            LegacyGuiGraphics.wheel(delta > 0 ? 120 : -120);
            bound.session.mouseInput();
            return true;
        });
    }

    /**
     * The action returns false, so drags are never reported as consumed.
     */
    public void deviceDrag(LegacyDeviceScreen screen, int x, int y, int button) {
        dispatch(screen, x, y, bound -> {
            bound.session.mouseDragged(x, y, button);
            return false;
        });
    }

    /**
     * Walks from the GUI's class up to, but not including, GuiContainer, looking for a declared
     * no-argument method named func_146274_d. A class outside that hierarchy is searched up to
     * Object, and a missing GuiContainer class becomes an IllegalStateException.
     */
    private boolean readsMouseInput(Object gui) {
        try {
            Class<?> container = services.loader().loadClass("net.minecraft.client.gui.inventory.GuiContainer");
            for (Class<?> type = gui.getClass(); type != null && type != container; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals("func_146274_d") && method.getParameterCount() == 0) return true;
                }
            }
            return false;
        } catch (ClassNotFoundException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Counts are applied only when the player's open menu is a LegacyDeviceMenu whose f_38840_
     * equals window; otherwise they are dropped.
     */
    public static void receiveCounts(int window, int[] counts) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && player.f_36096_ instanceof LegacyDeviceMenu menu && menu.f_38840_ == window)
            menu.receiveCounts(counts);
    }

    /**
     * A null request closes the screen, and a GUI already hosted by a known screen reshows that
     * screen. Any other GUI is wrapped in a new HostedScreen that returns to parent.
     */
    private void transition(Screen parent, Object requested) {
        if (requested == null) {
            Minecraft.m_91087_().m_91152_(null);
            return;
        }
        Screen original = origins.get(requested);
        if (original != null) {
            Minecraft.m_91087_().m_91152_(original);
            return;
        }
        Minecraft.m_91087_().m_91152_(new HostedScreen(parent, requested));
    }

    /**
     * Modern screen that hosts a legacy GUI with no container. Its draw method calls only
     * m_280273_, because the recorded legacy commands are drawn by the two render events. Its
     * input overrides go through dispatch and claim every event they receive.
     */
    private final class HostedScreen extends Screen {
        private final Screen parent;
        private final Object old;

        HostedScreen(Screen parent, Object old) {
            super(Component.m_237119_());
            this.parent = parent;
            this.old = old;
        }

        /**
         * Rebinds on every init, closing any previous session first; unlike bind, a failure here
         * is rethrown instead of logged.
         */
        @Override protected void m_7856_() {
            try (LegacyGuiGraphics.Frame frame = LegacyGuiGraphics.begin(f_96543_, f_96544_, 0, 0,
                    ClientContainerBridge.keys())) {
                services.items().language(Minecraft.m_91087_().f_91066_.f_92075_);
                Bound previous = bindings.remove(this);
                if (previous != null) previous.session.close();
                bindings.put(this, new Bound(old, services.screens().open(old, f_96543_, f_96544_)));
                origins.put(old, this);
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot open original legacy screen", failure);
            }
        }

        @Override public void m_88315_(GuiGraphics graphics, int x, int y, float partialTick) {
            m_280273_(graphics);
        }

        /**
         * Calls func_73868_f on the legacy GUI by reflection; any failure, including a missing
         * method, is rethrown.
         */
        @Override public boolean m_7043_() {
            try {
                return (boolean) old.getClass().getMethod("func_73868_f").invoke(old);
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot read legacy GUI pause policy", failure);
            }
        }

        @Override public boolean m_6375_(double x, double y, int button) {
            return dispatch(this, (int) x, (int) y, bound -> {
                bound.session.mousePressed((int) x, (int) y, button);
                return true;
            });
        }

        @Override public boolean m_6348_(double x, double y, int button) {
            return dispatch(this, (int) x, (int) y, bound -> {
                bound.session.mouseReleased((int) x, (int) y, button);
                return true;
            });
        }

        /**
         * Passes legacyKey's result even when it is 0 for an unmapped key.
         */
        @Override public boolean m_7933_(int key, int scan, int modifiers) {
            int[] p = pointer(this);
            return dispatch(this, p[0], p[1], bound -> {
                bound.session.keyPressed('\0', legacyKey(key));
                return true;
            });
        }

        /**
         * A typed character goes to the container service first and reaches the session only if
         * the service did not handle it.
         */
        @Override public boolean m_5534_(char character, int modifiers) {
            int[] p = pointer(this);
            return dispatch(this, p[0], p[1], bound -> {
                if (!services.containers().key(bound.gui, character, 0))
                    bound.session.keyPressed(character, 0);
                return true;
            });
        }

        /**
         * Returns to the screen that was current when this one was created.
         */
        @Override public void m_7379_() {
            Minecraft.m_91087_().m_91152_(parent);
        }
    }

    /**
     * Removes the binding first so no later event can use it. It then clears the carried stack for
     * container screens and closes the session in the legacy context; failures are only logged.
     */
    private void close(ScreenEvent.Closing event) {
        Bound bound = bindings.remove(event.getScreen());
        if (bound == null) return;
        try {
            services.items().inLegacy(() -> {
                if (event.getScreen() instanceof AbstractContainerScreen) services.containers().carried(null);
                bound.session.close();
                return null;
            });
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL legacy GUI close failed", failure);
        }
    }

    /**
     * Builds the held-input set given to each frame: three modifier checks add fixed codes, and
     * pressed mouse buttons 0 to 2 are added as 1000 to 1002.
     */
    private static Set<Integer> keys() {
        HashSet<Integer> result = new HashSet<>();
        if (Screen.m_96637_()) result.add(29);
        if (Screen.m_96638_()) result.add(42);
        if (Screen.m_96639_()) result.add(56);
        for (int button = 0; button < 3; button++) {
            if (GLFW.glfwGetMouseButton(Minecraft.m_91087_().m_91268_().m_85439_(), button)
                    == GLFW.GLFW_PRESS) result.add(1000 + button);
        }
        return result;
    }

    /**
     * Returns the commands recorded for a bound screen; an unbound screen throws, and a stored
     * failure is rethrown as the cause.
     */
    public List<LegacyGuiGraphics.Command> commands(Screen screen) {
        Bound bound = bindings.get(screen);
        if (bound == null) throw new IllegalStateException("No old GUI binding");
        if (bound.failure != null) throw new IllegalStateException("Old GUI failed", bound.failure);
        return bound.commands;
    }

    /**
     * The screen must be bound; for an unbound screen the lookup gives null and this throws
     * NullPointerException.
     */
    public Object legacyScreen(Screen screen) {
        return bindings.get(screen).gui;
    }
}
