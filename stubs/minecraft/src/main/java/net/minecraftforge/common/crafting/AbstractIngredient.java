// Stand-in for Forge's AbstractIngredient: a custom ingredient with its own serializer.
package net.minecraftforge.common.crafting;

import com.google.gson.JsonElement;
import java.util.List;
import net.minecraft.world.item.crafting.Ingredient;

public abstract class AbstractIngredient extends Ingredient {
    protected AbstractIngredient() { super(List.of()); }

    @Override public abstract boolean isSimple();

    public abstract IIngredientSerializer<? extends Ingredient> getSerializer();

    @Override public abstract JsonElement m_43942_();
}
