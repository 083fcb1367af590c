/*
 * Builds legacy-side entity objects that mirror host-world entities, entirely through reflection
 * against classes loaded by the legacy client's loader. mirror allocates a new instance without
 * running any constructor, or updates a reused one, and then copies id, world, dimension,
 * position, motion, size, NBT and per-type state from a HostWorldAccess.Entity. Data watcher
 * defaults, equipment arrays, player inventory and profile, and Forge properties are set up only
 * on first creation. For the two exact base classes Entity and EntityLiving, mirror first
 * generates an ASM subclass whose hook methods do nothing and whose func_70104_M returns a
 * per-instance mfclPushable flag; these classes are cached per loader in FACADES. motion reads the
 * motion, fall distance and love fields back out, and playerGameMode and forgeConstruct are
 * package-visible helpers that mirror also calls.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
     * Generated facade classes, keyed by loader and then by base class name; weak keys and weakly
     * held classes let a discarded loader and its facades be collected.
     */
    private static final Map<ClassLoader, Map<String, WeakReference<Class<?>>>> FACADES =
            Collections.synchronizedMap(
                    new WeakHashMap<ClassLoader, Map<String, WeakReference<Class<?>>>>());

    private LegacyEntityAccess() {
    }

    /**
     * Returns reuse itself when it is non-null, updated in place; otherwise returns a new object.
     * On reuse the one-time setup is skipped: UUID, random, watcher registration, equipment,
     * inventory, profile, Forge properties and the pushable flag. Throws IllegalArgumentException
     * for a dropped-item mirror that has no stack.
     */
    static Object mirror(LegacyClientData data, Object world, HostWorldAccess.Entity mirror, Object reuse)
            throws Exception {
        ClassLoader loader = data.loader();
        // Only these two exact names get a generated facade; every other legacy class, including
        // their subclasses, is loaded and instantiated as is.
        boolean facade = mirror.legacyClass().equals("net.minecraft.entity.Entity")
                || mirror.legacyClass().equals("net.minecraft.entity.EntityLiving");
        Class<?> entityClass = facade ? facade(loader, mirror.legacyClass())
                : loader.loadClass(mirror.legacyClass());
        // allocateInstance creates the object without any constructor or field initializer, so
        // each field starts at null, zero or false, and everything the legacy code reads has to be
        // assigned below.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Object entity = reuse != null ? reuse
                : unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, entityClass);

        // Fields are looked up on the base Entity class from the same loader, so the same lookups
        // work for any subclass and for the facades.
        Class<?> entity13 = loader.loadClass("net.minecraft.entity.Entity");
        entity13.getMethod("func_145769_d", int.class).invoke(entity, mirror.entityId());
        entity13.getField("field_70170_p").set(entity, world);
        // When entityData is null nothing is cleared here, so a reused entity keeps its earlier
        // custom tag unless it is a dropped item (see the reuse branch further down).
        if (mirror.entityData() != null) {
            Object tag = loader.loadClass("net.minecraft.nbt.CompressedStreamTools")
                    .getMethod("func_74796_a", InputStream.class)
                    .invoke(null, new ByteArrayInputStream(mirror.entityData()));
            Field custom = entity13.getDeclaredField("customEntityData");
            custom.setAccessible(true);
            custom.set(entity, tag);
        }
        // The dimension id is copied from the world's provider so it always matches the world just
        // assigned.
        Object provider = loader.loadClass("net.minecraft.world.World")
                .getField("field_73011_w").get(world);
        entity13.getField("field_71093_bK")
                .setInt(entity, loader.loadClass("net.minecraft.world.WorldProvider")
                        .getField("field_76574_g").getInt(provider));
        // These nine values are copied on every call, so a reused entity keeps tracking the host's
        // position, motion, fall distance and size.
        entity13.getField("field_70165_t").setDouble(entity, mirror.x());
        entity13.getField("field_70163_u").setDouble(entity, mirror.y());
        entity13.getField("field_70161_v").setDouble(entity, mirror.z());
        entity13.getField("field_70159_w").setDouble(entity, mirror.motionX());
        entity13.getField("field_70181_x").setDouble(entity, mirror.motionY());
        entity13.getField("field_70179_y").setDouble(entity, mirror.motionZ());
        entity13.getField("field_70143_R").setFloat(entity, mirror.fallDistance());
        entity13.getField("field_70130_N").setFloat(entity, mirror.width());
        entity13.getField("field_70131_O").setFloat(entity, mirror.height());
        if (reuse == null) {
            // Both values go into private fields by name, so the order Map.of gives does not
            // matter.
            for (Map.Entry<String, Object> entry : Map.<String, Object>of("field_96093_i", mirror.id(),
                    "field_70146_Z", new Random()).entrySet()) {
                Field field = entity13.getDeclaredField(entry.getKey());
                field.setAccessible(true);
                field.set(entity, entry.getValue());
            }
            // A fresh watcher gets keys 0 and 1 before the type's own func_70088_a runs. Key 0 is
            // a byte flag set whose bit 2 carries sneaking, for example 2 when sneaking and 0
            // otherwise.
            Object watcher = loader.loadClass("net.minecraft.entity.DataWatcher")
                    .getConstructor(entity13).newInstance(entity);
            Method add = watcher.getClass().getMethod("func_75682_a", int.class, Object.class);
            Method has = watcher.getClass().getDeclaredMethod("func_75691_i", int.class);
            has.setAccessible(true);
            add.invoke(watcher, 0, (byte) (mirror.sneaking() ? 2 : 0));
            add.invoke(watcher, 1, (short) 300);
            Field watcherField = entity13.getDeclaredField("field_70180_af");
            watcherField.setAccessible(true);
            watcherField.set(entity, watcher);
            // Any failure in the type's own registration is swallowed, and the watch calls below
            // fill every key that is still absent. Facades register nothing here, because their
            // func_70088_a just returns.
            try {
                initializeDataWatcher(entityClass, entity);
            } catch (Throwable ignored) {
                // Fall back to the defaults registered below.
            }
            Class<?> living = loader.loadClass("net.minecraft.entity.EntityLivingBase");
            if (living.isAssignableFrom(entityClass)) {
                Class<?> item = loader.loadClass("net.minecraft.item.ItemStack");
                // Each array holds five slots and is only installed when the field is still null,
                // which it always is after allocateInstance.
                equipment(living, "field_82180_bT", entity, Array.newInstance(item, 5));
                Class<?> entityLiving = loader.loadClass("net.minecraft.entity.EntityLiving");
                if (entityLiving.isAssignableFrom(entityClass)) {
                    equipment(entityLiving, "field_82182_bS", entity, Array.newInstance(item, 5));
                    equipment(entityLiving, "field_82174_bp", entity, new float[5]);
                }
                // watch adds a key only when has reports none, so values and types registered by
                // the class itself win. Key 6 starts at 1.0F and is overwritten with
                // mirror.health() further down when a health is given.
                watch(watcher, add, has, 6, 1.0F);
                watch(watcher, add, has, 7, 0);
                watch(watcher, add, has, 8, (byte) 0);
                watch(watcher, add, has, 9, (byte) 0);
                if (entityLiving.isAssignableFrom(entityClass)) {
                    watch(watcher, add, has, 10, "");
                    watch(watcher, add, has, 11, (byte) 0);
                }
                // Ageable is tested first, so an entity that is both ageable and a zombie gets the
                // single int key 12. Key 12 is overwritten with mirror.age() later on every call.
                if (loader.loadClass("net.minecraft.entity.EntityAgeable")
                        .isAssignableFrom(entityClass)) {
                    watch(watcher, add, has, 12, 0);
                } else if (loader.loadClass("net.minecraft.entity.monster.EntityZombie")
                        .isAssignableFrom(entityClass)) {
                    watch(watcher, add, has, 12, (byte) 0);
                    watch(watcher, add, has, 13, (byte) 0);
                    watch(watcher, add, has, 14, (byte) 0);
                }
            }
            Class<?> player = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
            if (player.isAssignableFrom(entityClass)) {
                watch(watcher, add, has, 16, (byte) 0);
                watch(watcher, add, has, 17, 0.0F);
                watch(watcher, add, has, 18, 0);
                // The inventory and the GameProfile built from the mirror's id and name are
                // created once, together with the food state.
                player.getField("field_71071_by").set(entity, loader
                        .loadClass("net.minecraft.entity.player.InventoryPlayer")
                        .getConstructor(player).newInstance(entity));
                Field profile = player.getDeclaredField("field_146106_i");
                profile.setAccessible(true);
                Object gameProfile = loader.loadClass("com.mojang.authlib.GameProfile")
                        .getConstructor(UUID.class, String.class)
                        .newInstance(mirror.id(), mirror.name());
                profile.set(entity, gameProfile);
                LegacyPlayerFood.initialize(entity);
            }
            // Runs last in the one-time branch, so Forge constructing listeners see the watcher,
            // equipment and player fields already filled.
            forgeConstruct(loader, entity, world);
        } else {
            // On reuse only bit 1 (sneaking) of key 0 follows the mirror; the other flags are kept.
            Object watcher = entity13.getMethod("func_70096_w").invoke(entity);
            byte flags = (byte) watcher.getClass().getMethod("func_75683_a", int.class).invoke(watcher, 0);
            // Example: stored flags 3 with sneaking false gives 3 & ~2 = 1; with sneaking true,
            // flags 1 gives 1 | 2 = 3.
            watcher.getClass().getMethod("func_75692_b", int.class, Object.class)
                    .invoke(watcher, 0, (byte) (mirror.sneaking() ? flags | 2 : flags & ~2));
        }
        // Capabilities are rebuilt on every call, so any field other than the two copied reverts
        // to the no-argument constructor's value. Null abilities leave those defaults and select
        // survival mode.
        Class<?> player = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        if (player.isInstance(entity)) {
            Class<?> capabilities = loader.loadClass("net.minecraft.entity.player.PlayerCapabilities");
            Object value = capabilities.getConstructor().newInstance();
            if (mirror.abilities() != null) {
                capabilities.getField("field_75098_d")
                        .setBoolean(value, mirror.abilities().creative());
                capabilities.getField("field_75102_a")
                        .setBoolean(value, mirror.abilities().invulnerable());
            }
            player.getField("field_71075_bZ").set(entity, value);
            playerGameMode(loader, entity, mirror.abilities() != null
                    && mirror.abilities().creative());
            // Only the client player gets a new MovementInput, and the sneak flag is the only
            // input it carries.
            Class<?> clientPlayer = loader.loadClass("net.minecraft.client.entity.EntityPlayerSP");
            if (clientPlayer.isInstance(entity)) {
                Class<?> input = loader.loadClass("net.minecraft.util.MovementInput");
                Object movement = input.getConstructor().newInstance();
                input.getField("field_78899_d").setBoolean(movement, mirror.sneaking());
                clientPlayer.getField("field_71158_b").set(entity, movement);
            }
        }
        // Health goes into watcher key 6 only for living entities and only when the mirror has a
        // value.
        if (mirror.health() != null && loader.loadClass("net.minecraft.entity.EntityLivingBase")
                .isInstance(entity)) {
            Object watcher = entity13.getMethod("func_70096_w").invoke(entity);
            watcher.getClass().getMethod("func_75692_b", int.class, Object.class)
                    .invoke(watcher, 6, mirror.health());
        }
        // Key 12 is written unconditionally for ageable types, relying on it having been
        // registered on creation.
        if (loader.loadClass("net.minecraft.entity.EntityAgeable").isInstance(entity)) {
            Field watcherField = entity13.getDeclaredField("field_70180_af");
            watcherField.setAccessible(true);
            Object watcher = watcherField.get(entity);
            watcher.getClass().getMethod("func_75692_b", int.class, Object.class)
                    .invoke(watcher, 12, mirror.age());
        }
        Class<?> animal = loader.loadClass("net.minecraft.entity.passive.EntityAnimal");
        // motion reads this same field back, so love round-trips between host and legacy sides.
        if (animal.isInstance(entity)) {
            Field love = animal.getDeclaredField("field_70881_d");
            love.setAccessible(true);
            love.setInt(entity, mirror.love());
        }
        if (loader.loadClass("net.minecraft.entity.item.EntityItem").isInstance(entity)) {
            if (mirror.item() == null) {
                throw new IllegalArgumentException("Dropped item mirror requires its actual stack");
            }
            // data.materialize turns the mirror's stack into a legacy ItemStack.
            entity.getClass().getMethod("func_92058_a",
                    loader.loadClass("net.minecraft.item.ItemStack"))
                    .invoke(entity, data.materialize(mirror.item()));
            loader.loadClass("net.minecraft.entity.item.EntityItem")
                    .getField("field_145804_b").setInt(entity, mirror.pickupDelay());
            // On reuse a dropped item is revived by clearing field_70128_L, and its custom tag is
            // dropped when the mirror no longer carries one.
            if (reuse != null) {
                entity13.getField("field_70128_L").setBoolean(entity, false);
                if (mirror.entityData() == null) {
                    Field custom = entity13.getDeclaredField("customEntityData");
                    custom.setAccessible(true);
                    custom.set(entity, null);
                }
            }
        }
        // The box is centered on x and z and rises from y. Example: x=10, y=64, z=5, width 0.6,
        // height 1.8 gives about (9.7, 64, 4.7) to (10.3, 65.8, 5.3).
        double halfWidth = mirror.width() / 2.0F;
        Object bounds = loader.loadClass("net.minecraft.util.AxisAlignedBB")
                .getMethod("func_72330_a", double.class, double.class, double.class,
                        double.class, double.class, double.class)
                .invoke(null, mirror.x() - halfWidth, mirror.y(), mirror.z() - halfWidth,
                        mirror.x() + halfWidth, mirror.y() + mirror.height(),
                        mirror.z() + halfWidth);
        Field field = entity13.getField("field_70121_D");
        field.setAccessible(true);
        field.set(entity, bounds);
        // The flag is written only when the entity is created, so a reused facade keeps its first
        // pushable value; the generated func_70104_M returns it.
        if (facade && reuse == null) {
            entityClass.getField("mfclPushable").setBoolean(entity, mirror.pushable());
        }
        Class<?> living = loader.loadClass("net.minecraft.entity.EntityLiving");
        // A custom name is applied only to EntityLiving types with a non-empty name; mirror.name()
        // must not be null here.
        if (living.isInstance(entity) && !mirror.name().isEmpty()) {
            living.getMethod("func_94058_c", String.class).invoke(entity, mirror.name());
        }
        // Watcher key 16 packs the color into the low bits and adds 16 when sheared. Example:
        // color 14 and sheared gives 30.
        if (loader.loadClass("net.minecraft.entity.passive.EntitySheep").isInstance(entity)) {
            HostWorldAccess.Sheep sheep = LegacyWorlds.access(world).sheep(mirror.id());
            if (sheep != null) {
                Object watcher = entity13.getMethod("func_70096_w").invoke(entity);
                watcher.getClass().getMethod("func_75692_b", int.class, Object.class)
                        .invoke(watcher, 16, (byte) (sheep.color() | (sheep.sheared() ? 16 : 0)));
            }
        }
        // Potion refresh and the mirror hook run after every field is in place.
        LegacyPotions.refresh(entity, world, mirror.id());
        LegacyEntityHooks.mirrored(entity);
        return entity;
    }

    /**
     * Does nothing unless the entity is an EntityPlayerMP whose field_71134_c is non-null.
     * Otherwise it sets that object's private field_73091_c to the CREATIVE or SURVIVAL constant.
     */
    static void playerGameMode(ClassLoader loader, Object entity, boolean creative)
            throws Exception {
        Class<?> player = loader.loadClass("net.minecraft.entity.player.EntityPlayerMP");
        if (!player.isInstance(entity)) {
            return;
        }
        Object manager = player.getField("field_71134_c").get(entity);
        if (manager == null) {
            return;
        }
        Field field = loader.loadClass("net.minecraft.server.management.ItemInWorldManager")
                .getDeclaredField("field_73091_c");
        field.setAccessible(true);
        field.set(manager, loader.loadClass("net.minecraft.world.WorldSettings$GameType")
                .getField(creative ? "CREATIVE" : "SURVIVAL").get(null));
    }

    /**
     * Returns at once if extendedProperties is already set, so each entity is constructed for
     * Forge at most once. The empty map is installed before the event is posted so that handlers
     * can register properties into it.
     */
    static void forgeConstruct(ClassLoader loader, Object entity, Object world)
            throws Exception {
        Class<?> entity13 = loader.loadClass("net.minecraft.entity.Entity");
        Field property = entity13.getDeclaredField("extendedProperties");
        property.setAccessible(true);
        if (property.get(entity) != null) {
            return;
        }
        HashMap<Object, Object> properties = new HashMap<Object, Object>();
        property.set(entity, properties);
        Object bus = loader.loadClass("net.minecraftforge.common.MinecraftForge")
                .getField("EVENT_BUS").get(null);
        Class<?> event = loader.loadClass(
                "net.minecraftforge.event.entity.EntityEvent$EntityConstructing");
        bus.getClass().getMethod("post", loader.loadClass("cpw.mods.fml.common.eventhandler.Event"))
                .invoke(bus, event.getConstructor(entity13).newInstance(entity));
        Method init = loader.loadClass("net.minecraftforge.common.IExtendedEntityProperties")
                .getMethod("init", entity13, loader.loadClass("net.minecraft.world.World"));
        // Values are copied before init runs, so properties added during init do not disturb the
        // loop; those added properties are not initialized.
        for (Object value : List.copyOf(properties.values())) {
            init.invoke(value, entity, world);
        }
    }

    /**
     * Walks from type toward Object and invokes only the first declared func_70088_a it finds, the
     * most-derived one. Returns silently if no class declares it.
     */
    private static void initializeDataWatcher(Class<?> type, Object entity)
            throws ReflectiveOperationException {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod("func_70088_a");
                method.setAccessible(true);
                method.invoke(entity);
                return;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
    }

    /**
     * Leaves an existing non-null value untouched and installs value only into an empty field.
     */
    private static void equipment(Class<?> type, String field, Object entity, Object value)
            throws Exception {
        Field target = type.getDeclaredField(field);
        target.setAccessible(true);
        if (target.get(entity) == null) {
            target.set(entity, value);
        }
    }

    /**
     * A null result from has is treated as the key being absent; any other result leaves the
     * existing entry alone.
     */
    private static void watch(Object watcher, Method add, Method has, int key, Object value)
            throws Exception {
        if (has.invoke(watcher, key) == null) {
            add.invoke(watcher, key, value);
        }
    }

    /**
     * Returns the given id with the motion, fall distance and love values that mirror writes; love
     * is 0 for non-animals.
     */
    static HostWorldAccess.Motion motion(ClassLoader loader, Object entity, UUID id)
            throws Exception {
        Class<?> entity13 = loader.loadClass("net.minecraft.entity.Entity");
        Class<?> animal = loader.loadClass("net.minecraft.entity.passive.EntityAnimal");
        int love = 0;
        if (animal.isInstance(entity)) {
            Field field = animal.getDeclaredField("field_70881_d");
            field.setAccessible(true);
            love = field.getInt(entity);
        }
        return new HostWorldAccess.Motion(id, entity13.getField("field_70159_w").getDouble(entity),
                entity13.getField("field_70181_x").getDouble(entity),
                entity13.getField("field_70179_y").getDouble(entity),
                entity13.getField("field_70143_R").getFloat(entity), love);
    }

    /**
     * A cleared weak reference counts as a miss and leads to regenerating the class. The name
     * comes from the base's simple name, so net.minecraft.entity.EntityLiving becomes
     * HostEntityLivingSnapshot in the legacy1710 package.
     */
    private static Class<?> facade(ClassLoader loader, String base) throws Exception {
        Map<String, WeakReference<Class<?>>> byBase = FACADES.computeIfAbsent(loader,
                ignored -> new HashMap<String, WeakReference<Class<?>>>());
        WeakReference<Class<?>> cached = byBase.get(base);
        Class<?> existing = cached == null ? null : cached.get();
        if (existing != null) {
            return existing;
        }
        String name = "github/com/gengyoubo/mfcl/legacy1710/Host"
                + base.substring(base.lastIndexOf('.') + 1) + "Snapshot";
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // The class extends base and declares no constructor, so it can only be instantiated with
        // allocateInstance as mirror does.
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null,
                base.replace('.', '/'), null);
        writer.visitField(Opcodes.ACC_PUBLIC, "mfclPushable", "Z", null, null).visitEnd();
        // func_70088_a takes no arguments and the other two take an NBTTagCompound; all three
        // return at once, so the base versions never run. COMPUTE_MAXS recalculates the stack and
        // locals limits.
        for (String method : List.of("func_70088_a", "func_70037_a", "func_70014_b")) {
            MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, method,
                    method.equals("func_70088_a") ? "()V"
                            : "(Lnet/minecraft/nbt/NBTTagCompound;)V", null, null);
            mv.visitCode();
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(0, 2);
            mv.visitEnd();
        }
        // Returns this instance's mfclPushable field.
        MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, "func_70104_M", "()Z", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, name, "mfclPushable", "Z");
        mv.visitInsn(Opcodes.IRETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        writer.visitEnd();
        byte[] bytes = writer.toByteArray();
        // The loader's runtime class must have a public defineLegacyClass(String, byte[], int,
        // int); otherwise getMethod throws NoSuchMethodException.
        Class<?> created = (Class<?>) loader.getClass().getMethod(
                "defineLegacyClass", String.class, byte[].class, int.class, int.class)
                .invoke(loader, name.replace('/', '.'), bytes, 0, bytes.length);
        byBase.put(base, new WeakReference<Class<?>>(created));
        return created;
    }
}
