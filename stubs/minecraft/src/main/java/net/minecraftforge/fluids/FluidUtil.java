// Stand-in for Forge's FluidUtil: moving fluid between held containers and fluid handlers.
package net.minecraftforge.fluids;

import java.util.Optional;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

public final class FluidUtil {
    private FluidUtil() {}

    /** The fluid handler of a single copy of the stack, when its item offers one. */
    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        if (stack.m_41619_()) return Optional.empty();
        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        // Only the item's initCapabilities is asked, so capabilities attached by events are
        // missed, unlike Forge.
        ICapabilityProvider provider = single.m_41720_().initCapabilities(single, null);
        return provider == null ? Optional.empty() : provider.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve();
    }

    /**
     * The player is ignored, so no fill sound plays as in Forge.
     */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler source, int max, Player player, boolean doFill) {
        Optional<IFluidHandlerItem> found = getFluidHandler(container);
        if (found.isEmpty()) return FluidActionResult.FAILURE;
        IFluidHandlerItem target = found.get();
        FluidStack offered = source.drain(max, IFluidHandler.FluidAction.SIMULATE);
        int accepted = target.fill(offered, IFluidHandler.FluidAction.SIMULATE);
        if (offered.isEmpty() || accepted <= 0) return FluidActionResult.FAILURE;
        if (!doFill) return new FluidActionResult(target.getContainer());
        FluidStack moved = source.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
        if (target.fill(moved, IFluidHandler.FluidAction.EXECUTE) <= 0) return FluidActionResult.FAILURE;
        return new FluidActionResult(target.getContainer());
    }

    /**
     * Nor does emptying play Forge's empty sound for the player.
     */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler target, int max, Player player, boolean doDrain) {
        Optional<IFluidHandlerItem> found = getFluidHandler(container);
        if (found.isEmpty()) return FluidActionResult.FAILURE;
        IFluidHandlerItem source = found.get();
        FluidStack offered = source.drain(max, IFluidHandler.FluidAction.SIMULATE);
        int accepted = target.fill(offered, IFluidHandler.FluidAction.SIMULATE);
        if (offered.isEmpty() || accepted <= 0) return FluidActionResult.FAILURE;
        if (!doDrain) return new FluidActionResult(source.getContainer());
        FluidStack moved = source.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
        if (target.fill(moved, IFluidHandler.FluidAction.EXECUTE) <= 0) return FluidActionResult.FAILURE;
        return new FluidActionResult(source.getContainer());
    }

    /** Fills the held container from the handler, or else empties it into the handler; true when either worked. */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler handler) {
        ItemStack held = player.m_21120_(hand);
        FluidActionResult result = tryFillContainer(held, handler, Integer.MAX_VALUE, player, true);
        if (!result.isSuccess()) result = tryEmptyContainer(held, handler, Integer.MAX_VALUE, player, true);
        if (!result.isSuccess()) return false;
        // Forge stows the result through the player's inventory handler; here the held stack is
        // simply replaced.
        player.m_21008_(hand, ItemUtils.m_41813_(held, player, result.getResult()));
        return true;
    }
}
