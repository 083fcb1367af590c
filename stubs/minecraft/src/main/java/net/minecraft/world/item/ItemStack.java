// Stand-in for Minecraft's ItemStack: an item, a count, a damage value and an optional tag.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(net.minecraft.world.level.ItemLike item) { this(item, 1); }

    public ItemStack(net.minecraft.world.level.ItemLike item, int count) { this.item = item == null ? null : item.m_5456_(); this.count = count; }

    public static ItemStack m_41712_(CompoundTag saved) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(saved.m_128461_("id")));
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, saved.m_128451_("Count"));
        if (saved.m_128425_("tag", 10)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack;
    }

    public CompoundTag m_41739_(CompoundTag target) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        target.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        target.m_128344_("Count", (byte) count);
        if (tag != null) target.m_128365_("tag", tag.m_6426_());
        return target;
    }

    public boolean m_41619_() { return item == null || item == Items.f_41852_ || count <= 0; }

    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    public boolean m_150930_(Item other) { return m_41720_() == other; }

    public int m_41613_() { return m_41619_() ? 0 : count; }

    public void m_41764_(int count) { if (this != f_41583_) this.count = count; }

    public void m_41774_(int amount) { m_41764_(count - amount); }

    public int m_41741_() { return m_41720_().m_41459_(); }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public CompoundTag m_41783_() { return tag; }

    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }

    public void m_41751_(CompoundTag tag) { if (this != f_41583_) this.tag = tag; }

    public CompoundTag m_41784_() { if (tag == null) m_41751_(new CompoundTag()); return tag == null ? new CompoundTag() : tag; }

    public CompoundTag m_41737_(String key) { return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null; }

    public CompoundTag m_41698_(String key) {
        CompoundTag found = m_41737_(key);
        if (found != null) return found;
        CompoundTag created = new CompoundTag();
        m_41784_().m_128365_(key, created);
        return created;
    }

    public void m_41749_(String key) {
        if (tag == null) return;
        tag.m_128473_(key);
        if (tag.m_128456_()) tag = null;
    }

    public boolean m_41763_() { return !m_41619_() && m_41720_().m_41465_() && !(tag != null && tag.m_128471_("Unbreakable")); }

    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }

    public void m_41721_(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }

    public int m_41776_() { return m_41720_().m_41462_(); }

    /** The custom name when the display tag has one, else the item's id. */
    public Component m_41786_() {
        // The fallback builds the translation key straight from the registry id here, while
        // Minecraft asks the item for its name, so items that name themselves by their contents
        // show only the id key; a Name that fails to parse is also left in the tag here, where
        // Minecraft removes it.
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            Component name = Component.Serializer.m_130701_(display.m_128461_("Name"));
            if (name != null) return name;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        return Component.m_237115_(id == null ? "item.unknown" : "item." + id.m_135827_() + "." + id.m_135815_());
    }

    /** The tooltip: the name, the item's own lines, then what the tooltip event's listeners make of them. */
    public java.util.List<Component> m_41651_(net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        // Only the name and the item's own lines come before the event here; Minecraft's tooltip
        // also adds enchantment and attribute lines and, with advanced tooltips, durability and
        // the item id.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(m_41786_());
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }

    /** The player uses the stack on a living entity. */
    public net.minecraft.world.InteractionResult m_41647_(net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) {
        return m_41720_().m_6880_(this, player, target, hand);
    }

    public boolean m_41788_() { CompoundTag display = m_41737_("display"); return display != null && display.m_128425_("Name", 8); }

    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41698_("display");
        if (name == null) display.m_128473_("Name");
        else display.m_128359_("Name", Component.Serializer.m_130703_(name));
        return this;
    }

    public int m_41779_() { return m_41720_().m_8105_(this); }
    public UseAnim m_41780_() { return m_41720_().m_6164_(this); }
    public void m_41674_(Level level, LivingEntity living, int timeLeft) { m_41720_().m_5551_(this, level, living, timeLeft); }
    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) { return m_41720_().m_7203_(level, player, hand); }
    public InteractionResult m_41661_(UseOnContext context) { return m_41720_().m_6225_(context); }
    public float m_41691_(BlockState state) { return m_41720_().m_8102_(this, state); }
    public boolean m_41735_(BlockState state) { return m_41720_().isCorrectToolForDrops(this, state); }
    public void m_41666_(Level level, Entity entity, int slot, boolean selected) { m_41720_().m_6883_(this, level, entity, slot, selected); }
    public boolean canPerformAction(ToolAction action) { return m_41720_().canPerformAction(this, action); }
    public boolean m_204117_(TagKey<Item> tag) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        return id != null && BuiltInRegistries.f_257033_.m_246971_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256913_, id)).m_203656_(tag);
    }

    /** Adds damage; true when the stack broke. Unbreaking and the random source are not applied. */
    public boolean m_220157_(int amount, RandomSource random, ServerPlayer player) {
        // A negative amount changes nothing here, while Minecraft still writes the lowered damage;
        // the player is ignored, where Minecraft fires the durability advancement trigger for it.
        if (!m_41763_() || amount <= 0) return false;
        int damage = m_41773_() + amount;
        m_41721_(damage);
        return damage >= m_41776_();
    }

    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        // Clients and creative players wear the stack here too; Minecraft skips both, and awards a
        // player the item-broken stat when the stack breaks.
        if (!m_41763_()) return;
        int applied = m_41720_().damageItem(this, amount, entity, onBroken);
        if (m_220157_(applied, entity.m_217043_(), entity instanceof ServerPlayer p ? p : null)) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    public void m_41663_(Enchantment enchantment, int level) {
        ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(enchantment);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", String.valueOf(id));
        entry.m_128376_("lvl", (short) level);
        ListTag list = m_41784_().m_128437_("Enchantments", 10);
        if (!m_41784_().m_128441_("Enchantments")) m_41784_().m_128365_("Enchantments", list);
        list.add(entry);
    }

    public boolean m_41793_() { return tag != null && !tag.m_128437_("Enchantments", 10).isEmpty(); }

    /** Forge: the enchantments stored on the stack with their levels. */
    public Map<Enchantment, Integer> getAllEnchantments() {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        if (tag == null) return result;
        for (Tag t : tag.m_128437_("Enchantments", 10)) {
            CompoundTag c = (CompoundTag) t;
            Enchantment e = BuiltInRegistries.f_256876_.m_7745_(ResourceLocation.m_135820_(c.m_128461_("id")));
            if (e != null) result.put(e, (int) c.m_128448_("lvl"));
        }
        return result;
    }

    /** Forge: the level of one enchantment on the stack, 0 without it. */
    public int getEnchantmentLevel(Enchantment enchantment) { return getAllEnchantments().getOrDefault(enchantment, 0); }

    private net.minecraftforge.common.capabilities.ICapabilityProvider capabilities;
    private boolean capabilitiesMade;

    /** Forge: the capability of the stack, from the provider its item gives on first use. */
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> capability) {
        if (!capabilitiesMade && !m_41619_()) { capabilities = m_41720_().initCapabilities(this, null); capabilitiesMade = true; }
        return capabilities == null ? net.minecraftforge.common.util.LazyOptional.empty() : capabilities.getCapability(capability, null);
    }

    /** Forge: the saved form of the stack. */
    public CompoundTag serializeNBT() { return m_41739_(new CompoundTag()); }

    /** Same item and tag, ignoring count. */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        // Capabilities are not compared here, unlike Forge, which also requires them to be
        // compatible.
        if (!m_41656_(a, b)) return false;
        return a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag);
    }

    /** Same item, ignoring count and tag. */
    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_41720_() == b.m_41720_(); }

    /** Same item, count and tag. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        return a.m_41613_() == b.m_41613_() && m_41656_(a, b) && Objects.equals(a.tag, b.tag);
    }

    /**
     * Prints the full namespaced id, where Minecraft prints only the item's path, such as 1
     * diamond.
     */
    @Override public String toString() { return m_41613_() + " " + BuiltInRegistries.f_257033_.m_7981_(m_41720_()); }

    /** Whether the stack has taken damage. */
    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; }

    /** Forge: the item acts on the block before the block is used. */
    public InteractionResult onItemUseFirst(net.minecraft.world.item.context.UseOnContext context) { return m_41619_() ? InteractionResult.PASS : m_41720_().onItemUseFirst(this, context); }

    /** Forge: how well the stack takes enchantments at a table. */
    public int getEnchantmentValue() { return m_41619_() ? 0 : m_41720_().getEnchantmentValue(this); }

    /** Forge: whether hitting with this stack disables the shield. */
    public boolean canDisableShield(ItemStack shield, LivingEntity entity, LivingEntity attacker) { return !m_41619_() && m_41720_().canDisableShield(this, shield, entity, attacker); }

    /** The item's hit on the target; the stack may wear. */
    public void m_41640_(LivingEntity target, net.minecraft.world.entity.player.Player attacker) { if (!m_41619_()) m_41720_().m_7579_(this, target, attacker); }
}
