/*
 * Builds one host KeyMapping for each binding that LegacyKeyBindings reports and registers these
 * mappings on the given mod bus. On every client tick it reads back each mapping's click count and
 * held state and passes them to the legacy side. Those readings become a state list for
 * LegacyKeyBindings.apply. While the game has focus, they also become a press and release event
 * sequence, which is posted through postKeyInput after prepareActor has handed the content bridge
 * a player actor. A reload listener runs each binding's description and category through
 * LegacyKeyBindings.translate and installs a wrapping Language. The static code tables convert
 * legacy key codes to host key or mouse inputs and back.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyKeyBindings;
import github.com.gengyoubo.mfcl.bridge.LegacyKeyboard;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

import org.slf4j.Logger;

/**
 * Mirrors the original key bindings as host key mappings and forwards their presses to the legacy handlers.
 */
public final class LegacyKeyMappings {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by every instance and filled in install. putIfAbsent keeps the first mapping seen for
     * a description, so find returns that one when two bindings share a description.
     */
    private static final Map<String, KeyMapping> BY_DESCRIPTION = new LinkedHashMap<>();
    private final LegacyServices services; private final LegacyKeyBindings bindings;
    private record Pair(LegacyKeyBindings.Binding legacy, KeyMapping host) {}
    /**
     * reported holds the string form of each failure already logged, so tick logs each distinct
     * failure only once.
     */
    private final List<Pair> pairs = new ArrayList<>(); private final Set<String> reported = new HashSet<>();
    /**
     * Pairs that were held at the end of the last focused tick. tick compares them with the
     * current held state to make press or release events when no clicks were counted.
     */
    private final Set<Pair> heldBefore = new HashSet<>();

    private boolean held(Pair pair) { return heldBefore.contains(pair); }

    private LegacyKeyMappings(LegacyServices services, LegacyKeyBindings bindings) {
        this.services = services; this.bindings = bindings;
    }

    /**
     * Creates a host key mapping for each original binding, using its default key code.
     */
    public static void install(LegacyServices services, IEventBus bus) {
        LegacyKeyMappings bridge;
        try {
            bridge = new LegacyKeyMappings(services, new LegacyKeyBindings(services));
            for (LegacyKeyBindings.Binding legacy : bridge.bindings.modBindings()) {
                InputConstants.Key key = hostKey(legacy.defaultCode());
                // Each host mapping starts on the key that hostKey derives from the legacy default
                // code, and it is limited to the in-game conflict context.
                KeyMapping host = new KeyMapping(legacy.description(), KeyConflictContext.IN_GAME, key.m_84868_(), key.m_84873_(), legacy.category());
                bridge.pairs.add(new Pair(legacy, host));
                BY_DESCRIPTION.putIfAbsent(legacy.description(), host);
            }
        } catch (Exception failure) {
            // Any failure while reading bindings or building mappings stops installation, and no
            // listeners are registered.
            throw new IllegalStateException("Cannot read original key bindings", failure);
        }
        // With no bindings nothing is registered, so neither tick nor the reload listener ever
        // runs.
        if (bridge.pairs.isEmpty()) return;
        bus.addListener((RegisterKeyMappingsEvent event) -> bridge.pairs.forEach(pair -> event.register(pair.host())));
        // Names are rebuilt on every client resource reload.
        bus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener((ResourceManagerReloadListener) manager -> bridge.names()));
        // tick is registered on the game event bus, while the two registration listeners above go
        // on the mod bus that was passed in.
        MinecraftForge.EVENT_BUS.addListener(bridge::tick);
    }

    public static KeyMapping find(String description) { return BY_DESCRIPTION.get(description); }

    private void tick(TickEvent.ClientTickEvent event) {
        // Only the START phase is handled, so each tick is processed once.
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        // Focus needs a player, a level, no open screen, and mc.m_91302_() returning true.
        boolean focus = mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null && mc.m_91302_();
        ArrayList<LegacyKeyBindings.State> states = new ArrayList<>(pairs.size()); ArrayList<LegacyKeyboard.Event> changes = new ArrayList<>(); HashSet<Pair> down = new HashSet<>();
        for (Pair pair : pairs) {
            // Keeps calling m_90859_ until it returns false, so presses counts every click queued
            // on the mapping since the last tick.
            int presses = 0; while (pair.host().m_90859_()) presses++;
            int code = legacyCode(pair.host().getKey());
            boolean held = pair.host().m_90857_(); if (held) down.add(pair);
            states.add(new LegacyKeyBindings.State(pair.legacy(), code, held, presses));
            // Legacy events carry 0 in place of a negative mouse code, although the state list
            // keeps the negative code.
            int key = code > 0 ? code : 0; boolean wasHeld = held(pair);
            // Each click becomes a press followed by a release, except that the release after the
            // last click is left out while the key is still held. For example, 2 presses with held
            // true give press, release, press; with held false they give press, release, press,
            // release.
            for (int press = 0; press < presses; press++) { changes.add(new LegacyKeyboard.Event(key, true)); if (press < presses - 1 || !held) changes.add(new LegacyKeyboard.Event(key, false)); }
            // With no clicks, a change in held state against heldBefore still yields a single
            // press or a single release.
            if (presses == 0 && held && !wasHeld) changes.add(new LegacyKeyboard.Event(key, true));
            if (presses == 0 && !held && wasHeld) changes.add(new LegacyKeyboard.Event(key, false));
        }
        try {
            // States are applied even without focus, but then heldBefore keeps its old contents
            // and no events are posted.
            bindings.apply(states, focus); if (!focus) return;
            heldBefore.clear(); heldBefore.addAll(down);
            if (changes.isEmpty()) return;
            prepareActor(mc);
            // The events are posted inside ClientContainerBridge.withScreenRequests, with a fresh
            // one-element flag array whose value is not read here.
            ClientContainerBridge.withScreenRequests(() -> { bindings.postKeyInput(changes); return null; }, new boolean[1]);
        } catch (Exception failure) {
            // Failures are deduplicated by the string form of their cause when there is one,
            // otherwise of the failure itself. A failure that repeats every tick is therefore
            // logged only the first time.
            if (reported.add(String.valueOf(failure.getCause() == null ? failure : failure.getCause()))) {
                LOGGER.error("MFCL original key input failed", failure);
            }
        }
    }

    /**
     * Called only when tick found focus, which needs a non-null player. Does nothing when no
     * ModernContentBridge is active; otherwise it passes a LegacyTiles.Placer built from values
     * read off the local player to content.itemUse().clientActor, inside
     * services.items().inLegacy.
     */
    private void prepareActor(Minecraft mc) throws Exception {
        ModernContentBridge content = ModernContentBridge.active();
        if (content == null) return; LocalPlayer player = mc.f_91074_;
        services.items().inLegacy(() -> content.itemUse().clientActor(ClientWorldBridge.world(services), new LegacyTiles.Placer(player.m_20148_(), player.m_7755_().getString(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_(), player.m_150110_().f_35937_, player.m_6144_()), null));
    }

    /**
     * Collects every binding's description and category once, in binding order. It asks for names
     * in the language code from the options, or en_us when options are not yet set.
     */
    private void names() {
        Minecraft mc = Minecraft.m_91087_();
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (Pair pair : pairs) { keys.add(pair.legacy().description()); keys.add(pair.legacy().category()); }
        try {
            Map<String, String> names = bindings.translate(mc.f_91066_ == null ? "en_us" : mc.f_91066_.f_92075_, keys);
            Language current = Language.m_128107_();
            // If the current Language is already an OriginalNames from an earlier reload, its host
            // is unwrapped first. Wrappers therefore never nest, and the old names are replaced
            // rather than stacked.
            Language.m_128114_(new OriginalNames(current instanceof OriginalNames wrapped ? wrapped.host : current, names));
        } catch (Exception failure) {
            // On failure the Language in place stays as it was.
            LOGGER.error("MFCL cannot translate original key binding names", failure);
        }
    }
    /**
     * Language wrapper in which the host answers for every key it has. The translated legacy names
     * are used only for keys the host lacks, and when neither has a key the host's fallback
     * handling decides the result.
     */
    private static final class OriginalNames extends Language {
        private final Language host; private final Map<String, String> names;
        OriginalNames(Language host, Map<String, String> names) { this.host = host; this.names = names; }
        @Override public String m_118919_(String key, String fallback) { if (host.m_6722_(key)) return host.m_118919_(key, fallback); String name = names.get(key); return name != null ? name : host.m_118919_(key, fallback); }
        @Override public boolean m_6722_(String key) { return host.m_6722_(key) || names.containsKey(key); }
        @Override public boolean m_6627_() { return host.m_6627_(); }
        @Override public FormattedCharSequence m_5536_(FormattedText text) { return host.m_5536_(text); }
    }

    // Pairs of original key code and GLFW key code.
    private static final int[] CODES = {1,256,2,49,3,50,4,51,5,52,6,53,7,54,8,55,9,56,10,57,11,48,12,45,13,61,14,259,15,258,16,81,17,87,18,69,19,82,20,84,21,89,22,85,23,73,24,79,25,80,26,91,27,93,28,257,29,341,30,65,31,83,32,68,33,70,34,71,35,72,36,74,37,75,38,76,39,59,40,39,41,96,42,340,43,92,44,90,45,88,46,67,47,86,48,66,49,78,50,77,51,44,52,46,53,47,54,344,55,332,56,342,57,32,58,280,59,290,60,291,61,292,62,293,63,294,64,295,65,296,66,297,67,298,68,299,69,282,70,281,71,327,72,328,73,329,74,333,75,324,76,325,77,326,78,334,79,321,80,322,81,323,82,320,83,330,87,300,88,301,100,302,101,303,102,304,141,336,156,335,157,345,181,331,183,283,184,346,197,284,199,268,200,265,201,266,203,263,205,262,207,269,208,264,209,267,210,260,211,261,219,343,220,347,221,348};
    /**
     * Filled once from CODES: TO_HOST maps legacy codes to GLFW codes and TO_LEGACY maps them
     * back. If a GLFW code appeared more than once, the last pair read would win in TO_LEGACY.
     */
    private static final Map<Integer, Integer> TO_HOST = new HashMap<>(); private static final Map<Integer, Integer> TO_LEGACY = new HashMap<>();
    static {
        for (int i = 0; i < CODES.length; i += 2) { TO_HOST.put(CODES[i], CODES[i + 1]); TO_LEGACY.put(CODES[i + 1], CODES[i]); }
    }
    // Negative original codes are mouse buttons offset by -100.
    static InputConstants.Key hostKey(int legacy) { return legacy < 0 ? InputConstants.Type.MOUSE.m_84895_(legacy + 100) : InputConstants.Type.KEYSYM.m_84895_(TO_HOST.getOrDefault(legacy, -1)); }
    /**
     * Inverse of hostKey: mouse button n becomes n - 100, so button 0 maps back to -100, which
     * hostKey turns into button 0 again. GLFW codes missing from the table and all scancodes
     * become 0, whereas hostKey maps an unknown legacy code to key code -1.
     */
    static int legacyCode(InputConstants.Key key) { return switch (key.m_84868_()) { case MOUSE -> key.m_84873_() - 100; case KEYSYM -> TO_LEGACY.getOrDefault(key.m_84873_(), 0); case SCANCODE -> 0; }; }
}
