/*
 * Runs original item and entity-item code on stacks and entity snapshots supplied from MFCL, each
 * call inside the items service's inLegacy scope. lifespan materializes a stack and asks its Item
 * for getEntityLifespan in the given world. expire mirrors an entity, posts an ItemExpireEvent,
 * writes any motion change back to the host world, and reports whether the item is gone.
 */
package github.com.gengyoubo.mfcl.bridge;

/** Executes original dropped-item accessors against state copied from MFCL. */
public final class LegacyDroppedItems {
    private final LegacyServices services;

    public LegacyDroppedItems(LegacyServices services) { this.services = services; }

    /**
     * Materializes a fresh original stack from the copied value, then invokes getEntityLifespan on
     * the item read from it through func_77973_b.
     */
    public int lifespan(Object world, LegacyClientData.Stack value) throws Exception {
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Class<?> stack = loader.loadClass("net.minecraft.item.ItemStack");
            Object original = services.items().materialize(value);
            Object item = stack.getMethod("func_77973_b").invoke(original);
            return (int) loader.loadClass("net.minecraft.item.Item")
                    .getMethod("getEntityLifespan", stack, loader.loadClass("net.minecraft.world.World"))
                    .invoke(item, original, world);
        });
    }

    /**
     * canceled is the event bus result and extraLife the event's value after listeners ran. stack
     * is null exactly when removed is true.
     */
    public record Expiration(boolean canceled, int extraLife, boolean removed, LegacyClientData.Stack stack) {}

    /**
     * The mirrored entity gets the given age and lifespan before the event is posted, so listeners
     * see them. The boolean returned by post becomes canceled, and extraLife is read back from the
     * event after listeners may have changed it.
     */
    public Expiration expire(Object world, HostWorldAccess.Entity snapshot, int age, int lifespan, int extraLife)
            throws Exception {
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Class<?> type = loader.loadClass("net.minecraft.entity.item.EntityItem");
            Object entity = LegacyEntityAccess.mirror(services.items(), world, snapshot, null);
            type.getField("field_70292_b").setInt(entity, age);
            type.getField("lifespan").setInt(entity, lifespan);
            Class<?> eventType = loader.loadClass("net.minecraftforge.event.entity.item.ItemExpireEvent");
            Object event = eventType.getConstructor(type, int.class).newInstance(entity, extraLife);
            Object bus = loader.loadClass("net.minecraftforge.common.MinecraftForge").getField("EVENT_BUS").get(null);
            boolean canceled = (Boolean) bus.getClass().getMethod("post",
                    loader.loadClass("cpw.mods.fml.common.eventhandler.Event")).invoke(bus, event);
            HostWorldAccess.Motion motion = LegacyEntityAccess.motion(loader, entity, snapshot.id());
            // Motion is written back only if any of the three motion components or the fall
            // distance differs from the snapshot, so an unchanged entity leaves the host world
            // untouched.
            if (motion.x() != snapshot.motionX() || motion.y() != snapshot.motionY()
                    || motion.z() != snapshot.motionZ() || motion.fallDistance() != snapshot.fallDistance())
                LegacyWorlds.hostOrNull(world).applyMotion(motion);
            Object stack = type.getMethod("func_92059_d").invoke(entity);
            // Counts as removed when the entity's field_70128_L flag is set, when it holds no
            // stack, or when the stack's field_77994_a value is zero or below.
            boolean removed = loader.loadClass("net.minecraft.entity.Entity")
                    .getField("field_70128_L").getBoolean(entity)
                    || stack == null || stack.getClass().getField("field_77994_a").getInt(stack) <= 0;
            return new Expiration(canceled, eventType.getField("extraLife").getInt(event), removed,
                    removed ? null : services.items().snapshot(stack));
        });
    }
}
