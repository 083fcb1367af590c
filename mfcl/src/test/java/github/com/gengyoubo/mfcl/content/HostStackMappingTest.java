/*
 * Tests HostStackMapping in both directions. renderStack turns a legacy client stack of key,
 * metadata and count into a host ItemStack. nonCreativeStack turns a host stack back into a legacy
 * stack, or null. Items are registered through HostRegistries before rendering, because mapping
 * resolves ids against the shared item registry.
 */
package github.com.gengyoubo.mfcl.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class HostStackMappingTest {
    /**
     * Builds a client stack with the last two fields empty and renders it.
     */
    private static ItemStack render(String key, int meta, int count) {
        return HostStackMapping.renderStack(new LegacyClientData.Stack(key, meta, count, "", ""));
    }

    @Test
    void metadataSelectsVariantsAndRenames() {
        Item darkOak = HostRegistries.item("minecraft:dark_oak_planks");
        Item spawner = HostRegistries.item("minecraft:spawner");
        Item podzol = HostRegistries.item("minecraft:podzol");
        Item hosted = HostRegistries.item("othermod:gear");
        // Planks with metadata 5 become dark_oak_planks, and the count of 3 is kept.
        assertSame(darkOak, render("minecraft:planks", 5, 3).m_41720_());
        assertEquals(3, render("minecraft:planks", 5, 3).m_41613_());
        // mob_spawner is renamed to spawner, and dirt with metadata 2 becomes podzol.
        assertSame(spawner, render("minecraft:mob_spawner", 0, 1).m_41720_());
        assertSame(podzol, render("minecraft:dirt", 2, 1).m_41720_());
        // A mfcl_host: key whose path is othermod/gear resolves to othermod:gear, and a count of 0
        // comes out as 1.
        assertSame(hosted, render("mfcl_host:othermod/gear", 0, 0).m_41720_());
        assertEquals(1, render("mfcl_host:othermod/gear", 0, 0).m_41613_());
    }

    @Test
    void unknownIdsAndStrayMetadataGiveEmptyStacks() {
        HostRegistries.item("minecraft:spawner");
        assertTrue(render("minecraft:no_such_item", 0, 1).m_41619_());
        // The spawner exists but has no variant for metadata 3, so the stack is empty rather than
        // falling back to metadata 0.
        assertTrue(render("minecraft:mob_spawner", 3, 1).m_41619_());
        // The bare othermod:gear key with metadata 1 renders empty, so metadata is not dropped
        // silently.
        assertTrue(render("othermod:gear", 1, 1).m_41619_());
    }

    @Test
    void damageableItemsKeepMetadataAsDamage() {
        // Durability 250 makes the item damageable, so metadata 17 becomes damage 17.
        HostRegistries.tool("minecraft:iron_sword", 250);
        ItemStack sword = render("minecraft:iron_sword", 17, 1);
        assertEquals(17, sword.m_41773_());
    }

    @Test
    void smoothStoneMapsBackToDoubleSlab() {
        // A stack of 4 maps to double_stone_slab with metadata 8 and count 4; the name is copied
        // from the result, so only the other fields are compared.
        LegacyClientData.Stack back = HostStackMapping.nonCreativeStack(new ItemStack(Items.f_41994_, 4));
        assertEquals(new LegacyClientData.Stack("minecraft:double_stone_slab", 8, 4, back.name(), ""), back);
        // Podzol has no non-creative legacy stack and gives null.
        assertNull(HostStackMapping.nonCreativeStack(new ItemStack(HostRegistries.item("minecraft:podzol"))));
    }
}
