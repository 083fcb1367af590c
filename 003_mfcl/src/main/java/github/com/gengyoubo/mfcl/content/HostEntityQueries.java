/*
 * Builds legacy-facing snapshots of host entities and applies legacy motion back onto them. query
 * collects the entities in an axis-aligned box and snapshots each, dropping any for which snapshot
 * returns null. snapshot picks a legacy class name, lets the active content bridge replace it, and
 * copies position, motion, size, item, age, love, abilities and health into one record. apply
 * writes velocity and fall distance back onto a live server entity.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HostEntityQueries {
    private HostEntityQueries() {}

    public static List<HostWorldAccess.Entity> query(Level level, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        // Passes null as the excluded entity. Item drops whose stack cannot be converted disappear
        // through the null filter.
        return level.m_45933_(null, new AABB(minX, minY, minZ, maxX, maxY, maxZ)).stream()
                .<HostWorldAccess.Entity>map(entity -> snapshot(level, entity))
                .filter(Objects::nonNull)
                .toList();
    }

    public static HostWorldAccess.Entity snapshot(Level level, Entity entity) {
        // Default class name by fixed precedence: players first, then item drops, horses, other
        // living entities, then the generic entity. Players get one of two names chosen by the
        // level's f_46443_ flag.
        String type = entity instanceof Player
                ? (level.f_46443_ ? "net.minecraft.client.entity.EntityClientPlayerMP"
                : "net.minecraft.entity.player.EntityPlayerMP")
                : entity instanceof ItemEntity
                ? "net.minecraft.entity.item.EntityItem"
                : entity instanceof AbstractHorse
                ? "net.minecraft.entity.passive.EntityHorse"
                : entity instanceof LivingEntity
                ? "net.minecraft.entity.EntityLiving"
                : "net.minecraft.entity.Entity";
        // Non-player entities may take a name from the active bridge. For a minecraft-namespace
        // living entity with no name yet, entity(...) is called with the same id and the lookup
        // repeated. If the result is still null, the default stays.
        if (!(entity instanceof Player) && ModernContentBridge.active() != null) {
            String represented = ModernContentBridge.active().hostRepresentations()
                    .entityClass(BuiltInRegistries.f_256780_
                            .m_7981_(entity.m_6095_()).toString());
            if (represented == null && entity instanceof LivingEntity
                    && BuiltInRegistries.f_256780_
                    .m_7981_(entity.m_6095_()).m_135827_().equals("minecraft")) {
                ModernContentBridge.active().hostRepresentations().entity(
                        BuiltInRegistries.f_256780_
                                .m_7981_(entity.m_6095_()).toString());
                represented = ModernContentBridge.active().hostRepresentations()
                        .entityClass(BuiltInRegistries.f_256780_
                                .m_7981_(entity.m_6095_()).toString());
            }
            if (represented != null) {
                type = represented;
            }
        }
        LegacyClientData.Stack item = null;
        // Drops need a legacy item. With no active bridge, or an UnsupportedOperationException,
        // item stays null and snapshot returns null. Any other failure is rethrown as
        // IllegalStateException.
        if (entity instanceof ItemEntity drop) {
            try {
                if (ModernContentBridge.active() != null) {
                    item = ModernContentBridge.active().gameplayStack(drop.m_32055_());
                }
            } catch (UnsupportedOperationException unavailable) {
                // An unsupported stack leaves the drop without a legacy item; it is skipped below.
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot snapshot dropped item for the legacy world", failure);
            }
            if (item == null) {
                return null;
            }
        }
        Vec3 motion = entity.m_20184_();
        // Players use their m_7755_ text as the name; others use m_7770_ only when m_8077_ is
        // true, else an empty string. Age and love are 0 and health is null for types lacking
        // them, and abilities are built only for players.
        return new HostWorldAccess.Entity(entity.m_20148_(), type,
                entity instanceof Player ? entity.m_7755_().getString()
                        : entity.m_8077_() ? entity.m_7770_().getString() : "",
                entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), motion.f_82479_, motion.f_82480_, motion.f_82481_,
                entity.f_19789_, entity.m_20205_(), entity.m_20206_(), entity.m_6144_(),
                entity.m_6094_(), entity.m_19879_(), item,
                entity instanceof AgeableMob ageable ? ageable.m_146764_() : 0,
                entity instanceof Animal animal ? animal.m_27591_() : 0,
                entity instanceof Player player ? new HostWorldAccess.Abilities(
                        player.m_150110_().f_35937_, player.m_150110_().f_35934_) : null,
                entity instanceof LivingEntity living ? living.m_21223_() : null);
    }

    public static void apply(Level level, HostWorldAccess.Motion motion) {
        // Only acts on a server level with an entity found by id that passes the m_213877_ check.
        // Client levels and missing entities are ignored without error.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        Entity entity = server.m_8791_(motion.id());
        if (entity == null || entity.m_213877_()) {
            return;
        }
        entity.m_20334_(motion.x(), motion.y(), motion.z());
        entity.f_19789_ = motion.fallDistance();
        entity.f_19864_ = true;
        // A positive love value calls m_27595_ with null only while m_27593_ is false, so repeated
        // motions do not call it again.
        if (motion.love() > 0 && entity instanceof Animal animal && !animal.m_27593_()) {
            animal.m_27595_(null);
        }
    }
}
