/*
 * Connects host players to legacy content in three ways. An armour source asks prioritised Sources
 * for each of eight slots, and a body host reads and writes abilities, motion, step height and
 * effects. Forge listeners run tick, hurt, fall, break-speed and tooltip events through a legacy
 * actor session, but only while a handle from forward holds that Kind open. The shared state is
 * the copy-on-write sources list, the ticking bitmask and per-side Supplied arrays:
 * ArmorSource.worn records them, and changed and tickMask read them. Legacy entity bytes are saved
 * to the player's persistent data under "mfcl_legacy_entity" on logout, on dimension change and
 * every 1200 server ticks, and a server-side session restores them when it starts.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.api.LegacyEquipment;
import github.com.gengyoubo.mfcl.api.LegacyEvents;
import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.LegacyPlayerArmor;
import github.com.gengyoubo.mfcl.bridge.LegacyPlayerBody;
import github.com.gengyoubo.mfcl.bridge.LegacyPlayerEvents;
import github.com.gengyoubo.mfcl.bridge.LegacyPlayerState;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.client.LocalPlayerAccess;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Hosts player armour, body state, persistence and event forwarding for legacy content. */
public final class HostPlayers implements
        LegacyEquipment, LegacyEvents {
    /** Host armour slots, indexed by legacy armour index. */
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.FEET,
            EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
    /**
     * Index i of the eight-slot arrays in ArmorSource and tickMask is SLOTS[i], and it is also bit
     * i of the ticking mask.
     */
    private static final LegacyEquipment.Slot[] SLOTS
            = LegacyEquipment.Slot.values();
    /**
     * Subtracted from the host step height when it is read into legacy state and added back when
     * written, so a host value of 0.6 appears to legacy code as 0.5.
     */
    private static final float STEP_OFFSET = 0.1F;
    /**
     * serverTick persists every online player when the server tick count is a multiple of this
     * value, for example at ticks 1200 and 2400.
     */
    private static final int PERSIST_INTERVAL = 1200;
    private final ModernContentBridge content;
    private final LegacyServices services;
    /**
     * Built from the same services in the constructor, and it receives every forwarded update,
     * hurt, fall, break-speed and tooltip call.
     */
    private final LegacyPlayerEvents events;

    /**
     * order comes from the shared counter, so it is unique for each registration and breaks ties
     * between equal priorities in favour of the earlier one. Because it is unique, record equality
     * lets a close handle remove exactly its own entry.
     */
    private record Registration(int priority, long order, Source source) {
    }

    /**
     * Remembers which Source gave a slot its host stack, so that write-back goes to that same
     * source and tickMask can leave out vanilla-supplied slots.
     */
    private record Supplied(Source source, ItemStack host) {
    }

    /** Host diagnostic sink that must not affect Player processing. */
    public interface Diagnostics {
        /**
         * Reached only through note, which swallows any RuntimeException thrown here, so a faulty
         * sink cannot interrupt event handling.
         */
        void note(String code, String operation, Throwable failure);
    }

    private interface ActorWork<T> {
        /**
         * Runs inside session with the bound legacy world and the actor. Whatever it throws leaves
         * session unchanged, and the writeBack and packet sending that follow it are then skipped.
         */
        T run(Object world, Object actor) throws Exception;
    }

    private static final class Reentered extends Exception {
        Reentered() {
            // Turning off suppression and the stack trace keeps this signal cheap. report drops it
            // without logging.
            super(null, null, false, false);
        }
    }

    /** Vanilla armour reader, registered at priority 0. */
    private final Source vanilla = new VanillaArmor();
    /**
     * Replaced as a whole, under the lock on this, by register and by close handles, and it is
     * never changed in place. Readers take one snapshot and need no lock. It is sorted by priority
     * from high to low, then by registration order.
     */
    private volatile List<Registration> sources;
    private final AtomicLong order = new AtomicLong();
    /**
     * Bit i allows non-vanilla stacks in slot i to tick. The starting value 0xff enables all eight
     * slots. Writes happen under the lock, and reads go straight to the volatile field.
     */
    private volatile int ticking = 0xff;
    /**
     * The constructor fills this with one counter for each Kind, so a lookup with a non-null Kind
     * always finds a counter.
     */
    private final Map<Kind, AtomicInteger> forwarded
            = new EnumMap<>(Kind.class);
    /**
     * Keyed by player UUID, holding the Supplied array from the latest server-side worn call.
     * loggedOut removes the entry.
     */
    private final Map<UUID, Supplied[]> serverSupplied
            = new ConcurrentHashMap<>();
    private final Map<UUID, Supplied[]> clientSupplied
            = new ConcurrentHashMap<>();
    /**
     * Holds the key code plus failure text, so each distinct pair is logged once, while the
     * diagnostics sink still gets every occurrence.
     */
    private final Set<String> failures = ConcurrentHashMap.newKeySet();
    /**
     * Makes sure scopeBaubles registers its storage hook at most once, even when register is
     * called many times.
     */
    private final AtomicBoolean baublesScoped = new AtomicBoolean();
    private volatile Diagnostics diagnostics = (code, operation, failure) -> {
    };

    /**
     * Vanilla is registered first with order 0. The armour source and body host are then
     * installed, followed by the persistence lookup and the bus listeners.
     */
    HostPlayers(ModernContentBridge content) throws Exception {
        this.content = content;
        services = content.services();
        events = new LegacyPlayerEvents(services);
        for (Kind kind : Kind.values()) {
            forwarded.put(kind, new AtomicInteger());
        }
        sources = List.of(new Registration(0, order.getAndIncrement(), vanilla));
        LegacyPlayerArmor.source(new ArmorSource());
        LegacyPlayerBody.host(new Body());
        // Looks up the online server player for the id and returns the bytes saved under
        // "mfcl_legacy_entity", or null when that player is not online.
        services.playerData().persistence(id -> {
            ServerPlayer player = serverPlayer(id);
            return player == null ? null : player.getPersistentData().m_128463_(
                    "mfcl_legacy_entity");
        });
        IEventBus bus = MinecraftForge.EVENT_BUS;
        bus.addListener(this::livingTick);
        bus.addListener(this::hurt);
        bus.addListener(this::fall);
        bus.addListener(this::breakSpeed);
        bus.addListener(this::tooltip);
        bus.addListener(this::loggedOut);
        bus.addListener(this::changedDimension);
        bus.addListener(this::serverTick);
        // The three effect events are given explicit parameter types so that each lambda
        // subscribes to one event subclass while sharing a single handler.
        bus.addListener((MobEffectEvent.Added event) -> effectsChanged(event));
        bus.addListener((MobEffectEvent.Remove event) -> effectsChanged(event));
        bus.addListener((MobEffectEvent.Expired event) -> effectsChanged(event));
    }

    public void diagnostics(Diagnostics value) {
        // Replaces the sink used by note and report; null is rejected.
        diagnostics = Objects.requireNonNull(value);
    }

    /**
     * Runs the action against a session actor and discards the result. When called from inside
     * legacy code it throws Reentered, because session refuses to nest.
     */
    public void callback(Player player, ModernContentBridge.ActorAction action)
            throws Exception {
        session(player, (world, actor) -> {
            action.run(actor);
            return null;
        });
    }

    public boolean baubles() {
        // LegacyPlayerArmor decides from the service class loader whether baubles are present.
        return LegacyPlayerArmor.baubles(services.loader());
    }

    /**
     * Gives the source the next order number, then publishes a sorted copy of the list. It also
     * sets up baubles storage and drops cached armour so the next read sees the new source.
     */
    @Override
    public AutoCloseable register(int priority, Source source) {
        Objects.requireNonNull(source);
        Registration registration = new Registration(priority,
                order.getAndIncrement(), source);
        synchronized (this) {
            ArrayList<Registration> next = new ArrayList<>(sources);
            next.add(registration);
            // Example: vanilla (0, order 0), A (5, order 1), B (5, order 2) and C (-1, order 3)
            // end up queried as A, B, vanilla, C.
            next.sort(Comparator.comparingInt(Registration::priority).reversed()
                    .thenComparingLong(Registration::order));
            sources = List.copyOf(next);
        }
        scopeBaubles();
        LegacyPlayerArmor.invalidate();
        // Closing again after the entry is gone removes nothing, but it still invalidates the
        // armour cache.
        return () -> {
            synchronized (this) {
                ArrayList<Registration> next = new ArrayList<>(sources);
                next.remove(registration);
                sources = List.copyOf(next);
            }
            LegacyPlayerArmor.invalidate();
        };
    }

    @Override
    public void invalidate(Object hostPlayer) {
        // The player is only checked for null. The cache invalidation that follows is not limited
        // to this player.
        Objects.requireNonNull(hostPlayer);
        LegacyPlayerArmor.invalidate();
    }

    @Override
    public void setTicking(LegacyEquipment.Slot slot, boolean value) {
        synchronized (this) {
            // Sets or clears the bit at the slot's ordinal. For example, disabling ordinal 5 turns
            // 0xff into 0xff & ~0x20 = 0xdf.
            ticking = value ? ticking | (1 << slot.ordinal())
                    : ticking & ~(1 << slot.ordinal());
        }
    }

    @Override
    public boolean ticking(LegacyEquipment.Slot slot) {
        // Reads the volatile mask without the lock, so it sees the latest published value.
        return (ticking & (1 << slot.ordinal())) != 0;
    }

    /**
     * Reports the host armour in slot ARMOR[legacyIndex]. It returns null for bauble slots and for
     * stacks where m_41619_ is true, so lower-priority sources are asked next.
     */
    private static final class VanillaArmor implements Source {
        @Override
        public Object worn(Object host, LegacyEquipment.Slot slot, boolean client) {
            if (slot.bauble()) {
                return null;
            }
            ItemStack stack = ((Player) host).m_6844_(ARMOR[slot.legacyIndex()]);
            return stack.m_41619_() ? null : stack;
        }

        /**
         * Writes the updated stack back into the same host equipment slot it was read from.
         */
        @Override
        public void changed(Object host, LegacyEquipment.Slot slot, Object value) {
            ((Player) host).m_8061_(ARMOR[slot.legacyIndex()], (ItemStack) value);
        }
    }

    /**
     * Builds the legacy view of a player's eight slots, asking each registered source in priority
     * order.
     */
    private final class ArmorSource implements LegacyPlayerArmor.Source {
        @Override
        public List<LegacyPlayerArmor.Worn> worn(UUID id, boolean client) {
            Player player = HostPlayers.player(id, client);
            if (player == null) {
                // Returns null when no player matches the id on the requested side.
                return null;
            }
            Supplied[] supplied = new Supplied[8];
            ArrayList<LegacyPlayerArmor.Worn> result = new ArrayList<>(8);
            List<Registration> registered = sources;
            for (int slot = 0; slot < 8; slot++) {
                LegacyPlayerArmor.Worn worn = null;
                // The first source that returns an ItemStack claims the slot. A null makes the
                // loop try the next source, and a thrown RuntimeException or a value of another
                // type is noted before it moves on.
                for (Registration registration : registered) {
                    Object value;
                    try {
                        value = registration.source().worn(player, SLOTS[slot], client);
                    } catch (RuntimeException failure) {
                        note("EQUIPMENT_SOURCE", SLOTS[slot].name(), failure);
                        continue;
                    }
                    if (value == null) {
                        continue;
                    }
                    if (value instanceof ItemStack stack) {
                        supplied[slot] = new Supplied(registration.source(), stack);
                        // A claimed stack where m_41619_ is true still wins the slot, but its Worn
                        // carries no legacy stack. legacy may also return null when conversion
                        // fails.
                        worn = new LegacyPlayerArmor.Worn(
                                stack.m_41619_() ? null : legacy(stack));
                        break;
                    }
                    note("EQUIPMENT_SOURCE", SLOTS[slot].name(),
                            new IllegalArgumentException("Not a host ItemStack: "
                                    + value.getClass().getName()));
                }
                // Slots 0 to 3 always get a Worn entry. When no source supplies slots 4 to 7, they
                // stay null in the list.
                if (worn == null && slot < 4) {
                    worn = new LegacyPlayerArmor.Worn(null);
                }
                result.add(worn);
            }
            (client ? clientSupplied : serverSupplied).put(player.m_20148_(), supplied);
            // The recorded array replaces the previous one for this side, so write-back and tick
            // masks use the stacks from the most recent read.
            return Collections.unmodifiableList(result);
        }

        /**
         * Works only on the server. It needs an online player and a stack recorded by an earlier
         * worn call for this slot; otherwise it returns and nothing is written back.
         */
        @Override
        public void changed(UUID id, int slot, LegacyClientData.Stack after) {
            ServerPlayer player = serverPlayer(id);
            Supplied[] supplied = serverSupplied.get(id);
            if (player == null || supplied == null || supplied[slot] == null) {
                return;
            }
            ItemStack updated;
            try {
                // Applies the legacy stack to the recorded host stack. If this mapping fails, the
                // failure is noted and neither the record nor the source changes.
                updated = content.applyTo(supplied[slot].host(), after);
            } catch (RuntimeException unmapped) {
                note("EQUIPMENT_WRITE_BACK", SLOTS[slot].name(), unmapped);
                return;
            }
            // The record is updated before the source is called, so later write-backs build on the
            // updated stack even if the source throws.
            supplied[slot] = new Supplied(supplied[slot].source(), updated);
            try {
                supplied[slot].source().changed(player, SLOTS[slot], updated);
            } catch (RuntimeException failure) {
                note("EQUIPMENT_WRITE_BACK", SLOTS[slot].name(), failure);
            }
        }
    }

    /**
     * Uses the render snapshot when one exists and otherwise the gameplay conversion. Any
     * exception gives null, which means the slot is worn with no legacy stack.
     */
    private LegacyClientData.Stack legacy(ItemStack stack) {
        try {
            LegacyClientData.Stack old = content.renderSnapshot(stack);
            return old != null ? old : content.gameplayStack(stack);
        } catch (Exception unmapped) {
            return null;
        }
    }

    /**
     * Runs only when baubles are present, and only on the first call that sees them, because the
     * flag stays set even if the reflective lookup fails, so there is no retry.
     */
    private void scopeBaubles() {
        if (baubles()
                && baublesScoped.compareAndSet(false, true)) {
            try {
                // Opens the playerBaubles field through reflection and wraps it in a ServerScoped
                // handle, with a null supplier and HashMap::new.
                Field field = services.loader().loadClass(
                        "baubles.common.lib.PlayerHandler").getDeclaredField(
                        "playerBaubles");
                field.setAccessible(true);
                LegacyPlayerState.ServerScoped scoped = new LegacyPlayerState
                        .ServerScoped(() -> null, field, HashMap::new);
                // The hook id is "mfcl:baubles-storage", and its enter hands the world straight to
                // the scoped handle.
                services.playerState().register(new LegacyPlayerState.Hooks() {
                    @Override
                    public String id() {
                        return "mfcl:baubles-storage";
                    }

                    @Override
                    public AutoCloseable enter(Object world) throws Exception {
                        return scoped.enter(world);
                    }
                });
            } catch (ReflectiveOperationException failure) {
                note("EQUIPMENT_BAUBLES", "scope", failure);
            }
        }
    }

    /**
     * Each call raises the Kind's counter, and its handle lowers it once. The compare-and-set
     * stops a repeated close from lowering it twice, so two open handles need two closes before
     * forwarding stops.
     */
    @Override
    public AutoCloseable forward(Kind kind) {
        AtomicInteger count = forwarded.get(Objects.requireNonNull(kind));
        count.incrementAndGet();
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (closed.compareAndSet(false, true)) {
                count.decrementAndGet();
            }
        };
    }

    @Override
    public boolean forwarding(Kind kind) {
        // True while at least one forward handle for the Kind is still open.
        return forwarded.get(kind).get() > 0;
    }

    /**
     * Handles players this side owns. That means server players on the server and the local player
     * on the client.
     */
    private void livingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Player player && owned(player)) {
            boolean update = forwarding(Kind.LIVING_UPDATE);
            // With no update forwarding and only vanilla registered, there is nothing non-vanilla
            // to tick, so no session is opened.
            if (!update && sources.size() == 1) {
                return;
            }
            try {
                boolean canceled = session(player, (world, actor) -> {
                    // If the legacy update asks to cancel, the host tick is cancelled and the
                    // armour tick is skipped for this tick.
                    if (update && events.update(actor)) {
                        return true;
                    }
                    LegacyPlayerArmor.tick(services, world, actor, tickMask(player, update));
                    return false;
                });
                if (canceled) {
                    event.setCanceled(true);
                }
            } catch (Exception | LinkageError failure) {
                report("LIVING_UPDATE", failure);
            }
        }
    }

    /**
     * Reads the Supplied array from the player's own side and returns 0 until worn has recorded
     * one. A bit is set for a slot filled by a non-vanilla source whose stack is not m_41619_ and
     * whose ticking bit is on. For example, ticking 0xdf with non-vanilla stacks in slots 2 and 5
     * gives 0x04.
     */
    private int tickMask(Player player, boolean update) {
        Supplied[] supplied = (player.m_9236_().f_46443_
                ? clientSupplied : serverSupplied).get(player.m_20148_());
        if (supplied == null) {
            return 0;
        }
        int mask = 0;
        int enabled = ticking;
        for (int slot = 0; slot < supplied.length; slot++) {
            if (supplied[slot] != null && supplied[slot].source() != vanilla
                    && !supplied[slot].host().m_41619_()
                    && (enabled & (1 << slot)) != 0) {
                mask |= 1 << slot;
            }
        }
        // When the update is forwarded and baubles are present, only bits 0 to 3 stay, so slots 4
        // to 7 do not tick.
        if (update && baubles()) {
            mask &= 0x000f;
        }
        return mask;
    }

    /**
     * Forwards hurt events for server players only. The damage source is converted before the
     * session starts.
     */
    private void hurt(LivingHurtEvent event) {
        if (forwarding(Kind.LIVING_HURT)
                && event.getEntity() instanceof ServerPlayer player) {
            float amount = event.getAmount();
            LegacyPlayerEvents.Damage damage = damage(event.getSource());
            try {
                LegacyPlayerEvents.Result result = session(player,
                        (world, actor) -> events.hurt(world, actor, damage, amount));
                // Cancelling wins. Otherwise the amount is changed only when the legacy value
                // differs from the original.
                if (result.canceled()) {
                    event.setCanceled(true);
                } else if (result.value() != amount) {
                    event.setAmount(result.value());
                }
            } catch (Exception | LinkageError failure) {
                report("LIVING_HURT", failure);
            }
        }
    }

    /**
     * Does the same as hurt for fall distance, also for server players only.
     */
    private void fall(LivingFallEvent event) {
        if (forwarding(Kind.LIVING_FALL)
                && event.getEntity() instanceof ServerPlayer player) {
            float distance = event.getDistance();
            try {
                LegacyPlayerEvents.Result result = session(player,
                        (world, actor) -> events.fall(actor, distance));
                if (result.canceled()) {
                    event.setCanceled(true);
                } else if (result.value() != distance) {
                    event.setDistance(result.value());
                }
            } catch (Exception | LinkageError failure) {
                report("LIVING_FALL", failure);
            }
        }
    }

    /**
     * Nothing is forwarded when the block state has no legacy block, either because the lookup
     * throws or because it returns null.
     */
    private void breakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        if (forwarding(Kind.BREAK_SPEED) && owned(player)) {
            HostWorldAccess.Block block;
            try {
                block = content.legacyBlock(event.getState());
            } catch (RuntimeException unmapped) {
                return;
            }
            if (block == null) {
                return;
            }
            // When the event has no position, the player's own m_20183_ position is used instead.
            BlockPos pos = event.getPosition().orElse(player.m_20183_());
            float speed = event.getNewSpeed();
            try {
                LegacyPlayerEvents.Result result = session(player,
                        (world, actor) -> events.breakSpeed(actor,
                                block.legacyKey(), block.metadata(), speed,
                                pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
                if (result.canceled()) {
                    event.setCanceled(true);
                } else if (result.value() != speed) {
                    event.setNewSpeed(result.value());
                }
            } catch (Exception | LinkageError failure) {
                report("BREAK_SPEED", failure);
            }
        }
    }

    /**
     * Runs only on the client, for the local player and a stack where m_41619_ is false.
     */
    private void tooltip(ItemTooltipEvent event) {
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        if (!forwarding(Kind.ITEM_TOOLTIP) || player == null || stack.m_41619_()
                || !player.m_9236_().f_46443_ || !owned(player)) {
            return;
        }
        try {
            // Stacks that have a render snapshot are left out.
            if (content.renderSnapshot(stack) != null) {
                return;
            }
            LegacyClientData.Stack old;
            // UnsupportedOperationException or a null result means the stack has no gameplay form,
            // so no lines are added.
            try {
                old = content.gameplayStack(stack);
            } catch (UnsupportedOperationException unmapped) {
                return;
            }
            if (old == null) {
                return;
            }
            // Legacy code sees the current tooltip as plain strings, and each line it returns is
            // appended as a literal component.
            List<String> initial = event.getToolTip().stream()
                    .map(Component::getString).toList();
            List<String> added = session(player, (world, actor) -> events.tooltip(
                    old, actor, initial, event.getFlags().m_7050_()));
            added.forEach(line -> event.getToolTip().add(Component.m_237113_(line)));
        } catch (Exception | LinkageError failure) {
            report("ITEM_TOOLTIP", failure);
        }
    }

    /**
     * Packs the source's m_19385_ value and seven tag or type checks into the legacy damage
     * record. One of those checks is true when either of two damage types matches. It adds the
     * UUIDs of m_7640_ and m_7639_, each of which is null when that entity is absent.
     */
    private static LegacyPlayerEvents.Damage damage(DamageSource source) {
        return new LegacyPlayerEvents.Damage(source.m_19385_(),
                source.m_269533_(DamageTypeTags.f_268745_),
                source.m_269533_(DamageTypeTags.f_268524_),
                source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_),
                source.m_269533_(DamageTypeTags.f_268415_),
                source.m_269533_(DamageTypeTags.f_268490_),
                source.m_269533_(DamageTypeTags.f_268437_),
                source.m_269533_(DamageTypeTags.f_268738_),
                source.m_7640_() == null ? null : source.m_7640_().m_20148_(),
                source.m_7639_() == null ? null
                        : source.m_7639_().m_20148_());
    }

    /**
     * Runs work for the player's side inside the legacy item context. The player state is entered,
     * packets are captured on the server, and an actor is built for the bound world and the
     * player's placer.
     */
    private <T> T session(Player player, ActorWork<T> work) throws Exception {
        boolean client = player.m_9236_().f_46443_;
        // A thread already holding the items() monitor is taken to be running legacy code, so the
        // nested call is refused with Reentered and report drops it.
        if (Thread.holdsLock(services.items())) {
            throw new Reentered();
        }
        Object world = services.worlds().bound(player.m_9236_());
        LegacyTiles.Placer placer = ModernContentBridge.placer(player);
        Callable<T> body = () -> services.items().inLegacy(() -> {
            try (AutoCloseable ignored = services.playerState().enter(world);
                 LegacyPackets.Scope packets = client ? null
                         : LegacyPackets.capture(player.m_20148_())) {
                Object actor = content.itemUse().clientActor(world, placer, null);
                // On the server, the saved entity bytes are restored and the host inventory is
                // exposed before work runs, so work sees the persisted state.
                if (!client) {
                    services.playerData().restore(actor, player.getPersistentData()
                            .m_128463_("mfcl_legacy_entity"));
                    services.playerInventory().expose(actor,
                            content.hostInventory(player));
                }
                T result = work.run(world, actor);
                // The actor is written back to the player after work, and captured packets are
                // sent after that. Neither happens if work throws.
                content.writeBack(player, actor);
                if (packets != null && player instanceof ServerPlayer server) {
                    packets.messages().forEach(message ->
                            ScanSyncChannel.sendToPlayer(server, message));
                }
                return result;
            }
        });
        // Client sessions call the body directly. Server sessions run it through logicTransaction
        // at the player's level and position.
        return client ? body.call()
                : content.logicTransaction(player.m_9236_(), player.m_20183_(),
                body, false);
    }

    /**
     * On the server side, ownership means being a ServerPlayer. On the client side it means
     * running on the client distribution and being the local player instance itself.
     */
    private static boolean owned(Player player) {
        if (!player.m_9236_().f_46443_) {
            return player instanceof ServerPlayer;
        }
        return FMLEnvironment.dist.isClient()
                && player == LocalPlayerAccess.player();
    }

    /**
     * On the client a null id matches the local player, and any other id must equal the local
     * player's UUID.
     */
    private static Player player(UUID id, boolean client) {
        if (client) {
            if (!FMLEnvironment.dist.isClient()) {
                return null;
            }
            Player local = LocalPlayerAccess.player();
            return local == null || id != null && !local.m_20148_().equals(id)
                    ? null : local;
        }
        return serverPlayer(id);
    }

    /**
     * Returns null when no server is running, when the id is null, or when the player list has no
     * player with that id.
     */
    private static ServerPlayer serverPlayer(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || id == null ? null
                : server.m_6846_().m_11259_(id);
    }

    /**
     * The host posts these before it changes the effects, so an open legacy device menu takes them
     * up at its next broadcast.
     */
    private static void effectsChanged(MobEffectEvent event) {
        // Only a server player whose open container is a LegacyDeviceMenu is notified.
        if (event.getEntity() instanceof ServerPlayer player
                && player.f_36096_ instanceof LegacyDeviceMenu menu) {
            menu.effectsChanged();
        }
    }

    /**
     * Saves first, then drops the server-side Supplied array, so a later write-back for this UUID
     * finds no record and stops.
     */
    private void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            persist(player, player.m_9236_());
            serverSupplied.remove(player.m_20148_());
        }
    }

    private void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Saves against the level being left, because that is where the bound legacy world
            // holds this player's state. The step is skipped when that level no longer resolves.
            ServerLevel from = player.f_8924_.m_129880_(event.getFrom());
            if (from != null) {
                persist(player, from);
            }
        }
    }

    private void serverTick(TickEvent.ServerTickEvent event) {
        // Runs at the end phase of ticks whose count is a multiple of PERSIST_INTERVAL, and tick 0
        // counts as one.
        if (event.phase == TickEvent.Phase.END
                && event.getServer().m_129921_() % PERSIST_INTERVAL == 0) {
            for (ServerPlayer player
                    : event.getServer().m_6846_().m_11314_()) {
                persist(player, player.m_9236_());
            }
        }
    }

    /**
     * Does nothing when no legacy world is bound to the level. When there are no bytes to save,
     * the earlier value under "mfcl_legacy_entity" is kept.
     */
    private void persist(ServerPlayer player, Level level) {
        try {
            Object world = services.worlds().findBound(level);
            if (world == null) {
                return;
            }
            byte[] data = content.itemUse().savePersistedIfPresent(
                    world, ModernContentBridge.placer(player));
            if (data != null) {
                player.getPersistentData().m_128382_("mfcl_legacy_entity", data);
            }
        } catch (Exception failure) {
            report("PLAYER_PERSIST", failure);
        }
    }

    /**
     * Copies host body state into legacy snapshots and writes back only the parts that differ
     * between the before and after snapshots.
     */
    private final class Body implements LegacyPlayerBody.Host {
        @Override
        public LegacyPlayerBody.State read(UUID id, boolean client) {
            Player player = HostPlayers.player(id, client);
            if (player == null) {
                return null;
            }
            Abilities abilities = player.m_150110_();
            Vec3 motion = player.m_20184_();
            TreeMap<Integer, LegacyPlayerBody.Effect> effects = new TreeMap<>();
            // Only effects with numeric ids from 1 to 23 are kept, sorted by id. Any other effect
            // is invisible to legacy code.
            for (MobEffectInstance effect : player.m_21220_()) {
                int potion = MobEffect.m_19459_(effect.m_19544_());
                if (potion >= 1 && potion <= 23) {
                    effects.put(potion, new LegacyPlayerBody.Effect(potion,
                            effect.m_19557_(), effect.m_19564_(),
                            effect.m_19571_()));
                }
            }
            // Step height is shown to legacy code minus STEP_OFFSET, so write adds the offset
            // back.
            return new LegacyPlayerBody.State(player.m_19879_(),
                    abilities.f_35936_, abilities.f_35935_,
                    abilities.m_35947_(), abilities.m_35942_(),
                    player.f_19789_, player.getStepHeight() - STEP_OFFSET,
                    motion.f_82479_, motion.f_82480_, motion.f_82481_, Collections.unmodifiableMap(effects));
        }

        @Override
        public void write(UUID id, boolean client, LegacyPlayerBody.State before,
                          LegacyPlayerBody.State after) {
            Player player = HostPlayers.player(id, client);
            if (player == null) {
                return;
            }
            Abilities abilities = player.m_150110_();
            // The four ability values are written together when any of them changed, and then
            // m_6885_ is called once.
            if (before.allowFlying() != after.allowFlying()
                    || before.flying() != after.flying()
                    || before.walkSpeed() != after.walkSpeed()
                    || before.flySpeed() != after.flySpeed()) {
                abilities.f_35936_ = after.allowFlying();
                abilities.f_35935_ = after.flying();
                abilities.m_35948_(after.walkSpeed());
                abilities.m_35943_(after.flySpeed());
                player.m_6885_();
            }
            if (before.fallDistance() != after.fallDistance()) {
                player.f_19789_ = after.fallDistance();
            }
            if (before.stepHeight() != after.stepHeight()) {
                // The gap between getStepHeight and m_274421_ is taken out of the target. For
                // example, with after 1.0, getStepHeight 1.1 and m_274421_ 0.6, the value set is
                // 1.1 - 0.5 = 0.6.
                player.m_274367_(after.stepHeight() + STEP_OFFSET
                        - (player.getStepHeight() - player.m_274421_()));
            }
            if (before.motionX() != after.motionX()
                    || before.motionY() != after.motionY()
                    || before.motionZ() != after.motionZ()) {
                player.m_20334_(after.motionX(), after.motionY(),
                        after.motionZ());
                // Only the server sets f_19864_ after changing motion.
                if (!client) {
                    player.f_19864_ = true;
                }
            }
            // Effects are changed only on the server, and the client returns here.
            if (client) {
                return;
            }
            for (LegacyPlayerBody.Effect effect : after.effects().values()) {
                // Effects that are new or different in after are applied again with their
                // duration, amplifier, ambient flag and true as the last argument. Ids with no
                // registered effect are skipped.
                if (!effect.equals(before.effects().get(effect.id()))) {
                    MobEffect type = MobEffect.m_19453_(effect.id());
                    if (type != null) {
                        player.m_7292_(new MobEffectInstance(type, effect.duration(),
                                effect.amplifier(), effect.ambient(), true));
                    }
                }
            }
            // Ids present before but missing after are removed. Since read kept only ids 1 to 23,
            // effects outside that range are never removed here.
            for (Integer potion : before.effects().keySet()) {
                if (!after.effects().containsKey(potion)) {
                    MobEffect type = MobEffect.m_19453_(potion);
                    if (type != null) {
                        player.m_21195_(type);
                    }
                }
            }
        }
    }

    /**
     * Failures in the sink are swallowed, so reporting can never change how events are handled.
     */
    private void note(String code, String operation, Throwable failure) {
        try {
            diagnostics.note(code, operation, failure);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Reentered is dropped silently. Every other failure goes to the sink under the operation
     * "forward" and is logged once for each distinct code plus failure text.
     */
    private void report(String code, Throwable failure) {
        if (failure instanceof Reentered) {
            return;
        }
        note(code, "forward", failure);
        if (failures.add(code + failure)) {
            LogUtils.getLogger().error(
                    "MFCL developer API {} failed", code, failure);
        }
    }

}
