/*
 * Pins down how legacy names translate to modern ones: texture resource paths, sound event ids and
 * sounds.json definitions, ore dictionary names to Forge tags, and the bounds of an energy
 * transfer result. Each check is a static call with fixed input and an expected output.
 */
package github.com.gengyoubo.mfcl.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

class LegacyNamingRulesTest {
    @Test
    void texturePathsPackUnderTheirDomain() {
        // The domain becomes the assets folder and the path keeps its case; a path without a
        // domain uses minecraft.
        assertEquals("assets/mymod/textures/A.png", LegacyTexturePaths.legacyResource("mymod:textures/A.png"));
        assertEquals("assets/minecraft/textures/b.png", LegacyTexturePaths.legacyResource("textures/b.png"));
        assertThrows(IllegalArgumentException.class, () -> LegacyTexturePaths.legacyResource(" "));
        // The legacy arrow path moves to its modern projectiles folder, but only when a domain is
        // given.
        assertEquals("minecraft:textures/entity/projectiles/arrow.png",
                LegacyTexturePaths.modernResource("minecraft:textures/entity/arrow.png"));
        assertEquals("textures/entity/arrow.png", LegacyTexturePaths.modernResource("textures/entity/arrow.png"));
    }

    @Test
    void soundNamesMapToModernEvents() {
        assertEquals("minecraft:block.wool.step", LegacySounds.modernId("step.cloth"));
        // Sound names may carry the minecraft domain and any letter case; a name with no mapping
        // falls back to minecraft: plus the name as written.
        assertEquals("minecraft:block.stone.break", LegacySounds.modernId("minecraft:dig.stone"));
        assertEquals("minecraft:entity.chicken.egg", LegacySounds.modernId("Mob.Chicken.Plop"));
        assertEquals("minecraft:random.levelup", LegacySounds.modernId("random.levelup"));
        assertEquals("minecraft:block.wood.place", LegacySounds.placementId("dig.wood"));
        assertEquals("minecraft:block.wool.place", LegacySounds.placementId("step.cloth"));
        assertEquals("minecraft:block.stone.place", LegacySounds.placementId("dig.Stone"));
        // Event keys are lower-cased and category is dropped. A bare sound path takes the
        // lower-cased mod domain with spaces turned to underscores, while entries with their own
        // domain stay as they are.
        JsonObject modern = LegacySounds.definitions("MyMod",
                "{\"Boom\":{\"category\":\"block\",\"sounds\":[\"Dig/Stone 1\",{\"name\":\"other:x\"}]}}");
        JsonObject boom = modern.getAsJsonObject("boom");
        assertFalse(boom.has("category"));
        assertEquals("mymod:dig/stone_1", boom.getAsJsonArray("sounds").get(0).getAsString());
        assertEquals("other:x", boom.getAsJsonArray("sounds").get(1).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void oreNamesBecomeForgeTags() {
        // A camel-case ore name splits into a plural prefix folder and a snake-case rest.
        assertEquals("forge:ingots/refined_iron", LegacyOreDictionary.forgeTag("ingotRefinedIron"));
        // A bare prefix, or a prefix followed by a lower-case letter, gives no tag.
        assertNull(LegacyOreDictionary.forgeTag("ingot"));
        assertNull(LegacyOreDictionary.forgeTag("ingotsomething"));
    }

    @Test
    void energyTransfersStayWithinTheRequest() {
        // The reported transfer must lie between 0 and the request; a value above the request or
        // below 0 throws.
        assertEquals(40, LegacyEnergyAccess.transferred(40, 100));
        assertThrows(IllegalStateException.class, () -> LegacyEnergyAccess.transferred(120, 100));
        assertThrows(IllegalStateException.class, () -> LegacyEnergyAccess.transferred(-1, 100));
    }
}
