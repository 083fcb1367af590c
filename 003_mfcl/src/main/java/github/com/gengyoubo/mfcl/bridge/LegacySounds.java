/*
 * Translates legacy sound names into modern namespaced sound event IDs, and rewrites legacy
 * sounds.json content for a given namespace. modernId lowercases the name, adds the minecraft
 * namespace when none is present, and swaps minecraft names found in a fixed table. placementId
 * first turns dig and step material sounds into block placement events and otherwise falls back to
 * modernId. definitions copies each event definition, strips its category, and qualifies its sound
 * file names.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Locale;
import java.util.Map;

/** Maps MineFactory's legacy sound IDs to modern vanilla sound events. */
public final class LegacySounds {
    /**
     * Keys are unqualified lowercase legacy names and values are unqualified modern names;
     * modernId adds the minecraft: prefix to the value. Names absent from the table pass through
     * unchanged.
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
        Map.entry("game.neutral.swim", "entity.generic.swim"));

    private LegacySounds() {
    }

    /**
     * Maps a legacy {@code dig.*} or {@code step.*} material sound to the
     * modern block placement event; other names go through {@link #modernId}.
     */
    public static String placementId(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // Strips only a minecraft: prefix. A name in another namespace, such as mod:dig.wood,
        // fails both prefix checks and goes to modernId.
        String id = lower.startsWith("minecraft:") ? lower.substring(10) : lower;
        if (!id.startsWith("dig.") && !id.startsWith("step.")) {
            return modernId(name);
        }
        // Takes the text after the first dot. For example, step.cloth gives cloth, which becomes
        // minecraft:block.wool.place, while dig.stone.hard gives stone.hard and falls to the
        // default branch.
        String material = id.substring(id.indexOf('.') + 1);
        return switch (material) {
            case "wood", "stone", "grass", "gravel", "sand", "snow", "glass",
                 "metal", "ladder", "anvil" ->
                "minecraft:block." + material + ".place";
            case "cloth" -> "minecraft:block.wool.place";
            default -> modernId(name);
        };
    }

    public static String modernId(String name) {
        // Example: Random.Orb becomes minecraft:random.orb, is found in the table, and returns
        // minecraft:entity.experience_orb.pickup. mod:Beep becomes mod:beep and is returned as is,
        // since only minecraft IDs consult the table.
        String id = name.contains(":") ? name : "minecraft:" + name;
        id = id.toLowerCase(Locale.ROOT);
        return id.startsWith("minecraft:")
            ? "minecraft:" + VANILLA.getOrDefault(id.substring("minecraft:".length()),
                id.substring("minecraft:".length()))
            : id;
    }

    /**
     * Drops sound categories, lowercases event names and qualifies local sound
     * paths under the given namespace.
     */
    public static JsonObject definitions(String namespace, String json) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(json)
            .getAsJsonObject().entrySet()) {
            // The deep copy leaves the parsed input untouched while the definition is edited. Each
            // top-level value must be a JSON object, or getAsJsonObject throws.
            JsonObject definition = entry.getValue().getAsJsonObject().deepCopy();
            definition.remove("category");
            JsonArray sounds = definition.getAsJsonArray("sounds");
            if (sounds != null) {
                for (int index = 0; index < sounds.size(); index++) {
                    JsonElement sound = sounds.get(index);
                    // String entries are replaced in place. Object entries have their name
                    // rewritten, and objects without a name are kept as they are.
                    if (sound.isJsonPrimitive()) {
                        sounds.set(index,
                            new JsonPrimitive(qualified(namespace, sound.getAsString())));
                    } else if (sound.getAsJsonObject().has("name")) {
                        sound.getAsJsonObject().addProperty("name",
                            qualified(namespace, sound.getAsJsonObject().get("name").getAsString()));
                    }
                }
            }
            // Event keys are lowercased, so two keys differing only in case collapse into one and
            // the later one replaces the earlier.
            result.add(entry.getKey().toLowerCase(Locale.ROOT), definition);
        }
        return result;
    }

    private static String qualified(String namespace, String name) {
        // Example: with namespace mfr, the name Machines/Click becomes mfr:machines/click; a name
        // that already has a colon is only lowercased.
        return (name.contains(":") ? name : namespace + ":" + name).toLowerCase(Locale.ROOT);
    }
}
