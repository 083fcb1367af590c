/*
 * Builds a LegacyApiRuntime on top of LegacyServices and then attaches host-side adapters to it.
 * create constructs the runtime with reflective access to the legacy item and block registries and
 * with stack conversion, then installs the language hooks. installHostMappings is called
 * afterwards with the content bridge. It installs entity hosts, host representations, block
 * lookup, server and client player access, item-stack and world mappings, merge, equipment and
 * events. Many callbacks run through runtime.call with an operation label and a key. Each
 * installed capability is advertised by name through addFeatures, the client-only ones only on a
 * client distribution.
 */
package github.com.gengyoubo.mfcl.internal.api;

import github.com.gengyoubo.mfcl.api.LegacyHostRepresentations;
import github.com.gengyoubo.mfcl.api.LegacyLanguages;
import github.com.gengyoubo.mfcl.api.LegacyObject;
import github.com.gengyoubo.mfcl.api.LegacyRuntime;
import github.com.gengyoubo.mfcl.api.LegacyStack;
import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.client.ApiClientScreens;
import github.com.gengyoubo.mfcl.client.ApiScenes;
import github.com.gengyoubo.mfcl.content.ApiEntityHosts;
import github.com.gengyoubo.mfcl.content.HostRepresentations;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Wires the fixed legacy-runtime engine into MFCL's implementation owners. */
public final class ApiRuntimeFactory {
	private ApiRuntimeFactory() {
	}

	/**
	 * Each language operation delegates to services.items() inside runtime.call, labelled
	 * LANGUAGE_SUPPLEMENT, LANGUAGE_OVERRIDE or LANGUAGE_MISSING_KEYS, with the language as key.
	 */
	public static LegacyApiRuntime create(LegacyServices services, Set<String> mods) {
		var runtime = createRuntime(services, mods);
		runtime.installLanguages(new LegacyLanguages() {
			@Override
			public void supplement(String language, Map<String, String> entries) {
				// The lambda returns null because runtime.call takes a value-returning supplier.
				runtime.call("LANGUAGE_SUPPLEMENT", language, () -> {
					services.items().supplement(language, entries);
					return null;
				});
			}

			@Override
			public void override(String language, Map<String, String> entries) {
				runtime.call("LANGUAGE_OVERRIDE", language,
						() -> {
							services.items().override(language, entries);
							return null;
						});
			}

			@Override
			public Set<String> missingKeys(String language) {
				return runtime.call("LANGUAGE_MISSING_KEYS", language,
						() -> services.items().missingKeys(language));
			}
		});
		return runtime;
	}

	private static LegacyApiRuntime createRuntime(LegacyServices services, Set<String> mods) {
		// The runtime receives the legacy class loader, the items service's inLegacy check and a
		// Values implementation that reaches legacy registries by reflection.
		return new LegacyApiRuntime(services.loader(), services.items()::inLegacy,
				new LegacyApiRuntime.Values() {
			private Object registry(LegacyRuntime.Registry kind) throws Exception {
				// Any kind other than ITEM selects the block class and field; the field is static,
				// hence get(null).
				String type = kind == LegacyRuntime.Registry.ITEM
						? "net.minecraft.item.Item" : "net.minecraft.block.Block";
				String field = kind == LegacyRuntime.Registry.ITEM ? "field_150901_e" : "field_149771_c";
				return services.loader().loadClass(type).getField(field).get(null);
			}

			@Override
			public Set<String> keys(LegacyRuntime.Registry kind) throws Exception {
				// Reflectively obtains the registry's key set and converts every key with toString
				// into a TreeSet, so the result is sorted and deduplicated by string.
				Object registry = registry(kind);
				@SuppressWarnings("unchecked")
				Set<Object> keys = (Set<Object>) registry.getClass()
						.getMethod("func_148742_b").invoke(registry);
				var result = new TreeSet<String>();
				keys.forEach(key -> result.add(key.toString()));
				return result;
			}

			@Override
			public Object find(LegacyRuntime.Registry kind, String key) throws Exception {
				// Absent keys return null without invoking the lookup method; every call rebuilds
				// the full key set first.
				if (!keys(kind).contains(key)) {
					return null;
				}
				Object registry = registry(kind);
				return registry.getClass().getMethod("func_82594_a", String.class)
						.invoke(registry, key);
			}

			@Override
			public Object stack(LegacyStack stack) throws Exception {
				// The empty string fills the fourth Stack component, which is not carried by
				// LegacyStack.
				return services.items().materialize(new LegacyClientData.Stack(
						stack.key(), stack.metadata(), stack.count(), "", stack.snbt()));
			}

			@Override
			public LegacyStack snapshot(Object stack) throws Exception {
				LegacyClientData.Stack value = services.items().snapshot(stack);
				return new LegacyStack(value.key(), value.metadata(), value.count(), value.tag());
			}
		}, mods);
	}

	/** Publishes the version's complete host representation boundary. */
	public static void installHostMappings(LegacyApiRuntime runtime,
			ModernContentBridge content) {
		// The same ApiEntityHosts instance is handed to both the content bridge and the runtime,
		// so both share one set of entity hosts.
		LegacyServices services = content.services();
		var entityHosts = new ApiEntityHosts(content, runtime);
		content.entityHosts(entityHosts);
		runtime.installEntityHosts(entityHosts);
		runtime.addFeatures("entity-hosts");
		HostRepresentations representations = content.hostRepresentations();
		runtime.installHostRepresentations(new LegacyHostRepresentations() {
			@Override
			public LegacyStack item(String id) {
				return runtime.call("HOST_REPRESENTATION", id, () -> representations.item(id));
			}

			@Override
			public LegacyStack block(String id) {
				return runtime.call("HOST_REPRESENTATION", id, () -> representations.block(id));
			}

			@Override
			public String entity(String id) {
				return runtime.call("HOST_REPRESENTATION", id, () -> representations.entity(id));
			}
		});
		runtime.installHostBlocks((key, metadata) -> {
			// Metadata must lie in 0..15; for example 16 or -1 throws before the block lookup.
			if (metadata < 0 || metadata > 15) {
				throw new IllegalArgumentException("Legacy block metadata outside 0..15");
			}
			try {
				return content.modernBlock(new HostWorldAccess.Block(key, metadata));
			} catch (UnsupportedOperationException missing) {
				return null;
			}
		});
		runtime.installPlayerAccess(new LegacyApiRuntime.PlayerAccess() {
			@Override
			public <T> T run(Object host,
					Function<LegacyObject, T> operation) {
				// Rejects any host that is not a ServerPlayer, or whose server check fails; the
				// message states the owning-server-thread requirement.
				if (!(host instanceof ServerPlayer player)
						|| !player.f_8924_.m_18695_()) {
					throw new IllegalArgumentException(
							"withPlayer requires a ServerPlayer on its owning server thread");
				}
				// The flag is cleared in finally, so the borrowed legacy player reports itself
				// dead once run returns, even after an exception.
				var alive = new AtomicBoolean(true);
				try {
					return content.withApiPlayer(player,
							old -> operation.apply(runtime.borrowed(old, alive::get)));
				} finally {
					alive.set(false);
				}
			}
		});
		runtime.mappings().register("mfcl:item_stack", ItemStack.class,
				host -> runtime.call("MAPPING_IMPORT", "mfcl:item_stack", () -> {
					if (host.m_41619_()) {
						return null;
					}
					var value = content.gameplayStack(host.m_41777_());
					return runtime.reference(services.items().materialize(value));
				}),
				old -> runtime.call("MAPPING_EXPORT", "mfcl:item_stack",
						() -> content.gameplayStack(services.items().snapshot(runtime.raw(old)))
								.m_41777_()));
		runtime.installMerge("mfcl:item_stack", (existing, old) -> {
			// Writes a legacy stack snapshot onto an existing host ItemStack; a null legacy value
			// passes null to applyTo. Runtime exceptions propagate as they are; checked ones are
			// wrapped.
			try {
				return content.applyTo((ItemStack) existing,
						old == null ? null : services.items().snapshot(runtime.raw(old)));
			} catch (RuntimeException failure) {
				throw failure;
			} catch (Exception failure) {
				throw new IllegalStateException("Cannot snapshot legacy stack", failure);
			}
		});
		var players = content.players();
		// Player diagnostics are routed into runtime.note.
		players.diagnostics(runtime::note);
		runtime.installEquipment(players);
		runtime.installEvents(players);
		// Client player access, scenes and screens are installed and advertised only on a client
		// distribution.
		if (FMLEnvironment.dist.isClient()) {
			runtime.installClientPlayerAccess(new LegacyApiRuntime.PlayerAccess() {
				@Override
				public <T> T run(Object ignored,
						Function<LegacyObject, T> operation) {
					var alive = new AtomicBoolean(true);
					try {
						return content.withApiClientPlayer(
								old -> operation.apply(runtime.borrowed(old, alive::get)));
					} finally {
						alive.set(false);
					}
				}
			});
			runtime.addFeatures("client-player");
			runtime.installScenes(new ApiScenes(runtime, content));
			runtime.addFeatures("scenes");
			runtime.installClientScreens(
					new ApiClientScreens(runtime, content));
			runtime.addFeatures("client-screens");
		}
		runtime.addFeatures("host-representations", "host-blocks", "player", "player.identity",
				"player.sync", "equipment",
				"equipment.tick", "equipment.write-back", "events",
				"mappings.apply", "redirects", "host-representations.nbt", "host-stack-adapters");
		// The baubles feature is advertised only when the player bridge reports it.
		if (players.baubles()) {
			runtime.addFeatures("equipment.baubles");
		}
		// Import borrows the legacy world bound to the host Level; the borrow stays live only
		// while that same legacy world is still bound. Export maps the raw legacy world back to
		// its host Level.
		runtime.mappings().register("mfcl:world", Level.class, host -> {
			Object old = services.worlds().findBound(host);
			return runtime.borrowed(old, () -> services.worlds().findBound(host) == old);
		}, old -> (Level) services.worlds().host(runtime.raw(old)));
	}
}
