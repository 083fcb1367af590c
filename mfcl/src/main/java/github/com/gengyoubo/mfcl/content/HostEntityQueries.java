/*
 * Converts host entities into HostWorldAccess.Entity snapshots for the legacy side and applies
 * legacy motion results back to server entities. query gathers the entities in a box with no
 * excluded entity and snapshots each one, dropping those that yield null. snapshot chooses a
 * legacy class name, which a registered host representation or a stored item-entity type may
 * override, and packs position, motion, size, breeding values, abilities, health, serialized Forge
 * data and the pickup delay. apply is the return path: it writes motion, fall distance and a love
 * trigger onto the entity found by the motion's id. Representations are looked up and registered
 * on ModernContentBridge.active(), so taking a snapshot can register a new entry as a side effect.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtIo;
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
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

public final class HostEntityQueries {
    /**
     * Reflective handle on the ItemEntity field f_31986_, read as an int to fill in the snapshot's
     * pickup delay.
     */
    private static final Field PICKUP_DELAY = ObfuscationReflectionHelper.findField(ItemEntity.class, "f_31986_");
    /**
     * Every snapshot reads m_6094_ through this single shared query object rather than calling it
     * directly.
     */
    private static final ReentrantEntityQuery PUSHABLE_QUERY = new ReentrantEntityQuery();

    private HostEntityQueries() {}

    public static List<HostWorldAccess.Entity> query(Level level, double minX, double minY, double minZ,
                                                     double maxX, double maxY, double maxZ) {
        // Item entities whose stack has no legacy counterpart snapshot to null and are filtered
        // out, so the list can be shorter than the number of entities in the box.
        return level.m_45933_((Entity) null, new AABB(minX, minY, minZ, maxX, maxY, maxZ)).stream()
                .map(entity -> snapshot(level, entity))
                .filter(Objects::nonNull).toList();
    }

    public static HostWorldAccess.Entity snapshot(Level level, Entity entity) {
        // The first matching host type picks the default legacy class, so a horse maps to
        // EntityHorse before the broader LivingEntity test is reached; players choose between the
        // two player class names by level.f_46443_.
        String type = entity instanceof Player
                ? (level.f_46443_
                ? "net.minecraft.client.entity.EntityClientPlayerMP"
                : "net.minecraft.entity.player.EntityPlayerMP")
                : entity instanceof ItemEntity ? "net.minecraft.entity.item.EntityItem"
                : entity instanceof AbstractHorse ? "net.minecraft.entity.passive.EntityHorse"
                : entity instanceof LivingEntity ? "net.minecraft.entity.EntityLiving"
                : "net.minecraft.entity.Entity";
        // Players always keep their default class, and every other entity may be remapped by its
        // registry id.
        if (!(entity instanceof Player)) {
            // A registered representation overrides the default legacy class.
            String represented = ModernContentBridge.active() == null ? null
                    : ModernContentBridge.active().hostRepresentations().entityClass(
                    BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString());
            // Vanilla living entities without a representation get one on first use.
            if (represented == null && entity instanceof LivingEntity) {
                // Only entities whose registry namespace is "minecraft" get a representation
                // registered here; living entities from other namespaces keep EntityLiving unless
                // a representation already exists.
                String namespace = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135827_();
                if (namespace.equals("minecraft") && ModernContentBridge.active() != null) {
                    ModernContentBridge.active().hostRepresentations().entity(
                            BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString());
                    represented = ModernContentBridge.active().hostRepresentations().entityClass(
                            BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString());
                }
            }
            if (represented != null) {
                type = represented;
            }
        }
        LegacyClientData.Stack item = null;
        int pickupDelay = 0;
        if (entity instanceof ItemEntity drop) {
            // A class name stored under "mfcl:original_item_entity" in the persistent data
            // overrides both the default and any representation, and an empty value leaves the
            // type unchanged.
            String original = drop.getPersistentData().m_128461_("mfcl:original_item_entity");
            if (!original.isEmpty()) {
                type = original;
            }
            try {
                item = ModernContentBridge.active() == null ? null
                        : ModernContentBridge.active().gameplayStack(drop.m_32055_());
            } catch (UnsupportedOperationException ignored) {
                // A native item becomes absent in the original wrapper world.
                item = null;
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot snapshot dropped item for the legacy world", failure);
            }
            // Returning null here, which includes the case where no bridge is active, makes
            // callers skip the item: query filters it out and the drop handlers return early.
            if (item == null) {
                return null;
            }
            try {
                // The pickup delay is read only for item entities; every other entity reports 0.
                pickupDelay = PICKUP_DELAY.getInt(drop);
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
        Vec3 motion = entity.m_20184_();
        return new HostWorldAccess.Entity(entity.m_20148_(), type,
                entity instanceof Player ? entity.m_7755_().getString()
                        : entity.m_8077_() ? entity.m_7770_().getString() : "",
                entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                motion.f_82479_, motion.f_82480_, motion.f_82481_, entity.f_19789_,
                entity.m_20205_(), entity.m_20206_(), entity.m_6144_(),
                PUSHABLE_QUERY.get(entity, entity::m_6094_),
                entity.m_19879_(), item,
                entity instanceof AgeableMob ageable ? ageable.m_146764_() : 0,
                entity instanceof Animal animal ? animal.m_27591_() : 0,
                entity instanceof Player player
                        ? new HostWorldAccess.Abilities(player.m_150110_().f_35937_,
                        player.m_150110_().f_35934_)
                        : null,
                entity instanceof LivingEntity living ? living.m_21223_() : null,
                entityData(entity), pickupDelay);
    }

    private static byte[] entityData(Entity entity) {
        // Returns null instead of an empty payload when m_128456_ reports the persistent data
        // empty, so the legacy side receives no data rather than an empty tag.
        if (entity.getPersistentData().m_128456_()) {
            return null;
        }
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            NbtIo.m_128947_(entity.getPersistentData(), output);
            return output.toByteArray();
        } catch (IOException failure) {
            // Writing to an in-memory stream should not fail, so an IOException is rethrown
            // unchecked rather than declared.
            throw new IllegalStateException("Cannot snapshot Forge entity data", failure);
        }
    }

    public static void apply(Level level, HostWorldAccess.Motion motion) {
        // Non-server levels are ignored, so motion produced against a client level never reaches
        // an entity.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        Entity entity = server.m_8791_(motion.id());
        // A missing entity, or one whose m_213877_ is true, makes the update a silent no-op.
        if (entity == null || entity.m_213877_()) {
            return;
        }
        entity.m_20334_(motion.x(), motion.y(), motion.z());
        entity.f_19789_ = motion.fallDistance();
        entity.f_19864_ = true;
        // A positive love value calls m_27595_ with no player only when m_27593_ is false, so an
        // animal already flagged by m_27593_ is left as it is.
        if (motion.love() > 0 && entity instanceof Animal animal && !animal.m_27593_()) {
            animal.m_27595_(null);
        }
    }
}
