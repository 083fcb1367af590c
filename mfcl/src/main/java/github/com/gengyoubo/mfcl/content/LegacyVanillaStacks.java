/*
 * Converts item stacks between the legacy client's vanilla format and host ItemStacks so their NBT
 * survives a round trip. toHost reads the legacy tag through the legacy class loader
 * (originalTag), rewrites the keys it knows into host form, and stores the untouched original
 * under the SOURCE compound. toLegacy starts from that stored original and overlays what the host
 * stack now carries, so legacy-only data is kept. enchantments and potionEffects map ids entry by
 * entry in both directions, and toLegacy calls migrate before reading a stack.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

// NBT type ids used below: 8 = string, 9 = list, 10 = compound.
final class LegacyVanillaStacks {
	/**
	 * Host NBT key of the record holding the legacy key, metadata, original tag and flags;
	 * toLegacy uses its presence to tell a converted legacy stack from a native host one.
	 */
	private static final String SOURCE = "mfcl_legacy_vanilla";

	private LegacyVanillaStacks() {}

	static ItemStack toHost(LegacyServices services, LegacyClientData.Stack old) {
		// Only minecraft: stacks are handled, and only those with a tag, except potions, whose
		// effects can come from metadata alone; anything else yields the empty stack.
		if (!old.key().startsWith("minecraft:") || old.tag().isEmpty() && !old.key().equals("minecraft:potion")) {
			return ItemStack.f_41583_;
		}
		try {
			CompoundTag tag = originalTag(services, old);
			boolean potion = old.key().equals("minecraft:potion");
			// Metadata bit 0x4000 picks one of two host potion items: 16385 has the bit set, 8193
			// does not.
			ItemStack result = potion ? new ItemStack((old.metadata() & 0x4000) != 0
					? Items.f_42736_ : Items.f_42589_, old.count()) : HostStackMapping.renderStack(old);
			if (result.m_41619_()) return result;
			// Any top-level legacy key without a case aborts the conversion instead of being
			// dropped, so supporting a new key means a case here and handling in toLegacy.
			for (String name : tag.m_128431_()) switch (name) {
			case "ench", "StoredEnchantments" -> result.m_41784_().m_128365_(name.equals("ench") ? "Enchantments" : name,
					enchantments(services, tag.m_128437_(name, 10), true));
			case "display" -> {
				// Legacy name and lore are plain strings, while the host expects serialized text
				// components, so each string is wrapped as a literal component and stored as JSON.
				CompoundTag display = tag.m_128469_(name).m_6426_();
				if (display.m_128425_("Name", 8))
					display.m_128359_("Name", Component.Serializer.m_130703_(Component.m_237113_(
							display.m_128461_("Name"))));
				if (display.m_128425_("Lore", 9)) {
					ListTag lore = new ListTag();
					for (Tag line : display.m_128437_("Lore", 8))
						lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
								Component.m_237113_(line.m_7916_()))));
					display.m_128365_("Lore", lore);
				}
				result.m_41784_().m_128365_(name, display);
			}
			case "CustomPotionEffects" -> result.m_41784_().m_128365_(name, potionEffects(services,
					tag.m_128437_(name, 10), true));
			case "RepairCost", "Unbreakable", "HideFlags" -> result.m_41784_().m_128365_(name, tag.m_128423_(name).m_6426_());
			default -> throw new UnsupportedOperationException("Unmapped old vanilla loot NBT: "
					+ old.key() + "." + name);
			}
			// A potion without explicit effects asks the legacy item, inside the legacy context,
			// which effects its metadata implies, and stores them as explicit host effects.
			if (potion && !tag.m_128441_("CustomPotionEffects")) {
				// Ask the legacy item for the effects implied by the potion metadata.
				ListTag effects = services.items().inLegacy(() -> {
					ClassLoader loader = services.loader();
					Object stack = services.items().materialize(old);
					Object item = loader.loadClass("net.minecraft.item.ItemStack").getMethod("func_77973_b").invoke(stack);
					List<?> list = (List<?>) item.getClass().getMethod("func_77832_l", loader.loadClass("net.minecraft.item.ItemStack")).invoke(item, stack);
					ListTag output = new ListTag();
					if (list == null) return output;
					for (Object effect : list) {
						Class<?> type = loader.loadClass("net.minecraft.potion.PotionEffect");
						int id = (Integer) type.getMethod("func_76456_a").invoke(effect);
						if (ModernContentBridge.active().potions().effect(id) == null)
							throw new UnsupportedOperationException("Unmapped old potion effect: " + id);
						CompoundTag entry = new CompoundTag();
						entry.m_128344_("Id", (byte) id);
						entry.m_128405_("Duration", (Integer) type.getMethod("func_76459_b").invoke(effect));
						entry.m_128344_("Amplifier", ((Integer) type.getMethod("func_76458_c").invoke(effect)).byteValue());
						output.add(entry);
					}
					return potionEffects(services, output, true);
				});
				result.m_41784_().m_128365_("CustomPotionEffects", effects);
			}
			// The generated effects are recorded next to the original tag so toLegacy can tell
			// whether the host list was edited. The mapped flag is set because the enchantments
			// were converted above, which stops migrate from merging them again.
			CompoundTag source = new CompoundTag();
			source.m_128359_("key", old.key());
			source.m_128405_("metadata", old.metadata());
			source.m_128365_("tag", tag.m_6426_());
			if (potion && !tag.m_128441_("CustomPotionEffects"))
				source.m_128365_("generated_potion_effects",
						result.m_41783_().m_128437_("CustomPotionEffects", 10).m_6426_());
			source.m_128379_("enchantments_mapped", true);
			result.m_41784_().m_128365_(SOURCE, source);
			return result;
		} catch (RuntimeException failure) {
			throw failure;
		} catch (Exception failure) {
			throw new IllegalStateException("Cannot convert original vanilla loot: " + old.key(),
					failure);
		}
	}

	static LegacyClientData.Stack toLegacy(LegacyServices services, ItemStack stack) throws Exception {
		migrate(services, stack);
		CompoundTag root = stack.m_41783_();
		// Null means no conversion applies: no tag at all, or, for stacks without a source record,
		// a non-minecraft item or one with no enchantment list.
		if (root == null) return null;
		boolean original = root.m_128425_(SOURCE, 10);
		if (!original && (!BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135827_().equals("minecraft")
				|| !root.m_128441_("Enchantments") && !root.m_128441_("StoredEnchantments"))) return null;
		// Native host stacks may carry only these keys, since nothing else has a known legacy
		// form; Damage travels as metadata below.
		if (!original) for (String name : root.m_128431_())
			if (!Set.of("Damage", "Enchantments", "StoredEnchantments", "RepairCost", "Unbreakable",
					"HideFlags", "display").contains(name))
				throw new UnsupportedOperationException("Unmapped enchanted host NBT: " + name);

		CompoundTag source = original ? root.m_128469_(SOURCE) : new CompoundTag();
		String key = original ? source.m_128461_("key") : BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
		if (!key.startsWith("minecraft:"))
			throw new IllegalArgumentException("Invalid original loot identity: " + key);
		CompoundTag tag = source.m_128469_("tag").m_6426_();
		// Effects are written back only when the host list differs from the generated one recorded
		// by toHost; otherwise any effects in the original tag are dropped, which covers both an
		// unchanged generated list and effects removed on the host.
		if (root.m_128441_("CustomPotionEffects") && (!source.m_128425_("generated_potion_effects", 9)
				|| !source.m_128437_("generated_potion_effects", 10)
						.equals(root.m_128437_("CustomPotionEffects", 10))))
			tag.m_128365_("CustomPotionEffects", potionEffects(services,
					root.m_128437_("CustomPotionEffects", 10), false));
		else if (tag.m_128441_("CustomPotionEffects"))
			tag.m_128473_("CustomPotionEffects");

		// Rebuilds each list in original order: entries whose old id has no name are kept
		// verbatim, mapped ones take the host's current entry or vanish if the host removed them,
		// and host-only entries are appended. With original [A lvl1, X, B lvl2], X old-only, and
		// host [B lvl3, C lvl1], the result is [X, B lvl3, C lvl1].
		for (String name : List.of("ench", "StoredEnchantments")) {
			String modern = name.equals("ench") ? "Enchantments" : name;
			LinkedHashMap<Short, CompoundTag> pending = new LinkedHashMap<>();
			for (Tag entry : enchantments(services, root.m_128437_(modern, 10), false))
				pending.put(((CompoundTag) entry).m_128448_("id"), (CompoundTag) entry);
			ListTag list = new ListTag();
			for (Tag entry : tag.m_128437_(name, 10)) {
				short id = ((CompoundTag) entry).m_128448_("id");
				if (services.enchantments().name(id) == null) list.add(entry.m_6426_());
				else if (pending.containsKey(id)) list.add(pending.remove(id));
			}
			pending.values().forEach(list::add);
			if (list.isEmpty()) tag.m_128473_(name);
			else tag.m_128365_(name, list);
		}
		// A missing host RepairCost keeps the original value, whereas missing Unbreakable or
		// HideFlags are removed.
		if (root.m_128441_("RepairCost")) tag.m_128405_("RepairCost", root.m_128451_("RepairCost"));
		for (String name : List.of("Unbreakable", "HideFlags")) if (root.m_128441_(name))
			tag.m_128365_(name, root.m_128423_(name).m_6426_());
		else tag.m_128473_(name);
		if (root.m_128425_("display", 10)) {
			CompoundTag display = root.m_128469_("display").m_6426_();
			if (display.m_128425_("Name", 8)) {
				// Text components are flattened to plain strings; a name or lore line that parses
				// to null becomes an empty string.
				MutableComponent name = Component.Serializer.m_130701_(display.m_128461_("Name"));
				display.m_128359_("Name", name == null ? "" : name.getString());
			}
			if (display.m_128425_("Lore", 9)) {
				ListTag lore = new ListTag();
				for (Tag line : display.m_128437_("Lore", 8)) {
					MutableComponent text = Component.Serializer.m_130701_(line.m_7916_());
					lore.add(StringTag.m_129297_(text == null ? "" : text.getString()));
				}
				display.m_128365_("Lore", lore);
			}
			tag.m_128365_("display", display);
		} else tag.m_128473_("display");

		// Damageable items send their damage as metadata; others reuse the stored metadata, which
		// reads as 0 for a native host stack with its empty source record.
		LegacyClientData.Stack old = new LegacyClientData.Stack(key,
				stack.m_41763_() ? stack.m_41773_() : source.m_128451_("metadata"),
				stack.m_41613_(), stack.m_41786_().getString(), "");
		if (tag.m_128456_()) return old;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		NbtIo.m_128947_(tag, bytes);
		return services.items().withTag(old, bytes.toByteArray());
	}

	/**
	 * Legacy to host reads Id, Duration, Amplifier, Ambient and ShowParticles, defaulting
	 * ShowParticles to true when absent; the reverse writes only Id, Duration, Amplifier and
	 * Ambient. Any unmapped effect throws.
	 */
	private static ListTag potionEffects(LegacyServices services, ListTag effects, boolean toHost) {
		ListTag result = new ListTag();
		LegacyPotionBridge bridge = ModernContentBridge.active().potions();
		for (Tag value : effects) {
			CompoundTag tag = (CompoundTag) value;
			if (toHost) {
				// Legacy stores Id and Amplifier as signed bytes, so masking with 255 turns a
				// stored -1 into 255.
				int id = tag.m_128451_("Id") & 255;
				MobEffect effect = bridge.effect(id);
				if (effect == null) throw new UnsupportedOperationException("Unmapped old potion effect: " + id);
				result.add(new MobEffectInstance(effect, tag.m_128451_("Duration"),
						tag.m_128451_("Amplifier") & 255, tag.m_128471_("Ambient"),
						!tag.m_128441_("ShowParticles") || tag.m_128471_("ShowParticles"))
						.m_19555_(new CompoundTag()));
			} else {
				MobEffectInstance effect = MobEffectInstance.m_19560_(tag);
				Integer id = effect == null ? null : bridge.oldId(effect.m_19544_());
				if (id == null) throw new UnsupportedOperationException("Unmapped native potion effect: " + tag);
				CompoundTag old = new CompoundTag();
				old.m_128344_("Id", id.byteValue());
				old.m_128405_("Duration", effect.m_19557_());
				old.m_128344_("Amplifier", (byte) effect.m_19564_());
				old.m_128379_("Ambient", effect.m_19571_());
				result.add(old);
			}
		}
		return result;
	}

	static CompoundTag originalTag(LegacyServices services, LegacyClientData.Stack old) throws Exception {
		if (old.tag().isEmpty()) return new CompoundTag();
		byte[] bytes = services.items().inLegacy(() -> {
			ClassLoader loader = services.loader();
			Object stack = services.items().materialize(old);
			// The legacy tag is read off a materialized legacy stack and written by the legacy NBT
			// writer, then read back by the host NbtIo, which relies on both sides using the same
			// binary NBT format.
			Object tag = loader.loadClass("net.minecraft.item.ItemStack").getField("field_77990_d").get(stack);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			loader.loadClass("net.minecraft.nbt.CompressedStreamTools").getMethod("func_74799_a",
					loader.loadClass("net.minecraft.nbt.NBTTagCompound"), OutputStream.class).invoke(null, tag, output);
			return output.toByteArray();
		});
		return NbtIo.m_128939_(new ByteArrayInputStream(bytes));
	}

	/**
	 * Runs once per stack: the enchantments_mapped flag stops repeats, and stacks without a source
	 * record are left alone. Only original entries outside LegacyEnchantments.VANILLA are merged
	 * in.
	 */
	static void migrate(LegacyServices services, ItemStack stack) {
		CompoundTag source = stack.m_41737_(SOURCE);
		if (source == null || source.m_128471_("enchantments_mapped")) return;
		for (String name : List.of("ench", "StoredEnchantments")) {
			ListTag added = new ListTag();
			for (Tag value : source.m_128469_("tag").m_128437_(name, 10))
				if (!LegacyEnchantments.VANILLA.containsKey((int) ((CompoundTag) value).m_128448_("id")))
					added.add(value.m_6426_());
			LinkedHashMap<String, Tag> merged = new LinkedHashMap<>();
			for (Tag value : enchantments(services, added, true))
				merged.put(((CompoundTag) value).m_128461_("id"), value);
			String modern = name.equals("ench") ? "Enchantments" : name;
			// Keyed by string id, so a host entry replaces a converted one with the same id but
			// keeps its position: converted [x lvl1] plus host [y lvl2, x lvl3] gives [x lvl3, y
			// lvl2]. An empty result leaves the host list untouched.
			for (Tag value : stack.m_41784_().m_128437_(modern, 10))
				merged.put(((CompoundTag) value).m_128461_("id"), value.m_6426_());
			ListTag list = new ListTag();
			merged.values().forEach(list::add);
			if (!list.isEmpty()) stack.m_41784_().m_128365_(modern, list);
		}
		source.m_128379_("enchantments_mapped", true);
	}

	/**
	 * With modern true, old short ids become namespaced registry ids and unmapped ones are logged
	 * and skipped; with modern false, registry ids become old short ids and unknown ones are
	 * skipped silently. The level is copied as a short either way.
	 */
	static ListTag enchantments(LegacyServices services, ListTag input, boolean modern) {
		ListTag output = new ListTag();
		for (Tag value : input) {
			CompoundTag entry = (CompoundTag) value;
			CompoundTag mapped = new CompoundTag();
			if (modern) {
				int id = entry.m_128448_("id");
				String name = services.enchantments().name(id);
				if (name == null) {
					LegacyDiagnostics.missingMapping("enchantment " + id,
							"old-only enchantment retained in original loot NBT");
					continue;
				}
				mapped.m_128359_("id", LegacyRegistryIds.id(name).toString());
			} else {
				String id = entry.m_128461_("id");
				Integer found = services.enchantments().id(id);
				if (found == null) continue;
				mapped.m_128376_("id", found.shortValue());
			}
			mapped.m_128376_("lvl", entry.m_128448_("lvl"));
			output.add(mapped);
		}
		return output;
	}
}
