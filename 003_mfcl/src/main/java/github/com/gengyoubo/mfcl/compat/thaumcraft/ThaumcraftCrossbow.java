/*
 * Lets crossbows fire Thaumcraft primal arrows as the mod's own entities. install tags the primal
 * arrow item into minecraft:arrows and listens for entities joining a level. When a qualifying
 * arrow appears, loadedPrimal and primal look for a charged primal arrow in the shooter's
 * crossbow. A legacy EntityPrimalArrow is then built inside the items service's legacy context
 * from that stack's metadata, and the modern arrow's join is cancelled once the legacy entity
 * spawns. Any failure is logged and leaves the modern arrow in the world.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.bridge.LegacyWorlds;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/** Replaces crossbow-fired primal arrows with original Thaumcraft primal arrow entities. */
final class ThaumcraftCrossbow {
    /**
     * The same key is used for the tag and to look up the modern item that primal compares
     * against.
     */
    private static final String ARROW = "Thaumcraft:PrimalArrow";

    private ThaumcraftCrossbow() {
    }

    static void install(LegacyServices services) {
        services.tagItem("minecraft:arrows", ARROW);
        MinecraftForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            // Only newly spawned arrows in server levels, owned by a server player, and for which
            // m_36795_ returns true, are replaced.
            if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)
                    || !(event.getEntity() instanceof AbstractArrow arrow)
                    || !arrow.m_36795_() || !(arrow.m_19749_() instanceof ServerPlayer player)) {
                return;
            }
            // Check the main hand first, then the off hand.
            ItemStack ammo = loadedPrimal(player.m_21205_());
            // If m_40932_ is true for the main-hand stack, the off hand is never checked, ammo
            // stays null and the event passes through unchanged.
            if (ammo == null && !CrossbowItem.m_40932_(player.m_21205_())) {
                ammo = loadedPrimal(player.m_21206_());
            }
            if (ammo == null) {
                return;
            }
            ModernContentBridge content = ModernContentBridge.active();
            try {
                // The stack's metadata becomes the int argument of the legacy arrow constructor
                // below.
                LegacyClientData.Stack stack = content.gameplayStack(ammo);
                // The legacy world bound to this server level. It is both the new entity's world
                // and the target that LegacyWorlds.spawn uses.
                Object weapon = services.worlds().bound(level);
                // The shooter passed to the EntityLivingBase parameter is a legacy actor built
                // from the player's UUID, name, position, yaw, pitch, an ability field and
                // m_6144_.
                Object producer = content.itemUse().clientActor(weapon,
                        new LegacyTiles.Placer(player.m_20148_(), player.m_7755_().getString(),
                        player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        player.m_146908_(), player.m_146909_(), player.m_150110_().f_35937_,
                        player.m_6144_()), null);
                Vec3 motion = arrow.m_20184_();
                boolean critical = arrow.m_36792_();
                Object converted = services.items().inLegacy(() -> {
                    ClassLoader loader = services.loader();
                    Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
                    Class<?> livingType = loader.loadClass("net.minecraft.entity.EntityLivingBase");
                    // Uses the public constructor with parameters (World, EntityLivingBase, float,
                    // int), with 3.0F as the float and the stack metadata as the int.
                    Object live = loader.loadClass("thaumcraft.common.entities.projectile.EntityPrimalArrow")
                            .getConstructor(loader.loadClass("net.minecraft.world.World"), livingType,
                            float.class, int.class)
                            .newInstance(weapon, producer, 3.0F, stack.metadata());
                    // Copy the modern arrow's position, motion, rotation and critical flag.
                    entity.getMethod("func_70107_b", double.class, double.class, double.class)
                            .invoke(live, arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_());
                    entity.getField("field_70159_w").setDouble(live, motion.f_82479_);
                    entity.getField("field_70181_x").setDouble(live, motion.f_82480_);
                    entity.getField("field_70179_y").setDouble(live, motion.f_82481_);
                    entity.getField("field_70177_z").setFloat(live, arrow.m_146908_());
                    entity.getField("field_70125_A").setFloat(live, arrow.m_146909_());
                    loader.loadClass("net.minecraft.entity.projectile.EntityArrow")
                            .getMethod("func_70243_d", boolean.class).invoke(live, critical);
                    return live;
                });
                // The modern arrow is dropped only when the original one was spawned.
                if (LegacyWorlds.spawn(weapon, converted)) {
                    // Cancelling EntityJoinLevelEvent keeps the modern arrow from being added, so
                    // the legacy entity is the only projectile left.
                    event.setCanceled(true);
                }
            } catch (Exception exception) {
                // A reflective or bridge failure only logs here. The event is not cancelled, so
                // the ordinary modern arrow still flies.
                LogUtils.getLogger().error("MFCL cannot fire an original primal arrow from a crossbow", exception);
            }
        });
    }

    /** Returns the first primal arrow charged in the given crossbow, or null. */
    private static ItemStack loadedPrimal(ItemStack stack) {
        if (!(stack.m_41720_() instanceof CrossbowItem) || stack.m_41783_() == null) {
            return null;
        }
        // A missing ChargedProjectiles key gives an empty list and the method returns null.
        // Otherwise each entry is parsed into an ItemStack, and the first primal one wins, so any
        // later charged projectiles are ignored.
        ListTag projectiles = stack.m_41783_().m_128437_("ChargedProjectiles", 10);
        for (int index = 0; index < projectiles.size(); index++) {
            ItemStack loaded = ItemStack.m_41712_(projectiles.m_128728_(index));
            if (primal(loaded)) {
                return loaded;
            }
        }
        return null;
    }

    /**
     * True only when a content bridge is active, m_41619_ is false for the stack, and its item is
     * the same instance the bridge maps to ARROW.
     */
    private static boolean primal(ItemStack stack) {
        ModernContentBridge content = ModernContentBridge.active();
        return content != null && !stack.m_41619_()
                && stack.m_41720_() == content.items().get(ARROW);
    }
}
