// Stand-in for Minecraft's MerchantOffer: one trade with its costs, result and use counts.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    /**
     * Minecraft's MerchantOffer has getters for its costs, xp and price multiplier, but this stub
     * has none.
     */
    private final ItemStack costA, costB, result;
    private int uses;
    private final int maxUses, xp;
    private final float priceMultiplier;

    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier) {
        this.costA = costA; this.costB = costB; this.result = result; this.uses = uses; this.maxUses = maxUses; this.xp = xp; this.priceMultiplier = priceMultiplier;
    }

    public ItemStack m_45368_() { return result; }
    public boolean m_45380_() { return uses >= maxUses; }
}
