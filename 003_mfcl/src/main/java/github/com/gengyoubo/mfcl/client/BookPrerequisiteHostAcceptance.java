/*
 * Drives a client-side acceptance run, one frame at a time, that checks the legacy research book
 * updates an original prerequisite gate while it is open. tick advances a phase counter through
 * these steps: seed the server-side knowledge with one prerequisite pair left incomplete, open the
 * book, complete the parent on the server and forward its completion packet, check the child
 * unlocks without reopening, check it survives a reopen, then check a debug reset restores the
 * initial state. Server work runs as futures on the integrated server while the client thread
 * polls them. parent and child are set by seed and read by every later check, and each passed step
 * records a named entry in the proof map.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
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

final class BookPrerequisiteHostAcceptance {
    private final ModernContentBridge content;
    /**
     * Passed checks are recorded here under fixed names.
     */
    private final Map<String, Object> proof;
    /**
     * Latest server task. tick rethrows its failure on the next frame in any phase, and phases 1,
     * 3 and 7 wait for it to finish.
     */
    private CompletableFuture<?> pending;
    /**
     * Research pair chosen by seed: child is a normal research, and parent is one of its listed
     * parents that is not auto-unlocked, not virtual and has zero warp. Both stay null until seed
     * finds a pair.
     */
    private String parent;
    private String child;
    /**
     * Step counter from 0 to 7. frames counts ticks spent in the current step once its wait
     * condition holds, and it is reset on each advance.
     */
    private int phase;
    private int frames;

    BookPrerequisiteHostAcceptance(ModernContentBridge content, Map<String, Object> proof) {
        this.content = content;
        this.proof = proof;
    }

    /**
     * Returns true only after the final reset check passes; any thrown exception aborts the run.
     * Each phase's condition is tested before ++frames, so frames rises only while the awaited
     * state holds. A step with "> 20" fires on the 21st such tick, and one with "> 10" on the
     * 11th.
     */
    boolean tick(Minecraft mc) throws Exception {
        // Surfaces a failed server task on the client thread as soon as it completes, even while a
        // later phase is waiting on something else.
        if (pending != null && pending.isCompletedExceptionally()) {
            pending.join();
        }
        if (phase == 0) {
            // Seeding runs on the server thread. Checked exceptions are wrapped so that the future
            // completes exceptionally.
            pending = mc.m_91092_().m_18707_(() -> {
                try {
                    seed(mc);
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
            });
            phase = 1;
            frames = 0;
        } else if (phase == 1 && pending.isDone() && ++frames > 20) {
            // join rethrows a seed failure before the book is opened.
            pending.join();
            // Uses the held item with the main hand, which is expected to open the book screen
            // that phase 2 waits for.
            mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
            phase = 2;
            frames = 0;
        } else if (phase == 2 && mc.f_91080_ != null && ++frames > 20) {
            // With the book open, parent must still be absent and the child gate must be closed.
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
        } else if (phase == 3 && pending.isDone() && ++frames > 20) {
            pending.join();
            verify(mc, true);
            proof.put("originalCompletionPacketUnlocksDependentWithoutReopening", parent + " -> " + child);
            // Key code 256 is GLFW Escape; phase 4 waits until the screen has closed.
            mc.f_91080_.m_7933_(256, 0, 0);
            phase = 4;
            frames = 0;
        } else if (phase == 4 && mc.f_91080_ == null && ++frames > 10) {
            // Reopening the book checks that the completion holds in a freshly opened screen, not
            // only the one that received the packet.
            mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
            phase = 5;
            frames = 0;
        } else if (phase == 5 && mc.f_91080_ != null && ++frames > 20) {
            verify(mc, true);
            proof.put("completedPrerequisiteSurvivesBookReopen", true);
            autoUnlocked(mc);
            proof.put("autoUnlockedResearchSurvivesSavedReload", true);
            mc.f_91080_.m_7933_(256, 0, 0);
            phase = 6;
            frames = 0;
        } else if (phase == 6 && mc.f_91080_ == null && ++frames > 10) {
            IntegratedServer server = mc.m_91092_();
            // Runs the reset command as the first player with permission level 4. The future
            // carries the command's int result.
            pending = server.m_18691_(() -> {
                try {
                    return server.m_129892_().m_82094_().execute(
                            "debug thaumcraft resetresearch", ((ServerPlayer)server.m_6846_().m_11314_().get(0)).m_20203_().m_81325_(4));
                } catch (CommandSyntaxException failure) {
                    throw new IllegalStateException(failure);
                }
            });
            phase = 7;
            frames = 0;
        } else if (phase == 7 && pending.isDone() && ++frames > 20) {
            // Any result other than 1 is treated as failure.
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
     * Post-reset check. The book's and the client proxy's completed lists are compared as sorted
     * sets, so order and duplicates don't matter, and each must equal exactly the auto-unlock
     * keys. The server's saved research must also no longer hold parent. For example, auto-unlock
     * keys {A, B} pass only against a list containing A and B and nothing else.
     */
    private void reset(Minecraft mc) throws Exception {
        content.services().items().inLegacy(() -> {
            Map<?, ?> categories = (Map<?, ?>)loader().loadClass(
                    "thaumcraft.api.research.ResearchCategories").getField("researchCategories").get(null);
            TreeSet<String> initial = new TreeSet<>();
            for (Object category : categories.values()) {
                for (Object item : ((Map<?, ?>)category.getClass().getField("research").get(category)).values()) {
                    if (Boolean.TRUE.equals(item.getClass().getMethod("isAutoUnlock").invoke(item))) {
                        initial.add((String)item.getClass().getField("key").get(item));
                    }
                }
            }
            String name = mc.f_91074_.m_7755_().getString();
            TreeSet<Object> book = new TreeSet<>((List<?>)((Map<?, ?>)loader().loadClass(
                    "thaumcraft.client.gui.GuiResearchBrowser").getField("completedResearch").get(null)).get(name));
            Object proxy = loader().loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
            TreeSet<Object> client = new TreeSet<>((List<?>)((Map<?, ?>)proxy.getClass().getMethod(
                    "getCompletedResearch").invoke(proxy)).get(name));
            if (!book.equals(initial) || !client.equals(initial)) {
                throw new IllegalStateException("Reset left book " + book + ", client " + client + ", expected " + initial);
            }
            return null;
        });
        // The server-side check runs on the server thread, and join blocks the client until it
        // finishes, rethrowing its failure.
        IntegratedServer server = mc.m_91092_();
        server.m_18691_(() -> {
            ServerPlayer player = (ServerPlayer)server.m_6846_().m_11314_().get(0);
            ArrayList<String> saved = new ArrayList<>();
            content.withApiPlayer(player, actor -> {
                try {
                    saved.addAll((List<?>)loader().loadClass(
                            "thaumcraft.common.lib.research.ResearchManager").getMethod(
                            "getResearchForPlayer", String.class).invoke(null, player.m_7755_().getString()));
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
                return null;
            });
            // Only parent is checked here, because child was never completed.
            if (saved.contains(parent)) {
                throw new IllegalStateException("Server still knows " + parent + " after reset: " + saved);
            }
            return null;
        }).join();
    }

    /**
     * Every Thaumcraft class in this file is reached reflectively through this loader.
     */
    private ClassLoader loader() {
        return content.services().loader();
    }

    private Object research(String key) throws Exception {
        return loader().loadClass("thaumcraft.api.research.ResearchCategories").getMethod(
                "getResearch", String.class).invoke(null, key);
    }

    /**
     * Describes the player as a legacy placer built from UUID, name and position, with both
     * trailing floats set to zero.
     */
    private LegacyTiles.Placer source(ServerPlayer player) {
        return new LegacyTiles.Placer(player.m_20148_(), player.m_7755_().getString(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
    }

    /**
     * Runs on the server thread. Builds a list of every research key, picks the first qualifying
     * child and one of its parents, then stores the list minus that pair as the player's completed
     * research, so everything except the pair is known. The player's legacy actor state is then
     * saved under mfcl_legacy_entity for complete to restore, and sync messages go to the client.
     */
    private void seed(Minecraft mc) throws Exception {
        LegacyServices services = content.services();
        ServerPlayer player = (ServerPlayer)mc.m_91092_().m_6846_().m_11314_().get(0);
        Object world = services.worlds().bound(player.m_284548_());
        services.items().inLegacy(() -> {
            try (var ignored = services.playerState().enter(world)) {
                Map<?, ?> categories = (Map<?, ?>)loader().loadClass(
                        "thaumcraft.api.research.ResearchCategories").getField("researchCategories").get(null);
                ArrayList<String> completed = new ArrayList<>();
                for (Object category : categories.values()) {
                    for (Object item : ((Map<?, ?>)category.getClass().getField("research").get(category)).values()) {
                        String key = (String)item.getClass().getField("key").get(item);
                        completed.add(key);
                        String[] parents = (String[])item.getClass().getField("parents").get(item);
                        // Once a pair is found, the loop only keeps collecting keys. Items with no
                        // parents, auto-unlocked items and virtual items are never picked as
                        // child.
                        if (child != null || parents == null
                                || Boolean.TRUE.equals(item.getClass().getMethod("isAutoUnlock").invoke(item))
                                || Boolean.TRUE.equals(item.getClass().getMethod("isVirtual").invoke(item))) {
                            continue;
                        }
                        for (String candidate : parents) {
                            Object prerequisite = research(candidate);
                            // The first entry in the parents array that exists, is neither
                            // auto-unlocked nor virtual and carries zero warp wins.
                            if (prerequisite != null
                                    && !Boolean.TRUE.equals(prerequisite.getClass().getMethod("isAutoUnlock").invoke(prerequisite))
                                    && !Boolean.TRUE.equals(prerequisite.getClass().getMethod("isVirtual").invoke(prerequisite))
                                    && (Integer)loader().loadClass("thaumcraft.api.ThaumcraftApi").getMethod(
                                    "getWarp", Object.class).invoke(null, candidate) == 0) {
                                parent = candidate;
                                child = key;
                                break;
                            }
                        }
                    }
                }
                // If no category holds a qualifying pair, the fixture cannot run.
                if (child == null) {
                    throw new IllegalStateException("No original prerequisite fixture");
                }
                completed.remove(parent);
                completed.remove(child);
                Object proxy = loader().loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
                Object knowledge = loader().loadClass("thaumcraft.common.CommonProxy")
                        .getField("playerKnowledge").get(proxy);
                ((Map<String, List<String>>)knowledge.getClass().getField("researchCompleted").get(knowledge))
                        .put(player.m_7755_().getString(), completed);
                Object actor = content.itemUse().clientActor(world, source(player), null);
                player.getPersistentData().m_128382_("mfcl_legacy_entity", services.playerData().read(actor));
            }
            return null;
        });
        // Sync is built after the legacy block returns, so the knowledge map has already been
        // replaced.
        content.itemUse().sync(world, source(player)).forEach(message ->
                ScanSyncChannel.sendToPlayer(player, message));
    }

    /**
     * Runs on the server thread. Restores the actor from the data seed saved, completes parent
     * through the legacy research manager, sends a PacketResearchComplete for it, and saves the
     * actor state again. Packets for the player's UUID are captured during the scope; exactly one
     * must be captured, and it is then forwarded to the client over the scan sync channel.
     */
    private void complete(Minecraft mc) throws Exception {
        LegacyServices services = content.services();
        ServerPlayer player = (ServerPlayer)mc.m_91092_().m_6846_().m_11314_().get(0);
        Object world = services.worlds().bound(player.m_284548_());
        services.items().inLegacy(() -> {
            try (var ignored = services.playerState().enter(world);
                    LegacyPackets.Scope packets = LegacyPackets.capture(player.m_20148_())) {
                Object actor = content.itemUse().clientActor(world, source(player), null);
                services.playerData().write(actor, player.getPersistentData().m_128463_("mfcl_legacy_entity"));
                Object proxy = loader().loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
                Object manager = proxy.getClass().getMethod("getResearchManager").invoke(proxy);
                manager.getClass().getMethod("completeResearch", loader().loadClass(
                        "net.minecraft.entity.player.EntityPlayer"), String.class).invoke(manager, actor, parent);
                Object packet = loader().loadClass(
                        "thaumcraft.common.lib.network.playerdata.PacketResearchComplete")
                        .getConstructor(String.class).newInstance(parent);
                Object wrapper = loader().loadClass("thaumcraft.common.lib.network.PacketHandler")
                        .getField("INSTANCE").get(null);
                wrapper.getClass().getMethod("sendTo", loader().loadClass(
                        "cpw.mods.fml.common.network.simpleimpl.IMessage"),
                        loader().loadClass("net.minecraft.entity.player.EntityPlayerMP"))
                        .invoke(wrapper, packet, actor);
                player.getPersistentData().m_128382_("mfcl_legacy_entity", services.playerData().read(actor));
                // Any other count, zero or more than one, fails before anything is forwarded.
                if (packets.messages().size() != 1) {
                    throw new IllegalStateException("Unexpected completion packets for " + parent + ": " + packets.messages());
                }
                packets.messages().forEach(message -> ScanSyncChannel.sendToPlayer(player, message));
                return null;
            }
        });
    }

    /**
     * Runs after the reopen. Every auto-unlock key in all categories must appear in the book's
     * completed list for the player, and all missing keys are gathered so that the error names
     * each one.
     */
    private void autoUnlocked(Minecraft mc) throws Exception {
        content.services().items().inLegacy(() -> {
            Object browser = ClientContainerBridge.active().legacyScreen(mc.f_91080_);
            List<?> entries = (List<?>)((Map<?, ?>)browser.getClass().getField(
                    "completedResearch").get(null)).get(mc.f_91074_.m_7755_().getString());
            Map<?, ?> categories = (Map<?, ?>)loader().loadClass(
                    "thaumcraft.api.research.ResearchCategories").getField("researchCategories").get(null);
            ArrayList<String> missing = new ArrayList<>();
            for (Object category : categories.values()) {
                for (Object item : ((Map<?, ?>)category.getClass().getField("research").get(category)).values()) {
                    String key = (String)item.getClass().getField("key").get(item);
                    if (Boolean.TRUE.equals(item.getClass().getMethod("isAutoUnlock").invoke(item))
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
     * Reads the legacy counterpart of the open screen, which must be the research browser. With
     * unlocked false, parent must be absent and canUnlockResearch on child must return false; with
     * unlocked true, parent must be present and the method must return true. Child must never be
     * in the completed list in either case.
     */
    private void verify(Minecraft mc, boolean unlocked) throws Exception {
        content.services().items().inLegacy(() -> {
            Object browser = ClientContainerBridge.active().legacyScreen(mc.f_91080_);
            if (!browser.getClass().getName().equals("thaumcraft.client.gui.GuiResearchBrowser")) {
                throw new IllegalStateException("Book did not remain open");
            }
            Map<?, ?> completed = (Map<?, ?>)browser.getClass().getField("completedResearch").get(null);
            List<?> entries = (List<?>)completed.get(mc.f_91074_.m_7755_().getString());
            if (entries == null || entries.contains(parent) != unlocked || entries.contains(child)) {
                throw new IllegalStateException("Book prerequisite completion is stale: " + parent + " -> " + child);
            }
            Method canUnlock = browser.getClass().getDeclaredMethod(
                    "canUnlockResearch", loader().loadClass("thaumcraft.api.research.ResearchItem"));
            // canUnlockResearch is looked up as a declared method and made accessible before it is
            // invoked.
            canUnlock.setAccessible(true);
            if (((Boolean)canUnlock.invoke(browser, research(child))).booleanValue() != unlocked) {
                throw new IllegalStateException("Original prerequisite gate did not update");
            }
            return null;
        });
    }
}
