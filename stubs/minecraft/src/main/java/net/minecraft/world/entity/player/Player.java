// Stand-in for Minecraft's Player: inventory, food, abilities, menus and messages of a player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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

    protected Player(Level level, BlockPos pos, float yaw, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yaw, 0);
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
}
