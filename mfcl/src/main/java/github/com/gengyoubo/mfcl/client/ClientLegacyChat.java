/*
 * Shows chat messages queued by the legacy side in the modern chat component. On each end-phase
 * tick the pending messages are drained and, when a level and player exist, added as literal
 * components in arrival order. A message with a nonzero line id replaces the component last shown
 * for that id, and a deletion removes it. Matching against the chat history uses reference
 * equality on the stored Component objects. The id map is cleared whenever there is no level or
 * player.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.LegacyClientChat;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Shows old numbered chat messages as ordinary modern components. */
final class ClientLegacyChat {
    private final ClassLoader loader;
    /**
     * Maps each line id to the exact Component instance last added for it, so lookups into the
     * history compare with ==.
     */
    private final Map<Integer, Component> numbered = new HashMap<>();
    private Field history;

    private ClientLegacyChat(LegacyServices services) { this.loader = services.loader(); }

    static void install(LegacyServices services) {
        ClientLegacyChat bridge = new ClientLegacyChat(services);
        MinecraftForge.EVENT_BUS.addListener(bridge::tick);
    }

    private List<GuiMessage> history(ChatComponent chat) throws IllegalAccessException {
        // Looked up once and cached; later calls reuse the Field.
        if (history == null) history = ObfuscationReflectionHelper.findField(ChatComponent.class, "f_93760_");
        return (List<GuiMessage>) history.get(chat);
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Drained before the level check, so messages that arrive while no level or player exists
        // are dropped rather than kept.
        List<LegacyClientChat.Message> pending = LegacyClientChat.drain(loader);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) { numbered.clear(); return; }
        if (pending.isEmpty()) return;
        display(minecraft.f_91065_.m_93076_(), pending);
    }

    private void display(ChatComponent chat, List<LegacyClientChat.Message> pending) {
        try {
            for (LegacyClientChat.Message message : pending) {
                if (message.deletion()) {
                    Component old = numbered.remove(message.lineId());
                    // m_93769_ is called only when a matching history line was actually removed.
                    if (old != null && history(chat).removeIf(line -> line.f_240363_() == old)) {
                        chat.m_93769_();
                    }
                    continue;
                }
                // Message text is shown as a literal component, with no translation or formatting.
                Component text = Component.m_237113_(message.text());
                if (message.lineId() != 0) {
                    List<GuiMessage> messages = history(chat);
                    // Forget numbered lines that have already scrolled out of the chat history.
                    numbered.values().removeIf(stale ->
                            messages.stream().noneMatch(line -> line.f_240363_() == stale));
                    Component old = numbered.put(message.lineId(), text);
                    // The earlier component for the same id is removed from history, so only the
                    // newest line with that id stays visible.
                    if (old != null && messages.removeIf(line -> line.f_240363_() == old)) chat.m_93769_();
                }
                // Every message that is not a deletion is added, whether or not it has a line id.
                chat.m_93785_(text);
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot update original numbered chat messages", failure);
        }
    }
}
