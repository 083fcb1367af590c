/*
 * Registers each original enchantment entry as a modern Enchantment whose levels, costs, name,
 * item checks and compatibility are answered by LegacyEnchantments. It also converts between an
 * original stack's "ench" NBT list and the modern "Enchantments" list. importOld and migrate fill
 * the modern list from the original tag, and migrate then sets enchantments_mapped in mfcl_legacy
 * so it does not read the snapshot again. exportNative writes the modern list back into the
 * original tag, keeping the old entries the service cannot name, while keepNative carries
 * modern-only enchantments across a stack replacement. Parsed original tags are cached by their
 * raw tag string and copied on every read.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyEnchantments;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraftforge.registries.RegisterEvent;

public final class LegacyEnchantmentBridge {
    /**
     * Flag in the stack's mfcl_legacy tag marking that original enchantments have already been
     * merged into the modern list.
     */
    private static final String MAPPED = "enchantments_mapped";
    private final ModernContentBridge content;
    private final LegacyServices services;
    /**
     * Registered enchantments keyed by original key, in registration order; filled only when the
     * registry event runs.
     */
    private final Map<String, Enchantment> entries = new LinkedHashMap<>();
    // Access-ordered cache of parsed original tags, capped at 256 entries.
    private final Map<String, CompoundTag> tags = new LinkedHashMap<>(128, .75F, true) {
        protected boolean removeEldestEntry(Map.Entry<String, CompoundTag> eldest) {
            // With access order enabled, adding a 257th key drops the tag least recently read or
            // written.
            return size() > 256;
        }
    };

    LegacyEnchantmentBridge(ModernContentBridge content) {
        this.content = content;
        this.services = content.services();
    }

    public Map<String, Enchantment> entries() {
        return Collections.unmodifiableMap(entries);
    }

    void register(RegisterEvent event) {
        // Each entry is registered under the id from LegacyRegistryIds and also kept in entries
        // under its original key.
        event.register(Registries.f_256762_, registry -> {
            for (LegacyEnchantments.Entry entry : services.enchantments().entries()) {
                Original enchantment = new Original(entry);
                registry.register(LegacyRegistryIds.id(entry.key()), enchantment);
                entries.put(entry.key(), enchantment);
            }
        });
    }

    private final class Original extends Enchantment {
        private final LegacyEnchantments.Entry entry;

        Original(LegacyEnchantments.Entry entry) {
            // The category name replaces ':' and '/' with '_', so key a:b/c becomes MFCL_a_b_c.
            // The category test wraps the item in a new stack and checks it outside the table, and
            // every equipment slot is allowed.
            super(rarity(entry.weight()), EnchantmentCategory.create("MFCL_" + entry.key().replace(':', '_').replace('/', '_'),
                    item -> applies(entry, new ItemStack(item), false)), EquipmentSlot.values());
            this.entry = entry;
        }

        @Override
        public int m_44702_() {
            return entry.min();
        }

        @Override
        public int m_6586_() {
            return entry.max();
        }

        @Override
        public int m_6183_(int level) {
            // The level is clamped to 0..max before indexing, e.g. level 7 with max 5 reads index
            // 5, so both cost lists need max+1 entries.
            return entry.minCosts().get(Math.max(0, Math.min(level, entry.max())));
        }

        @Override
        public int m_6175_(int level) {
            return entry.maxCosts().get(Math.max(0, Math.min(level, entry.max())));
        }

        @Override
        public String m_44704_() {
            return entry.name();
        }

        @Override
        public boolean m_6081_(ItemStack stack) {
            return applies(entry, stack, false);
        }

        @Override
        public boolean canApplyAtEnchantingTable(ItemStack stack) {
            return applies(entry, stack, true);
        }

        @Override
        public boolean isAllowedOnBooks() {
            return entry.books();
        }

        @Override
        protected boolean m_5975_(Enchantment enchantment) {
            if (enchantment == this) {
                return false;
            }
            try {
                return services.enchantments().compatible(entry, services.enchantments()
                        .id(BuiltInRegistries.f_256876_.m_7981_(enchantment).toString()));
            } catch (Exception unavoidable) {
                throw new IllegalStateException("Cannot read original enchantment compatibility", unavoidable);
            }
        }
    }

    /**
     * The stack is converted by content.gameplayStack before the check, and any exception counts
     * as not applicable.
     */
    private boolean applies(LegacyEnchantments.Entry entry, ItemStack stack, boolean table) {
        try {
            return services.enchantments().applies(entry, content.gameplayStack(stack), table);
        } catch (Exception unsupported) {
            return false;
        }
    }

    /**
     * The weight maps to a rarity: 10 and up is common, 5 to 9 uncommon, 2 to 4 rare, and lower
     * very rare, e.g. weight 3 gives RARE.
     */
    private static Enchantment.Rarity rarity(int weight) {
        return weight >= 10 ? Enchantment.Rarity.COMMON : weight >= 5 ? Enchantment.Rarity.UNCOMMON
                : weight >= 2 ? Enchantment.Rarity.RARE : Enchantment.Rarity.VERY_RARE;
    }

    /**
     * Parsing happens outside the lock, so two threads can parse the same tag and the later put
     * wins. Callers always get a copy, so their edits never reach the cache.
     */
    private CompoundTag tag(LegacyClientData.Stack old) throws Exception {
        synchronized (tags) {
            var cached = tags.get(old.tag());
            if (cached != null) {
                return cached.m_6426_();
            }
        }
        var parsed = LegacyVanillaStacks.originalTag(services, old);
        synchronized (tags) {
            tags.put(old.tag(), parsed);
        }
        return parsed.m_6426_();
    }

    void importOld(ItemStack stack, LegacyClientData.Stack old) throws Exception {
        // A substring check on the raw tag avoids parsing stacks that hold no "ench".
        if (!old.tag().contains("ench")) {
            return;
        }
        var levels = LegacyVanillaStacks.enchantments(services, tag(old).m_128437_("ench", 10), true);
        if (!levels.isEmpty()) {
            stack.m_41784_().m_128365_("Enchantments", levels);
            stack.m_41698_("mfcl_legacy").m_128379_(MAPPED, true);
        }
    }

    /**
     * Returns old unchanged when the stack has no modern list and was never mapped, or when
     * rewriting leaves the tag equal to before.
     */
    LegacyClientData.Stack exportNative(ItemStack stack, LegacyClientData.Stack old) throws Exception {
        migrate(stack);
        var root = stack.m_41783_();
        var stored = stack.m_41737_("mfcl_legacy");
        if (!(root != null && root.m_128441_("Enchantments") || stored != null && stored.m_128471_(MAPPED))) {
            return old;
        }
        var tag = tag(old);
        var before = tag.m_6426_();
        var result = new ListTag();
        // Old entries whose short id the service cannot name are copied through first, then the
        // converted modern list is appended.
        for (Tag value : tag.m_128437_("ench", 10)) {
            if (services.enchantments().name(((CompoundTag) value).m_128448_("id")) == null) {
                result.add(value.m_6426_());
            }
        }
        if (root != null) {
            result.addAll(LegacyVanillaStacks.enchantments(services, root.m_128437_("Enchantments", 10), false));
        }
        // An empty result removes the ench key rather than storing an empty list.
        if (result.isEmpty()) {
            tag.m_128473_("ench");
        } else {
            tag.m_128365_("ench", result);
        }
        if (tag.equals(before)) {
            return old;
        }
        var bytes = new ByteArrayOutputStream();
        NbtIo.m_128947_(tag, bytes);
        // The rewritten tag is serialized with NbtIo and attached through
        // services.items().withTag.
        return services.items().withTag(old, bytes.toByteArray());
    }

    /**
     * Runs the general stack migration first, then merges only for stacks that have an mfcl_legacy
     * tag without the flag.
     */
    public void migrate(ItemStack stack) throws Exception {
        LegacyVanillaStacks.migrate(services, stack);
        var stored = stack.m_41737_("mfcl_legacy");
        if (stored == null || stored.m_128471_(MAPPED)) {
            return;
        }
        var old = content.storedSnapshot(stack);
        if (old == null || !old.tag().contains("ench")) {
            return;
        }
        var levels = LegacyVanillaStacks.enchantments(services, tag(old).m_128437_("ench", 10), true);
        // Original levels go in first and current modern entries overwrite them by id, so for a
        // shared id the modern level wins but keeps the original's position. For example, original
        // x at 2 and modern x at 4 give one entry x at 4.
        var merged = new LinkedHashMap<String, Tag>();
        for (Tag value : levels) {
            merged.put(((CompoundTag) value).m_128461_("id"), value);
        }
        for (Tag value : stack.m_41784_().m_128437_("Enchantments", 10)) {
            merged.put(((CompoundTag) value).m_128461_("id"), value.m_6426_());
        }
        var result = new ListTag();
        merged.values().forEach(result::add);
        if (!result.isEmpty()) {
            stack.m_41784_().m_128365_("Enchantments", result);
        }
        // The flag is set even when merging produced nothing, so the snapshot is not read again
        // for this stack.
        stored.m_128379_(MAPPED, true);
    }

    /**
     * Copies enchantments from current that have no original id into updated, skipping ids updated
     * already holds. Updated's own list is copied first, so its entries come first, and an empty
     * result leaves updated untouched.
     */
    void keepNative(ItemStack current, ItemStack updated) {
        var root = current.m_41783_();
        if (root == null) {
            return;
        }
        var result = updated.m_41783_() == null ? new ListTag()
                : updated.m_41783_().m_128437_("Enchantments", 10).m_6426_();
        var existing = new HashSet<String>();
        for (Tag value : result) {
            existing.add(((CompoundTag) value).m_128461_("id"));
        }
        for (Tag value : root.m_128437_("Enchantments", 10)) {
            String id = ((CompoundTag) value).m_128461_("id");
            if (services.enchantments().id(id) == null && existing.add(id)) {
                result.add(value.m_6426_());
            }
        }
        if (!result.isEmpty()) {
            updated.m_41784_().m_128365_("Enchantments", result);
        }
    }
}
