/*
 * Runs the remote merchant flow on an in-memory server. Villagers in range of a post block are
 * listed nearest first and shown on the client screen, and a pick sent back through the sync
 * channel starts trading. Each listing accepts one pick only, and a villager on the far edge of
 * the box can still be picked. The dist, the current server and the open screen are all static, so
 * they are reset after every test.
 */
package github.com.gengyoubo.mfcl.compat.extrautils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import github.com.gengyoubo.mfcl.client.RemoteMerchantScreen;
import github.com.gengyoubo.mfcl.content.RemoteMerchants;
import github.com.gengyoubo.mfcl.content.ScanSyncChannel;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Trading Post's remote merchants: listed nearest first, sent to the client's screen, and picked once through the channel. */
class TradingPostMerchantsTest {
    @AfterEach
    void reset() {
        // The first test switches the dist to client; this puts it back.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        ServerLifecycleHooks.setCurrentServer(null);
        Minecraft.m_91087_().m_91152_(null);
    }

    /** A running server with one overworld and a player standing at the trading post's block. */
    private static ServerPlayer player(Path world) {
        // The server gets seed 1 and an empty registry access; a biome registry holding a single
        // plains biome is then added.
        MinecraftServer server = new MinecraftServer(world, new RegistryAccess(), 1L);
        server.m_206579_().add(new Registry<Biome>(Registries.f_256952_)).register(ResourceLocation.parse("minecraft:plains"), new Biome(true, 0.8F, 0.4F));
        ServerLevel level = new ServerLevel(server, ResourceKey.m_135785_(ResourceKey.m_135788_(ResourceLocation.parse("dimension")),
                ResourceLocation.parse("overworld")), new DimensionType(1.0, -64, 384), world.resolve("data"));
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Alex"));
        // The player stands in the middle of block 0, 64, 0, the same block that is used as the
        // post.
        player.m_6034_(0.5, 64, 0.5);
        server.m_6846_().add(player);
        ServerLifecycleHooks.setCurrentServer(server);
        return player;
    }

    private static Villager villager(ServerLevel level, String name, double x) {
        Villager villager = new Villager(EntityType.f_20492_, level);
        villager.m_6593_(Component.m_237113_(name));
        villager.m_6034_(x, 64, 0.5);
        // One offer is added, so each villager has something to trade.
        villager.m_6616_().add(new MerchantOffer(new ItemStack(Items.f_42427_), ItemStack.f_41583_, new ItemStack(Items.f_42385_), 0, 12, 1, 0.05F));
        level.m_7967_(villager);
        return villager;
    }

    @Test
    void nearestMerchantsAreListedAndTheFirstPickOpensTrading(@TempDir Path world) {
        ServerPlayer player = player(world);
        ServerLevel level = player.m_284548_();
        // With the client dist, the offer opens RemoteMerchantScreen on the Minecraft client
        // directly.
        FMLEnvironment.dist = Dist.CLIENT;
        ScanSyncChannel.register();
        // The villagers stand at x 3.5, 6.5 and 20.5 on the post's row; the one at 20.5 is beyond
        // range 8.
        Villager far = villager(level, "Far", 6.5), near = villager(level, "Near", 3.5);
        villager(level, "Outside", 20.5);
        BlockPos post = new BlockPos(0, 64, 0);

        // A post far from every villager lists nobody, and the offer returns false.
        assertFalse(RemoteMerchants.offer(player, new BlockPos(200, 64, 200), 8));
        assertTrue(RemoteMerchants.offer(player, post, 8));
        RemoteMerchantScreen screen = assertInstanceOf(RemoteMerchantScreen.class, Minecraft.m_91087_().f_91080_);
        List<Button> buttons = screen.m_6702_().stream().map(Button.class::cast).toList();
        // Near comes before Far, and the villager at x 20.5 is not listed.
        assertEquals(List.of("Near", "Far"), buttons.stream().map(button -> button.m_6035_().getString()).toList());

        // The pick goes back over the channel; the villager starts trading with the player and the screen closes.
        buttons.get(0).m_5691_();
        // Near's trading player is now the server player.
        assertSame(player, near.m_7962_());
        assertNull(Minecraft.m_91087_().f_91080_);
        // A listing allows one pick only.
        ScanSyncChannel.pickMerchant(new ScanSyncChannel.MerchantPick(post, far.m_19879_()));
        // Far was in the listing, yet this second pick leaves it with no trading player.
        assertNull(far.m_7962_());
    }

    @Test
    void aMerchantListedAtTheFarEdgeOfTheBoxCanBePicked(@TempDir Path world) {
        ServerPlayer player = player(world);
        ServerLevel level = player.m_284548_();
        // Nothing in this test opens or reads the screen; the pick is sent through the channel
        // directly.
        ScanSyncChannel.register();
        // The box around post x=0 with range 8 spans -7.5 to 8.5, so a villager at 8.5 is listed.
        Villager edge = villager(level, "Edge", 8.5);
        BlockPos post = new BlockPos(0, 64, 0);

        assertTrue(RemoteMerchants.offer(player, post, 8));
        // The pick accepts the edge villager that the listing let through.
        ScanSyncChannel.pickMerchant(new ScanSyncChannel.MerchantPick(post, edge.m_19879_()));
        assertSame(player, edge.m_7962_());
    }
}
