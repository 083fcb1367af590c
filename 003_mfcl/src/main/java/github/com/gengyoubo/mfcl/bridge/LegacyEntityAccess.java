/*
 * Builds or refreshes legacy-side entity objects from host entity snapshots, and reads motion back
 * out, all by reflection against classes from the legacy loader. mirror picks a generated facade
 * subclass for the two generic base types, or loads the named class otherwise. On first use it
 * allocates the object without a constructor and fills in its one-time state: private fields,
 * watcher slots, equipment arrays, player profile and the construction event through
 * forgeConstruct. When an existing object is passed, that setup is skipped, and every call
 * overwrites position, motion, size, abilities, health, age, name and bounding box. motion copies
 * velocity, fall distance and love back into a host record, and facade caches each generated class
 * per loader.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

final class LegacyEntityAccess {
    /**
     * Generated facade classes are cached per defining loader, keyed by parent class name. The
     * classes are held weakly, since each one reaches its loader key.
     */
    private static final Map<ClassLoader, Map<String, WeakReference<Class<?>>>> FACADES = Collections.synchronizedMap(new WeakHashMap<>());
    private LegacyEntityAccess() {}
    /**
     * With existing null a fresh instance is built and returned; otherwise the passed object is
     * updated in place and returned. world must be a legacy world object, since its field_73011_w
     * value is read below.
     */
    static Object mirror(LegacyClientData items, Object world,
                         HostWorldAccess.Entity snapshot, Object existing) throws Exception {
        ClassLoader loader = items.loader();
        // Only these two exact names count as generic; every other class, including their
        // subclasses, is loaded by name and instantiated as itself.
        boolean generic = snapshot.legacyClass().equals("net.minecraft.entity.Entity")
            || snapshot.legacyClass().equals("net.minecraft.entity.EntityLiving");
        Class<?> type = generic ? facade(loader, snapshot.legacyClass()) : loader.loadClass(snapshot.legacyClass());
        // Allocate without running constructors, which would need a fully initialized legacy world.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true); Object unsafe = unsafeField.get(null);
        // Because no constructor runs, every field the rest of the code relies on has to be
        // written by hand below.
        Object entity = existing == null ? unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type) : existing;
        Class<?> base = loader.loadClass("net.minecraft.entity.Entity");
        base.getMethod("func_145769_d", int.class).invoke(entity, snapshot.entityId());
        base.getField("field_70170_p").set(entity, world);
        // field_71093_bK takes the int read from field_76574_g of the object held in the world's
        // field_73011_w.
        base.getField("field_71093_bK").setInt(entity,
            loader.loadClass("net.minecraft.world.WorldProvider").getField("field_76574_g").getInt(
                loader.loadClass("net.minecraft.world.World").getField("field_73011_w").get(world)));
        base.getField("field_70165_t").setDouble(entity, snapshot.x());
        base.getField("field_70163_u").setDouble(entity, snapshot.y());
        base.getField("field_70161_v").setDouble(entity, snapshot.z());
        base.getField("field_70159_w").setDouble(entity, snapshot.motionX());
        base.getField("field_70181_x").setDouble(entity, snapshot.motionY());
        base.getField("field_70179_y").setDouble(entity, snapshot.motionZ());
        base.getField("field_70143_R").setFloat(entity, snapshot.fallDistance());
        base.getField("field_70130_N").setFloat(entity, snapshot.width());
        base.getField("field_70131_O").setFloat(entity, snapshot.height());
        // One-time setup: an updated object keeps its watcher, equipment and extended properties
        // from its first mirror call.
        if (existing == null) {
            // Each map entry targets a different private field, so the unordered iteration of
            // Map.of does no harm: the snapshot id goes to field_96093_i and a new Random to
            // field_70146_Z.
            for (Map.Entry<String, Object> entry : Map.<String, Object>of("field_96093_i", snapshot.id(), "field_70146_Z", new Random()).entrySet()) {
                Field field = base.getDeclaredField(entry.getKey()); field.setAccessible(true); field.set(entity, entry.getValue());
            }
            Object watcher = loader.loadClass("net.minecraft.entity.DataWatcher").getConstructor(base).newInstance(entity);
            Method add = watcher.getClass().getMethod("func_75682_a", int.class, Object.class);
            Method exists = watcher.getClass().getDeclaredMethod("func_75691_i", int.class); exists.setAccessible(true);
            // Slot 0 is a flags byte whose value 2 marks sneaking; slot 1 starts as the short 300.
            add.invoke(watcher, 0, (byte) (snapshot.sneaking() ? 2 : 0)); add.invoke(watcher, 1, (short) 300);
            Field watched = base.getDeclaredField("field_70180_af"); watched.setAccessible(true); watched.set(entity, watcher);
            // The nearest func_70088_a may register more slots. Any failure is swallowed, so the
            // entity still comes out with the slots added so far, and the watch calls below fill
            // only the indexes it left empty.
            try { initializeDataWatcher(type, entity); } catch (Throwable ignored) {}
            Class<?> livingBase = loader.loadClass("net.minecraft.entity.EntityLivingBase");
            if (livingBase.isAssignableFrom(type)) {
                Class<?> stack = loader.loadClass("net.minecraft.item.ItemStack");
                // equipment fills only fields that are still null, here with five-element
                // ItemStack arrays.
                equipment(livingBase, "field_82180_bT", entity, Array.newInstance(stack, 5));
                if (loader.loadClass("net.minecraft.entity.EntityLiving").isAssignableFrom(type)) {
                    equipment(loader.loadClass("net.minecraft.entity.EntityLiving"), "field_82182_bS", entity, Array.newInstance(stack, 5));
                    equipment(loader.loadClass("net.minecraft.entity.EntityLiving"), "field_82174_bp", entity, new float[5]);
                }
                // Living types get slots 6 to 9. EntityLiving adds 10 and 11. Slot 12 is an int
                // for ageable types, while zombies get bytes in 12 to 14; the else-if lets ageable
                // win if both apply.
                watch(watcher, add, exists, 6, 1.0F); watch(watcher, add, exists, 7, 0);
                watch(watcher, add, exists, 8, (byte) 0); watch(watcher, add, exists, 9, (byte) 0);
                if (loader.loadClass("net.minecraft.entity.EntityLiving").isAssignableFrom(type)) {
                    watch(watcher, add, exists, 10, ""); watch(watcher, add, exists, 11, (byte) 0); }
                if (loader.loadClass("net.minecraft.entity.EntityAgeable").isAssignableFrom(type)) watch(watcher, add, exists, 12, 0);
                else if (loader.loadClass("net.minecraft.entity.monster.EntityZombie").isAssignableFrom(type)) {
                    watch(watcher, add, exists, 12, (byte) 0); watch(watcher, add, exists, 13, (byte) 0); watch(watcher, add, exists, 14, (byte) 0); }
            }
            Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
            // Players also get slots 16 to 18, a profile built from the snapshot's id and name,
            // and the food setup.
            if (playerType.isAssignableFrom(type)) {
                watch(watcher, add, exists, 16, (byte) 0); watch(watcher, add, exists, 17, 0.0F); watch(watcher, add, exists, 18, 0);
                Field profile = playerType.getDeclaredField("field_146106_i"); profile.setAccessible(true);
                profile.set(entity, loader.loadClass("com.mojang.authlib.GameProfile").getConstructor(UUID.class, String.class).newInstance(snapshot.id(), snapshot.name()));
                LegacyPlayerFood.initialize(entity);
            }
            // Runs last so that construction listeners see an entity that is already fully
            // populated.
            forgeConstruct(loader, entity, world);
        } else {
            // Update path: only the sneaking bit of slot 0 changes. For example, flags 5 with
            // sneaking true becomes 7, and 7 with sneaking false becomes 5.
            Object watcher = base.getMethod("func_70096_w").invoke(entity);
            // Only bit 1 (sneaking) follows the snapshot; the other flags in slot 0 are kept.
            byte flags = (byte) watcher.getClass().getMethod("func_75683_a", int.class).invoke(watcher, 0);
            watcher.getClass().getMethod("func_75692_b", int.class, Object.class).invoke(watcher, 0, (byte) (snapshot.sneaking() ? flags | 2 : flags & ~2));
        }
        Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        // Applies on both paths. A new capabilities object replaces the old one on every call, and
        // when the snapshot has no abilities the constructor defaults are kept.
        if (playerType.isInstance(entity)) {
            Class<?> abilitiesType = loader.loadClass("net.minecraft.entity.player.PlayerCapabilities");
            Object abilities = abilitiesType.getConstructor().newInstance();
            if (snapshot.abilities() != null) {
                abilitiesType.getField("field_75098_d").setBoolean(abilities, snapshot.abilities().creative());
                abilitiesType.getField("field_75102_a").setBoolean(abilities, snapshot.abilities().invulnerable());
            }
            playerType.getField("field_71075_bZ").set(entity, abilities);
            Class<?> clientPlayer = loader.loadClass("net.minecraft.client.entity.EntityPlayerSP");
            // The movement input object is replaced each call, and only field_78899_d is taken
            // from the snapshot.
            if (clientPlayer.isInstance(entity)) {
                Class<?> inputType = loader.loadClass("net.minecraft.util.MovementInput");
                Object input = inputType.getConstructor().newInstance();
                inputType.getField("field_78899_d").setBoolean(input, snapshot.sneaking());
                clientPlayer.getField("field_71158_b").set(entity, input);
            }
        }
        // Health goes to slot 6 only when the snapshot carries it; otherwise the slot keeps its
        // current value.
        if (snapshot.health() != null && loader.loadClass("net.minecraft.entity.EntityLivingBase").isInstance(entity)) {
            Object watcher = base.getMethod("func_70096_w").invoke(entity);
            watcher.getClass().getMethod("func_75692_b", int.class, Object.class).invoke(watcher, 6, snapshot.health());
        }
        // Age is written to slot 12 on every call, which matches the int slot registered for
        // ageable types.
        if (loader.loadClass("net.minecraft.entity.EntityAgeable").isInstance(entity)) {
            Field watched = base.getDeclaredField("field_70180_af"); watched.setAccessible(true); Object watcher = watched.get(entity);
            watcher.getClass().getMethod("func_75692_b", int.class, Object.class).invoke(watcher, 12, snapshot.age());
        }
        Class<?> animal = loader.loadClass("net.minecraft.entity.passive.EntityAnimal");
        if (animal.isInstance(entity)) { Field love = animal.getDeclaredField("field_70881_d"); love.setAccessible(true); love.setInt(entity, snapshot.love()); }
        if (loader.loadClass("net.minecraft.entity.item.EntityItem").isInstance(entity)) {
            // By this point the fields above have already been written, so a rejected update
            // leaves an existing object partly refreshed.
            if (snapshot.item() == null) throw new IllegalArgumentException("Dropped item mirror requires its actual stack");
            entity.getClass().getMethod("func_92058_a", loader.loadClass("net.minecraft.item.ItemStack"))
                .invoke(entity, items.materialize(snapshot.item())); }
        // The box is centred on x and z and rises from y. For example, width 0.6 at x 10 spans 9.7
        // to 10.3, and with y 64 and height 1.8 it spans 64 to 65.8.
        double half = snapshot.width() / 2.0F;
        Object box = loader.loadClass("net.minecraft.util.AxisAlignedBB").getMethod("func_72330_a",
            double.class, double.class, double.class, double.class, double.class, double.class)
            .invoke(null, snapshot.x() - half, snapshot.y(), snapshot.z() - half, snapshot.x() + half,
            snapshot.y() + snapshot.height(), snapshot.z() + half);
        Field bounds = base.getField("field_70121_D"); bounds.setAccessible(true); bounds.set(entity, box);
        // Only new facade instances have mfclPushable set, so later updates keep the first value.
        if (generic && existing == null) type.getField("mfclPushable").setBoolean(entity, snapshot.pushable());
        Class<?> living = loader.loadClass("net.minecraft.entity.EntityLiving");
        // An empty snapshot name leaves any name the entity already has in place.
        if (living.isInstance(entity) && !snapshot.name().isEmpty()) living.getMethod("func_94058_c", String.class).invoke(entity, snapshot.name());
        if (loader.loadClass("net.minecraft.entity.passive.EntitySheep").isInstance(entity)) {
            // Sheep state comes from the host world by id and is packed as colour plus 16 when
            // sheared; colour 14 sheared gives 30. A null result leaves slot 16 as it is.
            HostWorldAccess.Sheep sheep = LegacyWorlds.access(world).sheep(snapshot.id());
            if (sheep != null) { Object watcher = base.getMethod("func_70096_w").invoke(entity); watcher.getClass().getMethod("func_75692_b", int.class, Object.class)
                .invoke(watcher, 16, (byte) (sheep.color() | (sheep.sheared() ? 16 : 0))); }
        }
        // Hooks are notified on both the new and the update path, after all fields are set.
        LegacyEntityHooks.mirrored(entity); return entity;
    }

    /**
     * Runs at most once per entity, because a non-null extendedProperties map means it has already
     * run. The empty map is installed before the event is posted so that listeners add to it. init
     * then runs over a copy of the values gathered, so properties added during init are neither
     * iterated nor initialised.
     */
    static void forgeConstruct(ClassLoader loader, Object entity, Object world) throws Exception {
        Class<?> base = loader.loadClass("net.minecraft.entity.Entity");
        Field field = base.getDeclaredField("extendedProperties"); field.setAccessible(true);
        if (field.get(entity) != null) return;
        HashMap<Object, Object> properties = new HashMap<>(); field.set(entity, properties);
        Object bus = loader.loadClass("net.minecraftforge.common.MinecraftForge").getField("EVENT_BUS").get(null);
        Class<?> event = loader.loadClass("net.minecraftforge.event.entity.EntityEvent$EntityConstructing");
        bus.getClass().getMethod("post", loader.loadClass("cpw.mods.fml.common.eventhandler.Event"))
            .invoke(bus, event.getConstructor(base).newInstance(entity));
        Method init = loader.loadClass("net.minecraftforge.common.IExtendedEntityProperties")
            .getMethod("init", base, loader.loadClass("net.minecraft.world.World"));
        for (Object value : List.copyOf(properties.values())) init.invoke(value, entity, world);
    }

    /**
     * Walks up from type and invokes the first declared func_70088_a it finds, then stops; if none
     * is found it does nothing. For facades the first one found is the generated empty method.
     */
    private static void initializeDataWatcher(Class<?> type, Object entity) throws ReflectiveOperationException {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod("func_70088_a"); method.setAccessible(true); method.invoke(entity); return;
            } catch (NoSuchMethodException missing) { current = current.getSuperclass(); }
        }
    }

    /**
     * Leaves a non-null field untouched so that values set by a subclass survive.
     */
    private static void equipment(Class<?> owner, String name, Object entity, Object value) throws Exception {
        Field field = owner.getDeclaredField(name); field.setAccessible(true); if (field.get(entity) == null) field.set(entity, value);
    }

    /**
     * exists returns null for an unregistered index, and only then is the default added.
     */
    private static void watch(Object watcher, Method add, Method exists, int index, Object value) throws Exception {
        if (exists.invoke(watcher, index) == null) add.invoke(watcher, index, value);
    }
    /**
     * love stays 0 for anything that is not an animal.
     */
    static HostWorldAccess.Motion motion(ClassLoader loader, Object entity, UUID id) throws Exception {
        Class<?> type = loader.loadClass("net.minecraft.entity.Entity");
        Class<?> animal = loader.loadClass("net.minecraft.entity.passive.EntityAnimal");
        int love = 0; if (animal.isInstance(entity)) { Field field = animal.getDeclaredField("field_70881_d"); field.setAccessible(true); love = field.getInt(entity); }
        return new HostWorldAccess.Motion(id, type.getField("field_70159_w").getDouble(entity),
            type.getField("field_70181_x").getDouble(entity), type.getField("field_70179_y").getDouble(entity),
            type.getField("field_70143_R").getFloat(entity), love);
    }

    // Generates a subclass of a generic entity type with no-op init/NBT methods and a settable pushable flag.
    private static Class<?> facade(ClassLoader loader, String parent) throws Exception {
        Map<String, WeakReference<Class<?>>> types = FACADES.computeIfAbsent(loader, ignored -> new HashMap<>());
        // A missing entry or a cleared reference leads to the class being generated again.
        WeakReference<Class<?>> cached = types.get(parent); Class<?> existing = cached == null ? null : cached.get(); if (existing != null) return existing;
        // For example, net.minecraft.entity.EntityLiving becomes HostEntityLivingSnapshot in the
        // legacy1710 package.
        String name = "github/com/gengyoubo/mfcl/legacy1710/Host" + parent.substring(parent.lastIndexOf('.') + 1) + "Snapshot";
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, parent.replace('.', '/'), null);
        writer.visitField(Opcodes.ACC_PUBLIC, "mfclPushable", "Z", null, null).visitEnd();
        // The no-argument func_70088_a override is what initializeDataWatcher finds first, so a
        // facade's watcher slots come only from the watch calls in mirror.
        for (String method : java.util.List.of("func_70088_a", "func_70037_a", "func_70014_b")) {
            MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, method, method.equals("func_70088_a") ? "()V" : "(Lnet/minecraft/nbt/NBTTagCompound;)V", null, null);
            mv.visitCode(); mv.visitInsn(Opcodes.RETURN); mv.visitMaxs(0, 2); mv.visitEnd(); }
        // func_70104_M returns the mfclPushable value that mirror stores. The class declares no
        // constructor, so it can only be instantiated through allocation that skips constructors,
        // as mirror does.
        MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, "func_70104_M", "()Z", null, null);
        mv.visitCode(); mv.visitVarInsn(Opcodes.ALOAD, 0); mv.visitFieldInsn(Opcodes.GETFIELD, name, "mfclPushable", "Z");
        mv.visitInsn(Opcodes.IRETURN); mv.visitMaxs(1, 1); mv.visitEnd();
        writer.visitEnd(); byte[] bytes = writer.toByteArray();
        // The legacy loader must expose a public defineLegacyClass(String, byte[], int, int).
        Class<?> type = (Class<?>) loader.getClass().getMethod("defineLegacyClass", String.class, byte[].class, int.class, int.class)
            .invoke(loader, name.replace('/', '.'), bytes, 0, bytes.length);
        types.put(parent, new WeakReference<>(type)); return type;
    }
}
