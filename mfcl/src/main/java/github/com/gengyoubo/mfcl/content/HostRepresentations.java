/*
 * Maps host items, blocks and entities to legacy representations and back, creating legacy objects
 * on demand when none exist. Items resolve through their block when they are block items,
 * otherwise through an existing gameplay conversion, otherwise through a newly registered legacy
 * item. Blocks either reuse a mapped legacy block or get a placeholder block with an item form.
 * Entities resolve to a legacy entity name or to a generated legacy class. Every public method is
 * synchronized over the shared caches, and all legacy construction runs through `legacy`. Stack
 * conversion carries host NBT as a hex string so it survives the trip back.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import github.com.gengyoubo.mfcl.api.LegacyHostRepresentations;
import github.com.gengyoubo.mfcl.api.LegacyStack;
import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyHostRegistry;
import github.com.gengyoubo.mfcl.bridge.UnmappedLegacyBlockException;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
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

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class HostRepresentations implements LegacyHostRepresentations {
    private final ModernContentBridge content;
    /**
     * Host item to legacy stack, holding both registered items and the item forms of placeholder
     * blocks.
     */
    private final Map<Item, LegacyStack> items = new IdentityHashMap<>();
    private final Map<Block, LegacyStack> blocks = new IdentityHashMap<>();
    /**
     * Placeholders made by `opaque` before `block` was asked for the same block; `block` moves an
     * entry from here into `blocks`.
     */
    private final Map<Block, LegacyStack> opaque = new IdentityHashMap<>();
    /**
     * Keyed by the exact string passed to `entity`, so "pig" and "minecraft:pig" are cached
     * separately.
     */
    private final Map<String, String> entities = new HashMap<>();
    private final Map<String, Class<?>> entityClasses = new HashMap<>();
    /**
     * Both reverse maps are keyed by the legacy key and are filled only for representations this
     * class registered itself.
     */
    private final Map<String, Item> reverseItems = new HashMap<>();
    private final Map<String, Block> reverseBlocks = new HashMap<>();
    public static final String HOST_TAG = "mfcl_host";

    /** Modern entity paths whose original names differ from the path without underscores. */
    private static final Map<String, String> LEGACY_ENTITY_NAMES = Map.ofEntries(
            Map.entry("experience_orb", "XPOrb"),
            Map.entry("zombified_piglin", "PigZombie"), Map.entry("mooshroom", "MushroomCow"),
            Map.entry("snow_golem", "SnowMan"), Map.entry("iron_golem", "VillagerGolem"),
            Map.entry("item", "Item"), Map.entry("tnt", "PrimedTnt"), Map.entry("falling_block", "FallingSand"),
            Map.entry("horse", "EntityHorse"), Map.entry("magma_cube", "LavaSlime"),
            Map.entry("wither", "WitherBoss"), Map.entry("ocelot", "Ozelot"),
            Map.entry("end_crystal", "EnderCrystal"), Map.entry("ender_pearl", "ThrownEnderpearl"),
            Map.entry("eye_of_ender", "EyeOfEnderSignal"), Map.entry("potion", "ThrownPotion"),
            Map.entry("experience_bottle", "ThrownExpBottle"),
            Map.entry("firework_rocket", "FireworksRocketEntity"), Map.entry("minecart", "MinecartRideable"),
            Map.entry("chest_minecart", "MinecartChest"), Map.entry("furnace_minecart", "MinecartFurnace"),
            Map.entry("tnt_minecart", "MinecartTNT"), Map.entry("hopper_minecart", "MinecartHopper"),
            Map.entry("spawner_minecart", "MinecartSpawner"),
            Map.entry("command_block_minecart", "MinecartCommandBlock"));

    HostRepresentations(ModernContentBridge content) {
        this.content = content;
    }

    private static ResourceLocation id(String value) {
        return ResourceLocation.parse(value);
    }

    /**
     * For example, key("item", "minecraft:stick") gives "mfcl_host:item/minecraft/stick".
     */
    private static String key(String kind, String value) {
        return "mfcl_host:" + kind + "/" + value.replace(':', '/');
    }

    /**
     * 需要在原始类加载器中注册原始表示时使用。
     */
    private <T> T legacy(Callable<T> work) {
        // Unchecked exceptions pass through unchanged, and checked ones are wrapped so that
        // callers need no throws clause.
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
        // Block items resolve through their block, so an item and its block share one legacy key.
        if (item instanceof BlockItem block) {
            return block(BuiltInRegistries.f_256975_.m_7981_(block.m_40614_()).toString());
        }
        if (items.containsKey(item)) {
            return items.get(item);
        }
        try {
            // A successful conversion is returned without being cached, so repeated calls convert
            // again; UnsupportedOperationException falls through to registering a new legacy item.
            LegacyClientData.Stack original = content.gameplayStack(new ItemStack(item));
            return new LegacyStack(original.key(), original.metadata(), 1, "");
        } catch (UnsupportedOperationException ignored) {
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
        return legacy(() -> {
            ClassLoader loader = content.services().loader();
            Class<?> type = loader.loadClass("net.minecraft.item.Item");
            // A new legacy item gets the generated key as its name and registry id, and its label
            // is supplied from the host item's display name.
            Object old = type.getConstructor().newInstance();
            String key = key("item", value);
            type.getMethod("func_77655_b", String.class).invoke(old, key);
            LegacyHostRegistry.registerItem(loader, key, old);
            LegacyHostRegistry.label(loader, "item." + key + ".name",
                    () -> new ItemStack(item).m_41786_().getString());
            LegacyStack stack = new LegacyStack(key, 0, 1, "");
            items.put(item, stack);
            reverseItems.put(key, item);
            return stack;
        });
    }

    @Override
    public synchronized LegacyStack block(String value) {
        ResourceLocation name = id(value);
        if (!BuiltInRegistries.f_256975_.m_7804_(name)) {
            throw new IllegalArgumentException("Unknown host block: " + value);
        }
        Block block = BuiltInRegistries.f_256975_.m_7745_(name);
        if (blocks.containsKey(block)) {
            return blocks.get(block);
        }
        try {
            HostWorldAccess.Block original = content.legacyBlock(block.m_49966_());
            // A host block that maps to an existing legacy block returns that block's key and
            // metadata without caching, or null when the legacy registry gives it no item form.
            return legacy(() -> {
                ClassLoader loader = content.services().loader();
                Object registry = loader.loadClass("net.minecraft.block.Block").getField("field_149771_c").get(null);
                Object old = registry.getClass().getMethod("func_82594_a", String.class)
                        .invoke(registry, original.legacyKey());
                Object item = loader.loadClass("net.minecraft.item.Item")
                        .getMethod("func_150898_a", loader.loadClass("net.minecraft.block.Block"))
                        .invoke(null, old);
                if (item == null) {
                    return null;
                }
                return new LegacyStack(original.legacyKey(), original.metadata(), 1, "");
            });
        } catch (UnmappedLegacyBlockException ignored) {
        }

        // A placeholder already created by `opaque` is reused so that the block keeps one key;
        // otherwise a new one is registered with the field_151576_e material.
        LegacyStack old = opaque.containsKey(block) ? opaque.remove(block) : register(block, "field_151576_e");
        blocks.put(block, old);
        if (block.m_5456_() != Items.f_41852_) {
            items.put(block.m_5456_(), old);
            reverseItems.put(old.key(), block.m_5456_());
        }
        return old;
    }

    public synchronized HostWorldAccess.Block opaque(BlockState state) {
        Block block = state.m_60734_();
        // The lookup checks `opaque` first and then `blocks`, and only an unknown block registers
        // a placeholder, picking one of four material fields from its liquid and tag checks.
        LegacyStack old = opaque.getOrDefault(block, blocks.get(block));
        if (old == null) {
            String material = block instanceof LiquidBlock
                    ? state.m_60819_().m_205070_(FluidTags.f_13132_) ? "field_151587_i" : "field_151586_h"
                    : state.m_204336_(BlockTags.f_13076_) ? "field_151581_o" : "field_151576_e";
            old = register(block, material);
            opaque.put(block, old);
        }
        // Placeholder blocks always use metadata 0.
        return new HostWorldAccess.Block(old.key(), 0);
    }

    /**
     * Unlike `opaque`, this never registers anything and returns null for a block without a
     * placeholder.
     */
    public synchronized HostWorldAccess.Block knownOpaque(BlockState state) {
        LegacyStack old = opaque.get(state.m_60734_());
        return old == null ? null : new HostWorldAccess.Block(old.key(), 0);
    }

    private LegacyStack register(Block block, String materialField) {
        String value = BuiltInRegistries.f_256975_.m_7981_(block).toString();
        return legacy(() -> {
            ClassLoader loader = content.services().loader();
            // The material constructor is made accessible before use, and the new block gets an
            // item form registered alongside it.
            Class<?> type = loader.loadClass("net.minecraft.block.Block");
            Class<?> material = loader.loadClass("net.minecraft.block.material.Material");
            Constructor<?> constructor = type.getDeclaredConstructor(material);
            constructor.setAccessible(true);
            Object old = constructor.newInstance(material.getField(materialField).get(null));
            String key = key("block", value);
            type.getMethod("func_149663_c", String.class).invoke(old, key);
            Object item = loader.loadClass("net.minecraft.item.ItemBlock").getConstructor(type).newInstance(old);
            LegacyHostRegistry.registerBlock(loader, key, old, item);
            LegacyHostRegistry.label(loader, "tile." + key + ".name",
                    () -> block.m_49954_().getString());
            // Filling the reverse map here is the only way a legacy key leads back to a host
            // block.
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
        if (entities.containsKey(value)) {
            return entities.get(value);
        }
        return legacy(() -> {
            ClassLoader loader = content.services().loader();
            Class<?> list = loader.loadClass("net.minecraft.entity.EntityList");
            @SuppressWarnings("unchecked")
            Map<String, Class<?>> names = (Map<String, Class<?>>) list.getField("field_75625_b").get(null);
            // Names in the table are used as given, so "zombified_piglin" requests "PigZombie";
            // other paths drop their underscores and match legacy names ignoring case.
            String requested = LEGACY_ENTITY_NAMES.getOrDefault(name.m_135815_(),
                    name.m_135815_().replace("_", ""));
            // Only the minecraft namespace is looked up by name; every other namespace always gets
            // a generated class.
            if (name.m_135827_().equals("minecraft")) {
                for (Map.Entry<String, Class<?>> entry : names.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(requested)) {
                        entities.put(value, entry.getKey());
                        entityClasses.put(value, entry.getValue());
                        return entry.getKey();
                    }
                }
            }

            String key = key("entity", value);
            // Hex-encoding the UTF-8 id keeps any id characters legal in a class name; "a:b"
            // becomes Entity_613a62.
            String binary = "github/com/gengyoubo/mfcl/legacy1710/host/Entity_"
                    + HexFormat.of().formatHex(value.getBytes(StandardCharsets.UTF_8));
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            // The generated class is public and extends the legacy living entity.
            writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, binary, null,
                    "net/minecraft/entity/EntityLiving", null);

            MethodVisitor constructor = writer.visitMethod(Opcodes.ACC_PUBLIC,
                    "<init>", "(Lnet/minecraft/world/World;)V", null, null);
            constructor.visitCode();
            constructor.visitVarInsn(Opcodes.ALOAD, 0);
            constructor.visitVarInsn(Opcodes.ALOAD, 1);
            constructor.visitMethodInsn(Opcodes.INVOKESPECIAL,
                    "net/minecraft/entity/EntityLiving", "<init>",
                    "(Lnet/minecraft/world/World;)V", false);
            constructor.visitInsn(Opcodes.RETURN);
            // Because COMPUTE_MAXS is set, ASM recomputes these limits and ignores the zeros.
            constructor.visitMaxs(0, 0);
            constructor.visitEnd();
            // Empty NBT read/write overrides: the generated entity keeps no saved state.
            for (String method : List.of("func_70037_a", "func_70014_b")) {
                MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, method,
                        "(Lnet/minecraft/nbt/NBTTagCompound;)V", null, null);
                mv.visitCode();
                mv.visitInsn(Opcodes.RETURN);
                mv.visitMaxs(0, 2);
                mv.visitEnd();
            }
            writer.visitEnd();

            byte[] bytes = writer.toByteArray();
            // The class is defined through a `defineLegacyClass` method looked up on the loader's
            // runtime class; if that method is missing, `legacy` wraps the reflection failure.
            Class<?> type = (Class<?>) loader.getClass()
                    .getMethod("defineLegacyClass", String.class, byte[].class, int.class, int.class)
                    .invoke(loader, binary.replace('/', '.'), bytes, 0, bytes.length);
            // The class is entered in both directions of the legacy entity registry, under the
            // generated key.
            names.put(key, type);
            @SuppressWarnings("unchecked")
            Map<Class<?>, String> ids = (Map<Class<?>, String>) list.getField("field_75626_c").get(null);
            ids.put(type, key);
            LegacyHostRegistry.label(loader, "entity." + key + ".name",
                    () -> BuiltInRegistries.f_256780_.m_7745_(name).m_20676_().getString());
            entities.put(value, key);
            entityClasses.put(value, type);
            return key;
        });
    }

    /**
     * Returns null for any id string not yet passed to `entity` in exactly this form.
     */
    public synchronized String entityClass(String id) {
        Class<?> type = entityClasses.get(id);
        return type == null ? null : type.getName();
    }

    /**
     * Only lowercase hex is accepted, which matches what HexFormat.of() writes.
     */
    private static final Pattern HOST_TAG_VALUE = Pattern.compile("mfcl_host:\"([0-9a-f]*)\"");

    /**
     * Returns null for items without a legacy mapping. A tag whose text is {a:1b} is carried as
     * {mfcl_host:"7b613a31627d"}, while a missing or empty tag carries "".
     */
    public synchronized LegacyClientData.Stack stack(ItemStack stack) {
        LegacyStack old = items.get(stack.m_41720_());
        if (old == null) {
            return null;
        }
        CompoundTag tag = stack.m_41783_();
        String carried = tag == null || tag.m_128456_() ? ""
                : "{" + HOST_TAG + ":\""
                + HexFormat.of().formatHex(tag.toString().getBytes(StandardCharsets.UTF_8))
                + "\"}";
        return new LegacyClientData.Stack(old.key(), old.metadata(), stack.m_41613_(),
                stack.m_41786_().getString(), carried);
    }

    /**
     * Unknown keys give ItemStack.f_41583_. The pattern is searched anywhere in the legacy tag,
     * and its hex is decoded back into NBT text and parsed onto the new stack.
     */
    public synchronized ItemStack stack(LegacyClientData.Stack stack) {
        Item item = reverseItems.get(stack.key());
        if (item == null) {
            return ItemStack.f_41583_;
        }
        ItemStack result = new ItemStack(item, stack.count());
        Matcher carried = HOST_TAG_VALUE.matcher(stack.tag());
        if (carried.find()) {
            try {
                result.m_41751_(TagParser.m_129359_(new String(
                        HexFormat.of().parseHex(carried.group(1)), StandardCharsets.UTF_8)));
            } catch (CommandSyntaxException malformed) {
                throw new IllegalArgumentException(
                        "Malformed carried host NBT on " + stack.key(), malformed);
            }
        }
        return result;
    }

    /**
     * Only entries in `blocks` are consulted; placeholders still held only in `opaque` return null
     * here.
     */
    public synchronized HostWorldAccess.Block block(BlockState state) {
        LegacyStack old = blocks.get(state.m_60734_());
        return old == null ? null : new HostWorldAccess.Block(old.key(), 0);
    }

    /**
     * Only placeholders registered here resolve; legacy blocks that map to real host blocks return
     * null.
     */
    public synchronized BlockState block(HostWorldAccess.Block old) {
        Block block = reverseBlocks.get(old.legacyKey());
        return block == null ? null : block.m_49966_();
    }

}
