// Stand-in for Forge's NetworkHooks: opening menus and spawning entities across the connection.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import java.util.function.Consumer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
    private static int nextWindow;

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) { return new ClientboundAddEntityPacket(entity); }

    /**
     * Opens the provider's menu for the player on the server and writes the extra data a client
     * would read; the stand-in has no client, so the data is only built.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        nextWindow = nextWindow % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(nextWindow, player.m_150109_(), player);
        if (menu == null) return;
        extraData.accept(data);
        player.f_36096_ = menu;
    }
}
