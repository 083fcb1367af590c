/*
 * Mirrors legacy Forge chunk tickets onto the host's forced-chunk API on the server side. ensure
 * registers a world in ForgeChunkManager's static tickets and forcedChunks maps and records it in
 * WORLDS. update compares a ticket's current chunk list with the chunks it forced last time and
 * forces or unforces the difference under a per-ticket random UUID. unload releases every tracked
 * ticket of a world and then removes the world from three ForgeChunkManager maps. Both maps use
 * Guava weak keys, which compare keys by identity and let entries disappear once a ticket or world
 * is collected.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.common.collect.MapMaker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Reconciles Forge 1710's world-level ticket maps with host forced chunks. */
public final class LegacyChunkTickets {
    private static final Map<Object, Ticket> ACTIVE = new MapMaker().weakKeys().makeMap();
    private static final Map<Object, Boolean> WORLDS = new MapMaker().weakKeys().makeMap();

    private LegacyChunkTickets() {
    }

    public static void ensure(Object world) throws Exception {
        HostWorldAccess host = LegacyWorlds.hostOrNull(world);
        if (host == null || host.clientSide()) return;
        ClassLoader loader = world.getClass().getClassLoader();
        Class<?> manager = loader.loadClass("net.minecraftforge.common.ForgeChunkManager");
        Field tickets = manager.getDeclaredField("tickets");
        tickets.setAccessible(true);
        ((Map<Object, Object>) tickets.get(null)).computeIfAbsent(world, ignored -> {
            try {
                return loader.loadClass("com.google.common.collect.HashMultimap")
                        .getMethod("create").invoke(null);
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        });
        // Seed an empty forced-chunk entry for this world if none exists yet.
        Field forced = manager.getDeclaredField("forcedChunks");
        forced.setAccessible(true);
        if (!((Map<Object, Object>) forced.get(null)).containsKey(world)) {
            ((Map<Object, Object>) forced.get(null)).put(world, loader
                    .loadClass("com.google.common.collect.ImmutableSetMultimap")
                    .getMethod("of").invoke(null));
        }
        // Only worlds recorded here get their tickets released and their bookkeeping removed by
        // unload.
        WORLDS.put(world, true);
    }

    /**
     * Synchronises the host's forced chunks with the original ticket's chunk list;
     * a release drops all of them. A null original ticket is ignored.
     */
    public static void update(Object original, boolean release) throws Exception {
        if (original == null) return;
        Object world = original.getClass().getField("world").get(original);
        HostWorldAccess host = LegacyWorlds.hostOrNull(world);
        if (host == null || host.clientSide()) return;
        // A ticket's first update assigns a random UUID, and every later host call for that ticket
        // reuses it.
        Ticket ticket = ACTIVE.computeIfAbsent(original,
                key -> new Ticket(world, UUID.randomUUID(), new HashSet<>()));
        // On release the requested set stays empty, so the loop below unforces every chunk forced
        // earlier.
        HashSet<Chunk> requested = new HashSet<>();
        if (!release) {
            for (Object pair : (Collection<?>) original.getClass().getMethod("getChunkList")
                    .invoke(original)) {
                requested.add(new Chunk(pair.getClass().getField("field_77276_a").getInt(pair),
                        pair.getClass().getField("field_77275_b").getInt(pair)));
            }
        }
        // With previous {(0,0),(1,0)} and requested {(1,0),(2,0)}, (0,0) is unforced, then both
        // (1,0) and (2,0) are forced, even though (1,0) was already forced.
        for (Chunk previous : ticket.chunks()) {
            if (!requested.contains(previous)) {
                host.forceChunk(ticket.id(), previous.x(), previous.z(), false);
            }
        }
        for (Chunk chunk : requested) host.forceChunk(ticket.id(), chunk.x(), chunk.z(), true);
        ticket.chunks().clear();
        ticket.chunks().addAll(requested);
        // Dropping a released ticket means a later update of the same object starts with a fresh
        // UUID and an empty chunk set.
        if (release) ACTIVE.remove(original);
    }

    static void unload(Object world) {
        // Worlds never passed to ensure, or already unloaded, return here without touching any
        // map.
        if (WORLDS.remove(world) == null) return;
        // Iterates over a snapshot because update removes released tickets from ACTIVE; world
        // matching is by identity.
        for (Map.Entry<Object, Ticket> entry : new ArrayList<>(ACTIVE.entrySet())) {
            if (entry.getValue().world() == world) {
                try {
                    update(entry.getKey(), true);
                } catch (Exception failure) {
                    throw new IllegalStateException("Cannot release legacy chunk tickets", failure);
                }
            }
        }
        try {
            Class<?> type = world.getClass().getClassLoader().loadClass(
                    "net.minecraftforge.common.ForgeChunkManager");
            // Each of the three static maps must exist on ForgeChunkManager, or the lookup fails
            // and the whole cleanup is reported as one IllegalStateException.
            for (String name : List.of("tickets", "forcedChunks", "dormantChunkCache")) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                ((Map<Object, Object>) field.get(null)).remove(world);
            }
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot clear original chunk ticket bookkeeping", failure);
        }
    }

    private record Ticket(Object world, UUID id, Set<Chunk> chunks) {
    }

    private record Chunk(int x, int z) {
    }
}
