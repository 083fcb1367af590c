/*
 * Copies two flight flags between the host world's record for a player and the legacy
 * PlayerCapabilities object. refresh copies host to player and send copies player to host. Both
 * return without doing anything when the world has no host or the host is client-side.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.UUID;

public final class LegacyPlayerFlight {
    private LegacyPlayerFlight() {}

    public static void refresh(Object player) throws Exception {
        ClassLoader loader = player.getClass().getClassLoader();
        Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
        HostWorldAccess host = LegacyWorlds.hostOrNull(entity.getField("field_70170_p").get(player));
        if (host == null || host.clientSide()) return;
        HostWorldAccess.Flight flight = host.flight((UUID) entity.getMethod("func_110124_au").invoke(player));
        // With no flight record the player's capabilities are left as they are.
        if (flight == null) return;
        Object abilities = loader.loadClass("net.minecraft.entity.player.EntityPlayer").getField("field_71075_bZ").get(player);
        Class<?> type = loader.loadClass("net.minecraft.entity.player.PlayerCapabilities");
        // field_75101_c pairs with allowed and field_75100_b with flying; send reads them back in
        // the same pairing.
        type.getField("field_75101_c").setBoolean(abilities, flight.allowed());
        type.getField("field_75100_b").setBoolean(abilities, flight.flying());
    }

    public static void send(Object player) throws Exception {
        ClassLoader loader = player.getClass().getClassLoader();
        Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
        HostWorldAccess host = LegacyWorlds.hostOrNull(entity.getField("field_70170_p").get(player));
        if (host == null || host.clientSide()) return;
        Object abilities = loader.loadClass("net.minecraft.entity.player.EntityPlayer").getField("field_71075_bZ").get(player);
        Class<?> type = loader.loadClass("net.minecraft.entity.player.PlayerCapabilities");
        host.flight((UUID) entity.getMethod("func_110124_au").invoke(player),
                new HostWorldAccess.Flight(type.getField("field_75101_c").getBoolean(abilities), type.getField("field_75100_b").getBoolean(abilities)));
    }
}
