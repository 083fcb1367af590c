/*
 * Converts item stacks between an older item format, reached by reflection through a separate
 * class loader, and the host's ItemStack with its NBT. toHost builds a host stack from a legacy
 * stack, translating each known tag key and storing the legacy key, metadata and whole original
 * tag in a provenance record. toLegacy reads that record back, merges the host's current
 * enchantments, repair cost, flags and display into the saved tag, and re-serializes it. migrate
 * runs at the start of toLegacy, so older records lacking the enchantments_mapped flag get their
 * enchantments copied onto the host stack once. enchantments translates ids in both directions.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;
import github.com.gengyoubo.mfcl.bridge.LegacyEnchantments;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class LegacyVanillaStacks {
    /**
     * Key of the provenance compound written by toHost and read by toLegacy and migrate; its
     * presence is what marks a stack as converted from legacy data.
     */
    private static final String SOURCE = "mfcl_legacy_vanilla";
    private LegacyVanillaStacks(){}

    static ItemStack toHost(LegacyServices services, LegacyClientData.Stack old) {
        // Only minecraft: keys convert. A stack with no tag returns early unless it is a potion,
        // whose effects are read from the legacy item even without a tag; && binds tighter, so any
        // tagged minecraft stack passes.
        if (!old.key().startsWith("minecraft:") || old.tag().isEmpty() && !old.key().equals("minecraft:potion")) return ItemStack.f_41583_;
        try {
            CompoundTag original = originalTag(services, old); boolean potion = old.key().equals("minecraft:potion");
            // metadata bit 0x4000 marks a splash potion
            ItemStack result = potion ? new ItemStack((old.metadata()&16384)!=0 ? Items.f_42736_ : Items.f_42589_, old.count()) : HostStackMapping.renderStack(old);
            // An empty render result is returned unchanged, with no provenance record.
            if (result.m_41619_()) return result;
            // Every key of the original tag must be handled here; any other key throws, so one
            // unknown key fails the whole conversion.
            for (String key: original.m_128431_()) switch (key) {
                // Legacy ench becomes Enchantments and StoredEnchantments keeps its name; ids
                // without a mapping are left out of the host list but survive in the saved
                // original tag.
                case "ench", "StoredEnchantments" -> result.m_41784_().m_128365_(key.equals("ench") ? "Enchantments" : key, enchantments(services, original.m_128437_(key, 10), true));
                case "Unbreakable", "RepairCost", "HideFlags" -> result.m_41784_().m_128365_(key, original.m_128423_(key).m_6426_());
                case "display" -> {
                    CompoundTag display = original.m_128469_(key).m_6426_();
                    // Legacy names and lore are plain strings, while the host stores serialized
                    // text components, so each is wrapped and serialized; toLegacy reverses this.
                    if (display.m_128425_("Name", 8)) display.m_128359_("Name", Component.Serializer.m_130703_(Component.m_237113_(display.m_128461_("Name"))));
                    if (display.m_128425_("Lore", 9)) {
                        ListTag lore = new ListTag();
                        for (Tag tag: display.m_128437_("Lore", 8)) lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(tag.m_7916_()))));
                        display.m_128365_("Lore", lore);
                    }
                    result.m_41784_().m_128365_(key, display);
                }
                case "CustomPotionEffects" -> result.m_41784_().m_128365_(key, original.m_128423_(key).m_6426_());
                default -> throw new UnsupportedOperationException("Unmapped old vanilla loot NBT: "+old.key()+"."+key);
            }
            // Potions without an explicit effect list get one built: the legacy stack is
            // materialized in the legacy context and its item is queried reflectively for the
            // stack's effects.
            if (potion && !original.m_128441_("CustomPotionEffects")) {
                ListTag effects = services.items().inLegacy(() -> {
                    ClassLoader loader = services.loader(); Object stack = services.items().materialize(old);
                    Object item = loader.loadClass("net.minecraft.item.ItemStack").getMethod("func_77973_b").invoke(stack);
                    @SuppressWarnings("unchecked") List<Object> values = (List<Object>) item.getClass().getMethod("func_77832_l", loader.loadClass("net.minecraft.item.ItemStack")).invoke(item, stack);
                    // A null effect list still results in an empty CustomPotionEffects list on the
                    // host stack.
                    ListTag list = new ListTag(); if (values == null) return list;
                    for (Object value: values) {
                        Class<?> effect = loader.loadClass("net.minecraft.potion.PotionEffect");
                        int id = (Integer) effect.getMethod("func_76456_a").invoke(value);
                        // Only ids 1 through 23 that the host also resolves are accepted; any
                        // other id fails the conversion.
                        if (id < 1 || id > 23 || MobEffect.m_19453_(id) == null) throw new UnsupportedOperationException("Unmapped old potion effect: "+id);
                        // Id and Amplifier are narrowed to bytes, so an amplifier of 300 would
                        // wrap to 44.
                        CompoundTag tag = new CompoundTag(); tag.m_128344_("Id", (byte) id); tag.m_128405_("Duration", (Integer) effect.getMethod("func_76459_b").invoke(value)); tag.m_128344_("Amplifier", ((Integer) effect.getMethod("func_76458_c").invoke(value)).byteValue()); list.add(tag);
                    } return list;
                });
                result.m_41784_().m_128365_("CustomPotionEffects", effects);
            }
            // The record keeps a copy of the whole original tag so toLegacy can restore keys the
            // host never saw; enchantments_mapped tells migrate there is nothing left to do.
            CompoundTag source = new CompoundTag(); source.m_128359_("key", old.key()); source.m_128405_("metadata", old.metadata()); source.m_128365_("tag", original.m_6426_()); source.m_128379_("enchantments_mapped", true); result.m_41784_().m_128365_(SOURCE, source);
            return result;
        } catch (RuntimeException exception) { throw exception; } catch (Exception exception) { throw new IllegalStateException("Cannot convert original vanilla loot: "+old.key(), exception); }
    }

    static LegacyClientData.Stack toLegacy(LegacyServices services, ItemStack stack) throws Exception {
        // Migration runs first so older records have their enchantments on the host tag before
        // merging; a stack with no tag yields null.
        migrate(services, stack); CompoundTag host = stack.m_41783_(); if (host == null) return null; boolean original = host.m_128425_(SOURCE, 10);
        // Stacks without a record are converted only when they are minecraft items carrying an
        // enchantment list; all others yield null.
        if (!original && (!BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135827_().equals("minecraft") || !host.m_128441_("Enchantments") && !host.m_128441_("StoredEnchantments"))) return null;
        // Without a record there is no original tag to fall back on, so any host key outside this
        // set throws.
        if (!original) for (String name: host.m_128431_()) if (!Set.of("Damage", "Enchantments", "StoredEnchantments", "RepairCost", "Unbreakable", "HideFlags", "display").contains(name)) throw new UnsupportedOperationException("Unmapped enchanted host NBT: "+name);
        CompoundTag source = original ? host.m_128469_(SOURCE) : new CompoundTag(); String key = original ? source.m_128461_("key") : BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString(); if (!key.startsWith("minecraft:")) throw new IllegalArgumentException("Invalid original loot identity: "+key);
        CompoundTag tag = source.m_128469_("tag").m_6426_();
        for (String name: List.of("ench", "StoredEnchantments")) {
            String hostKey = name.equals("ench") ? "Enchantments" : name; LinkedHashMap<Short, CompoundTag> added = new LinkedHashMap<>();
            for (Tag entry: enchantments(services, host.m_128437_(hostKey, 10), false)) added.put(((CompoundTag) entry).m_128448_("id"), (CompoundTag) entry);
            ListTag merged = new ListTag();
            // Original order is kept: entries whose id has no name are old-only and copied as they
            // were, mapped entries still on the host are replaced by the host version, and mapped
            // entries removed on the host disappear. Example: original [0 lvl 1, 99 lvl 2] with 99
            // unnamed, host [0 lvl 3, 16 lvl 1], gives [0 lvl 3, 99 lvl 2, 16 lvl 1].
            for (Tag entry: tag.m_128437_(name, 10)) { short id = ((CompoundTag) entry).m_128448_("id"); if (services.enchantments().name(id) == null) merged.add(entry.m_6426_()); else if (added.containsKey(id)) merged.add(added.remove(id)); }
            // Host additions left in the map go last; an empty result removes the key, so the tag
            // may end up empty.
            added.values().forEach(merged::add); if (merged.isEmpty()) tag.m_128473_(name); else tag.m_128365_(name, merged);
        }
        // Host values win; Unbreakable and HideFlags missing on the host are removed from the
        // restored tag.
        if (host.m_128441_("RepairCost")) tag.m_128405_("RepairCost", host.m_128451_("RepairCost")); for (String name: List.of("Unbreakable", "HideFlags")) if (host.m_128441_(name)) tag.m_128365_(name, host.m_128423_(name).m_6426_()); else tag.m_128473_(name);
        // Component text is flattened back to plain strings, with an unparseable value becoming an
        // empty string; a host stack without display drops the original display.
        if (host.m_128425_("display", 10)) { CompoundTag display = host.m_128469_("display").m_6426_(); if (display.m_128425_("Name", 8)) { MutableComponent component = Component.Serializer.m_130701_(display.m_128461_("Name")); display.m_128359_("Name", component == null ? "" : component.getString()); } if (display.m_128425_("Lore", 9)) { ListTag lore = new ListTag(); for (Tag value: display.m_128437_("Lore", 8)) { MutableComponent component = Component.Serializer.m_130701_(value.m_7916_()); lore.add(StringTag.m_129297_(component == null ? "" : component.getString())); } display.m_128365_("Lore", lore); } tag.m_128365_("display", display); } else tag.m_128473_("display");
        // Metadata comes from the host damage when m_41763_ holds, otherwise from the record, so
        // other items keep their stored legacy metadata.
        LegacyClientData.Stack result = new LegacyClientData.Stack(key, stack.m_41763_() ? stack.m_41773_() : source.m_128451_("metadata"), stack.m_41613_(), stack.m_41786_().getString(), "");
        // No tag bytes are attached when nothing remains in the tag.
        if (tag.m_128456_()) return result;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(); NbtIo.m_128947_(tag, bytes); return services.items().withTag(result, bytes.toByteArray());
    }

    static CompoundTag originalTag(LegacyServices services, LegacyClientData.Stack old) throws Exception {
        // An empty legacy tag maps to an empty compound without entering the legacy context.
        if (old.tag().isEmpty()) return new CompoundTag();
        byte[] serialized = services.items().inLegacy(() -> {
            // The tag is read from the materialized legacy stack, written by the legacy
            // compression helper and parsed again by the host NbtIo, so only bytes cross between
            // the class loaders.
            ClassLoader loader = services.loader(); Object stack = services.items().materialize(old); Object value = loader.loadClass("net.minecraft.item.ItemStack").getField("field_77990_d").get(stack);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); loader.loadClass("net.minecraft.nbt.CompressedStreamTools").getMethod("func_74799_a", loader.loadClass("net.minecraft.nbt.NBTTagCompound"), OutputStream.class).invoke(null, value, bytes); return bytes.toByteArray();
        }); return NbtIo.m_128939_(new ByteArrayInputStream(serialized));
    }

    static void migrate(LegacyServices services, ItemStack stack) {
        // Only recorded stacks not yet flagged need work; setting the flag afterwards makes
        // repeated calls return here.
        CompoundTag source = stack.m_41737_(SOURCE); if (source == null || source.m_128471_("enchantments_mapped")) return;
        for (String key: List.of("ench", "StoredEnchantments")) {
            ListTag unknown = new ListTag();
            // Ids that LegacyEnchantments.VANILLA covers are skipped; only the remaining ids are
            // converted and added.
            for (Tag value: source.m_128469_("tag").m_128437_(key, 10)) if (!LegacyEnchantments.VANILLA.containsKey((int) ((CompoundTag) value).m_128448_("id"))) unknown.add(value.m_6426_());
            LinkedHashMap<String, Tag> merged = new LinkedHashMap<>(); for (Tag value: enchantments(services, unknown, true)) merged.put(((CompoundTag) value).m_128461_("id"), value);
            // Host entries are put after the converted ones, so on an equal id the host entry wins
            // while the converted entry's position is kept.
            String target = key.equals("ench") ? "Enchantments" : key; for (Tag value: stack.m_41784_().m_128437_(target, 10)) merged.put(((CompoundTag) value).m_128461_("id"), value.m_6426_());
            // The host list is written only when the merge produced something.
            ListTag result = new ListTag(); merged.values().forEach(result::add); if (!result.isEmpty()) stack.m_41784_().m_128365_(target, result);
        }
        source.m_128379_("enchantments_mapped", true);
    }

    /**
     * Translates enchantment entries between legacy numeric ids and host string ids via
     * services.enchantments(); entries with no counterpart are skipped, so the result can be
     * shorter than the input.
     */
    static ListTag enchantments(LegacyServices services, ListTag values, boolean toHost) {
        ListTag result = new ListTag();
        for (Tag raw: values) {
            CompoundTag value = (CompoundTag) raw; CompoundTag target = new CompoundTag();
            if (toHost) {
                // Legacy ids with no mod name are reported and skipped; the provenance record
                // still holds them.
                int id = value.m_128448_("id"); String modId = services.enchantments().name(id); if (modId == null) { LegacyDiagnostics.missingMapping("enchantment " + id, "old-only enchantment retained in original loot NBT"); continue; } target.m_128359_("id", LegacyRegistryIds.id(modId).toString());
            } else { String key = value.m_128461_("id"); Integer id = services.enchantments().id(key); if (id == null) continue; target.m_128376_("id", id.shortValue()); }
            // In the other direction unknown string ids are dropped without a report; levels are
            // copied as shorts both ways.
            target.m_128376_("lvl", value.m_128448_("lvl")); result.add(target);
        } return result;
    }
}
