/*
 * Builds the legacy API runtime from the bridge services and then wires host-side facades into it.
 * create makes the runtime with a loader, a legacy-class predicate and a Values adapter that
 * reaches the legacy item and block registries by reflection, then installs a languages facade
 * whose calls go to services.items(). installHostMappings takes a runtime and the content bridge
 * and installs several pieces: host representations, block lookup, player access, the item-stack
 * and world mappings, the item-stack merge, equipment and events. It also adds the matching
 * feature names, with the client-only ones added only on a client distribution. Most facade
 * methods hand their work to runtime.call with an operation label and a subject string.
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
import github.com.gengyoubo.mfcl.client.ApiScenes;
import github.com.gengyoubo.mfcl.content.HostPlayers;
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

public final class ApiRuntimeFactory {
    private ApiRuntimeFactory() {
    }

    public static LegacyApiRuntime create(LegacyServices services, Set<String> mods) {
        LegacyApiRuntime runtime = createRuntime(services, mods);
        runtime.installLanguages(new LegacyLanguages() {
            @Override
            public void supplement(String language, Map<String, String> entries) {
                // Each language operation runs through runtime.call with an operation label and
                // the language as subject; supplement and override return null only because the
                // callable must yield a value.
                runtime.call("LANGUAGE_SUPPLEMENT", language, () -> {
                    services.items().supplement(language, entries);
                    return null;
                });
            }

            @Override
            public void override(String language, Map<String, String> entries) {
                runtime.call("LANGUAGE_OVERRIDE", language, () -> {
                    services.items().override(language, entries);
                    return null;
                });
            }

            @Override
            public Set<String> missingKeys(String language) {
                return runtime.call("LANGUAGE_MISSING_KEYS", language, () ->
                        services.items().missingKeys(language));
            }
        });
        return runtime;
    }

    private static LegacyApiRuntime createRuntime(LegacyServices services, Set<String> mods) {
        return new LegacyApiRuntime(
                services.loader(),
                services.items()::inLegacy,
                new LegacyApiRuntime.Values() {
                    // Reads the registry field by reflection from the class loaded through
                    // services.loader(), with get(null) reading it as a static field; any kind
                    // other than ITEM falls to the block class and field.
                    private Object registry(LegacyRuntime.Registry kind) throws Exception {
                        String type = kind == LegacyRuntime.Registry.ITEM
                                ? "net.minecraft.item.Item" : "net.minecraft.block.Block";
                        String field = kind == LegacyRuntime.Registry.ITEM ? "field_150901_e" : "field_149771_c";
                        return services.loader().loadClass(type).getField(field).get(null);
                    }

                    @Override
                    public Set<String> keys(LegacyRuntime.Registry kind) throws Exception {
                        Object registry = registry(kind);
                        // Gets the registry's key set through func_148742_b and converts each key
                        // with toString into a TreeSet, so callers receive a sorted set of strings
                        // rather than the registry's own key objects.
                        Set<?> keys = (Set<?>) registry.getClass().getMethod("func_148742_b").invoke(registry);
                        TreeSet<String> result = new TreeSet<>();
                        keys.forEach(key -> result.add(key.toString()));
                        return result;
                    }

                    @Override
                    public Object find(LegacyRuntime.Registry kind, String key) throws Exception {
                        // Membership is checked against the full key set first, so an unknown key
                        // returns null without calling func_82594_a; each find therefore rebuilds
                        // the whole sorted key set.
                        if (!keys(kind).contains(key)) {
                            return null;
                        }
                        Object registry = registry(kind);
                        return registry.getClass().getMethod("func_82594_a", String.class).invoke(registry, key);
                    }

                    @Override
                    public Object stack(LegacyStack stack) throws Exception {
                        // Builds a LegacyClientData.Stack from the public stack, with an empty
                        // string in the fourth position and the stack's SNBT last, and lets
                        // services.items() materialize the legacy object.
                        return services.items().materialize(new LegacyClientData.Stack(
                                stack.key(), stack.metadata(), stack.count(), "", stack.snbt()));
                    }

                    @Override
                    public LegacyStack snapshot(Object stack) throws Exception {
                        // Takes the reverse path: services.items() snapshots the legacy object,
                        // and its key, metadata, count and tag become a LegacyStack.
                        LegacyClientData.Stack value = services.items().snapshot(stack);
                        return new LegacyStack(value.key(), value.metadata(), value.count(), value.tag());
                    }
                },
                mods);
    }

    public static void installHostMappings(LegacyApiRuntime runtime, ModernContentBridge content) {
        LegacyServices services = content.services();
        HostRepresentations representations = content.hostRepresentations();
        runtime.installHostRepresentations(new LegacyHostRepresentations() {
            @Override
            public LegacyStack item(String id) {
                // All three representation lookups share the HOST_REPRESENTATION label and differ
                // only in the id passed as subject.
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
            // Metadata must fit 0..15, so 16 or -1 throws before the bridge is asked; an
            // UnsupportedOperationException from modernBlock becomes null, so an unmapped block
            // reads as absent.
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
            public <T> T run(Object host, Function<LegacyObject, T> operation) {
                // Only a ServerPlayer whose f_8924_.m_18695_() check passes is accepted; anything
                // else, including null, throws IllegalArgumentException.
                if (!(host instanceof ServerPlayer player) || !player.f_8924_.m_18695_()) {
                    throw new IllegalArgumentException("withPlayer requires a ServerPlayer on its owning server thread");
                }
                // The borrowed view handed to the operation is tied to alive::get, and the finally
                // block sets it to false whether the operation returns or throws, so the supplier
                // reports false for any reference kept after run ends.
                AtomicBoolean alive = new AtomicBoolean(true);
                try {
                    return content.withApiPlayer(player, old -> operation.apply(runtime.borrowed(old, alive::get)));
                } finally {
                    alive.set(false);
                }
            }
        });
        // On import, a host for which m_41619_() is true yields null; otherwise the result of
        // host.m_41777_() goes through gameplayStack, is materialized and is wrapped with
        // runtime.reference. On export, the raw legacy object is snapshotted, passed to
        // gameplayStack and returned through m_41777_().
        runtime.mappings().register("mfcl:item_stack", ItemStack.class,
                host -> runtime.call("MAPPING_IMPORT", "mfcl:item_stack", () -> {
                    if (host.m_41619_()) {
                        return null;
                    }
                    LegacyClientData.Stack value = content.gameplayStack(host.m_41777_());
                    return runtime.reference(services.items().materialize(value));
                }),
                old -> runtime.call("MAPPING_EXPORT", "mfcl:item_stack", () ->
                        content.gameplayStack(services.items().snapshot(runtime.raw(old))).m_41777_()));
        // Applies a legacy stack onto an existing ItemStack; a null legacy side is passed on as
        // null, runtime exceptions pass through unchanged, and checked exceptions from snapshot
        // are wrapped in IllegalStateException.
        runtime.installMerge("mfcl:item_stack", (existing, old) -> {
            try {
                return content.applyTo((ItemStack) existing,
                        old == null ? null : services.items().snapshot(runtime.raw(old)));
            } catch (RuntimeException failure) {
                throw failure;
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot snapshot legacy stack", failure);
            }
        });
        HostPlayers players = content.players();
        // Player diagnostics go to runtime.note, and the same HostPlayers instance backs both
        // equipment and events.
        players.diagnostics(runtime::note);
        runtime.installEquipment(players);
        runtime.installEvents(players);
        // The client pieces are installed only when FMLEnvironment reports a client distribution,
        // so a dedicated server never adds the client-player or scenes features.
        if (FMLEnvironment.dist.isClient()) {
            runtime.installClientPlayerAccess(new LegacyApiRuntime.PlayerAccess() {
                @Override
                public <T> T run(Object ignored, Function<LegacyObject, T> operation) {
                    // Uses the same liveness scheme as server player access, but the host argument
                    // is ignored and the player comes from withApiClientPlayer.
                    AtomicBoolean alive = new AtomicBoolean(true);
                    try {
                        return content.withApiClientPlayer(old ->
                                operation.apply(runtime.borrowed(old, alive::get)));
                    } finally {
                        alive.set(false);
                    }
                }
            });
            runtime.addFeatures("client-player");
            runtime.installScenes(new ApiScenes(runtime, content));
            runtime.addFeatures("scenes");
        }
        // These feature names are added on every distribution; equipment.baubles is added only
        // when players.baubles() is true.
        runtime.addFeatures(
                "host-representations", "host-blocks", "player",
                "player.identity", "player.sync",
                "equipment", "equipment.tick", "equipment.write-back",
                "events", "mappings.apply", "redirects", "host-representations.nbt");
        if (players.baubles()) {
            runtime.addFeatures("equipment.baubles");
        }
        runtime.mappings().register("mfcl:world", Level.class,
                host -> {
                    // A world reference stays valid only while findBound(host) still returns the
                    // same legacy object by identity, so rebinding the world invalidates earlier
                    // borrowed references; export maps the raw legacy world back through
                    // services.worlds().host.
                    Object old = services.worlds().findBound(host);
                    return runtime.borrowed(old, () -> services.worlds().findBound(host) == old);
                },
                old -> (Level) services.worlds().host(runtime.raw(old)));
    }
}
