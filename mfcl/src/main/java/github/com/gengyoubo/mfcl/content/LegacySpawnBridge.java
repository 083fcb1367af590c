/*
 * Links legacy natural-spawn rules to modern entity types and applies them to the modern spawn
 * lists. The constructor runs inside the legacy item context and builds a map from legacy entity
 * class names to modern EntityTypes. It matches each "minecraft"-namespace registry path against
 * the keys of a legacy name-to-class map and keeps only classes assignable to EntityLiving. Rules
 * whose entity has no such match are reported but kept. The constructor then registers spawns() on
 * the Forge event bus, so the map is complete before any PotentialSpawns event reads it.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;
import github.com.gengyoubo.mfcl.bridge.LegacyRegistrations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;

public final class LegacySpawnBridge {
	private final ModernContentBridge content;

	private final Map<String, EntityType<?>> entities = new HashMap<>();

	LegacySpawnBridge(ModernContentBridge content) throws Exception {
		this.content = content;
		ClassLoader loader = content.services().loader();
		content.services().items().inLegacy(() -> {
			Map<?, ?> old = (Map<?, ?>) loader.loadClass("net.minecraft.entity.EntityList").getField("field_75625_b").get(null);
			// Some names intentionally differ between legacy and modern Minecraft.
			Map<String, String> aliases = Map.of(
					"mooshroom", "MushroomCow", "magma_cube", "LavaSlime", "zombified_piglin", "PigZombie",
					"iron_golem", "VillagerGolem", "snow_golem", "SnowMan", "horse", "EntityHorse", "ocelot",
					"Ozelot", "wither", "WitherBoss");
			for (var entry : BuiltInRegistries.f_256780_.m_6579_()) {
				if (entry.getKey().m_135782_().m_135827_().equals("minecraft")) {
					String name = entry.getKey().m_135782_().m_135815_();
					// Names without an alias lose their underscores and are compared ignoring
					// case, so "cave_spider" becomes "cavespider" and matches a key such as
					// "CaveSpider", while "mooshroom" is looked up directly as "MushroomCow".
					String requested = aliases.getOrDefault(name, name.replace("_", ""));
					for (var original : old.entrySet()) {
						if (original.getKey().toString().equalsIgnoreCase(requested)
								&& loader.loadClass("net.minecraft.entity.EntityLiving")
										.isAssignableFrom((Class<?>) original.getValue())) {
							// The key is the legacy class name, the same key spawns() later builds
							// from rule.entity().getName().
							entities.put(((Class<?>) original.getValue()).getName(), entry.getValue());
						}
					}
				}
			}
			// Unmatched rules are only logged here; spawns() skips them because entities.get
			// returns null.
			for (var rule : LegacyRegistrations.spawns(loader))
				if (!entities.containsKey(rule.entity().getName()))
					LegacyDiagnostics.missingMapping("natural spawn " + rule.entity().getName(),
							"Original custom entity has only an Entity envelope, not a native Mob type; rule retained but not injected into NaturalSpawner");
			return null;
		});
		MinecraftForge.EVENT_BUS.addListener(this::spawns);
	}
	/**
	 * Categories with no legacy counterpart map to the empty string, which spawns() treats as
	 * "leave the list untouched".
	 */
	private static String category(MobCategory category) {
		return switch (category) {
		case MONSTER -> "monster";
		case CREATURE -> "creature";
		case AMBIENT -> "ambient";
		case WATER_CREATURE -> "waterCreature";
		default -> "";
		};
	}

	private void spawns(LevelEvent.PotentialSpawns event) {
		if (event.getLevel().m_5776_())
			return;
		String category = category(event.getMobCategory());
		if (category.isEmpty())
			return;
		Object biome;
		try {
			Holder<Biome> holder = event.getLevel().m_204166_(event.getPos());
			String name = holder.m_203543_().orElseThrow().m_135782_().toString();
			biome = content.services().biomes().exact(name);
		} catch (UnsupportedOperationException unmapped) {
			return;
		}
		for (var rule : LegacyRegistrations.spawns(content.services().loader())) {
			if (!rule.category().equals(category) || !rule.biomes().contains(biome))
				continue;
			EntityType<?> type = entities.get(rule.entity().getName());
			if (type == null)
				continue;
			// Replace any existing entries for this entity type with the legacy rule.
			for (var old : List.copyOf(event.getSpawnerDataList()))
				if (old.f_48404_ == type)
					event.removeSpawnerData(old);
			// Only sane group sizes are added: weight 10, min 2, max 4 is added, but min 3, max 2
			// is not, and the vanilla entries for that type stay removed anyway.
			if (rule.weight() > 0 && rule.min() >= 0 && rule.max() > 0 && rule.max() >= rule.min())
				event.addSpawnerData(new MobSpawnSettings.SpawnerData(type, rule.weight(), rule.min(), rule.max()));
		}
	}
}
