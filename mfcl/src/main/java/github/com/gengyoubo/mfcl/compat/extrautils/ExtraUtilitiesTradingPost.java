/*
 * Sends right-clicks on the extrautilities:trading_post block to the modern RemoteMerchants offer,
 * searching within the legacy TileEntityTradingPost.maxRange read once at install.
 */
package github.com.gengyoubo.mfcl.compat.extrautils;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.RemoteMerchants;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** Opens Extra Utilities' original Trading Post interaction. */
final class ExtraUtilitiesTradingPost {
    private static final ResourceLocation BLOCK = ResourceLocation.fromNamespaceAndPath(
        "extrautilities", "trading_post");
    private final int range;

    private ExtraUtilitiesTradingPost(int range) { this.range = range; }

    static void install(LegacyServices services) throws Exception {
        // maxRange is read from the static field once here, so later changes to it do not reach
        // this listener.
        ExtraUtilitiesTradingPost post = new ExtraUtilitiesTradingPost(services.loader()
            .loadClass("com.rwtema.extrautils.tileentity.TileEntityTradingPost")
            .getField("maxRange").getInt(null));
        MinecraftForge.EVENT_BUS.addListener(post::use);
    }

    private void use(PlayerInteractEvent.RightClickBlock event) {
        // Only server players are handled; other entities fall through to normal interaction.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!BLOCK.equals(BuiltInRegistries.f_256975_.m_7981_(
            event.getLevel().m_8055_(event.getPos()).m_60734_()))) return;
        RemoteMerchants.offer(player, event.getPos(), range);
        // Cancelling with SUCCESS stops the normal block use from also running after the offer.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }
}
