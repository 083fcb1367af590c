// Stand-in for Minecraft's SmeltingRecipe: one ingredient cooked into a result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class SmeltingRecipe extends AbstractCookingRecipe {
    private final ResourceLocation id;
    protected final Ingredient f_43730_;
    protected final ItemStack f_43731_;
    protected final float f_43732_;
    protected final int f_43733_;

    public SmeltingRecipe(ResourceLocation id, String group, CookingBookCategory category, Ingredient ingredient, ItemStack result, float experience, int time) {
        this.id = id; this.f_43730_ = ingredient; this.f_43731_ = result; this.f_43732_ = experience; this.f_43733_ = time;
    }

    public ResourceLocation m_6423_() { return id; }
    @Override public float m_43750_() { return f_43732_; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return f_43731_; }
    @Override public net.minecraft.core.NonNullList<Ingredient> m_7527_() { net.minecraft.core.NonNullList<Ingredient> list = net.minecraft.core.NonNullList.m_122779_(); list.add(f_43730_); return list; }
    public boolean m_5818_(Container input, Level level) { return f_43730_.test(input.m_8020_(0)); }
    public ItemStack m_5874_(Container input, RegistryAccess access) { return f_43731_.m_41777_(); }
    public abstract RecipeSerializer<?> m_7707_();
}
