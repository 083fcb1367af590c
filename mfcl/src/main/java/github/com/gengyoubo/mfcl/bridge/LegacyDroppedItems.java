/*
 * Runs the dropped-item hooks of legacy item code for the host and reports their results back as
 * host values. lifespan asks the stack's item for its lifespan, while toss and expire rebuild the
 * dropped entity from a host snapshot and post the matching legacy event on the event bus. Each
 * then reports whether the event was canceled, whether the entity ended up removed and the stack
 * that remains. Every call runs inside services.items().inLegacy.
 */
package github.com.gengyoubo.mfcl.bridge;

public final class LegacyDroppedItems {
    private final LegacyServices services;
    public LegacyDroppedItems(LegacyServices services) { this.services = services; }
    /**
     * Materializes the host stack into a legacy stack, then calls its item's getEntityLifespan
     * with that stack and the world and unboxes the result.
     */
    public int lifespan(Object world, LegacyClientData.Stack value) throws Exception {
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Class<?> stack = loader.loadClass("net.minecraft.item.ItemStack");
            Object original = services.items().materialize(value);
            Object item = stack.getMethod("func_77973_b").invoke(original);
            return (Integer) loader.loadClass("net.minecraft.item.Item")
                    .getMethod("getEntityLifespan", stack, loader.loadClass("net.minecraft.world.World"))
                    .invoke(item, original, world);
        });
    }
    public record Expiration(boolean canceled, int extraLife, boolean removed, LegacyClientData.Stack stack) {}
    /**
     * stack is null when removed is true; entityData is the entity's extra data compound, written
     * to bytes by the compression helper.
     */
    public record Toss(boolean canceled, boolean removed, LegacyClientData.Stack stack, byte[] entityData) {}
    public Toss toss(Object world, HostWorldAccess.Entity snapshot, LegacyTiles.Placer placer) throws Exception {
        // Runs under playerState().enter(world), which try-with-resources closes even on failure;
        // the tossing player is built by tiles().actor from the placer.
        return services.items().inLegacy(() -> { try (AutoCloseable state = services.playerState().enter(world)) {
            ClassLoader loader = services.loader();
            Class<?> type = loader.loadClass("net.minecraft.entity.item.EntityItem");
            Object entity = LegacyEntityAccess.mirror(services.items(), world, snapshot, null);
            Object player = services.tiles().actor(world, placer, null);
            Class<?> eventType = loader.loadClass("net.minecraftforge.event.entity.item.ItemTossEvent");
            Object event = eventType.getConstructor(type, loader.loadClass("net.minecraft.entity.player.EntityPlayer"))
                    .newInstance(entity, player);
            Object bus = loader.loadClass("net.minecraftforge.common.MinecraftForge").getField("EVENT_BUS").get(null);
            boolean canceled = (Boolean) bus.getClass()
                    .getMethod("post", loader.loadClass("cpw.mods.fml.common.eventhandler.Event")).invoke(bus, event);
            Object stack = type.getMethod("func_92059_d").invoke(entity);
            // Counts as removed when the entity's boolean flag is set, the stack is null, or the
            // stack's integer field is at or below zero, so a listener that lowers that value from
            // 1 to 0 removes the item without killing the entity.
            boolean removed = loader.loadClass("net.minecraft.entity.Entity").getField("field_70128_L")
                    .getBoolean(entity) || stack == null || stack.getClass().getField("field_77994_a").getInt(stack) <= 0;
            Object data = type.getMethod("getEntityData").invoke(entity);
            byte[] bytes = (byte[]) loader.loadClass("net.minecraft.nbt.CompressedStreamTools")
                    .getMethod("func_74798_a", loader.loadClass("net.minecraft.nbt.NBTTagCompound"))
                    .invoke(null, data);
            return new Toss(canceled, removed, removed ? null : services.items().snapshot(stack), bytes);
        } });
    }
    /**
     * Age and lifespan from the arguments are written onto the mirrored entity before the event is
     * posted, and extraLife is read back from the event afterwards because listeners can change
     * it.
     */
    public Expiration expire(Object world, HostWorldAccess.Entity snapshot, int age, int lifespan, int extraLife) throws Exception {
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Class<?> type = loader.loadClass("net.minecraft.entity.item.EntityItem");
            Object entity = LegacyEntityAccess.mirror(services.items(), world, snapshot, null);
            type.getField("field_70292_b").setInt(entity, age);
            type.getField("lifespan").setInt(entity, lifespan);
            Class<?> eventType = loader.loadClass("net.minecraftforge.event.entity.item.ItemExpireEvent");
            Object event = eventType.getConstructor(type, int.class).newInstance(entity, extraLife);
            Object bus = loader.loadClass("net.minecraftforge.common.MinecraftForge").getField("EVENT_BUS").get(null);
            boolean canceled = (Boolean) bus.getClass()
                    .getMethod("post", loader.loadClass("cpw.mods.fml.common.eventhandler.Event")).invoke(bus, event);
            // The motion goes back to the host world only when x, y or z motion or the fall
            // distance differs from the snapshot, so an untouched entity causes no host update.
            HostWorldAccess.Motion motion = LegacyEntityAccess.motion(loader, entity, snapshot.id());
            if (motion.x() != snapshot.motionX() || motion.y() != snapshot.motionY()
                    || motion.z() != snapshot.motionZ() || motion.fallDistance() != snapshot.fallDistance()) {
                LegacyWorlds.hostOrNull(world).applyMotion(motion);
            }
            Object stack = type.getMethod("func_92059_d").invoke(entity);
            boolean removed = loader.loadClass("net.minecraft.entity.Entity").getField("field_70128_L")
                    .getBoolean(entity) || stack == null
                    || stack.getClass().getField("field_77994_a").getInt(stack) <= 0;
            return new Expiration(canceled, eventType.getField("extraLife").getInt(event),
                    removed, removed ? null : services.items().snapshot(stack));
        });
    }
}
