/*
 * Translates host items, blocks and entities into legacy keys. It first asks the content bridge
 * for an existing legacy mapping; failing that, it builds and registers a new legacy object by
 * reflection in the legacy class loader. Generated keys take the form
 * mfcl_host:<kind>/<namespace>/<path>, are labelled with the host display name, and are cached in
 * both directions so the stack and block conversion methods can translate either way. opaque may
 * create a block placeholder first, and block later moves it into blocks. Public methods
 * synchronize on this instance because every map is a shared, mutable cache.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.api.LegacyHostRepresentations;
import github.com.gengyoubo.mfcl.api.LegacyStack;
import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.UnmappedLegacyBlockException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Maps host-only registry entries to legacy keys, registering legacy placeholders where no mapping exists. */
public final class HostRepresentations implements LegacyHostRepresentations {
    private final ModernContentBridge content;
    /**
     * Items and blocks with a generated or promoted legacy entry, compared by identity. Mappings
     * found through the content bridge are not stored here.
     */
    private final Map<Item, LegacyStack> items = new IdentityHashMap<>();
    private final Map<Block, LegacyStack> blocks = new IdentityHashMap<>();
    /**
     * Placeholders created by opaque that block has not yet claimed.
     */
    private final Map<Block, LegacyStack> opaque = new IdentityHashMap<>();
    /**
     * Host id to legacy entity name; the next map holds host id to the legacy class behind it.
     */
    private final Map<String, String> entities = new HashMap<>();
    private final Map<String, Class<?>> entityClasses = new HashMap<>();
    /**
     * Generated legacy keys back to host objects, for the reverse stack and block conversions.
     */
    private final Map<String, Item> reverseItems = new HashMap<>();
    private final Map<String, Block> reverseBlocks = new HashMap<>();

    HostRepresentations(ModernContentBridge content) { this.content = content; }

    private static ResourceLocation id(String value) { return ResourceLocation.parse(value); }
    /**
     * Example: key("item", "examplemod:gear") gives mfcl_host:item/examplemod/gear.
     */
    private static String key(String kind, String value) {
        return "mfcl_host:" + kind + "/" + value.replace(':', '/');
    }

    /**
     * Runs work through services().items().inLegacy. Unchecked exceptions pass unchanged; checked
     * ones become IllegalStateException.
     */
    private <T> T legacy(java.util.concurrent.Callable<T> work) {
        try {
            return content.services().items().inLegacy(work);
        } catch (RuntimeException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot register host representation", failure);
        }
    }

    @Override
    public synchronized LegacyStack item(String value) {
        ResourceLocation name = id(value);
        if (!BuiltInRegistries.f_257033_.m_7804_(name)) {
            throw new IllegalArgumentException("Unknown host item: " + value);
        }
        Item item = BuiltInRegistries.f_257033_.m_7745_(name);
        // Block items resolve through block, so an item and its block share one legacy key.
        if (item instanceof BlockItem block) {
            return block(BuiltInRegistries.f_256975_.m_7981_(block.m_40614_()).toString());
        }
        if (items.containsKey(item)) return items.get(item);
        try {
            // A mapped item is returned with count 1 and an empty last field. It is not cached, so
            // each call resolves it again.
            var original = content.gameplayStack(new ItemStack(item));
            return new LegacyStack(original.key(), original.metadata(), 1, "");
        } catch (UnsupportedOperationException ignored) {
            return legacy(() -> {
                ClassLoader loader = content.services().loader();
                Class<?> type = loader.loadClass("net.minecraft.item.Item");
                Object old = type.getConstructor().newInstance();
                String key = key("item", value);
                type.getMethod("func_77655_b", String.class).invoke(old, key);
                github.com.gengyoubo.mfcl.bridge.LegacyHostRegistry.registerItem(loader, key, old);
                github.com.gengyoubo.mfcl.bridge.LegacyHostRegistry.label(
                        loader,
                        "item." + key + ".name",
                        () -> new ItemStack(item).m_41786_().getString());
                LegacyStack stack = new LegacyStack(key, 0, 1, "");
                items.put(item, stack);
                reverseItems.put(key, item);
                return stack;
            });
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    @Override
    public synchronized LegacyStack block(String value) {
        ResourceLocation name = id(value);
        if (!BuiltInRegistries.f_256975_.m_7804_(name)) {
            throw new IllegalArgumentException("Unknown host block: " + value);
        }
        Block block = BuiltInRegistries.f_256975_.m_7745_(name);
        if (blocks.containsKey(block)) return blocks.get(block);
        try {
            // On the mapped path the legacy block is looked up by its key, and null comes back
            // when it has no item. Neither outcome is cached.
            HostWorldAccess.Block original = content.legacyBlock(block.m_49966_());
            return legacy(() -> {
                ClassLoader loader = content.services().loader();
                Object registry = loader.loadClass("net.minecraft.block.Block")
                        .getField("field_149771_c").get(null);
                Object old = registry.getClass().getMethod("func_82594_a", String.class)
                        .invoke(registry, original.legacyKey());
                Object item = loader.loadClass("net.minecraft.item.Item")
                        .getMethod("func_150898_a", loader.loadClass("net.minecraft.block.Block"))
                        .invoke(null, old);
                if (item == null) return null;
                return new LegacyStack(original.legacyKey(), original.metadata(), 1, "");
            });
        } catch (UnmappedLegacyBlockException ignored) {
            // An unmapped block claims its opaque placeholder if one exists, so its legacy block
            // is registered only once. Otherwise a new one is built with the field_151576_e
            // material.
            LegacyStack old = opaque.containsKey(block)
                    ? opaque.remove(block) : register(block, "field_151576_e");
            blocks.put(block, old);
            // The block's item is linked both ways unless it is Items.f_41852_, so the stack
            // conversions handle it like a generated item.
            if (block.m_5456_() != Items.f_41852_) {
                items.put(block.m_5456_(), old);
                reverseItems.put(old.key(), block.m_5456_());
            }
            return old;
        }
    }

    public synchronized HostWorldAccess.Block opaque(BlockState state) {
        Block block = state.m_60734_();
        // An opaque entry wins over a blocks entry, so a placeholder is still found after block
        // has moved it out of opaque.
        LegacyStack old = opaque.getOrDefault(block, blocks.get(block));
        if (old == null) {
            // Liquids choose between two fluid materials by FluidTags.f_13132_; other blocks
            // choose between two by BlockTags.f_13076_.
            String material = block instanceof LiquidBlock
                    ? state.m_60819_().m_205070_(FluidTags.f_13132_)
                            ? "field_151587_i" : "field_151586_h"
                    : state.m_204336_(BlockTags.f_13076_)
                            ? "field_151581_o" : "field_151576_e";
            old = register(block, material);
            opaque.put(block, old);
        }
        // Placeholders report metadata 0.
        return new HostWorldAccess.Block(old.key(), 0);
    }

    public synchronized HostWorldAccess.Block knownOpaque(BlockState state) {
        // A lookup only, never registering anything; it returns null once block has claimed the
        // placeholder.
        LegacyStack old = opaque.get(state.m_60734_());
        return old == null ? null : new HostWorldAccess.Block(old.key(), 0);
    }

    /**
     * Builds the legacy block through its declared Material constructor, made accessible first,
     * and pairs it with an ItemBlock. Both are registered under a block key. Only reverseBlocks is
     * filled here; the caller decides which forward map holds the result.
     */
    private LegacyStack register(Block block, String materialField) {
        String value = BuiltInRegistries.f_256975_.m_7981_(block).toString();
        return legacy(() -> {
            ClassLoader loader = content.services().loader();
            Class<?> type = loader.loadClass("net.minecraft.block.Block");
            Class<?> material = loader.loadClass("net.minecraft.block.material.Material");
            java.lang.reflect.Constructor<?> constructor =
                    type.getDeclaredConstructor(material);
            constructor.setAccessible(true);
            Object old = constructor.newInstance(material.getField(materialField).get(null));
            String key = key("block", value);
            type.getMethod("func_149663_c", String.class).invoke(old, key);
            Object item = loader.loadClass("net.minecraft.item.ItemBlock").getConstructor(type)
                    .newInstance(old);
            github.com.gengyoubo.mfcl.bridge.LegacyHostRegistry.registerBlock(
                    loader,
                    key,
                    old,
                    item);
            github.com.gengyoubo.mfcl.bridge.LegacyHostRegistry.label(
                    loader,
                    "tile." + key + ".name",
                    () -> block.m_49954_().getString());
            reverseBlocks.put(key, block);
            return new LegacyStack(key, 0, 1, "");
        });
    }

    @Override
    public synchronized String entity(String value) {
        ResourceLocation name = id(value);
        if (!BuiltInRegistries.f_256780_.m_7804_(name)) {
            throw new IllegalArgumentException("Unknown host entity: " + value);
        }
        if (entities.containsKey(value)) return entities.get(value);
        return legacy(() -> {
            ClassLoader loader = content.services().loader();
            Class<?> list = loader.loadClass("net.minecraft.entity.EntityList");
            Map<String, Class<?>> names =
                    (Map<String, Class<?>>) list.getField("field_75625_b").get(null);
            // Vanilla paths whose legacy name differs come from this table. Any other path drops
            // its underscores, so cave_spider becomes cavespider, which the loop below matches
            // ignoring case.
            String requested = Map.ofEntries(
                            Map.entry("experience_orb", "XPOrb"),
                            Map.entry("zombified_piglin", "PigZombie"),
                            Map.entry("mooshroom", "MushroomCow"),
                            Map.entry("snow_golem", "SnowMan"),
                            Map.entry("iron_golem", "VillagerGolem"),
                            Map.entry("item", "Item"),
                            Map.entry("tnt", "PrimedTnt"),
                            Map.entry("falling_block", "FallingSand"),
                            Map.entry("horse", "EntityHorse"),
                            Map.entry("magma_cube", "LavaSlime"),
                            Map.entry("wither", "WitherBoss"),
                            Map.entry("ocelot", "Ozelot"),
                            Map.entry("end_crystal", "EnderCrystal"),
                            Map.entry("ender_pearl", "ThrownEnderpearl"),
                            Map.entry("eye_of_ender", "EyeOfEnderSignal"),
                            Map.entry("potion", "ThrownPotion"),
                            Map.entry("experience_bottle", "ThrownExpBottle"),
                            Map.entry("firework_rocket", "FireworksRocketEntity"),
                            Map.entry("minecart", "MinecartRideable"),
                            Map.entry("chest_minecart", "MinecartChest"),
                            Map.entry("furnace_minecart", "MinecartFurnace"),
                            Map.entry("tnt_minecart", "MinecartTNT"),
                            Map.entry("hopper_minecart", "MinecartHopper"),
                            Map.entry("spawner_minecart", "MinecartSpawner"),
                            Map.entry("command_block_minecart", "MinecartCommandBlock"))
                    .getOrDefault(name.m_135815_(), name.m_135815_().replace("_", ""));
            // Only the minecraft namespace is checked against existing legacy entities. A miss, or
            // any other namespace, falls through to a generated class.
            if (name.m_135827_().equals("minecraft")) {
                for (Map.Entry<String, Class<?>> entry : names.entrySet()) {
                    if (!entry.getKey().equalsIgnoreCase(requested)) continue;
                    entities.put(value, entry.getKey());
                    entityClasses.put(value, entry.getValue());
                    return entry.getKey();
                }
            }
            String key = key("entity", value);
            // The class name holds the hex of the id's UTF-8 bytes, giving each id its own valid
            // binary name: a:b becomes Entity_613a62.
            String binary = "github/com/gengyoubo/mfcl/legacy1710/host/Entity_"
                    + java.util.HexFormat.of().formatHex(value.getBytes(StandardCharsets.UTF_8));
            org.objectweb.asm.ClassWriter writer = new org.objectweb.asm.ClassWriter(
                    org.objectweb.asm.ClassWriter.COMPUTE_MAXS);
            // A public class-file version 52 class extending EntityLiving, whose constructor only
            // forwards its World to the superclass.
            writer.visit(52, org.objectweb.asm.Opcodes.ACC_PUBLIC, binary, null,
                    "net/minecraft/entity/EntityLiving", null);
            org.objectweb.asm.MethodVisitor constructor = writer.visitMethod(
                    org.objectweb.asm.Opcodes.ACC_PUBLIC, "<init>",
                    "(Lnet/minecraft/world/World;)V", null, null);
            constructor.visitCode();
            constructor.visitVarInsn(org.objectweb.asm.Opcodes.ALOAD, 0);
            constructor.visitVarInsn(org.objectweb.asm.Opcodes.ALOAD, 1);
            constructor.visitMethodInsn(org.objectweb.asm.Opcodes.INVOKESPECIAL,
                    "net/minecraft/entity/EntityLiving", "<init>",
                    "(Lnet/minecraft/world/World;)V", false);
            constructor.visitInsn(org.objectweb.asm.Opcodes.RETURN);
            constructor.visitMaxs(0, 0);
            constructor.visitEnd();
            // Both methods take an NBTTagCompound and return immediately; max locals 2 covers this
            // and the parameter.
            for (String method : java.util.List.of("func_70037_a", "func_70014_b")) {
                org.objectweb.asm.MethodVisitor persistence = writer.visitMethod(
                        org.objectweb.asm.Opcodes.ACC_PUBLIC, method,
                        "(Lnet/minecraft/nbt/NBTTagCompound;)V", null, null);
                persistence.visitCode();
                persistence.visitInsn(org.objectweb.asm.Opcodes.RETURN);
                persistence.visitMaxs(0, 2);
                persistence.visitEnd();
            }
            writer.visitEnd();
            byte[] bytes = writer.toByteArray();
            // defineLegacyClass is found by reflection on the loader's own class, so the loader
            // must declare it.
            Class<?> type = (Class<?>) loader.getClass()
                    .getMethod("defineLegacyClass", String.class, byte[].class, int.class, int.class)
                    .invoke(loader, binary.replace('/', '.'), bytes, 0, bytes.length);
            // The class goes into both EntityList maps, name to class and class to name, and is
            // then labelled under entity.<key>.name.
            names.put(key, type);
            ((Map<Object, String>) list.getField("field_75626_c").get(null)).put(type, key);
            github.com.gengyoubo.mfcl.bridge.LegacyHostRegistry.label(
                    loader,
                    "entity." + key + ".name",
                    () -> BuiltInRegistries.f_256780_.m_7745_(name)
                            .m_20676_().getString());
            entities.put(value, key);
            entityClasses.put(value, type);
            return key;
        });
    }

    /**
     * Takes the host id given to entity and returns the class name entity found or generated for
     * it, or null if entity has not run for that id.
     */
    public synchronized String entityClass(String id) {
        Class<?> type = entityClasses.get(id);
        return type == null ? null : type.getName();
    }

    /**
     * Converts only items held in items. The count and display name come from the host stack; the
     * key and metadata come from the cached entry.
     */
    public synchronized LegacyClientData.Stack stack(ItemStack stack) {
        LegacyStack old = items.get(stack.m_41720_());
        return old == null ? null : new LegacyClientData.Stack(
                old.key(), old.metadata(), stack.m_41613_(),
                stack.m_41786_().getString(), "");
    }

    public synchronized ItemStack stack(LegacyClientData.Stack stack) {
        Item item = reverseItems.get(stack.key());
        // Unknown keys give ItemStack.f_41583_ rather than null.
        return item == null ? ItemStack.f_41583_ : new ItemStack(item, stack.count());
    }

    public synchronized HostWorldAccess.Block block(BlockState state) {
        // Answers only for blocks present in blocks, with metadata 0; placeholders still only in
        // opaque give null.
        LegacyStack old = blocks.get(state.m_60734_());
        return old == null ? null : new HostWorldAccess.Block(old.key(), 0);
    }

    public synchronized BlockState block(HostWorldAccess.Block old) {
        // reverseBlocks holds every key made by register, including those still only in opaque.
        Block block = reverseBlocks.get(old.legacyKey());
        return block == null ? null : block.m_49966_();
    }
}
