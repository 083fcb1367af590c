/*
 * Tests the untyped maps that LegacyDimensionPack and LegacyBiomePack build from legacy
 * definitions for dimension types, the overworld generator and biome JSON. Assertions compare map
 * entries directly, so the Java type of each value (Integer, Long, Float, Double) matters. The
 * last test covers LegacyItemSplits ids and migrate, which returns the same stack whenever there
 * is nothing to change.
 */
package github.com.gengyoubo.mfcl.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.com.gengyoubo.mfcl.bridge.LegacyBiomes;
import github.com.gengyoubo.mfcl.bridge.LegacyDimensions;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The generated dimension and biome data, and the split item ids and migration. */
class LegacyGeneratedDataTest {
    @Test
    void dimensionTypesFollowTheOriginalProvider() {
        // The first provider gives skylight without ceiling, overworld effects, a working bed and
        // no fixed_time key.
        Map<String, Object> sky = LegacyDimensionPack.type(new LegacyDimensions.Definition("thaumcraft:outer_lands", 50,
                "thaumcraft:eldritch", new LegacyDimensions.Provider(false, true, true, null)));
        assertEquals(true, sky.get("has_skylight"));
        assertEquals(false, sky.get("has_ceiling"));
        assertEquals("minecraft:overworld", sky.get("effects"));
        assertEquals(true, sky.get("bed_works"));
        assertFalse(sky.containsKey("fixed_time"));
        // min_y 0 and height 256 are not taken from the provider arguments.
        assertEquals(0, sky.get("min_y"));
        assertEquals(256, sky.get("height"));

        // Flipping the three flags and adding 6000 gives ceiling without skylight, nether effects,
        // natural false and ambient_light 0.1.
        Map<String, Object> closed = LegacyDimensionPack.type(new LegacyDimensions.Definition("thaumcraft:outer_lands", 50,
                "thaumcraft:eldritch", new LegacyDimensions.Provider(true, false, false, 6000)));
        assertEquals(false, closed.get("has_skylight"));
        assertEquals(true, closed.get("has_ceiling"));
        assertEquals("minecraft:the_nether", closed.get("effects"));
        // The time is given as an int but stored as a Long, which is why the expected value is
        // 6000L.
        assertEquals(6000L, closed.get("fixed_time"));
        assertEquals(false, closed.get("natural"));
        assertEquals(0.1, closed.get("ambient_light"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theOverworldWrapsVanillaNoiseInTheThaumcraftBiomesWithTheirWeights() {
        // The casts are needed because the pack is built from untyped maps.
        Map<String, Object> generator = (Map<String, Object>) LegacyDimensionPack.overworld(List.of(
                new LegacyBiomes.Definition("thaumcraft:magical_forest", 41, "Magical Forest", 0.7F, 0.8F, true, 0, 0, 0, 0, 25),
                new LegacyBiomes.Definition("thaumcraft:tainted_land", 42, "Tainted Land", 0.8F, 0.5F, true, 0, 0, 0, 0, 7)))
                .get("generator");
        Map<String, Object> source = (Map<String, Object>) generator.get("biome_source");
        // The overworld keeps the vanilla multi_noise overworld preset as an inner source and
        // wraps it in an mfcl source type.
        assertEquals("mfcl:thaumcraft_biomes", source.get("type"));
        assertEquals(Map.of("type", "minecraft:multi_noise", "preset", "minecraft:overworld"), source.get("source"));
        assertEquals("thaumcraft:magical_forest", source.get("magical_forest"));
        assertEquals("thaumcraft:tainted_land", source.get("tainted_land"));
        // The last definition field of each biome becomes its weight: 25 for the forest and 7 for
        // the taint.
        assertEquals(25, source.get("forest_weight"));
        assertEquals(7, source.get("taint_weight"));
    }

    @Test
    void biomeColoursDropTheirAlpha() {
        // Colours are given as ARGB and only the low 24 bits are kept: 0xFF55FF99 becomes
        // 0x55FF99, and 0x00112233 stays 0x112233.
        Map<String, Object> json = LegacyBiomePack.json(new LegacyBiomes.Definition("thaumcraft:magical_forest", 41,
                "Magical Forest", 0.7F, 0.8F, true, 0xFF55FF99, 0x8066DD77, 0x00112233, 0xFFABCDEF, 10));
        @SuppressWarnings("unchecked")
        Map<String, Object> effects = (Map<String, Object>) json.get("effects");
        assertEquals(0x55FF99, effects.get("grass_color"));
        assertEquals(0x66DD77, effects.get("foliage_color"));
        assertEquals(0x112233, effects.get("water_color"));
        assertEquals(0xABCDEF, effects.get("sky_color"));
        // Temperature stays a Float and the boolean becomes has_precipitation.
        assertEquals(0.7F, json.get("temperature"));
        assertEquals(true, json.get("has_precipitation"));
    }

    @Test
    void splitVariantsLiveUnderTheBaseIdAndMigrationKeepsTheStack() {
        ResourceLocation base = ModernContentBridge.id("Thaumcraft:WandCasting");
        ResourceLocation variant = LegacyItemSplits.id("Thaumcraft:WandCasting", "greatwood_gold");
        // A split variant keeps the base id's namespace and appends /greatwood_gold to its path.
        assertEquals(base.m_135827_(), variant.m_135827_());
        assertEquals(base.m_135815_() + "/greatwood_gold", variant.m_135815_());

        // A null constructor argument is enough for migrate.
        LegacyItemSplits splits = new LegacyItemSplits(null);
        ItemStack sticks = new ItemStack(Items.f_42398_, 3);
        // The tag entry checks that migration keeps NBT along with the count of 3.
        sticks.m_41784_().m_128359_("test", "preserved");
        ItemStack migrated = splits.migrate(sticks, Items.f_42415_);
        assertTrue(migrated.m_150930_(Items.f_42415_));
        assertEquals(3, migrated.m_41613_());
        assertEquals("preserved", migrated.m_41783_().m_128461_("test"));
        // An unregistered target, a null target or the stack's own item all give back the same
        // instance, not a copy.
        assertSame(sticks, splits.migrate(sticks, new Item(new Item.Properties())), "an unregistered target leaves the stack");
        assertSame(sticks, splits.migrate(sticks, null));
        assertSame(sticks, splits.migrate(sticks, Items.f_42398_), "already the target");
    }
}
