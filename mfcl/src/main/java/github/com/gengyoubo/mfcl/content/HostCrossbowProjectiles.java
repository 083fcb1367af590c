/*
 * Swaps an arrow that a server player's crossbow fires for a projectile built by a legacy
 * ammunition factory. `install` adds a join listener, and `join` filters the events. `loaded` then
 * scans the held crossbow's charged projectiles for the first ammunition that converts to a legacy
 * stack and has a registered factory. Inside the legacy context the factory's entity is checked
 * against the legacy arrow class and takes the host arrow's position, motion, rotation and one
 * flag by reflection. It is then spawned in the bound legacy world, and the host arrow's join is
 * canceled only when that spawn succeeds.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyCrossbowAmmo;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyWorlds;

import java.util.Optional;

import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

final class HostCrossbowProjectiles {
    /** Charged ammunition paired with the original factory that builds its projectile. */
    private record Loaded(LegacyClientData.Stack stack, LegacyCrossbowAmmo.Factory factory) {
    }

    private HostCrossbowProjectiles() {
    }

    /**
     * Every call adds another listener, and `join` drops events for any bridge that is no longer
     * active, so stale listeners do nothing.
     */
    static void install(ModernContentBridge content) {
        MinecraftForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> join(content, event));
    }

    /**
     * Returns null for a non-crossbow or a stack without a tag. Otherwise the first usable entry
     * in list order wins: if entry 0 converts but has no factory and entry 1 has one, entry 1 is
     * returned.
     */
    private static Loaded loaded(ModernContentBridge content, ItemStack oldHand) {
        if (!(oldHand.m_41720_() instanceof CrossbowItem) || oldHand.m_41783_() == null) {
            return null;
        }
        // Type 10 is the NBT compound type, so each list element is read as a compound describing
        // one charged stack.
        ListTag charged = oldHand.m_41783_().m_128437_("ChargedProjectiles", 10);
        for (int i = 0; i < charged.size(); i++) {
            ItemStack carried = ItemStack.m_41712_(charged.m_128728_(i));
            LegacyClientData.Stack ammo = content.toLegacy(carried);
            // Entries the bridge cannot express as legacy stacks are skipped rather than ending
            // the scan.
            if (ammo == null) {
                continue;
            }
            Optional<LegacyCrossbowAmmo.Factory> factory = content.services().crossbowAmmo().factory(ammo.key());
            if (factory.isPresent()) {
                return new Loaded(ammo, factory.get());
            }
        }
        return null;
    }

    private static void join(ModernContentBridge content, EntityJoinLevelEvent event) {
        // Events are ignored when this bridge is no longer the active one, when the arrow is
        // reloaded rather than shot, when the level is client-side, or when the entity is not an
        // arrow owned by a server player.
        if (ModernContentBridge.active() != content || event.loadedFromDisk()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof AbstractArrow arrow)
                || !arrow.m_36795_()
                || !(arrow.m_19749_() instanceof ServerPlayer player)) {
            return;
        }
        // The first hand wins. The second hand is only checked when the first yields nothing and
        // holds no charged crossbow, which would be the one firing.
        Loaded selected = loaded(content, player.m_21205_());
        if (selected == null && !CrossbowItem.m_40932_(player.m_21205_())) {
            selected = loaded(content, player.m_21206_());
        }
        if (selected == null) {
            return;
        }
        // The chosen pair is copied into a final local so the lambda below can capture it.
        final Loaded ammo = selected;
        LegacyServices services = content.services();
        try {
            Object oldLevel = services.worlds().bound(level);
            Object shooter = content.itemUse().clientActor(oldLevel, ModernContentBridge.placer(player), null);
            // The factory call and every reflective access run through `inLegacy`, and any
            // exception they throw reaches the catch below.
            Object projectile = services.items().inLegacy(() -> {
                Object created = ammo.factory().create(oldLevel, shooter, ammo.stack());
                ClassLoader loader = services.loader();
                Class<?> projectileClass = loader.loadClass("net.minecraft.entity.projectile.EntityArrow");
                // This check guarantees that the arrow-specific method called later exists on the
                // created object; a mismatch is logged and the host arrow is left to join
                // normally.
                if (!projectileClass.isInstance(created)) {
                    throw new IllegalArgumentException("Crossbow factory did not create an original arrow: " + ammo.stack().key());
                }
                Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
                // The host arrow's coordinates, velocity components, the two angles from m_146908_
                // and m_146909_, and the m_36792_ flag are copied onto the created entity before
                // it is spawned.
                Vec3 motion = arrow.m_20184_();
                entity.getMethod("func_70107_b", double.class, double.class, double.class)
                        .invoke(created, arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_());
                entity.getField("field_70159_w").setDouble(created, motion.f_82479_);
                entity.getField("field_70181_x").setDouble(created, motion.f_82480_);
                entity.getField("field_70179_y").setDouble(created, motion.f_82481_);
                entity.getField("field_70177_z").setFloat(created, arrow.m_146908_());
                entity.getField("field_70125_A").setFloat(created, arrow.m_146909_());
                projectileClass.getMethod("func_70243_d", boolean.class).invoke(created, arrow.m_36792_());
                return created;
            });
            // If the spawn reports failure, the host arrow is not canceled and the shot is not
            // lost.
            if (LegacyWorlds.spawn(oldLevel, projectile)) {
                event.setCanceled(true);
            }
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL cannot fire original crossbow ammunition {}", ammo.stack().key(), failure);
        }
    }
}
