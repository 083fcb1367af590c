/*
 * Translates sound names from the old dotted naming into modern namespaced ids, and rewrites an
 * old sounds JSON into the modern layout. modernId lowercases and namespaces a name. It then turns
 * dig and step names of known materials into block break and step ids, and looks any other
 * minecraft path up in a fixed rename table. placementId handles the same dig and step names but
 * picks a place sound, falling back to modernId. definitions copies each legacy entry, drops its
 * category and qualifies each sound file name through qualified and filePath.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class LegacySounds {
    /**
     * Maps old sound paths without a namespace to modern vanilla paths. modernId consults it only
     * for ids in the minecraft namespace; a path absent from it, like random.levelup, is kept as
     * minecraft:random.levelup.
     */
    private static final Map<String, String> VANILLA = Map.ofEntries(
            Map.entry("random.orb", "entity.experience_orb.pickup"),
            Map.entry("random.pop", "entity.item.pickup"),
            Map.entry("random.click", "block.lever.click"),
            Map.entry("gui.button.press", "ui.button.click"),
            Map.entry("random.bow", "entity.arrow.shoot"),
            Map.entry("random.break", "entity.item.break"),
            Map.entry("random.fizz", "block.fire.extinguish"),
            Map.entry("random.explode", "entity.generic.explode"),
            Map.entry("random.drink", "entity.generic.drink"),
            Map.entry("random.eat", "entity.generic.eat"),
            Map.entry("fire.ignite", "item.flintandsteel.use"),
            Map.entry("mob.endermen.portal", "entity.enderman.teleport"),
            Map.entry("liquid.splash", "entity.generic.splash"),
            Map.entry("liquid.swim", "entity.generic.swim"),
            Map.entry("dig.wood", "block.wood.break"),
            Map.entry("step.wood", "block.wood.step"),
            Map.entry("random.chestopen", "block.chest.open"),
            Map.entry("random.chestclosed", "block.chest.close"),
            Map.entry("random.door_open", "block.wooden_door.open"),
            Map.entry("random.door_close", "block.wooden_door.close"),
            Map.entry("mob.zombie.say", "entity.zombie.ambient"),
            Map.entry("mob.zombie.hurt", "entity.zombie.hurt"),
            Map.entry("mob.zombie.death", "entity.zombie.death"),
            Map.entry("mob.zombie.step", "entity.zombie.step"),
            Map.entry("mob.chicken.say", "entity.chicken.ambient"),
            Map.entry("mob.chicken.hurt", "entity.chicken.hurt"),
            Map.entry("mob.chicken.plop", "entity.chicken.egg"),
            Map.entry("mob.chicken.step", "entity.chicken.step"),
            Map.entry("game.neutral.swim", "entity.generic.swim")
    );

    private LegacySounds() {
    }

    /** Select a vanilla placement sound for material-prefixed old digging and step sounds. */
    public static String placementId(String original) {
        String lower = original.toLowerCase(Locale.ROOT);
        // Strips a leading minecraft: prefix (10 characters) so only the path is tested; other
        // namespaces keep their prefix, never match dig. or step., and go straight to modernId.
        String bare = lower.startsWith("minecraft:") ? lower.substring(10) : lower;
        if (!bare.startsWith("dig.") && !bare.startsWith("step.")) return modernId(original);
        // The material is everything after the first dot, e.g. "step.cloth" gives "cloth". The
        // name is lowercased first, so "dig.Wood" also gives the wood placement sound.
        String material = bare.substring(bare.indexOf('.') + 1);
        return switch (material) {
            case "wood", "stone", "grass", "gravel", "sand", "snow", "glass", "metal", "ladder",
                    "anvil" -> "minecraft:block." + material + ".place";
            // Old cloth maps to the modern wool sound, as it does in modernId.
            case "cloth" -> "minecraft:block.wool.place";
            // An unknown material such as dig.foo gets modernId's result, which here only adds the
            // namespace and lowercases it.
            default -> modernId(original);
        };
    }

    public static String modernId(String original) {
        // Any colon keeps the given namespace; a bare name is put in minecraft. Lowercasing comes
        // after, so MINECRAFT:Dig.Wood still matches the prefix test below.
        String id = original.contains(":") ? original : "minecraft:" + original;
        id = id.toLowerCase(Locale.ROOT);
        if (id.startsWith("minecraft:dig.") || id.startsWith("minecraft:step.")) {
            // The prefix minecraft: has no dot, so indexOf finds the dot after dig or step:
            // minecraft:step.cloth yields cloth, then wool, and returns minecraft:block.wool.step.
            String material = id.substring(id.indexOf('.') + 1);
            if (material.equals("cloth")) material = "wool";
            if (Set.of("wood", "stone", "grass", "gravel", "sand", "snow", "glass", "metal", "ladder",
                    "anvil", "wool").contains(material)) {
                return "minecraft:block." + material
                        + (id.startsWith("minecraft:dig.") ? ".break" : ".step");
            }
        }
        // For minecraft ids, substring(10) drops the prefix for the table lookup, so
        // minecraft:random.orb becomes minecraft:entity.experience_orb.pickup; ids in other
        // namespaces come back only lowercased.
        return id.startsWith("minecraft:")
                ? "minecraft:" + VANILLA.getOrDefault(id.substring(10), id.substring(10))
                : id;
    }

    /**
     * The root must be an object whose values are objects, or getAsJsonObject throws; the parsed
     * input is never edited because each value is deep-copied first.
     */
    public static JsonObject definitions(String modId, String legacyJson) {
        JsonObject modern = new JsonObject();
        for (var entry : JsonParser.parseString(legacyJson).getAsJsonObject().entrySet()) {
            JsonObject value = entry.getValue().getAsJsonObject().deepCopy();
            value.remove("category");
            JsonArray sounds = value.getAsJsonArray("sounds");
            // Entries without a sounds array keep everything but category. String items are
            // replaced in place, object items get their name rewritten, and objects without name
            // stay as they are.
            if (sounds != null) for (int i = 0; i < sounds.size(); i++) {
                JsonElement sound = sounds.get(i);
                if (sound.isJsonPrimitive()) {
                    sounds.set(i, new JsonPrimitive(qualified(modId, sound.getAsString())));
                } else if (sound.getAsJsonObject().has("name")) {
                    sound.getAsJsonObject().addProperty("name",
                            qualified(modId, sound.getAsJsonObject().get("name").getAsString()));
                }
            }
            // Event keys are lowercased, so two keys differing only by case collapse and the later
            // one replaces the earlier.
            modern.add(entry.getKey().toLowerCase(Locale.ROOT), value);
        }
        return modern;
    }

    private static String qualified(String modId, String sound) {
        // A name without a colon gets the mod id as namespace; with mod id Foo, Mob/Roar! becomes
        // foo:mob/roar_ once filePath cleans the part after the colon.
        String id = (sound.contains(":") ? sound : modId + ":" + sound).toLowerCase(Locale.ROOT);
        int colon = id.indexOf(':');
        return id.substring(0, colon + 1) + filePath(id.substring(colon + 1));
    }

    public static String filePath(String source) {
        // Each character outside a-z, 0-9, slash, dot, underscore and hyphen becomes an
        // underscore, so My Sound gives my_sound; a colon would be replaced too, which is why
        // qualified passes only the path part.
        return source.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
    }
}
