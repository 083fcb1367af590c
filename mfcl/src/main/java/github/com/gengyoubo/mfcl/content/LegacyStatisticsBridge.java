/*
 * Turns legacy statistics and achievements into modern custom statistics and advancement files.
 * The constructor runs in the legacy item context and walks the legacy stat list. For each stat it
 * builds an Entry, keyed by the stat's raw name, holding the namespaced stat id, its title and,
 * for achievements, an advancement id, a parent raw name, an icon, a description and a frame flag.
 * register() must run during the registry event so that read(), statistic() and write() can later
 * resolve raw names to registered stats. generate() writes one advancement JSON per achievement
 * into the content pack.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;
import github.com.gengyoubo.mfcl.bridge.LegacyRegistrations;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegisterEvent;

public final class LegacyStatisticsBridge {
	private record Entry(String raw, ResourceLocation stat, ResourceLocation advancement, String parent,
			Object title, Object description, String icon, boolean special) {
	}

	private final Map<String, Entry> entries = new LinkedHashMap<>();
	LegacyStatisticsBridge(LegacyServices services) throws Exception {
		services.items().inLegacy(() -> {
			ClassLoader loader = services.loader();
			Class<?> stat = loader.loadClass("net.minecraft.stats.StatBase");
			Class<?> achievement = loader.loadClass("net.minecraft.stats.Achievement");
			IdentityHashMap<Object, String> owners = new IdentityHashMap<>();
			// Ownership is looked up by object identity, and stats with no recorded owner fall
			// under the "minecraft" namespace.
			for (var owned : LegacyRegistrations.statistics(loader)) owners.put(owned.value(), owned.owner());
			for (Object value : (List<?>) loader.loadClass("net.minecraft.stats.StatList").getField("field_75940_b").get(null)) {
				String raw = (String) stat.getField("field_75975_e").get(value);
				String owner = owners.getOrDefault(value, "minecraft");
				// Colons in the raw name become path separators, so raw "x:y" owned by "mymod"
				// yields "mymod:legacy_stat/x/y".
				ResourceLocation id = LegacyRegistryIds.id(owner + ":legacy_stat/" + raw.replace(':', '/'));
				ResourceLocation advancement = null;
				String parent = null;
				String icon = "minecraft:book";
				// Plain stats describe themselves with their raw name as literal text, and
				// achievements replace this with a translation key below.
				Object description = Map.of("text", raw);
				boolean special = false;
				if (achievement.isInstance(value)) {
					advancement = LegacyRegistryIds.id(owner + ":legacy_achievement/" + raw.replace(':', '/'));
					Object oldParent = achievement.getField("field_75992_c").get(value);
					// The parent is kept as a raw name and only resolved to an advancement id in
					// generate().
					if (oldParent != null) parent = (String) stat.getField("field_75975_e").get(oldParent);
					LegacyClientData.Stack iconStack = services.items().snapshot(achievement.getField("field_75990_d").get(value));
					// Vanilla icons go through HostStackMapping and use the resulting item's
					// registry id, falling back to the book when the stack is empty. Other
					// namespaces reuse the legacy key as an id.
					if (iconStack != null)
						if (iconStack.key().startsWith("minecraft:")) {
							ItemStack converted = HostStackMapping.renderStack(iconStack);
							if (!converted.m_41619_()) icon = BuiltInRegistries.f_257033_.m_7981_(converted.m_41720_()).toString();
						} else icon = LegacyRegistryIds.id(iconStack.key()).toString();
					// getDeclaredField with setAccessible reaches the field even when it is not
					// public, which getField would not.
					Field key = achievement.getDeclaredField("field_75996_k");
					key.setAccessible(true);
					description = Map.of("translate", (String) key.get(value));
					special = (Boolean) achievement.getMethod("func_75984_f").invoke(value);
				}
				Object chat = stat.getMethod("func_150951_e").invoke(value);
				Object title;
				// Translated components keep their key so the client localises the title, and any
				// other component is flattened to its text.
				if (loader.loadClass("net.minecraft.util.ChatComponentTranslation").isInstance(chat))
					title = Map.of("translate", chat.getClass().getMethod("func_150268_i").invoke(chat));
				else
					title = Map.of("text", loader.loadClass("net.minecraft.util.IChatComponent").getMethod("func_150260_c").invoke(chat));
				// A repeated raw name replaces the earlier entry but keeps its original position
				// in the LinkedHashMap.
				entries.put(raw, new Entry(raw, id, advancement, parent, title, description, icon, special));
			}
			return null;
		});
	}
	void register(RegisterEvent event) {
		// Each stat id is registered as its own value.
		event.register(Registries.f_256887_, registry ->
				entries.values().forEach(entry -> registry.register(entry.stat(), entry.stat())));
	}

	/**
	 * Returns null for an unknown raw name, so callers can tell "no such statistic" apart from a
	 * count of zero.
	 */
	public Integer read(ServerPlayer player, String raw) {
		Entry entry = entries.get(raw);
		return entry == null ? null : Integer.valueOf(player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(entry.stat())));
	}

	public Stat<ResourceLocation> statistic(String raw) {
		Entry entry = entries.get(raw);
		return entry == null ? null : Stats.f_12988_.m_12902_(entry.stat());
	}

	public void write(ServerPlayer player, String raw, int value) {
		Entry entry = entries.get(raw);
		if (entry == null) {
			LegacyDiagnostics.missingMapping("late statistic " + raw, "Original statistic was not registered before native registry freeze");
			return;
		}
		// Negative values are clamped, so writing -5 stores 0.
		player.m_8951_().m_6085_(player, Stats.f_12988_.m_12902_(entry.stat()), Math.max(0, value));
		if (entry.advancement() != null) {
			Advancement advancement = player.f_8924_.m_129889_().m_136041_(entry.advancement());
			if (advancement != null) {
				// A positive value grants the "legacy" criterion and zero or less revokes it,
				// keeping the advancement in step with the stat.
				if (value > 0) player.m_8960_().m_135988_(advancement, "legacy");
				else player.m_8960_().m_135998_(advancement, "legacy");
			}
		}
		player.m_8951_().m_12819_(player);
	}
	void generate(LegacyContentPack pack) throws Exception {
		for (Entry entry : entries.values())
			if (entry.advancement() != null) {
				LinkedHashMap<String, Object> json = new LinkedHashMap<>();
				LinkedHashMap<String, Object> display = new LinkedHashMap<>();
				display.put("title", entry.title());
				display.put("description", entry.description());
				display.put("icon", Map.of("item", entry.icon()));
				display.put("frame", entry.special() ? "challenge" : "task");
				display.put("show_toast", true);
				display.put("announce_to_chat", false);
				// A missing parent, or a parent that is not an achievement, makes this a root
				// advancement, and a root gets the stone background instead.
				Entry parent = entry.parent() == null ? null : entries.get(entry.parent());
				if (parent != null && parent.advancement() != null) json.put("parent", parent.advancement().toString());
				else display.put("background", "minecraft:textures/gui/advancements/backgrounds/stone.png");
				json.put("display", display);
				// The impossible trigger means the game never completes these by itself, so
				// write() is the only path that grants them.
				json.put("criteria", Map.of("legacy", Map.of("trigger", "minecraft:impossible")));
				// For example, "mymod:legacy_achievement/x/y" is written to
				// data/mymod/advancements/legacy_achievement/x/y.json.
				pack.json("data/" + entry.advancement().m_135827_() + "/advancements/" + entry.advancement().m_135815_() + ".json", json);
			}
	}
}
