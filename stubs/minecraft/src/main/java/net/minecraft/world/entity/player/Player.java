// Stand-in for Minecraft's Player: inventory, food, abilities, menus and messages of a player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    private final SimpleContainer enderChest = new SimpleContainer(27);
    private final GameProfile profile;
    public final InventoryMenu f_36095_;
    /** The open menu, or null. */
    public AbstractContainerMenu f_36096_;
    /** The experience level. */
    public int f_36078_;

    protected Player(Level level, BlockPos pos, float yaw, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yaw, 0);
    }

    /** A swimming player is as low as it is wide. */
    @Override public net.minecraft.world.entity.EntityDimensions m_6972_(net.minecraft.world.entity.Pose pose) {
        return pose == net.minecraft.world.entity.Pose.SWIMMING ? net.minecraft.world.entity.EntityDimensions.m_20395_(0.6F, 0.6F) : super.m_6972_(pose);
    }

    public GameProfile m_36316_() { return profile; }
    public Abilities m_150110_() { return abilities; }
    public Inventory m_150109_() { return inventory; }
    public FoodData m_36324_() { return foodData; }
    public SimpleContainer m_36327_() { return enderChest; }

    public abstract boolean m_5833_();
    public abstract boolean m_7500_();
    public boolean m_7578_() { return false; }
    public boolean m_7099_(Player other) { return true; }

    public void m_36399_(float exhaustion) { if (!abilities.f_35934_) foodData.m_38703_(exhaustion); }

    /** Tells the client the abilities changed; the stand-in has no client to tell. */
    public void m_6885_() {}

    /** Shows a message to the player; the stand-in has no screen, so it is dropped. */
    public void m_5661_(Component message, boolean actionBar) {}

    /** Tells watchers the item in the hand broke; the stand-in has no watchers. */
    public void m_21190_(net.minecraft.world.InteractionHand hand) {}

    /** Sends a system message to the player; the stand-in has no client to show it. */
    public void m_213846_(Component message) {}

    /** Closes the open menu. */
    public void m_6915_() {
        f_36096_ = null;
    }

    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_8020_(inventory.f_35977_);
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.ordinal() - 2);
        };
    }

    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.m_6836_(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.ordinal() - 2, stack);
        }
    }

    /** Whether the player may use an item on a face of the block. */
    public boolean m_36204_(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) { return abilities.f_35938_; }

    /** The armor slots. */
    public Iterable<ItemStack> m_6168_() { return inventory.f_35975_; }

    /** Forge: whether the block's centre lies within the player's block reach, plus the padding, of the eyes. */
    public boolean canReach(net.minecraft.core.BlockPos pos, double padding) {
        return m_146892_().m_82554_(net.minecraft.world.phys.Vec3.m_82512_(pos)) <= m_21133_(net.minecraftforge.common.ForgeMod.BLOCK_REACH.get()) + padding;
    }

    /** The ammunition the weapon would use: arrows in a hand first, then the first in the inventory; a creative player always has one. */
    public ItemStack m_6298_(ItemStack weapon) {
        for (InteractionHand hand : new InteractionHand[] {InteractionHand.OFF_HAND, InteractionHand.MAIN_HAND}) {
            if (m_21120_(hand).m_41720_() instanceof net.minecraft.world.item.ArrowItem) return m_21120_(hand);
        }
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof net.minecraft.world.item.ArrowItem) return stack;
        }
        return abilities.f_35937_ ? new ItemStack(net.minecraft.world.item.Items.f_42412_) : ItemStack.f_41583_;
    }

    /**
     * Uses the hand on the entity: listeners of the interaction may take it, then the entity
     * answers, then the held item acts on a living target.
     */
    public net.minecraft.world.InteractionResult m_36157_(net.minecraft.world.entity.Entity entity, InteractionHand hand) {
        var event = new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, entity);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.InteractionResult result = entity.m_6096_(this, hand);
        if (result.m_19077_()) return result;
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && entity instanceof LivingEntity living) {
            net.minecraft.world.InteractionResult used = stack.m_41720_().m_6880_(stack, this, living, hand);
            if (used.m_19077_()) return used;
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Hits the target with the main hand: attack damage as player damage, then the held item's hit. */
    public void m_5706_(net.minecraft.world.entity.Entity target) {
        float damage = (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
        ItemStack held = m_21205_();
        if (target.m_6469_(m_9236_().m_269111_().m_269075_(this), damage) && target instanceof LivingEntity living) held.m_41640_(living, this);
    }
}
