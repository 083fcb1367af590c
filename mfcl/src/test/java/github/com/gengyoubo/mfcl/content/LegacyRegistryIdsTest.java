/*
 * Tests LegacyRegistryIds. It checks how legacy string keys become valid resource locations, the
 * previous id saved for a key, numbering of keys that collide once normalised, and remapping of
 * Forge missing-mapping entries. validate keeps its assignments in static state that later id
 * calls read. Each test therefore uses its own namespace (rid, remap) so tests do not affect each
 * other.
 */
package github.com.gengyoubo.mfcl.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.MissingMappingsEvent;
import org.junit.jupiter.api.Test;

class LegacyRegistryIdsTest {
    @Test
    void invalidKeysAreNormalizedAndValidOnesKept() {
        // A valid key is kept, and a key with no namespace gets minecraft.
        assertEquals("thaumcraft:wand", LegacyRegistryIds.id("thaumcraft:wand").toString());
        assertEquals("minecraft:stone", LegacyRegistryIds.id("stone").toString());
        // A space becomes _20_, and capital letters start lower-case words split by underscores; a
        // run of capitals stays one word, so HTTPServer becomes http_server.
        assertEquals("some_20_mod:my_item", LegacyRegistryIds.id("Some Mod:MyItem").toString());
        assertEquals("mod:http_server_20_x", LegacyRegistryIds.id("mod:HTTPServer x").toString());
        // An invalid key's previous id is an mfcl:legacy/ path, while a valid key's previous id is
        // the key itself.
        assertEquals("mfcl:legacy/412042", LegacyRegistryIds.previousId("A B").toString());
        assertEquals("mod:ok", LegacyRegistryIds.previousId("mod:ok").toString());
    }

    @Test
    void collidingKeysGetNumberedSuffixesInSortedOrder() {
        LegacyRegistryIds.validate(List.of("rid:foo", "rid:Foo", "rid:FOO_2"));
        // "rid:FOO_2" sorts first and keeps rid:foo_2, so "rid:foo" skips to rid:foo_3.
        assertEquals("rid:foo", LegacyRegistryIds.id("rid:Foo").toString());
        assertEquals("rid:foo_2", LegacyRegistryIds.id("rid:FOO_2").toString());
        assertEquals("rid:foo_3", LegacyRegistryIds.id("rid:foo").toString());
    }

    @Test
    void savedIdsOfRenamedEntriesAreRemapped() {
        Object renamed = new Object();
        // The saved id is the previous id of a renamed legacy key, which is how remap finds the
        // entry in the map keyed by that legacy key.
        var moved = new MissingMappingsEvent.Mapping<Object>(LegacyRegistryIds.previousId("remap:Big Thing"));
        var gone = new MissingMappingsEvent.Mapping<Object>(ResourceLocation.parse("remap:unknown"));
        LegacyRegistryIds.remap(List.of(moved, gone), Map.of("remap:Big Thing", renamed));
        assertSame(renamed, moved.target());
        // An id with no matching legacy key gets no target.
        assertNull(gone.target());
    }
}
