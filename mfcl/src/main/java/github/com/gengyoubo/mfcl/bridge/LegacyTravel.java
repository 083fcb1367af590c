package github.com.gengyoubo.mfcl.bridge;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dimension travel of legacy players through host levels: where a legacy teleporter puts an
 * arrival, and the server calls that patched legacy travel code makes.
 */
public final class LegacyTravel {
    /** Places an arrival at (x, y, z) of world through teleporter; returns x, y, z. */
    @FunctionalInterface
    public interface Placement {
        double[] place(Object world, Object teleporter, double x, double y, double z, float yaw) throws Exception;
    }

    /** The arrival beside a portal block found at portal (x, y, z) of world. */
    @FunctionalInterface
    public interface Arrival {
        double[] arrive(Object world, int[] portal) throws Exception;
    }

    private static final Map<String, Placement> PLACEMENTS = new ConcurrentHashMap<>();

    private LegacyTravel() {}

    /** Registers the placement for teleporters of the named class and its subclasses. */
    public static void placement(String teleporterType, Placement placement) {
        PLACEMENTS.put(teleporterType, placement);
    }

    /**
     * Arrivals of the named teleporter go beside the nearest block of portalKey within radius;
     * with none found they stay where they are.
     */
    public static void nearestPortal(String teleporterType, String portalKey, int radius, Arrival arrival) {
        placement(teleporterType, (world, teleporter, x, y, z, yaw) -> {
            int[] portal = findBlock(world, portalKey, 0, 0, (int) Math.floor(x), (int) Math.floor(y),
                    (int) Math.floor(z), radius);
            return portal == null ? new double[] {x, y, z} : arrival.arrive(world, portal);
        });
    }

    /** The nearest block of key whose metadata matches under mask, searched in the host level. */
    public static int[] findBlock(Object world, String key, int mask, int metadata, int x, int y, int z, int radius) {
        HostWorldAccess host = LegacyWorlds.hostOrNull(world);
        return host == null ? null : host.findBlock(key, mask, metadata, x, y, z, radius);
    }

    /** The arrival point the teleporter's registered placement gives; without one, (x, y, z). */
    public static double[] place(Object world, Object teleporter, double x, double y, double z, float yaw)
            throws Exception {
        for (Class<?> type = teleporter == null ? null : teleporter.getClass(); type != null; type = type.getSuperclass()) {
            Placement placement = PLACEMENTS.get(type.getName());
            if (placement != null) return placement.place(world, teleporter, x, y, z, yaw);
        }
        return new double[] {x, y, z};
    }

    private static Class<?> entity(Object value) throws ClassNotFoundException {
        return value.getClass().getClassLoader().loadClass("net.minecraft.entity.Entity");
    }

    /** A player of a host-backed world that is not a Forge fake player. */
    public static boolean hostPlayer(Object player) throws Exception {
        if (player == null) return false;
        ClassLoader loader = player.getClass().getClassLoader();
        return loader.loadClass("net.minecraft.entity.player.EntityPlayerMP").isInstance(player)
                && !loader.loadClass("net.minecraftforge.common.util.FakePlayer").isInstance(player)
                && LegacyWorlds.hostOrNull(entity(player).getField("field_70170_p").get(player)) != null;
    }

    /** The player's server; the running legacy server when the player has none. */
    public static Object legacyServer(Object player) throws Exception {
        ClassLoader loader = player.getClass().getClassLoader();
        Object server = loader.loadClass("net.minecraft.entity.player.EntityPlayerMP").getField("field_71133_b").get(player);
        return server != null ? server
                : loader.loadClass("net.minecraft.server.MinecraftServer").getMethod("func_71276_C").invoke(null);
    }

    /** The server's player list, or null without a server; travel through it comes to transferPlayer. */
    public static Object configurationManager(Object server) throws Exception {
        return server == null ? null : server.getClass().getMethod("func_71203_ab").invoke(server);
    }

    /** The legacy world bound to the host level of the dimension, else the server's own. */
    public static Object serverWorld(Object server, int dimension) throws Exception {
        Object world = LegacyWorlds.serverWorld(dimension);
        if (world != null || server == null) return world;
        return server.getClass().getMethod("func_71218_a", int.class).invoke(server, dimension);
    }

    /**
     * A player of a host-backed world travels through the host, arriving where the teleporter
     * places it; any other goes through the legacy player list.
     */
    public static void transferPlayer(Object playerList, Object player, int dimension, Object teleporter)
            throws Exception {
        Class<?> entity = entity(player);
        HostWorldAccess host = LegacyWorlds.hostOrNull(entity.getField("field_70170_p").get(player));
        if (host != null) {
            host.transferPlayer(new HostWorldAccess.Transfer((UUID) entity.getMethod("func_110124_au").invoke(player),
                    dimension, entity.getField("field_70165_t").getDouble(player),
                    entity.getField("field_70163_u").getDouble(player), entity.getField("field_70161_v").getDouble(player),
                    entity.getField("field_70177_z").getFloat(player), entity.getField("field_70125_A").getFloat(player),
                    teleporter));
            return;
        }
        if (playerList == null) throw new IllegalStateException("No legacy player list to move a player with");
        ClassLoader loader = player.getClass().getClassLoader();
        playerList.getClass().getMethod("transferPlayerToDimension", loader.loadClass("net.minecraft.entity.player.EntityPlayerMP"),
                int.class, loader.loadClass("net.minecraft.world.Teleporter")).invoke(playerList, player, dimension, teleporter);
    }
}
