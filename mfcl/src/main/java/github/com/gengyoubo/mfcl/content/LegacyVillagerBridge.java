/*
 * Maps numeric legacy villager profession IDs onto native professions and exposes the legacy
 * trades as native offers. IDs 0 to 4 map to built-in professions, and the constructor creates one
 * custom profession for each ID that LegacyRegistrations reports. ensureTrades runs the legacy
 * VillagerRegistry trade handlers by reflection against a temporary legacy villager, then converts
 * each recipe into a MerchantOffer. It records a stamp and the positions of the appended offers in
 * persistent data, so a later rebuild can remove them. Two event listeners call ensureTrades on
 * interaction and count idle ticks toward a restock; spawn converts a legacy villager entity, and
 * generateSkins writes profession textures.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.common.collect.ImmutableSet;

import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;
import github.com.gengyoubo.mfcl.bridge.LegacyRegistrations;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.RegisterEvent;

public final class LegacyVillagerBridge {
    /**
     * Persistent-data key under which apply stores the legacy ID.
     */
    private static final String ID = "mfcl_legacy_profession";
    /**
     * Persistent-data key for the stamp of the last rebuild; a non-empty value means legacy offers
     * were added, and the tick listener relies on this.
     */
    private static final String STAMP = "mfcl_legacy_trades";
    /**
     * Persistent-data key for the int array of offer positions appended by the last rebuild.
     */
    private static final String INDICES = "mfcl_legacy_trade_indices";
    private final ModernContentBridge content;
    /**
     * professions and names share their keys and are filled only in the constructor, so register
     * and generateSkins see exactly the IDs found at construction.
     */
    private final Map<Integer, VillagerProfession> professions = new LinkedHashMap<>();
    private final Map<Integer, ResourceLocation> names = new LinkedHashMap<>();

    LegacyVillagerBridge(ModernContentBridge content) {
        this.content = content;
        // Keys are built from owner and ID; for example, owner "foo" and ID 7 pass
        // "foo:legacy_villager/7" to LegacyRegistryIds.id. Both POI predicates reject everything,
        // so no workstation ever matches a custom profession.
        LegacyRegistrations.professions(content.services().loader()).forEach((id, owner) -> {
            var key = LegacyRegistryIds.id(owner + ":legacy_villager/" + id);
            names.put(id, key);
            professions.put(id, new VillagerProfession(key.toString(), poi -> false, poi -> false,
                    ImmutableSet.of(),
                    ImmutableSet.of(), SoundEvents.f_12571_));
        });
        // Builds trades lazily on the first interaction, and only for Villager targets that pass
        // the f_46443_ level check and the m_6162_ check.
        MinecraftForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract event) -> {
            if (event.getLevel().f_46443_
                    || !(event.getTarget() instanceof Villager villager)
                    || villager.m_6162_()) {
                return;
            }
            ensureTrades(villager);
        });
        // Only villagers whose profession maps to a custom ID (5 or higher), whose m_7962_ is
        // null, and that have a stamp and at least one offer with m_45380_ true reach the counter.
        // Early returns leave the stored counter unchanged rather than resetting it.
        MinecraftForge.EVENT_BUS.addListener((LivingEvent.LivingTickEvent event) -> {
            var entity = event.getEntity();
            if (!(entity instanceof Villager villager) || villager.m_9236_().f_46443_) {
                return;
            }
            var id = original(villager);
            if (id == null || id < 5 || villager.m_7962_() != null) {
                return;
            }
            var data = villager.getPersistentData();
            if (data.m_128461_(STAMP).isEmpty()
                    || villager.m_6616_().stream().noneMatch(MerchantOffer::m_45380_)) {
                return;
            }
            // Custom professions have no workstation, so restock them after a stretch of idle ticks
            var idle = data.m_128451_("mfcl_legacy_restock_idle") + 1;
            // The counter lives in persistent data, so it carries across ticks; a stored 39
            // becomes 40, which triggers m_35510_, and 0 is written back.
            if (idle >= 40) {
                villager.m_35510_();
                idle = 0;
            }
            data.m_128405_("mfcl_legacy_restock_idle", idle);
        });
    }

    /**
     * Registers every custom profession under its name key; names always holds the same IDs as
     * professions.
     */
    void register(RegisterEvent event) {
        event.register(Registries.f_256749_,
                r -> professions.forEach((id, value) -> r.register(names.get(id), value)));
    }

    /**
     * Any ID outside 0 to 4, including a negative one, is looked up among the custom professions
     * and yields null when none was registered.
     */
    public VillagerProfession profession(int id) {
        return switch (id) {
            case 0 -> VillagerProfession.f_35590_;
            case 1 -> VillagerProfession.f_35594_;
            case 2 -> VillagerProfession.f_35589_;
            case 3 -> VillagerProfession.f_35598_;
            case 4 -> VillagerProfession.f_35587_;
            default -> professions.get(id);
        };
    }

    /**
     * Unknown IDs throw before the villager is changed. For custom IDs whose m_7809_ is 0, the
     * value 1 is set through m_35546_.
     */
    public void apply(Villager villager, int id) {
        var profession = profession(id);
        if (profession == null) {
            throw new IllegalArgumentException("No native profession for old villager ID " + id);
        }
        villager.m_34375_(villager.m_7141_().m_35565_(profession));
        villager.getPersistentData().m_128405_(ID, id);
        if (id >= 5 && villager.m_7809_() == 0) {
            villager.m_35546_(1);
        }
    }

    /**
     * Works as the reverse of profession: custom professions are checked first, then built-ins.
     * Several built-ins collapse onto IDs 3 and 4, and unmapped professions return null, which
     * callers treat as nothing to do.
     */
    private Integer original(Villager villager) {
        var profession = villager.m_7141_().m_35571_();
        for (var entry : professions.entrySet()) {
            if (entry.getValue() == profession) {
                return entry.getKey();
            }
        }
        if (profession == VillagerProfession.f_35590_) {
            return 0;
        }
        if (profession == VillagerProfession.f_35594_) {
            return 1;
        }
        if (profession == VillagerProfession.f_35589_) {
            return 2;
        }
        if (profession == VillagerProfession.f_35586_ || profession == VillagerProfession.f_35598_
                || profession == VillagerProfession.f_35599_) {
            return 3;
        }
        if (profession == VillagerProfession.f_35587_ || profession == VillagerProfession.f_35593_) {
            return 4;
        }
        return null;
    }

    /**
     * Returns on the level flag and for unmapped professions; the legacy work runs inside
     * items().inLegacy with player state entered for the bound legacy world, and that state is
     * closed by the try-with-resources.
     */
    public void ensureTrades(Villager villager) {
        if (villager.m_9236_().f_46443_) {
            return;
        }
        var id = original(villager);
        if (id == null) {
            return;
        }
        try {
            content.services().items().inLegacy(() -> {
                try (var ignored = content.services().playerState()
                        .enter(content.services().worlds().bound(villager.m_9236_()))) {
                    var loader = content.services().loader();
                    var registry = loader.loadClass(
                            "cpw.mods.fml.common.registry.VillagerRegistry");
                    var instance = registry.getMethod("instance").invoke(null);
                    var handlers = registry.getDeclaredField("tradeHandlers");
                    handlers.setAccessible(true);
                    var multimap = handlers.get(instance);
                    var handlerCount = ((Collection<?>) loader
                            .loadClass("com.google.common.collect.Multimap")
                            .getMethod("get", Object.class).invoke(multimap, id)).size();
                    // When no handler is registered for the ID, the method returns without
                    // touching offers or the existing stamp.
                    if (handlerCount == 0) {
                        return null;
                    }
                    // The stamp records profession and handler count so trades are rebuilt when either changes
                    var stamp = BuiltInRegistries.f_256735_
                            .m_7981_(villager.m_7141_().m_35571_()) + "/" + handlerCount;
                    var data = villager.getPersistentData();
                    // An unchanged stamp skips the rebuild; for example, "ns:p/2" stays valid
                    // until a third handler appears, which produces "ns:p/3".
                    if (stamp.equals(data.m_128461_(STAMP))) {
                        return null;
                    }
                    var offers = villager.m_6616_();
                    var old = data.m_128461_(STAMP);
                    // Previous legacy offers are removed only when the old stamp carries the same
                    // profession prefix. Removal runs from the highest recorded position down, so
                    // earlier removals do not shift later positions, and positions beyond the
                    // current list are skipped.
                    if (old.startsWith(
                            BuiltInRegistries.f_256735_.m_7981_(villager.m_7141_().m_35571_()) + "/")) {
                        var indices = data.m_128465_(INDICES);
                        for (var index = indices.length - 1; index >= 0; index--) {
                            if (indices[index] >= 0 && indices[index] < offers.size()) {
                                offers.remove(indices[index]);
                            }
                        }
                    }
                    // A temporary legacy villager with the same ID is created in the bound world
                    // and moved to the native villager's coordinates, so the handlers see it at
                    // that position.
                    var worldClass = loader.loadClass("net.minecraft.world.World");
                    var legacyVillager = loader.loadClass("net.minecraft.entity.passive.EntityVillager")
                            .getConstructor(worldClass, int.class)
                            .newInstance(content.services().worlds().bound(villager.m_9236_()), id);
                    legacyVillager.getClass()
                            .getMethod("func_70107_b", double.class, double.class, double.class)
                            .invoke(legacyVillager, villager.m_20185_(), villager.m_20186_(),
                                    villager.m_20189_());
                    var listClass = loader.loadClass("net.minecraft.village.MerchantRecipeList");
                    var recipes = listClass.getConstructor().newInstance();
                    // The handlers fill the recipe list; the Random is seeded from a value drawn
                    // from the villager's own random source through m_188505_.
                    registry.getMethod("manageVillagerTrades", listClass,
                            loader.loadClass("net.minecraft.entity.passive.EntityVillager"),
                            int.class, Random.class)
                            .invoke(null, recipes, legacyVillager, id,
                                    new Random(villager.m_217043_().m_188505_()));
                    var recipeClass = loader.loadClass("net.minecraft.village.MerchantRecipe");
                    var added = new ArrayList<Integer>();
                    // Each recipe is converted on its own, so a failing recipe is logged and
                    // skipped without stopping the rest. The position is recorded just before the
                    // add, so it equals the new offer's index. A null second input becomes an
                    // empty stack, and uses and maxUses are clamped to at least 0.
                    for (var source : (List<?>) recipes) {
                        try {
                            var first = recipeClass.getMethod("func_77394_a").invoke(source);
                            var second = recipeClass.getMethod("func_77396_b").invoke(source);
                            var sell = recipeClass.getMethod("func_77397_d").invoke(source);
                            var firstStack = content.gameplayStack(content.services().items().snapshot(first));
                            var secondStack = second == null
                                    ? ItemStack.f_41583_
                                    : content.gameplayStack(content.services().items().snapshot(second));
                            var sellStack = content.gameplayStack(content.services().items().snapshot(sell));
                            var tag = recipeClass.getMethod("func_77395_g").invoke(source);
                            var nbtClass = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
                            var uses = (Integer) nbtClass.getMethod("func_74762_e", String.class)
                                    .invoke(tag, "uses");
                            var max = (Integer) nbtClass.getMethod("func_74762_e", String.class)
                                    .invoke(tag, "maxUses");
                            added.add(offers.size());
                            offers.add(new MerchantOffer(firstStack, secondStack, sellStack,
                                    Math.max(0, uses), Math.max(0, max), 1, 0.0F));
                        } catch (Exception failure) {
                            LegacyDiagnostics.legacyFailure("villager trade " + id, failure);
                        }
                    }
                    // Written after the loop, so the stamp and indices cover only the offers that
                    // were actually appended.
                    data.m_128359_(STAMP, stamp);
                    data.m_128385_(INDICES, added.stream()
                            .mapToInt(Integer::intValue).toArray());
                    return null;
                }
            });
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot expose original villager trades", failure);
        }
    }

    /**
     * Returns false when the object's class is not exactly EntityVillager, so subclasses are
     * rejected, or when no native villager can be created. The values from func_70946_n and
     * func_70874_b are passed to apply and to m_146762_. Trades are built before the villager is
     * added, and the add is deferred through afterCommit.
     */
    public boolean spawn(Object legacyEntity, ServerLevel level) throws Exception {
        var loader = content.services().loader();
        var legacyType = loader.loadClass("net.minecraft.entity.passive.EntityVillager");
        if (legacyEntity.getClass() != legacyType) {
            return false;
        }
        var id = (Integer) legacyType.getMethod("func_70946_n").invoke(legacyEntity);
        var villager = EntityType.f_20492_.m_20615_(level);
        if (villager == null) {
            return false;
        }
        var state = content.services().entityHosting().state(legacyEntity);
        villager.m_7678_(state.x(), state.y(), state.z(), state.yaw(), state.pitch());
        villager.m_146762_((int) legacyType.getMethod("func_70874_b").invoke(legacyEntity));
        apply(villager, id);
        ensureTrades(villager);
        content.afterCommit(level, () -> level.m_7967_(villager));
        return true;
    }

    /**
     * Writes one PNG per custom profession at
     * assets/<namespace>/textures/entity/villager/profession/<path>.png in the pack directory.
     */
    void generateSkins(LegacyContentPack pack) throws Exception {
        var loader = content.services().loader();
        var registry = loader.loadClass("cpw.mods.fml.common.registry.VillagerRegistry")
                .getMethod("instance").invoke(null);
        var field = registry.getClass().getDeclaredField("newVillagers");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Object, Object> old = (Map<Object, Object>) field.get(registry);
        for (var entry : names.entrySet()) {
            var id = entry.getValue();
            var file = pack.directory().resolve("assets/" + id.m_135827_()
                    + "/textures/entity/villager/profession/" + id.m_135815_() + ".png");
            Files.createDirectories(file.getParent());
            // The source comes from the legacy newVillagers map keyed by ID. A missing map, entry
            // or resource produces a blank transparent 64x64 image instead.
            var source = old == null ? null : old.get(entry.getKey());
            if (source == null) {
                ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "PNG", file.toFile());
                continue;
            }
            var text = source.toString();
            // The text is split at its first colon; "foo:textures/a.png" reads
            // "assets/foo/textures/a.png", while text without a colon is read from the minecraft
            // namespace.
            var colon = text.indexOf(':');
            var namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
            var path = colon < 0 ? text : text.substring(colon + 1);
            try (var input = loader.getResourceAsStream("assets/" + namespace + "/" + path)) {
                if (input == null) {
                    ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "PNG", file.toFile());
                } else {
                    Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

}
