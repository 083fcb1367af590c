// Stand-in for Minecraft's Item: an item type, its stack size, durability and the behaviour hooks items override.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

public class Item implements net.minecraft.world.level.ItemLike {
    /** Block to item, filled as block items register. */
    public static final java.util.Map<net.minecraft.world.level.block.Block, Item> BY_BLOCK = new java.util.IdentityHashMap<>();
    protected static final UUID f_41375_ = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    private final int maxStackSize;
    private final int maxDamage;

    public Item(Properties properties) { this.maxStackSize = properties.maxStackSize; this.maxDamage = properties.maxDamage; }

    /** Whether stacks of this item wear down, that is, have a durability. */
    public boolean m_41465_() { return maxDamage > 0; }
    public int m_41459_() { return maxStackSize; }
    public int m_41462_() { return maxDamage; }

    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        // Unlike Minecraft, the id is not cached, slashes in the path are kept, and an
        // unregistered item gives item.unknown rather than item.unregistered_sadface.
        return id == null ? "item.unknown" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { return InteractionResultHolder.m_19098_(player.m_21120_(hand)); }
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity actor) { return false; }
    public boolean m_6777_(BlockState state, Level level, BlockPos pos, Player player) { return true; }
    public float m_8102_(ItemStack stack, BlockState state) { return 1.0F; }
    public boolean m_6832_(ItemStack target, ItemStack repair) { return false; }
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5524_()); }
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {}
    /**
     * This stub has no food. In Minecraft, edible items start being eaten on use, take 32 ticks or
     * 16 when fast, animate as EAT and are eaten on finish.
     */
    public int m_8105_(ItemStack stack) { return 0; }
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }
    public void m_5929_(Level level, LivingEntity living, ItemStack stack, int remaining) {}
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity living) { return stack; }
    public void m_5551_(ItemStack stack, Level level, LivingEntity living, int timeLeft) {}

    public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) { return null; }
    public int getEntityLifespan(ItemStack stack, Level level) { return 6000; }
    public int getMaxStackSize(ItemStack stack) { return m_41459_(); }
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) { return ImmutableMultimap.of(); }
    public boolean canPerformAction(ItemStack stack, ToolAction action) { return false; }
    /**
     * Forge returns true for axes by default; this always returns false.
     */
    public boolean canDisableShield(ItemStack stack, ItemStack shield, LivingEntity entity, LivingEntity attacker) { return false; }
    public int getEnchantmentValue(ItemStack stack) { return 0; }
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) { return enchantment.m_6081_(stack); }
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }
    public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player player) { return false; }
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { return InteractionResult.PASS; }
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) { return false; }
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    /** Forge: the armor texture for the stack worn in the slot; null uses the material's. */
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return null; }

    /** Forge: how much damage to apply; the default applies all of it. */
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) { return amount; }

    /**
     * Only stack size and durability exist here; Minecraft's properties also set rarity, food,
     * fire resistance and a crafting remainder.
     */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;

        public Properties m_41487_(int size) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            maxStackSize = size;
            return this;
        }

        public Properties m_41503_(int damage) { maxDamage = damage; maxStackSize = 1; return this; }
    }

    @Override public Item m_5456_() { return this; }
}
