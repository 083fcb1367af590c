// Stand-in for Forge's LootModifier: a loot modifier that applies when all its conditions hold.
package net.minecraftforge.common.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mojang.datafixers.Products;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootModifier implements IGlobalLootModifier {
    protected final LootItemCondition[] conditions;

    protected LootModifier(LootItemCondition[] conditions) { this.conditions = conditions; }

    /** The conditions field of a modifier's JSON; the stand-in knows no condition types, so only an empty list reads. */
    protected static <T extends LootModifier> Products.P1<RecordCodecBuilder.Mu<T>, LootItemCondition[]> codecStart(RecordCodecBuilder.Instance<T> instance) {
        return new Products.P1<>((JsonElement json) -> {
            JsonElement field = json.isJsonObject() ? json.getAsJsonObject().get("conditions") : null;
            JsonArray array = field == null ? new JsonArray() : field.getAsJsonArray();
            // A non-empty conditions list always fails here and a missing field reads as empty,
            // while Forge's codec requires the field and decodes each condition.
            if (!array.isEmpty()) throw new IllegalArgumentException("Unknown loot condition: " + array.get(0));
            return new LootItemCondition[0];
        });
    }

    @Override public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generated, LootContext context) {
        for (LootItemCondition condition : conditions) if (!condition.test(context)) return generated;
        return doApply(generated, context);
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generated, LootContext context);
}
