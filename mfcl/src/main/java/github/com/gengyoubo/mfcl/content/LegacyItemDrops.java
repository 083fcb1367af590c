/*
 * Turns legacy dynamic item entities, which are reached only by reflection through the legacy
 * class loader, into ordinary ItemEntity instances, and defers adding them to the level until the
 * content bridge commits. create does the conversion: it copies the position, the three values
 * passed to m_20334_, the stack and the entity's legacy NBT, and it records the original class
 * name. captureHarvest and capture each give LegacyDeviceContainers.withDrops a per-entity
 * callback together with the caller's action. The harvest form converts at once and checks a game
 * rule. The player form does the whole conversion at commit time and sets the player's m_20148_
 * value on the drop.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDeviceContainers;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * Converts legacy dropped item entities into modern item entities.
 */
final class LegacyItemDrops {
    /**
     * Original dynamic item-entity class recorded on compatibility drops.
     */
    static final String ORIGINAL_CLASS = "mfcl:original_item_entity";

    /**
     * Creates one ordinary Minecraft item entity from a legacy dynamic entity.
     */
    static ItemEntity create(ModernContentBridge content, Level level, Object entity) throws Exception {
        // The whole conversion is one callable handed to inLegacy, and a null result tells callers
        // to spawn nothing.
        return content.services().items().inLegacy(() -> {
            ClassLoader loader = content.services().loader();
            Class<?> base = loader.loadClass("net.minecraft.entity.Entity");
            // A legacy entity whose field_70128_L flag is true yields no drop.
            if (base.getField("field_70128_L").getBoolean(entity)) {
                return null;
            }
            Object stack = entity.getClass().getMethod("func_92059_d").invoke(entity);
            LegacyClientData.Stack snapshot = content.services().items().snapshot(stack);
            // A snapshot count of zero or less ends the conversion before any ItemEntity exists;
            // for example, a count of 0 returns null.
            if (snapshot.count() <= 0) {
                return null;
            }
            // The stack comes from gameplayStack applied to the snapshot, not from the live legacy
            // object.
            ItemEntity drop = new ItemEntity(
                    level,
                    base.getField("field_70165_t").getDouble(entity),
                    base.getField("field_70163_u").getDouble(entity),
                    base.getField("field_70161_v").getDouble(entity),
                    content.gameplayStack(snapshot));
            drop.m_20334_(
                    base.getField("field_70159_w").getDouble(entity),
                    base.getField("field_70181_x").getDouble(entity),
                    base.getField("field_70179_y").getDouble(entity));

            // The legacy compound is serialized by the legacy CompressedStreamTools and parsed
            // back with NbtIo.m_128939_, then merged into the new entity's persistent data.
            Object nbt = base.getMethod("getEntityData").invoke(entity);
            byte[] bytes = (byte[]) loader.loadClass("net.minecraft.nbt.CompressedStreamTools")
                    .getMethod("func_74798_a", loader.loadClass("net.minecraft.nbt.NBTTagCompound"))
                    .invoke(null, nbt);
            drop.getPersistentData().m_128391_(NbtIo.m_128939_(new ByteArrayInputStream(bytes)));
            // Written after the merge, so it sits alongside the copied legacy data under
            // ORIGINAL_CLASS.
            drop.getPersistentData().m_128359_(ORIGINAL_CLASS, entity.getClass().getName());
            drop.m_32060_();
            return drop;
        });
    }

    /**
     * Collects drops around one harvest and spawns them after commit if block drops are enabled.
     */
    static <T> T captureHarvest(ModernContentBridge content, Level level, Callable<T> action) throws Exception {
        return content.services().items().inLegacy(() -> LegacyDeviceContainers.withDrops(entity -> {
            // The rule is read each time a drop arrives; when it is off, the legacy entity is
            // discarded and nothing is converted or spawned.
            if (!level.m_46469_().m_46207_(GameRules.f_46136_)) {
                return;
            }
            // Conversion happens immediately, during the harvest, and only the m_7967_ call waits
            // for the commit.
            ItemEntity drop = create(content, level, entity);
            if (drop != null) {
                content.afterCommit(level, () -> level.m_7967_(drop));
            }
        }, action));
    }

    /**
     * Collects drops around one player action and spawns them after commit, owned by the player.
     */
    static <T> T capture(ModernContentBridge content, Player player, Callable<T> action) throws Exception {
        // Unlike captureHarvest, there is no game-rule check here, and create itself runs inside
        // the afterCommit task, so the legacy entity is read at commit time.
        return content.services().items().inLegacy(() -> LegacyDeviceContainers.withDrops(entity ->
                        content.afterCommit(player.m_9236_(), () -> {
                            try {
                                ItemEntity drop = create(content, player.m_9236_(), entity);
                                if (drop != null) {
                                    // m_32052_ receives the player's m_20148_ value before the
                                    // drop is added to the player's level.
                                    drop.m_32052_(player.m_20148_());
                                    player.m_9236_().m_7967_(drop);
                                }
                            } catch (Exception pending) {
                                // The deferred task cannot throw create's checked exceptions, so
                                // they are rethrown unchecked with the original cause kept.
                                throw new IllegalStateException("Cannot commit original item drop", pending);
                            }
                        }),
                action));
    }
}
