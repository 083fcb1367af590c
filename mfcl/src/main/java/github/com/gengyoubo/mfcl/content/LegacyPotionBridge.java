/*
 * Bridges legacy potions onto the host effect system. The constructor runs potion discovery and
 * works out where each screen filter's exported post chain will live. register() then fills two
 * lookup maps: first with the built-in numeric ids 1 to 23, resolved by name, and then with one
 * Original effect per discovered entry, so effect() and oldId() return null until the registry
 * event has run. snapshot() and apply() convert active effects to and from the legacy body record,
 * Original sends its tick and instant hooks through invoke(), and generateIcons() writes icon
 * textures and shader files into the content pack.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;
import github.com.gengyoubo.mfcl.bridge.LegacyPlayerBody;
import github.com.gengyoubo.mfcl.bridge.LegacyPotions;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegisterEvent;

public final class LegacyPotionBridge {
    private final ModernContentBridge content;
    private final LegacyServices services;
    /**
     * Legacy numeric id to effect; this map is filled only inside the registration callback.
     */
    private final Map<Integer, MobEffect> byOld = new HashMap<>();
    /**
     * Keyed by object identity, so lookups must pass the exact effect objects that register()
     * stored.
     */
    private final Map<MobEffect, Integer> toOld = new IdentityHashMap<>();
    private final Map<String, ResourceLocation> shaders;

    LegacyPotionBridge(ModernContentBridge content) throws Exception {
        this.content = content;
        services = content.services();
        services.potions().discover();
        LinkedHashMap<String, ResourceLocation> resources = new LinkedHashMap<>();
        // Maps each filter key to the mfcl location its rewritten post chain is given; the
        // LinkedHashMap keeps the filters' iteration order, and shaders() exposes the result
        // read-only.
        services.potions().screenFilters()
                .forEach((key, value) -> resources.put(key, LegacyPotionShaderPack.location(value)));
        shaders = Collections.unmodifiableMap(resources);
    }

    void register(RegisterEvent event) {
        event.register(Registries.f_256929_, registry -> {
            // Ids 1 to 23 are bound to effects that are already registered, looked up by the name
            // services.potions() gives for each id; they are not registered again.
            for (int id = 1; id <= 23; id++) {
                MobEffect effect = BuiltInRegistries.f_256974_.m_7745_(
                        ResourceLocation.parse(services.potions().name(id)));
                byOld.put(id, effect);
                toOld.put(effect, id);
            }
            // Discovered entries come second, so an entry that reuses one of those ids replaces
            // the earlier binding in byOld, while the built-in effect keeps its reverse entry in
            // toOld.
            for (LegacyPotions.Entry entry : services.potions().entries()) {
                Original effect = new Original(entry);
                // Registered under the final id from LegacyRegistryIds, which includes any
                // collision suffix.
                registry.register(LegacyRegistryIds.id(entry.key()), effect);
                byOld.put(entry.id(), effect);
                toOld.put(effect, entry.id());
            }
        });
    }

    public MobEffect effect(int oldId) {
        return byOld.get(oldId);
    }

    /**
     * Returns null when the key has no legacy id or that id has no bound effect.
     */
    public MobEffect effect(String key) {
        Integer id = services.potions().id(key);
        return id == null ? null : effect(id);
    }

    public Integer oldId(MobEffect effect) {
        return toOld.get(effect);
    }

    public Map<String, ResourceLocation> shaders() {
        return shaders;
    }

    /**
     * Effects with no legacy id are left out, and the returned list is unmodifiable.
     */
    public List<LegacyPlayerBody.Effect> snapshot(LivingEntity entity) {
        ArrayList<LegacyPlayerBody.Effect> values = new ArrayList<>();
        for (MobEffectInstance effect : entity.m_21220_()) {
            Integer id = oldId(effect.m_19544_());
            if (id == null) {
                continue;
            }
            ArrayList<LegacyClientData.Stack> cures = new ArrayList<>();
            // Curatives are all-or-nothing: if any item fails to convert, null is stored instead
            // of a partial list, and apply() reads null as leaving the host defaults alone. An
            // empty list is different and clears them.
            boolean mapped = true;
            for (ItemStack cure : effect.getCurativeItems()) {
                try {
                    cures.add(LegacyPotions.cureStack(content.gameplayStack(cure)));
                } catch (Exception unmapped) {
                    mapped = false;
                    break;
                }
            }
            values.add(new LegacyPlayerBody.Effect(id, effect.m_19557_(), effect.m_19564_(),
                    effect.m_19571_(), mapped ? cures : null));
        }
        return List.copyOf(values);
    }

    public void apply(LivingEntity target, LegacyPlayerBody.Effect state) {
        MobEffect effect = effect(state.id());
        // An unmapped id is reported and skipped without throwing.
        if (effect == null) {
            LegacyDiagnostics.missingMapping("potion " + state.id(),
                    "Original potion has no registered native effect");
            return;
        }
        // Duration, amplifier and ambient come from the legacy state; the visible flag is fixed at
        // true.
        MobEffectInstance instance = new MobEffectInstance(effect, state.duration(),
                state.amplifier(), state.ambient(), true);
        if (state.curatives() != null) {
            instance.setCurativeItems(new ArrayList<>(state.curatives().stream()
                    .map(content::gameplayStack).toList()));
        }
        target.m_7292_(instance);
        // The instance the entity holds after m_7292_ may not be the one passed in, so the
        // curative list is also copied onto whatever instance is active.
        MobEffectInstance active = target.m_21124_(effect);
        if (active != null && state.curatives() != null) {
            active.setCurativeItems(new ArrayList<>(instance.getCurativeItems()));
        }
    }

    /**
     * Runs a legacy callback with the bound legacy world and the target's legacy counterpart, and
     * does nothing when the level's f_46443_ flag is set. Players go through the player callback.
     * Other entities are looked up by m_20148_ inside a logic transaction and skipped if they have
     * no counterpart. Any failure is rethrown unchecked, with the target's m_20148_ value in the
     * message.
     */
    private void invoke(LivingEntity target, Action action) {
        if (target.m_9236_().f_46443_) {
            return;
        }
        try {
            if (target instanceof Player player) {
                content.players().callback(player,
                        actor -> action.run(services.worlds().bound(player.m_9236_()), actor));
            } else {
                content.logicTransaction(target.m_9236_(), target.m_20183_(),
                        () -> services.items().inLegacy(() -> {
                            Object world = services.worlds().bound(target.m_9236_());
                            Object actor = services.potions().entity(world, target.m_20148_());
                            if (actor != null) {
                                action.run(world, actor);
                            }
                            return null;
                        }), false);
            }
        } catch (Exception failure) {
            throw new IllegalStateException(
                    "Original potion callback failed for " + target.m_20148_(), failure);
        }
    }

    /**
     * Lets callbacks throw checked exceptions, which invoke() wraps.
     */
    @FunctionalInterface
    private interface Action {
        void run(Object world, Object actor) throws Exception;
    }

    /**
     * Host effect backed by one legacy entry; each overridden hook defers to services.potions()
     * with that entry.
     */
    private final class Original extends MobEffect {
        private final LegacyPotions.Entry entry;

        Original(LegacyPotions.Entry entry) {
            super(entry.harmful() ? MobEffectCategory.HARMFUL : MobEffectCategory.BENEFICIAL,
                    entry.color());
            this.entry = entry;
            // Unknown attributes are reported and skipped, so the effect still registers with the
            // modifiers that did resolve.
            for (LegacyPotions.Modifier modifier : entry.modifiers()) {
                Attribute attribute = HostPlayerAttributes.type(modifier.attribute());
                if (attribute == null) {
                    LegacyDiagnostics.missingMapping("potion attribute " + modifier.attribute(),
                            "Original potion " + entry.key()
                                    + " references an unregistered native attribute");
                    continue;
                }
                m_19472_(attribute, modifier.id().toString(), modifier.amount(),
                        AttributeModifier.Operation.m_22236_(modifier.operation()));
            }
        }

        /**
         * The legacy code computes the value from the modifier's m_22209_ value and the amplifier;
         * failures surface as IllegalStateException.
         */
        public double m_7048_(int amplifier, AttributeModifier modifier) {
            try {
                return services.potions()
                        .modifierValue(entry, modifier.m_22209_(), amplifier);
            } catch (Exception failure) {
                throw new IllegalStateException(
                        "Original potion attribute modifier failed: " + entry.key(), failure);
            }
        }

        @Override
        public String m_19481_() {
            return entry.name();
        }

        public boolean m_8093_() {
            return entry.instant();
        }

        /**
         * The legacy entry decides whether a tick runs at this remaining duration and amplifier.
         */
        public boolean m_6584_(int duration, int amplifier) {
            try {
                return services.potions().ready(entry, duration, amplifier);
            } catch (Exception failure) {
                throw new IllegalStateException(
                        "Original potion readiness failed: " + entry.key(), failure);
            }
        }

        @Override
        public void m_6742_(LivingEntity target, int amplifier) {
            invoke(target, (world, actor) -> services.potions().tick(entry, actor, amplifier));
        }

        /**
         * The source entity is translated into its legacy counterpart in the same world, or passed
         * as null when there is no source.
         */
        public void m_19461_(Entity source, Entity indirect, LivingEntity target,
                int amplifier, double strength) {
            invoke(target, (world, actor) -> services.potions().instant(entry,
                    source == null ? null : services.potions().entity(world, source.m_20148_()),
                    actor, amplifier, strength));
        }
    }

    /**
     * Icons are cut from each entry's texture atlas on an 8-column grid of 18-pixel cells starting
     * 198 pixels down. Entries with a negative icon, a missing texture or a cell past the image
     * edge are skipped.
     */
    void generateIcons() throws Exception {
        for (LegacyPotions.Entry entry : services.potions().entries()) {
            if (entry.icon() < 0) {
                continue;
            }
            ResourceLocation resource = ResourceLocation.parse(entry.texture());
            try (InputStream input = services.loader().getResourceAsStream(
                    "assets/" + resource.m_135827_() + "/" + resource.m_135815_())) {
                if (input == null) {
                    continue;
                }
                BufferedImage atlas = ImageIO.read(input);
                // Example: icon 10 gives x = 2 * 18 = 36 and y = 198 + 1 * 18 = 216.
                int x = entry.icon() % 8 * 18;
                int y = 198 + entry.icon() / 8 * 18;
                if (atlas == null || x + 18 > atlas.getWidth() || y + 18 > atlas.getHeight()) {
                    continue;
                }
                ResourceLocation id = LegacyRegistryIds.id(entry.key());
                // Named after the final registry id, so the texture matches the effect registered
                // in register().
                Path path = content.pack().directory().resolve(
                        "assets/" + id.m_135827_() + "/textures/mob_effect/"
                                + id.m_135815_() + ".png");
                Files.createDirectories(path.getParent());
                ImageIO.write(atlas.getSubimage(x, y, 18, 18), "PNG", path.toFile());
            }
        }
        // One exporter serves every filter, so a program shared by several filters is written only
        // once.
        LegacyPotionShaderPack shaderPack = new LegacyPotionShaderPack(services, content.pack());
        for (String resource : services.potions().screenFilters().values()) {
            shaderPack.export(resource);
        }
    }
}
