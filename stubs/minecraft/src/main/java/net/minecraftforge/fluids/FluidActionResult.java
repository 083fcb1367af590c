// Stand-in for Forge's FluidActionResult: whether a fluid container action worked and the resulting stack.
package net.minecraftforge.fluids;

import net.minecraft.world.item.ItemStack;

public class FluidActionResult {
    public static final FluidActionResult FAILURE = new FluidActionResult(false, ItemStack.f_41583_);
    private final boolean success;
    private final ItemStack result;

    public FluidActionResult(ItemStack result) { this(true, result); }

    private FluidActionResult(boolean success, ItemStack result) { this.success = success; this.result = result; }

    public boolean isSuccess() { return success; }

    public ItemStack getResult() { return result; }
}
