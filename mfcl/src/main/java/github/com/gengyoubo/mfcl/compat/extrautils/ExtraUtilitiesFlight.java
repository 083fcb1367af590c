/*
 * Drives the legacy angel ring's own event handler from modern player ticks and keeps host flight
 * grants in step with the legacy flying flag. install reads the legacy ring item and, only when it
 * is non-null, builds one instance and hooks tick, login and logout on the Forge event bus. Each
 * hook acts only while the active ModernContentBridge belongs to the same services, turns the
 * player into a legacy actor through withServerActor, and calls legacy code by reflection. All
 * three hooks share one grant key and one failure flag, so only the first failure is logged.
 */
package github.com.gengyoubo.mfcl.compat.extrautils;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.HostFlightGrants;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Preserves Extra Utilities' original angel-ring lifecycle. */
final class ExtraUtilitiesFlight {
    /**
     * Flight granted under this key is what owned, claim and revoke check in the hooks below.
     */
    private final HostFlightGrants grants = new HostFlightGrants("mfcl_xu_ring_flight");
    private final LegacyServices services;
    private final Object handler;
    private final Constructor<?> livingEvent;
    private final Method livingTick;
    /**
     * Shared by all three listeners; compareAndSet keeps logging to a single message even if hooks
     * fail on different threads.
     */
    private final AtomicBoolean reported = new AtomicBoolean();

    /**
     * Resolves the legacy ring handler, the LivingUpdateEvent constructor that takes a legacy
     * living entity, and the handler's entTick method once, so each tick only invokes them; a
     * missing class or method makes install throw.
     */
    private ExtraUtilitiesFlight(LegacyServices services) throws Exception {
        this.services = services;
        ClassLoader loader = services.loader();
        Class<?> handlerType = loader.loadClass(
            "com.rwtema.extrautils.item.ItemAngelRing$EventHandlerRing");
        this.handler = handlerType.getConstructor().newInstance();
        Class<?> event = loader.loadClass("net.minecraftforge.event.entity.living.LivingEvent$LivingUpdateEvent");
        this.livingEvent = event.getConstructor(loader.loadClass("net.minecraft.entity.EntityLivingBase"));
        this.livingTick = handlerType.getMethod("entTick", event);
    }

    static void install(LegacyServices services) throws Exception {
        Object ring = services.loader().loadClass("com.rwtema.extrautils.ExtraUtils")
            .getField("angelRing").get(null);
        // With no legacy ring item registered, no listeners are added at all.
        if (ring == null) return;
        ExtraUtilitiesFlight flight = new ExtraUtilitiesFlight(services);
        MinecraftForge.EVENT_BUS.addListener(flight::tick);
        MinecraftForge.EVENT_BUS.addListener(flight::login);
        MinecraftForge.EVENT_BUS.addListener(flight::logout);
    }

    private ModernContentBridge content() {
        ModernContentBridge active = ModernContentBridge.active();
        // Returning null when a bridge for other services is active keeps these listeners off
        // content they do not belong to.
        return active != null && active.services() == services ? active : null;
    }

    private boolean carriesRing(ModernContentBridge content, ServerPlayer player) {
        // Compares by identity against the modern item mapped to the legacy name; if no item is
        // mapped, the result is false rather than an error.
        Item ring = content.items().get("ExtraUtilities:angelRing");
        return ring != null && player.m_150109_().f_35974_.stream()
            .anyMatch(stack -> !stack.m_41619_() && stack.m_41720_() == ring);
    }

    private Object persisted(Object actor) throws Exception {
        Class<?> xu = services.loader().loadClass("com.rwtema.extrautils.helper.XUHelper");
        // Fetches the legacy mod's persistent NBT compound for the actor through XUHelper, where
        // the flying keys live.
        return xu.getMethod("getPersistantNBT",
            services.loader().loadClass("net.minecraft.entity.Entity")).invoke(null, actor);
    }

    private boolean active(Object data) throws Exception {
        // Unboxes the Boolean that func_150297_b returns for the XU|Flying key with the argument
        // 1.
        return (Boolean) services.loader()
            .loadClass("net.minecraft.nbt.NBTTagCompound")
            .getMethod("func_150297_b", String.class, int.class)
            .invoke(data, "XU|Flying", 1);
    }

    private void removePlayer(Object actor) throws Exception {
        ClassLoader loader = services.loader();
        loader.loadClass("com.rwtema.extrautils.item.ItemAngelRing")
            .getMethod("removePlayer",
                loader.loadClass("net.minecraft.entity.player.EntityPlayer"))
            .invoke(null, actor);
    }

    /**
     * Runs on the END phase for server players only, and skips players with neither a ring nor a
     * grant before any reflection. Otherwise entTick runs first, so the flag it sets or clears is
     * read afterwards. A set flag claims flight; a cleared flag with a grant runs the legacy
     * removePlayer and revokes. Example: a player drops the ring in mid-air, so carried is false
     * but owned is true, and the revoke branch can still fire.
     */
    private void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player)) return;
        ModernContentBridge content = content();
        if (content == null) return;
        boolean carried = carriesRing(content, player);
        if (!carried && !grants.owned(player)) return;
        try {
            content.withServerActor(player, actor -> {
                livingTick.invoke(handler, livingEvent.newInstance(actor));
                if (active(persisted(actor))) {
                    grants.claim(player);
                } else if (grants.owned(player)) {
                    removePlayer(actor);
                    grants.revoke(player);
                }
            });
        } catch (Exception e) { report(e); }
    }

    /**
     * Sends the new player one PacketAngelRingNotifier per entry of the legacy curFlyingPlayers
     * map, built from its name and int value. It then drops a grant left over from before if the
     * player no longer carries a ring.
     */
    private void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ModernContentBridge content = content();
        if (content == null) return;
        try {
            content.withServerActor(player, actor -> {
                ClassLoader loader = services.loader();
                Class<?> notifier = loader.loadClass("com.rwtema.extrautils.network.packets.PacketAngelRingNotifier");
                Constructor<?> packet = notifier.getConstructor(String.class, int.class);
                Method send = loader.loadClass("com.rwtema.extrautils.network.NetworkHandler")
                    .getMethod("sendPacketToPlayer",
                        loader.loadClass("com.rwtema.extrautils.network.XUPacketBase"),
                        loader.loadClass("net.minecraft.entity.player.EntityPlayer"));
                Map<?, ?> flyers = (Map<?, ?>) loader.loadClass("com.rwtema.extrautils.item.ItemAngelRing")
                    .getField("curFlyingPlayers").get(null);
                // The map is copied first so the sends iterate a snapshot even if the legacy map
                // changes meanwhile.
                for (Map.Entry<?, ?> entry : new HashMap<>(flyers).entrySet()) {
                    send.invoke(null, packet.newInstance((String) entry.getKey(),
                        ((Number) entry.getValue()).intValue()), actor);
                }
                if (grants.owned(player) && !carriesRing(content, player)) {
                    removePlayer(actor);
                    grants.revoke(player);
                }
            });
        } catch (Exception e) { report(e); }
    }

    /**
     * Clears legacy flight state for the leaving player in every case: removePlayer, then the
     * XU|Flying and XU|FlyingDim keys from the persistent NBT, then any grant, so a later login
     * starts without the flag.
     */
    private void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ModernContentBridge content = content();
        if (content == null) return;
        try {
            content.withServerActor(player, actor -> {
                removePlayer(actor);
                Object data = persisted(actor);
                Method remove = services.loader().loadClass("net.minecraft.nbt.NBTTagCompound")
                    .getMethod("func_82580_o", String.class);
                remove.invoke(data, "XU|Flying");
                remove.invoke(data, "XU|FlyingDim");
                if (grants.owned(player)) grants.revoke(player);
            });
        } catch (Exception e) { report(e); }
    }

    private void report(Exception e) {
        if (reported.compareAndSet(false, true)) {
            LogUtils.getLogger().error(
                "MFCL original angel ring lifecycle failed; later failures are not logged", e);
        }
    }
}
