/*
 * Runs a client-side acceptance check, one step per tick, that a legacy research book reflects a
 * prerequisite completed on the integrated server. tick moves the phase field through a fixed
 * sequence: seed picks a parent/child research pair on the server thread and marks everything else
 * known, the book opens, verify checks the child stays locked, and complete finishes the parent
 * and forwards its single packet. verify then checks the change shows while the book is open,
 * after it is reopened, and alongside auto-unlocked entries. Finally the reset debug command runs
 * and reset checks client and server state, with server work handed back through the pending
 * future and each passed check recorded in the shared proof map.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;
import github.com.gengyoubo.mfcl.content.ScanSyncChannel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

import org.lwjgl.glfw.GLFW;

final class BookPrerequisiteHostAcceptance {
    private final ModernContentBridge content;
    /**
     * Supplied by the caller; tick adds one named entry each time a check passes, so a partial map
     * shows how far the run got.
     */
    private final Map<String, Object> proof;
    /**
     * Future of the latest task submitted to the integrated server; tick rethrows its failure on
     * the next tick.
     */
    private CompletableFuture<?> pending;
    /**
     * Chosen by seed and null until it has run; verify, complete and reset all read this pair on
     * later ticks.
     */
    private String parent;
    private String child;
    /**
     * Step index from 0 to 7; each branch of tick acts only for its own value and then advances
     * it.
     */
    private int phase;
    /**
     * Ticks counted since the current phase's wait condition first held; reset to 0 on every phase
     * change.
     */
    private int frames;

    BookPrerequisiteHostAcceptance(ModernContentBridge content, Map<String, Object> proof) {
        this.content = content;
        this.proof = proof;
    }

    /**
     * Returns true once, after phase 7 passes; any failed check throws out of tick, and any tick
     * whose phase condition is not yet met returns false.
     */
    boolean tick(Minecraft mc) throws Exception {
        // A failed server task surfaces on the very next tick, in any phase, instead of leaving a
        // phase waiting on it forever.
        if (pending != null && pending.isCompletedExceptionally()) pending.join();
        if (phase == 0) {
            pending = mc.m_91092_().m_18707_(() -> {
                try {
                    seed(mc);
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
            });
            phase = 1;
            frames = 0;
            return false;
        }
        if (phase == 1 && pending.isDone()) {
            // With frames at 0, the pre-increment returns false on 20 ticks after the task
            // finishes and acts on the 21st, leaving time for the synced messages to arrive.
            if (++frames <= 20) return false;
            // Rethrows any failure from seed before the book is opened.
            pending.join();
            // Called with the player and the main hand; phase 2 then waits for mc.f_91080_ to
            // become non-null, which verify hands to legacyScreen as the book.
            mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
            phase = 2;
            frames = 0;
            return false;
        }
        if (phase == 2 && mc.f_91080_ != null) {
            if (++frames <= 20) return false;
            // Before any completion, the parent must be absent and the child's gate closed.
            verify(mc, false);
            proof.put("unmetOriginalPrerequisiteRemainsLocked", child);
            pending = mc.m_91092_().m_18707_(() -> {
                try {
                    complete(mc);
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
            });
            phase = 3;
            frames = 0;
            return false;
        }
        if (phase == 3 && pending.isDone()) {
            if (++frames <= 20) return false;
            pending.join();
            // The same screen is still open, so the completion packet must reach it without the
            // book being reopened.
            verify(mc, true);
            proof.put("originalCompletionPacketUnlocksDependentWithoutReopening", parent + " -> " + child);
            // Sends an escape key press to the open screen; phase 4 waits for mc.f_91080_ to
            // become null before reopening.
            mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            phase = 4;
            frames = 0;
            return false;
        }
        if (phase == 4 && mc.f_91080_ == null) {
            // A shorter settle of 10 ticks after the screen has closed.
            if (++frames <= 10) return false;
            mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
            phase = 5;
            frames = 0;
            return false;
        }
        if (phase == 5 && mc.f_91080_ != null) {
            if (++frames <= 20) return false;
            // Repeats the unlocked check on a fresh screen, so the parent must have persisted
            // beyond the first screen.
            verify(mc, true);
            proof.put("completedPrerequisiteSurvivesBookReopen", true);
            autoUnlocked(mc);
            proof.put("autoUnlockedResearchSurvivesSavedReload", true);
            mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            phase = 6;
            frames = 0;
            return false;
        }
        if (phase == 6 && mc.f_91080_ == null) {
            if (++frames <= 10) return false;
            IntegratedServer server = mc.m_91092_();
            // Submitted with a supplier so the command's integer result becomes the value of
            // pending.
            pending = server.m_18691_(() -> {
                try {
                    return server.m_129892_().m_82094_().execute(
                            "debug thaumcraft resetresearch",
                            server.m_6846_().m_11314_().get(0).m_20203_().m_81325_(4));
                } catch (CommandSyntaxException failure) {
                    throw new IllegalStateException(failure);
                }
            });
            phase = 7;
            frames = 0;
            return false;
        }
        if (phase == 7 && pending.isDone()) {
            if (++frames <= 20) return false;
            // Only a result of exactly 1 is accepted; 0 or any other count fails the run.
            if (!Integer.valueOf(1).equals(pending.join())) {
                throw new IllegalStateException("resetresearch did not succeed");
            }
            reset(mc);
            proof.put("debugResetResearchRestoresInitialState", true);
            return true;
        }
        return false;
    }

    /**
     * Expects every auto-unlock key and nothing else in both the book's static map and the proxy's
     * list for this player name, compared as sorted sets so order and duplicates do not matter. It
     * then checks on the server thread that the stored research no longer holds the parent, and
     * join blocks the client tick until that check ends.
     */
    private void reset(Minecraft mc) throws Exception {
        content.services().items().inLegacy(() -> {
            var categories = (Map<?, ?>) loader().loadClass("thaumcraft.api.research.ResearchCategories")
                    .getField("researchCategories").get(null);
            var initial = new TreeSet<String>();
            for (var category : categories.values()) {
                var research = (Map<?, ?>) category.getClass().getField("research").get(category);
                for (var item : research.values()) {
                    if ((boolean) item.getClass().getMethod("isAutoUnlock").invoke(item)) {
                        initial.add((String) item.getClass().getField("key").get(item));
                    }
                }
            }
            var name = mc.f_91074_.m_7755_().getString();
            var book = new TreeSet<Object>((List<?>) ((Map<?, ?>) loader().loadClass(
                    "thaumcraft.client.gui.GuiResearchBrowser")
                    .getField("completedResearch").get(null)).get(name));
            var proxy = loader().loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
            var client = new TreeSet<Object>((List<?>) ((Map<?, ?>) proxy.getClass()
                    .getMethod("getCompletedResearch").invoke(proxy)).get(name));
            // For example, if either list still contains the parent, its set differs from the
            // auto-unlock set and the run fails.
            if (!book.equals(initial) || !client.equals(initial)) {
                throw new IllegalStateException("Reset left book " + book + ", client " + client
                        + ", expected " + initial);
            }
            return null;
        });
        var server = mc.m_91092_();
        server.m_18691_(() -> {
            var player = server.m_6846_().m_11314_().get(0);
            var saved = new ArrayList<String>();
            // The server's stored list is read by player name inside withApiPlayer, and only the
            // parent is tested because the child is never completed.
            content.withApiPlayer(player, actor -> {
                try {
                    saved.addAll((List<String>) loader().loadClass(
                            "thaumcraft.common.lib.research.ResearchManager")
                            .getMethod("getResearchForPlayer", String.class)
                            .invoke(null, player.m_7755_().getString()));
                    return null;
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
            });
            if (saved.contains(parent)) {
                throw new IllegalStateException("Server still knows " + parent + " after reset: " + saved);
            }
            return null;
        }).join();
    }

    private ClassLoader loader() {
        return content.services().loader();
    }

    /**
     * Returns whatever the legacy lookup yields for the key; seed treats a null result as an
     * unknown parent.
     */
    private Object research(String key) throws Exception {
        return loader().loadClass("thaumcraft.api.research.ResearchCategories")
                .getMethod("getResearch", String.class)
                .invoke(null, key);
    }

    /**
     * Builds the legacy placer from the player's identity and position getters, with both float
     * arguments fixed at 0.
     */
    private LegacyTiles.Placer source(ServerPlayer player) {
        return new LegacyTiles.Placer(player.m_20148_(), player.m_7755_().getString(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
    }

    /**
     * Must run before complete: it fixes parent and child and stores the legacy actor's data in
     * the player's persistent tag, which complete reads back.
     */
    private void seed(Minecraft mc) throws Exception {
        var services = content.services();
        var player = mc.m_91092_().m_6846_().m_11314_().get(0);
        var world = services.worlds().bound(player.m_284548_());
        services.items().inLegacy(() -> {
            // Scoped by try-with-resources, so the entered player state ends when the block exits,
            // on failure too.
            try (var ignored = services.playerState().enter(world)) {
                var categories = (Map<?, ?>) loader().loadClass("thaumcraft.api.research.ResearchCategories")
                        .getField("researchCategories").get(null);
                var completed = new ArrayList<String>();
                for (var category : categories.values()) {
                    var research = (Map<?, ?>) category.getClass().getField("research").get(category);
                    for (var item : research.values()) {
                        var key = (String) item.getClass().getField("key").get(item);
                        // Keys are collected before the filter below, so the list ends up holding
                        // every research key, including those after the pair is found.
                        completed.add(key);
                        String[] parents = (String[]) item.getClass().getField("parents").get(item);
                        // Once a child is chosen, later items are skipped; items with no parents,
                        // or that are auto-unlock or virtual, are never picked as child.
                        if (child != null || parents == null
                                || (boolean) item.getClass().getMethod("isAutoUnlock").invoke(item)
                                || (boolean) item.getClass().getMethod("isVirtual").invoke(item)) {
                            continue;
                        }
                        for (var candidate : parents) {
                            var prerequisite = research(candidate);
                            // A candidate parent is rejected if it is unknown, auto-unlock,
                            // virtual or has nonzero warp; the first accepted candidate of the
                            // first eligible item wins, in map iteration order.
                            if (prerequisite == null
                                    || (boolean) prerequisite.getClass().getMethod("isAutoUnlock")
                                            .invoke(prerequisite)
                                    || (boolean) prerequisite.getClass().getMethod("isVirtual")
                                            .invoke(prerequisite)
                                    || (int) loader().loadClass("thaumcraft.api.ThaumcraftApi")
                                            .getMethod("getWarp", Object.class)
                                            .invoke(null, candidate) != 0) {
                                continue;
                            }
                            parent = candidate;
                            child = key;
                            // This break ends only the candidate loop; the child test at the top
                            // stops all further selection.
                            break;
                        }
                    }
                }
                if (child == null) throw new IllegalStateException("No original prerequisite fixture");
                // Leaves the player knowing everything but the pair, so the chosen parent is the
                // only one of the child's parents still missing.
                completed.remove(parent);
                completed.remove(child);
                var proxy = loader().loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
                var knowledge = loader().loadClass("thaumcraft.common.CommonProxy")
                        .getField("playerKnowledge").get(proxy);
                ((Map<String, List<String>>) knowledge.getClass().getField("researchCompleted").get(knowledge))
                        .put(player.m_7755_().getString(), completed);
                var actor = content.itemUse().clientActor(world, source(player), null);
                // Snapshot of the legacy actor's data under the mfcl_legacy_entity key; complete
                // restores from it.
                player.getPersistentData().m_128382_("mfcl_legacy_entity", services.playerData().read(actor));
                return null;
            }
        });
        // Sync messages are sent after the legacy scope ends, one per message, over the modern
        // channel.
        content.itemUse().sync(world, source(player)).forEach(message -> ScanSyncChannel.sendToPlayer(player, message));
    }

    /**
     * Restores the legacy actor from the persistent tag, completes the parent through the
     * server-side research manager, sends the completion packet through the legacy handler, and
     * saves the actor back, all while packets for the player's id are captured.
     */
    private void complete(Minecraft mc) throws Exception {
        var services = content.services();
        var player = mc.m_91092_().m_6846_().m_11314_().get(0);
        var world = services.worlds().bound(player.m_284548_());
        services.items().inLegacy(() -> {
            try (var ignored = services.playerState().enter(world);
                 var packets = LegacyPackets.capture(player.m_20148_())) {
                var actor = content.itemUse().clientActor(world, source(player), null);
                // Without this restore the completion would apply to an actor lacking the seeded
                // knowledge.
                services.playerData().write(actor, player.getPersistentData().m_128463_("mfcl_legacy_entity"));
                var proxy = loader().loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
                var manager = proxy.getClass().getMethod("getResearchManager").invoke(proxy);
                manager.getClass().getMethod("completeResearch",
                        loader().loadClass("net.minecraft.entity.player.EntityPlayer"), String.class)
                        .invoke(manager, actor, parent);
                // The packet is sent explicitly; with capture active, it ends up in packets rather
                // than being delivered directly.
                var packet = loader().loadClass("thaumcraft.common.lib.network.playerdata.PacketResearchComplete")
                        .getConstructor(String.class).newInstance(parent);
                var wrapper = loader().loadClass("thaumcraft.common.lib.network.PacketHandler")
                        .getField("INSTANCE").get(null);
                wrapper.getClass().getMethod("sendTo",
                        loader().loadClass("cpw.mods.fml.common.network.simpleimpl.IMessage"),
                        loader().loadClass("net.minecraft.entity.player.EntityPlayerMP"))
                        .invoke(wrapper, packet, actor);
                // Writes the updated actor back, so the parent survives when the book is reopened
                // and the server is checked later.
                player.getPersistentData().m_128382_("mfcl_legacy_entity", services.playerData().read(actor));
                // Exactly one captured message is required; none, or a duplicate, fails the run.
                if (packets.messages().size() != 1) {
                    throw new IllegalStateException("Unexpected completion packets for " + parent
                            + ": " + packets.messages());
                }
                // The captured message reaches the client only by being forwarded over the modern
                // channel.
                packets.messages().forEach(message -> ScanSyncChannel.sendToPlayer(player, message));
                return null;
            }
        });
    }

    /**
     * Scans every category for auto-unlock keys missing from the open book's entry for this
     * player, gathering all of them before failing once.
     */
    private void autoUnlocked(Minecraft mc) throws Exception {
        content.services().items().inLegacy(() -> {
            var browser = ClientContainerBridge.active().legacyScreen(mc.f_91080_);
            var entries = (List<?>) ((Map<?, ?>) browser.getClass().getField("completedResearch").get(null))
                    .get(mc.f_91074_.m_7755_().getString());
            var categories = (Map<?, ?>) loader().loadClass("thaumcraft.api.research.ResearchCategories")
                    .getField("researchCategories").get(null);
            var missing = new ArrayList<String>();
            for (var category : categories.values()) {
                var research = (Map<?, ?>) category.getClass().getField("research").get(category);
                for (var item : research.values()) {
                    var key = (String) item.getClass().getField("key").get(item);
                    if ((boolean) item.getClass().getMethod("isAutoUnlock").invoke(item)
                            && !entries.contains(key)) {
                        missing.add(key);
                    }
                }
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Saved reload dropped auto-unlocked research " + missing);
            }
            return null;
        });
    }

    /**
     * Passing unlocked as false means the parent must be absent and the child's gate closed;
     * passing true means the reverse; in both cases the child itself must never be listed as
     * completed.
     */
    private void verify(Minecraft mc, boolean unlocked) throws Exception {
        content.services().items().inLegacy(() -> {
            var browser = ClientContainerBridge.active().legacyScreen(mc.f_91080_);
            // Guards against some other screen having taken the book's place.
            if (!browser.getClass().getName().equals("thaumcraft.client.gui.GuiResearchBrowser")) {
                throw new IllegalStateException("Book did not remain open");
            }
            // Read as a static field, hence get(null); the entry is looked up by the player's
            // name.
            var completed = (Map<?, ?>) browser.getClass().getField("completedResearch").get(null);
            var entries = (List<?>) completed.get(mc.f_91074_.m_7755_().getString());
            // A missing entry also fails, as does a parent whose presence does not match unlocked.
            if (entries == null || entries.contains(parent) != unlocked || entries.contains(child)) {
                throw new IllegalStateException("Book prerequisite completion is stale: "
                        + parent + " -> " + child);
            }
            // The private gate is called reflectively on the child's research item; e.g. before
            // completion it must return false and after it true.
            Method canUnlock = browser.getClass().getDeclaredMethod("canUnlockResearch",
                    loader().loadClass("thaumcraft.api.research.ResearchItem"));
            canUnlock.setAccessible(true);
            if ((boolean) canUnlock.invoke(browser, research(child)) != unlocked) {
                throw new IllegalStateException("Original prerequisite gate did not update");
            }
            return null;
        });
    }
}
