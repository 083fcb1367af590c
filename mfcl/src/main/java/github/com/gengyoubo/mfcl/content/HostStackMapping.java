/*
 * Translates legacy item stacks, given as a string key plus numeric metadata and count, into host
 * ItemStacks for rendering, and maps one host stack back. renderStack rewrites the key by prefix:
 * mfcl_host keys become namespaced ids, and minecraft keys are resolved through metadata tables
 * (WOODS, COLORS, variants) or the RENAMES map. Other keys pass through only with metadata 0. The
 * resulting id must be registered as an item, or the empty stack is returned. nonCreativeStack
 * undoes the metadata 8 double stone slab case.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class HostStackMapping {
    private HostStackMapping() {
    }

    /**
     * Maps a legacy stack to a host item stack.
     * A failed lookup remains empty instead of selecting a default generated item.
     */
    public static ItemStack renderStack(LegacyClientData.Stack stack) {
        String key = stack.key();
        int meta = stack.metadata();
        // Host-side keys carry their namespace as the first path segment, e.g.
        // mfcl_host:examplemod/gear becomes examplemod:gear. Metadata is not checked here and is
        // used later only as damage.
        if (key.startsWith("mfcl_host:")) {
            key = key.substring("mfcl_host:".length()).replaceFirst("/", ":");
        } else if (key.startsWith("minecraft:")) {
            String path = key.substring("minecraft:".length());
            // The branches are tried in order and the first match wins, so metadata tables take
            // precedence over RENAMES. An out-of-range metadata skips its branch and falls through
            // to later ones.
            if ((path.equals("planks") || path.equals("sapling")) && meta >= 0 && meta < WOODS.length) {
                path = WOODS[meta] + (path.equals("planks") ? "_planks" : "_sapling");
            } else if ((path.equals("log") || path.equals("leaves")) && meta >= 0 && meta < 4) {
                // log and leaves only use the first four woods, e.g. meta 2 gives birch_log. log2
                // and leaves2 below add 4 to reach the last two, e.g. log2 with meta 1 gives
                // WOODS[5], dark_oak_log.
                path = WOODS[meta] + (path.equals("log") ? "_log" : "_leaves");
            } else if ((path.equals("log2") || path.equals("leaves2")) && meta >= 0 && meta < 2) {
                path = WOODS[meta + 4] + (path.equals("log2") ? "_log" : "_leaves");
            } else if (path.equals("wool") && meta >= 0 && meta < COLORS.length) {
                // COLORS is indexed directly by metadata, e.g. wool with meta 14 gives red_wool.
                // For stained_hardened_clay the host name uses terracotta instead.
                path = COLORS[meta] + "_wool";
            } else if (path.equals("stained_glass") && meta >= 0 && meta < 16) {
                path = COLORS[meta] + "_stained_glass";
            } else if (path.equals("stained_glass_pane") && meta >= 0 && meta < 16) {
                path = COLORS[meta] + "_stained_glass_pane";
            } else if (path.equals("stained_hardened_clay") && meta >= 0 && meta < 16) {
                path = COLORS[meta] + "_terracotta";
            } else if (path.equals("carpet") && meta >= 0 && meta < 16) {
                path = COLORS[meta] + "_carpet";
            } else if (path.equals("golden_apple") && meta == 1) {
                path = "enchanted_golden_apple";
            } else if (path.equals("bed") && meta == 0) {
                path = "red_bed";
            } else if (path.equals("double_stone_slab") && meta == 8) {
                path = "smooth_stone";
            } else if (variants(path) != null && meta >= 0 && meta < variants(path).length) {
                path = variants(path)[meta];
            } else if (meta != 0 && !isDamageable(key)) {
                return ItemStack.f_41583_;
            } else {
                // Only metadata 0 or damageable items reach RENAMES. A path without an entry keeps
                // its name, e.g. stone stays stone.
                path = RENAMES.getOrDefault(path, path);
            }
            key = "minecraft:" + path;
        } else if (meta != 0) {
            return ItemStack.f_41583_;
        }
        ResourceLocation id = ResourceLocation.m_135820_(key);
        // The id must parse and exist in the item registry; no fallback item is chosen.
        if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id)) return ItemStack.f_41583_;
        // A count of zero or below is raised to 1, so a known item never renders as an empty
        // stack.
        ItemStack result = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id), Math.max(1, stack.count()));
        // Metadata is written through m_41721_ only when the item passes the same m_41465_ check
        // used by isDamageable.
        if (result.m_41720_().m_41465_()) result.m_41721_(meta);
        return result;
    }

    /**
     * Index order matters: renderStack uses metadata 0 to 5 for planks and saplings, 0 to 3 for
     * log and leaves, and 4 and 5 for log2 and leaves2.
     */
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak"};
    /**
     * Sixteen entries indexed by metadata 0 to 15 for wool, stained glass, panes, terracotta and
     * carpet.
     */
    private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow",
            "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    /**
     * Applied only after every metadata table has failed to match, with the bare path as key. The
     * resulting path is still checked against the item registry afterwards.
     */
    private static final Map<String, String> RENAMES = Map.ofEntries(
            Map.entry("mob_spawner", "spawner"), Map.entry("wooden_door", "oak_door"),
            Map.entry("reeds", "sugar_cane"), Map.entry("grass", "grass_block"),
            Map.entry("yellow_flower", "dandelion"), Map.entry("waterlily", "lily_pad"),
            Map.entry("nether_brick", "nether_bricks"), Map.entry("netherbrick", "nether_brick"),
            Map.entry("brick_stairs", "brick_stairs"), Map.entry("fireworks", "firework_rocket"),
            Map.entry("firework_charge", "firework_star"), Map.entry("fireball", "fire_charge"),
            Map.entry("slime", "slime_block"), Map.entry("noteblock", "note_block"),
            Map.entry("golden_apple", "golden_apple"), Map.entry("snow", "snow_block"),
            Map.entry("melon_block", "melon"), Map.entry("fence", "oak_fence"),
            Map.entry("fence_gate", "oak_fence_gate"), Map.entry("boat", "oak_boat"),
            Map.entry("sign", "oak_sign"), Map.entry("wooden_button", "oak_button"),
            Map.entry("wooden_pressure_plate", "oak_pressure_plate"),
            Map.entry("trapdoor", "oak_trapdoor"), Map.entry("speckled_melon", "glistering_melon_slice"),
            Map.entry("melon", "melon_slice"), Map.entry("snow_layer", "snow"),
            Map.entry("brick_block", "bricks"), Map.entry("stonebrick", "stone_bricks"),
            Map.entry("stone_stairs", "cobblestone_stairs"), Map.entry("hardened_clay", "terracotta"),
            Map.entry("double_plant", "sunflower"), Map.entry("deadbush", "dead_bush"),
            Map.entry("golden_rail", "powered_rail"), Map.entry("slime_ball", "slime_ball"),
            Map.entry("web", "cobweb"), Map.entry("record_13", "music_disc_13"),
            Map.entry("record_cat", "music_disc_cat"), Map.entry("record_blocks", "music_disc_blocks"),
            Map.entry("record_chirp", "music_disc_chirp"), Map.entry("record_far", "music_disc_far"),
            Map.entry("record_mall", "music_disc_mall"), Map.entry("record_mellohi", "music_disc_mellohi"),
            Map.entry("record_stal", "music_disc_stal"), Map.entry("record_strad", "music_disc_strad"),
            Map.entry("record_ward", "music_disc_ward"), Map.entry("record_11", "music_disc_11"),
            Map.entry("record_wait", "music_disc_wait"), Map.entry("lit_pumpkin", "jack_o_lantern"));

    /**
     * Returns the host names for each metadata value of a path, or null when the path has none;
     * array index equals metadata, e.g. fish with meta 3 gives pufferfish. A new array is built on
     * each call.
     */
    private static String[] variants(String path) {
        return switch (path) {
            case "dirt" -> new String[]{"dirt", "coarse_dirt", "podzol"};
            case "sand" -> new String[]{"sand", "red_sand"};
            case "sandstone" -> new String[]{"sandstone", "chiseled_sandstone", "cut_sandstone"};
            case "stonebrick" -> new String[]{"stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "chiseled_stone_bricks"};
            case "monster_egg" -> new String[]{"infested_stone", "infested_cobblestone", "infested_stone_bricks", "infested_mossy_stone_bricks", "infested_cracked_stone_bricks", "infested_chiseled_stone_bricks"};
            case "quartz_block" -> new String[]{"quartz_block", "chiseled_quartz_block", "quartz_pillar"};
            case "double_plant" -> new String[]{"sunflower", "lilac", "tall_grass", "large_fern", "rose_bush", "peony"};
            case "tallgrass" -> new String[]{"dead_bush", "grass", "fern"};
            case "red_flower" -> new String[]{"poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy"};
            case "stone_slab" -> new String[]{"smooth_stone_slab", "sandstone_slab", "petrified_oak_slab", "cobblestone_slab", "brick_slab", "stone_brick_slab", "nether_brick_slab", "quartz_slab"};
            case "wooden_slab" -> new String[]{"oak_slab", "spruce_slab", "birch_slab", "jungle_slab", "acacia_slab", "dark_oak_slab"};
            case "coal" -> new String[]{"coal", "charcoal"};
            case "fish" -> new String[]{"cod", "salmon", "tropical_fish", "pufferfish"};
            case "cooked_fish" -> new String[]{"cooked_cod", "cooked_salmon"};
            case "dye" -> new String[]{"ink_sac", "red_dye", "green_dye", "cocoa_beans", "lapis_lazuli", "purple_dye", "cyan_dye", "light_gray_dye", "gray_dye", "pink_dye", "lime_dye", "yellow_dye", "light_blue_dye", "magenta_dye", "orange_dye", "bone_meal"};
            case "skull" -> new String[]{"skeleton_skull", "wither_skeleton_skull", "zombie_head", "player_head", "creeper_head"};
            default -> null;
        };
    }

    /** Maps a host smooth stone stack back to the legacy double stone slab; other stacks yield null. */
    static LegacyClientData.Stack nonCreativeStack(ItemStack stack) {
        // Only the one host item checked here is mapped. It becomes double_stone_slab with
        // metadata 8, the inverse of that case in renderStack, keeping the count and the display
        // name string, with an empty last field.
        if (!stack.m_150930_(Items.f_41994_)) return null;
        return new LegacyClientData.Stack("minecraft:double_stone_slab", 8, stack.m_41613_(),
                stack.m_41786_().getString(), "");
    }

    /**
     * Parses the full key and requires a registered item whose m_41465_ check passes; an
     * unparsable or unknown key counts as not damageable. renderStack passes the original
     * minecraft key, not the renamed path.
     */
    private static boolean isDamageable(String key) {
        ResourceLocation id = ResourceLocation.m_135820_(key);
        return id != null && BuiltInRegistries.f_257033_.m_7804_(id)
                && BuiltInRegistries.f_257033_.m_7745_(id).m_41465_();
    }
}
