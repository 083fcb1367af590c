package github.com.gengyoubo.mfcl.bridge;

import java.util.List;

/**
 * A scope in which legacy code runs with the legacy client player present, as content capture
 * needs; the player's main inventory is put back as it was when the scope closes.
 */
public final class LegacyInventoryContext implements AutoCloseable {
    private final LegacyServices services;
    private final Object player;
    private final List<LegacyClientData.Stack> saved;

    public LegacyInventoryContext(LegacyServices services) throws Exception {
        this.services = services;
        player = services.items().inLegacy(() -> {
            services.containers().preparePlayer();
            Class<?> minecraft = services.loader().loadClass("net.minecraft.client.Minecraft");
            return minecraft.getField("field_71439_g").get(minecraft.getMethod("func_71410_x").invoke(null));
        });
        saved = services.playerInventory().read(player);
    }

    @Override
    public void close() throws Exception {
        services.playerInventory().write(player, saved);
    }
}
