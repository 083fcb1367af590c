// Stand-in for Minecraft's AnvilMenu: an item and a book or second item in slots 0 and 1, their combination in slot 2, then the player's inventory.
package net.minecraft.world.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public class AnvilMenu extends AbstractContainerMenu {
    private final SimpleContainer inputs = new SimpleContainer(2);
    private final SimpleContainer result = new SimpleContainer(1);

    public AnvilMenu(int id, Inventory inventory) {
        super(id);
        m_38897_(new Slot(inputs, 0, 27, 47));
        m_38897_(new Slot(inputs, 1, 76, 47));
        m_38897_(new Slot(result, 0, 134, 47));
        for (int i = 0; i < inventory.m_6643_(); i++) m_38897_(new Slot(inventory, i, 0, 0));
    }

    /**
     * Puts the left item with the right one's enchantments in the result: each enchantment the item
     * takes and that agrees with every other one on it; equal levels go one up, to the maximum.
     * Without such an enchantment there is no result.
     */
    public void m_6640_() {
        ItemStack left = inputs.m_8020_(0), right = inputs.m_8020_(1);
        result.m_6836_(0, ItemStack.f_41583_);
        if (left.m_41619_() || right.m_41619_()) return;
        Map<Enchantment, Integer> levels = new LinkedHashMap<>(left.getAllEnchantments());
        boolean applied = false;
        for (Map.Entry<Enchantment, Integer> offered : offered(right).entrySet()) {
            Enchantment enchantment = offered.getKey();
            if (!enchantment.m_6081_(left)) continue;
            boolean agrees = levels.keySet().stream().allMatch(other -> other == enchantment || other.m_44695_(enchantment));
            if (!agrees) continue;
            int have = levels.getOrDefault(enchantment, 0), level = offered.getValue();
            levels.put(enchantment, have == level ? Math.min(level + 1, enchantment.m_6586_()) : Math.max(have, level));
            applied = true;
        }
        if (!applied) return;
        ItemStack combined = left.m_41777_();
        combined.m_41749_("Enchantments");
        levels.forEach(combined::m_41663_);
        result.m_6836_(0, combined);
    }

    private static Map<Enchantment, Integer> offered(ItemStack stack) {
        if (!(stack.m_41720_() instanceof EnchantedBookItem)) return stack.getAllEnchantments();
        Map<Enchantment, Integer> stored = new LinkedHashMap<>();
        for (Tag tag : EnchantedBookItem.m_41163_(stack)) {
            CompoundTag entry = (CompoundTag) tag;
            Enchantment enchantment = BuiltInRegistries.f_256876_.m_7745_(ResourceLocation.m_135820_(entry.m_128461_("id")));
            if (enchantment != null) stored.put(enchantment, (int) entry.m_128448_("lvl"));
        }
        return stored;
    }

    @Override public boolean m_6875_(Player player) { return true; }
}
