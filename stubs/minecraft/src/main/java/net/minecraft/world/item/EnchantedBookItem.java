// Stand-in for Minecraft's EnchantedBookItem: a book that stores enchantments under StoredEnchantments.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Properties properties) { super(properties); }

    /** The stored enchantments: compounds of id and lvl. */
    public static ListTag m_41163_(ItemStack book) {
        CompoundTag tag = book.m_41783_();
        return tag != null ? tag.m_128437_("StoredEnchantments", 10) : new ListTag();
    }

    /** Stores the enchantment, raising the level of one already stored. */
    public static void m_41153_(ItemStack book, EnchantmentInstance instance) {
        ListTag stored = m_41163_(book);
        String id = String.valueOf(BuiltInRegistries.f_256876_.m_7981_(instance.f_44947_));
        for (int i = 0; i < stored.size(); i++) {
            CompoundTag entry = (CompoundTag) stored.get(i);
            if (id.equals(entry.m_128461_("id"))) {
                if (entry.m_128448_("lvl") < instance.f_44948_) entry.m_128376_("lvl", (short) instance.f_44948_);
                return;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", id);
        entry.m_128376_("lvl", (short) instance.f_44948_);
        stored.add(entry);
        book.m_41784_().m_128365_("StoredEnchantments", stored);
    }
}
