/*
 * Bridges legacy content declarations into the host game's registries and keeps the two worlds in
 * step while the game runs. `install` builds a single bridge and publishes it as `active`. The
 * constructor captures declarations, shapes, rendering, recipes and ore-dictionary data through
 * `LegacyServices`, then writes a generated resource pack. The Forge registry callbacks register
 * mirrored blocks first and then mirrored items, split variants, the menu, the entity types and
 * the block entity type. At runtime, stack and block-state converters map host and legacy forms in
 * both directions. Item, block and entity callbacks run legacy logic inside a per-thread
 * `PlacementTransaction` that records touched block states and restores them unless committed.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.api.LegacyBlockProviders;
import github.com.gengyoubo.mfcl.api.LegacyStack;
import github.com.gengyoubo.mfcl.api.LegacyStackAdapters;
import github.com.gengyoubo.mfcl.api.MfclApi;
import github.com.gengyoubo.mfcl.api.spi.LegacyBlockProvider;
import github.com.gengyoubo.mfcl.api.spi.LegacyItemProvider;
import github.com.gengyoubo.mfcl.bridge.HostEnergyAccess;
import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyBlockLogic;
import github.com.gengyoubo.mfcl.bridge.LegacyBlockRendering;
import github.com.gengyoubo.mfcl.bridge.LegacyBlockShapes;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyClientMutationException;
import github.com.gengyoubo.mfcl.bridge.LegacyContent;
import github.com.gengyoubo.mfcl.bridge.LegacyCrafting;
import github.com.gengyoubo.mfcl.bridge.LegacyDeviceContainers;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;
import github.com.gengyoubo.mfcl.bridge.LegacyInventoryContext;
import github.com.gengyoubo.mfcl.bridge.LegacyItemPlacement;
import github.com.gengyoubo.mfcl.bridge.LegacyItemUse;
import github.com.gengyoubo.mfcl.bridge.LegacyOreDictionary;
import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.LegacyPlayerArmor;
import github.com.gengyoubo.mfcl.bridge.LegacyPlayerAttributes;
import github.com.gengyoubo.mfcl.bridge.LegacyPlayerBody;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacySounds;
import github.com.gengyoubo.mfcl.bridge.LegacyStartupMetrics;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.client.ClientBiomeQueries;
import github.com.gengyoubo.mfcl.client.ClientContainerBridge;
import github.com.gengyoubo.mfcl.client.LegacyItemRenderer;
import github.com.gengyoubo.mfcl.client.LocalPlayerAccess;
import github.com.gengyoubo.mfcl.compat.thaumcraft.ThaumcraftBiomeSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.enchantment.DamageEnchantment;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.ArrowNockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidActionResult;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.progress.StartupNotificationManager;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegisterEvent;

/** Installs declarative MFCL content into modern registries. */
public final class ModernContentBridge {

    /**
     * Callback handed the legacy actor that `withServerActor` builds; checked exceptions it throws
     * propagate out through `withServerActor` to the caller.
     */
    public interface ActorAction { void run(Object actor) throws Exception; }
    /**
     * Block-state property that carries legacy metadata, limited to 0..15. Every mirrored block
     * declares it in its state definition. Native replacement blocks must also carry it, and the
     * block registry callback checks this for all 16 values before accepting them.
     */
    public static final IntegerProperty METADATA = IntegerProperty.m_61631_("legacy_meta", 0, 15);
    /**
     * Name of the compound on host stacks that holds legacy data. It stores `metadata` for items
     * that do not keep metadata as damage, and the legacy tag string under `snbt`. `stack()`
     * writes it; `metadata()`, `snapshot()`, `storedSnapshot()` and `renderSnapshot()` read it.
     */
    public static final String STACK_TAG = "mfcl_legacy";
    /**
     * Top-level stack tags the host manages itself. `snapshot()` accepts them without a legacy
     * mapping. `keepHostTags()` copies every one except `Enchantments` from the old stack onto a
     * rebuilt one, because enchantments go through the enchantment bridge instead.
     */
    private static final Set<String> HOST_OWNED_TAGS = Set.of("Enchantments", "RepairCost", "display");

    /**
     * Set by `install` right after construction. Static helpers such as `canPlace` and
     * `keepHostTags` read it and fall back to reduced behaviour while it is still null.
     */
    private static ModernContentBridge active;

    private final LegacyServices services;
    private final LegacyContent declarations;
    private final LegacyFluidRegistry fluidRegistry;
    private final LegacyBlockRendering blockRendering;
    private final LegacyBlockShapes blockShapes;
    private final LegacyItemUse itemUse;
    /**
     * Not final because `HostDroppedItems` takes the built bridge. `install` assigns it after the
     * constructor, so the item lifespan overrides that call `droppedItems.lifespan` depend on
     * `install` having reached that step.
     */
    private HostDroppedItems droppedItems;
    private final LegacyCrafting crafting;
    private final LegacyOreDictionary oreDictionary;
    /**
     * Immutable copy of the legacy block registry's key set, read reflectively during
     * construction. `HostBlockMapping` uses it, and `renderView` uses it to decide whether a host
     * block id has a legacy counterpart or must be approximated.
     */
    private final Set<String> legacyBlockKeys;
    private final HostBlockMapping hostBlocks;
    private final HostRepresentations hostRepresentations = new HostRepresentations(this);

    public HostRepresentations hostRepresentations() {
        return hostRepresentations;
    }
    /**
     * Open transaction for the current thread. The `PlacementTransaction` constructor sets it, and
     * `commit` or `close` clear it. There is at most one per thread, so `logicTransaction` joins
     * an open one instead of nesting.
     */
    private final ThreadLocal<PlacementTransaction> placement = new ThreadLocal<>();
    /**
     * Legacy block key to registered host block, in declaration order. It is filled only inside
     * the block registry callback, so it is empty before that callback runs.
     */
    private final Map<String, Block> blocks = new LinkedHashMap<>();
    /**
     * Identity lookup from a registered host block back to its declaration. `legacyBlock`, the
     * block items and `useLegacyItem` use it to recover the legacy key from a state or item.
     */
    private final Map<Block, LegacyContent.Block> reverseBlocks = new IdentityHashMap<>();
    /**
     * Only declarations for which a provider supplied a native block appear here. For these,
     * metadata is translated through the provider's `state`, `metadata`, `update` and `placement`
     * methods instead of reading `METADATA` directly.
     */
    private final Map<String, LegacyBlockProvider.NativeBlock> nativeBlocks = new HashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    /**
     * Holds both main items and split variant items. Every variant points at the same declaration
     * as its main item, which is how `sameOriginal` and `is` treat variants of one key as the same
     * original.
     */
    private final Map<Item, LegacyContent.Item> reverseItems = new IdentityHashMap<>();

    private final LegacyItemSplits itemSplits;
    private final LegacyContentPack pack;
    private final LegacyEnchantmentBridge enchantments;
    private final LegacyPotionBridge potions;
    private final LegacyAttributeBridge attributes;
    private final LegacyStatisticsBridge statistics;
    private final LegacyVillagerBridge villagers;
    private final HostToolStacks hostTools;
    private final HostInventoryStacks hostInventoryStacks;
    private final CreativeTabBridge creative;
    /**
     * Guard flags for the registry callbacks. Blocks must register before items, a repeated block
     * pass throws, and `registered()` is true only once both passes have completed.
     */
    private boolean blocksRegistered;
    private boolean itemsRegistered;
    /**
     * Lazily built in `gameplayStack(ItemStack)` on the first host stack that needs a vanilla
     * catalog lookup, then reused for every later call.
     */
    private Map<Item, LegacyClientData.Stack> vanillaStacks;
    /**
     * Assigned in the block entity registry callback, and left null when no declaration has a tile
     * entity; `tileType()` then throws.
     */
    private BlockEntityType<LegacyBlockEntity> tileType;
    private MenuType<LegacyDeviceMenu> deviceMenuType;
    private EntityType<LegacyHostedEntity> legacyEntityType;
    private EntityType<LegacyHostedEntity> oldBrainyZombieType;
    /**
     * Host for API-created entities; `entityHosts(ApiEntityHosts)` rejects null, but the getter
     * returns null until something assigns it.
     */
    private ApiEntityHosts entityHosts;
    private HostPlayers players;
    public static final String LEGACY_ENTITY_DATA = "mfcl_legacy_entity";

    public void entityHosts(ApiEntityHosts hosts) {
        entityHosts = Objects.requireNonNull(hosts);
    }

    public ApiEntityHosts entityHosts() {
        return entityHosts;
    }

    public EntityType<LegacyHostedEntity> oldBrainyZombieType() {
        // Throws a `NullPointerException` carrying this message until the entity registry callback
        // has built the type; the same pattern guards `legacyEntityType`, `deviceMenuType` and
        // `tileType`.
        return Objects.requireNonNull(oldBrainyZombieType, "Brainy zombie registry window");
    }

    public EntityType<LegacyHostedEntity> legacyEntityType() {
        return Objects.requireNonNull(legacyEntityType, "Legacy entity registry window");
    }

    public MenuType<LegacyDeviceMenu> deviceMenuType() {
        return Objects.requireNonNull(deviceMenuType, "Legacy device menu registry window");
    }

    /**
     * Builds every bridge in a fixed order. Attribute, statistics, villager, enchantment, potion
     * and split helpers come first. Captures then run inside an inventory context, ids are
     * validated, and the resource pack and its generated parts are written. Recipes and ore tags
     * are exported, and the creative tab and host stack helpers come last. Any failure aborts
     * construction, and `install` wraps it.
     */
    private ModernContentBridge(LegacyServices services) throws Exception {
        this.services = services;
        long startupTimer = LegacyStartupMetrics.now();
        attributes = new LegacyAttributeBridge(services);
        statistics = new LegacyStatisticsBridge(services);
        villagers = new LegacyVillagerBridge(this);
        enchantments = new LegacyEnchantmentBridge(this);
        potions = new LegacyPotionBridge(this);
        itemSplits = new LegacyItemSplits(services);
        // The capture steps share one `LegacyInventoryContext`, which is closed before pack
        // generation starts. Captures added later must stay inside this block to run under that
        // context.
        try (LegacyInventoryContext context = new LegacyInventoryContext(services)) {
            declarations = new LegacyContent(services.items());
            blockShapes = new LegacyBlockShapes(services);
            blockRendering = new LegacyBlockRendering(services, declarations);
            itemUse = new LegacyItemUse(services);
            crafting = new LegacyCrafting(services);
            oreDictionary = new LegacyOreDictionary(services);
            // Reads the legacy block registry object reflectively and copies its key set into an
            // immutable set, so later changes on the legacy side do not affect `legacyBlockKeys`.
            Object registry = services.loader().loadClass("net.minecraft.block.Block").getField("field_149771_c").get(null);
            legacyBlockKeys = Set.copyOf((Set<String>) registry.getClass().getMethod("func_148742_b").invoke(registry));
            hostBlocks = new HostBlockMapping(legacyBlockKeys);
        }
        LegacyStartupMetrics.elapsed("contentCaptureAndBridges", startupTimer);
        fluidRegistry = new LegacyFluidRegistry(this);
        // Block and item keys are validated before any pack file is written, so an invalid key
        // aborts startup before generation begins.
        validateIds(declarations.blocks().stream().map(LegacyContent.Block::key).toList());
        validateIds(declarations.items().stream().map(LegacyContent.Item::key).toList());
        LogUtils.getLogger().info("MFCL content: generating resource pack");
        StartupNotificationManager.addModMessage("MFCL: Generating legacy resource pack");
        startupTimer = LegacyStartupMetrics.now();
        pack = new LegacyContentPack(
                services.gameDirectory(), declarations, blockRendering);
        LegacyStartupMetrics.elapsed("resourcePackBase", startupTimer);
        startupTimer = LegacyStartupMetrics.now();
        statistics.generate(pack);
        villagers.generateSkins(pack);
        LegacyChestLoot.generate(pack);
        potions.generateIcons();
        LegacyBiomePack.generate(pack, services.biomes());
        LegacyDimensionPack.generate(pack, services.dimensions(), services.biomes());
        List<LegacyCrafting.Definition> recipes = crafting.definitions();
        LogUtils.getLogger().info("MFCL content: exporting {} crafting recipes", recipes.size());
        int exportedRecipes = 0;
        // Each recipe is added to the pack under a namespace derived from its output and
        // identified by its hash. A progress message is logged and shown on the startup screen
        // every 4096 recipes. For example, 10000 recipes produce messages at 4096 and 8192.
        for (LegacyCrafting.Definition recipe : recipes) {
            pack.craftingRecipe(LegacyRegistryIds.recipeNamespace(recipe.output()), recipe.hash());
            exportedRecipes++;
            if (exportedRecipes % 4096 == 0) {
                String message = "Exporting crafting recipes (" + exportedRecipes + "/" + recipes.size() + ")";
                LogUtils.getLogger().info("MFCL content: {}", message);
                StartupNotificationManager.addModMessage("MFCL: " + message);
            }
        }
        List<LegacyCrafting.Smelting> smeltingRecipes = crafting.smelting();
        LogUtils.getLogger().info("MFCL content: exporting {} smelting recipes", smeltingRecipes.size());
        for (LegacyCrafting.Smelting recipe : smeltingRecipes) {
            pack.smeltingRecipe(LegacyRegistryIds.recipeNamespace(recipe.output()), recipe.hash());
        }
        // Maps each declared item key to the set of metadata values its variants declare. The ore
        // dictionary uses this map when it writes tags.
        Map<String, Set<Integer>> variantsByItem = new HashMap<>();
        for (LegacyContent.Item item : declarations.items()) {
            variantsByItem.put(item.key(), item.variants().stream()
                    .map(LegacyContent.Variant::metadata).collect(Collectors.toSet()));
        }
        oreDictionary.tag(services, variantsByItem);
        LegacyStartupMetrics.elapsed("resourcePackRuntimeAndRecipes", startupTimer);
        creative = new CreativeTabBridge(this);
        hostTools = new HostToolStacks(services);
        hostInventoryStacks = new HostInventoryStacks(services);
    }

    /**
     * Builds the bridge and publishes it as `active`. Game-bus listeners are added for login,
     * missing mappings, chunk and entity migration, and the two bow events. Mod-bus listeners are
     * added for registration, pack discovery, creative contents and attribute setup. The remaining
     * helpers that need the bridge are created afterwards. Any exception, checked or runtime, is
     * rethrown as `IllegalStateException`, so startup stops.
     */
    public static ModernContentBridge install(LegacyServices services, IEventBus bus) {
        try {
            ModernContentBridge bridge = new ModernContentBridge(services);
            // `active` is published before the listeners and helpers below are wired, so any of
            // them can already reach the bridge through `active()`.
            active = bridge;
            ScanSyncChannel.register();
            LegacyCraftingRecipes.install(bus);
            LegacySmeltingRecipes.install(bus);
            MinecraftForge.EVENT_BUS.addListener(bridge::playerLoggedIn);
            MinecraftForge.EVENT_BUS.addListener(bridge::missingMappings);
            MinecraftForge.EVENT_BUS.addListener(bridge::migrateChunk);
            MinecraftForge.EVENT_BUS.addListener(bridge::migrateEntity);
            MinecraftForge.EVENT_BUS.addListener(bridge::arrowNock);
            MinecraftForge.EVENT_BUS.addListener(bridge::arrowLoose);
            bus.addListener(bridge::register);
            bus.addListener(bridge.pack::findPacks);
            bus.addListener(bridge.creative::buildVanillaContents);
            bus.addListener(bridge.attributes::players);
            LevelWorldBridge.install(bridge);
            // `droppedItems` and `players` are created here, after the listeners, rather than in
            // the constructor; item lifespan calls rely on `droppedItems` being set by this point.
            bridge.droppedItems = new HostDroppedItems(bridge);
            LegacyCommands.install(bridge);
            bridge.players = new HostPlayers(bridge);
            new LegacySpawnBridge(bridge);
            HostCrossbowProjectiles.install(bridge);
            LogUtils.getLogger().info(
                    "MFCL content barrier: {} blocks, {} items declared before modern registration",
                    bridge.declarations.blocks().size(), bridge.declarations.items().size());
            LogUtils.getLogger().info(
                    "MFCL legacy static models: {} items custom-rendered",
                    bridge.declarations.customItems().size());
            // Capture diagnostics and world-rendering support are only logged; they do not stop
            // installation.
            for (String diagnostic : bridge.declarations.captureDiagnostics()) {
                LogUtils.getLogger().info("MFCL capture: {}", diagnostic);
            }
            LogUtils.getLogger().info("MFCL world ISBRH support: {}", bridge.blockRendering.supported());
            for (String diagnostic : bridge.blockRendering.diagnostics()) {
                LogUtils.getLogger().info("MFCL world capture: {}", diagnostic);
            }
            // Records startup timings under this label once installation has succeeded.
            LegacyStartupMetrics.write(services.gameDirectory(), "content-installed");
            return bridge;
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot freeze legacy content declarations", failure);
        }
    }

    public static ModernContentBridge active() {
        return active;
    }

    Map<ResourceLocation, Item> splitVariants() {
        return itemSplits.registeredVariants();
    }

    public HostPlayers players() {
        return players;
    }

    public LegacyContent declarations() { return declarations; }
    LegacyFluidRegistry fluidRegistry() { return fluidRegistry; }
    public Collection<Fluid> legacyFluids() { return fluidRegistry.fluids(); }
    public Fluid legacyFluid(String name) { return fluidRegistry.host(name); }
    public LegacyBlockRendering blockRendering() { return blockRendering; }
    public LegacyBlockShapes blockShapes() { return blockShapes; }
    public LegacyServices services() { return services; }
    public LegacyItemUse itemUse() { return itemUse; }
    public LegacyEnchantmentBridge enchantments() { return enchantments; }
    public LegacyPotionBridge potions() { return potions; }
    public LegacyAttributeBridge attributes() { return attributes; }
    public LegacyStatisticsBridge statistics() { return statistics; }
    public LegacyVillagerBridge villagers() { return villagers; }
    public LegacyCrafting crafting() { return crafting; }
    public LegacyContentPack pack() { return pack; }
    public CreativeTabBridge creative() { return creative; }
    /**
     * Read-only views over the live maps, so callers see entries added by later registry callbacks
     * but cannot add their own.
     */
    public Map<String, Block> blocks() { return Collections.unmodifiableMap(blocks); }
    public Map<String, Item> items() { return Collections.unmodifiableMap(items); }
    /**
     * True only after both the block and the item registry callbacks have completed.
     */
    public boolean registered() { return blocksRegistered && itemsRegistered; }

    public BlockEntityType<LegacyBlockEntity> tileType() {
        return Objects.requireNonNull(tileType, "Legacy block entity registry window");
    }

    public static boolean canPlace(LegacyContent.Block entry) {
        // Checks metadata 0 only; callers that know the actual metadata should use the
        // two-argument form.
        return canPlace(entry, 0);
    }

    /**
     * A block can be placed when its render type is 0, or when the active bridge's block rendering
     * supports that key at that metadata. Before `install` every non-zero render type is refused.
     * For example, render type 3 with no supported form at metadata 2 gives false.
     */
    public static boolean canPlace(LegacyContent.Block entry, int metadata) {
        return entry.renderType() == 0
                || (active != null && active.blockRendering.supports(entry.key(), metadata));
    }

    /**
     * Like `canPlace`, but true when any metadata of the key is supported. Block items use it
     * before the placement metadata is known.
     */
    static boolean canPlaceSomeForm(LegacyContent.Block entry) {
        return entry.renderType() == 0
                || (active != null && active.blockRendering.supportsAny(entry.key()));
    }

    /**
     * Runs `operation` against a legacy actor that carries the player's persisted legacy data and
     * inventory, and requires the server thread. The world is bound, player state is entered, the
     * actor is built, saved data is restored and initialized, a snapshot is taken, and the
     * inventory is exposed. The operation then runs with packets captured, changes are written
     * back, and finally the data is persisted and packets are sent. A failing operation rolls the
     * actor's data back to the snapshot and rethrows.
     */
    public <T> T withApiPlayer(ServerPlayer player, Function<Object, T> operation) {
        if (!player.f_8924_.m_18695_()) {
            throw new IllegalStateException("Player access requires the server thread");
        }
        try {
            return services.items().inLegacy(() -> {
                Object world = services.worlds().bound(player.m_284548_());
                LegacyTiles.Placer source = placer(player);
                try (AutoCloseable state = services.playerState().enter(world)) {
                    Object actor = itemUse.clientActor(world, source, null);
                    // An empty array means nothing has been stored for this player yet, so the
                    // actor keeps its freshly initialized state.
                    byte[] saved = player.getPersistentData().m_128463_(LEGACY_ENTITY_DATA);
                    if (saved.length != 0) {
                        services.playerData().restore(actor, saved);
                    }
                    services.playerState().initialize(actor);
                    // Snapshot taken after initialization, used only to roll back the actor's data
                    // if `operation` throws.
                    byte[] before = services.playerData().read(actor);
                    List<LegacyClientData.Stack> inventory = hostInventory(player);
                    services.playerInventory()
                            .expose(actor, inventory);
                    T result;
                    List<LegacyPackets.Message> outgoing;
                    try (LegacyPackets.Scope packets = LegacyPackets.capture(player.m_20148_())) {
                        try {
                            result = operation.apply(actor);
                        } catch (RuntimeException | Error failure) {
                            services.playerData().write(actor, before);
                            throw failure;
                        }
                        // `writeBack` runs inside the packet scope, so packets emitted while body,
                        // armor and inventory are pushed are captured with the operation's
                        // packets.
                        writeBack(player, actor);
                        outgoing = packets.messages();
                    }
                    byte[] after = services.playerData().read(actor);
                    List<LegacyPackets.Message> synchronizedPackets = itemUse.sync(
                            world, source);
                    // The post-operation data replaces the stored bytes. Captured packets are sent
                    // before the sync packets, in that order.
                    player.getPersistentData().m_128382_(LEGACY_ENTITY_DATA, after);
                    outgoing.forEach(packet -> ScanSyncChannel.sendToPlayer(player, packet));
                    synchronizedPackets.forEach(
                            packet -> ScanSyncChannel.sendToPlayer(player, packet));
                    return result;
                }
            });
        } catch (RuntimeException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IllegalStateException("Legacy player transaction failed", failure);
        }
    }

    /**
     * Returns false without running `action` when the player's level has no bound legacy world;
     * otherwise it runs `action` and returns true. Unlike `withApiPlayer`, it loads no persisted
     * data, exposes no inventory and writes nothing back. The actor is built only from the
     * player's placer snapshot.
     */
    public boolean withServerActor(ServerPlayer player, ActorAction action) throws Exception {
        Object world = services.worlds().findBound(player.m_284548_());
        if (world == null) {
            return false;
        }
        services.items().inLegacy(() -> {
            try (AutoCloseable state = services.playerState().enter(world)) {
                action.run(itemUse.clientActor(world, placer(player), null));
            }
            return null;
        });
        return true;
    }

    /**
     * Client counterpart of `withApiPlayer`. It requires the client distribution, the client
     * thread and a local player, and it neither restores nor writes back legacy data or inventory.
     */
    public <T> T withApiClientPlayer(Function<Object, T> operation) {
        if (!FMLEnvironment.dist.isClient() || !LocalPlayerAccess.onClientThread()) {
            throw new IllegalStateException("Client player access requires the client thread");
        }
        Player player = LocalPlayerAccess.player();
        if (player == null) {
            throw new IllegalStateException("No local player");
        }
        try {
            return services.items().inLegacy(() -> {
                Object world = services.worlds().bound(player.m_9236_());
                try (AutoCloseable state = services.playerState().enter(world)) {
                    return operation.apply(itemUse.clientActor(world, placer(player), null));
                }
            });
        } catch (RuntimeException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IllegalStateException("Legacy client player access failed", failure);
        }
    }

    /**
     * Pushes the actor's body state back to the host in every case, and stops there on a
     * client-side level. On the server it collects armor and writes back every changed slot below
     * 36 through the main-hand path, ignoring higher indices. It then marks the inventory changed
     * and pushes attributes.
     */
    void writeBack(Player player, Object actor) throws Exception {
        LegacyPlayerBody.push(actor);
        if (player.m_9236_().f_46443_) {
            return;
        }
        LegacyPlayerArmor.collect(services, actor, player.m_20148_());
        for (Map.Entry<Integer, LegacyClientData.Stack> change
                : services.playerInventory().changes(actor).entrySet()) {
            if (change.getKey() < 36) {
                writeBackSlot(player, change.getKey(), change.getValue(), InteractionHand.MAIN_HAND);
            }
        }
        player.m_150109_().m_6596_();
        LegacyPlayerAttributes.push(actor);
    }

    /**
     * Converts a legacy stack into a host stack while keeping the existing stack's host data where
     * possible. If both stacks are non-empty and denote the same declaration, the existing stack
     * is migrated to the new item (for example a different split variant) and copied. The copy
     * takes the new count and tag, and `keepHostTags` puts repair cost, display data, block entity
     * data and native enchantments back. Otherwise the fresh stack is returned.
     */
    public ItemStack applyTo(ItemStack existing, LegacyClientData.Stack old) {
        ItemStack updated = gameplayStack(old);
        if (!existing.m_41619_() && !updated.m_41619_() && sameOriginal(existing, updated)) {
            ItemStack migrated = itemSplits.migrate(existing, updated.m_41720_());
            ItemStack merged = migrated.m_41777_();
            merged.m_41764_(updated.m_41613_());
            merged.m_41751_(updated.m_41783_() == null ? null : updated.m_41783_().m_6426_());
            return keepHostTags(migrated, merged);
        }
        return updated;
    }

    /**
     * On login, migrates enchantments in every player inventory slot, loads the stored legacy data
     * into item-use state for the bound world, and sends the resulting sync messages. Failures are
     * logged and swallowed, so login continues without legacy data.
     */
    private void playerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A missing entry reads as an empty array, which `loadPersisted` receives as is.
        byte[] data = player.getPersistentData().m_128463_(LEGACY_ENTITY_DATA);
        try {
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                enchantments.migrate(player.m_150109_().m_8020_(slot));
            }
            itemUse.loadPersisted(services.worlds().bound(player.m_284548_()),
                    placer(player), data);
            itemUse.sync(services.worlds().bound(player.m_284548_()), placer(player))
                    .forEach(message -> ScanSyncChannel.sendToPlayer(player, message));
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL legacy player data restore failed for {}",
                    player.m_7755_().getString(), failure);
        }
    }

    /**
     * Applies a scan reported by the client, but only while the player is using an item that maps
     * to a legacy stack with a registered scanner and while `m_21212_()` is at most 8. The stored
     * data is passed as prior state, or null when no entry exists. The returned data is always
     * stored, even when the scan is not accepted. Failures are logged only.
     */
    public void applyServerScan(ServerPlayer player, ScanSyncChannel.ScanMessage message) {
        try {
            LegacyClientData.Stack held = snapshot(player.m_21211_());
            if (!player.m_6117_() || held == null
                    || services.scanners().forItem(held.key()).isEmpty()
                    || player.m_21212_() > 8) {
                return;
            }
            Object world = services.worlds().bound(player.m_284548_());
            byte[] prior = player.getPersistentData().m_128441_(LEGACY_ENTITY_DATA)
                    ? player.getPersistentData().m_128463_(LEGACY_ENTITY_DATA) : null;
            LegacyItemUse.AppliedScan updated = itemUse.applyScan(world, placer(player),
                    held, new LegacyItemUse.Scan(message.type(), message.id(),
                    message.meta(), message.entityId(), message.phenomena()),
                    message.prefix(), prior);
            player.getPersistentData().m_128382_(LEGACY_ENTITY_DATA, updated.data());
            updated.messages().forEach(packet -> ScanSyncChannel.sendToPlayer(player, packet));
            LogUtils.getLogger().info(
                    "MFCL legacy server scan for {}: accepted={}, type={}, id={}, meta={}",
                    player.m_7755_().getString(), updated.accepted(), message.type(),
                    message.id(), message.meta());
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL legacy server scan application failed for {}",
                    player.m_7755_().getString(), failure);
        }
    }

    /**
     * Replays a legacy packet on the server for this player. A fresh actor gets its own
     * containers, the host inventory, the selected hotbar slot and the stored data, and is then
     * initialized and snapshotted. The handler runs inside a logic transaction, and a failure
     * restores the snapshot before rethrowing. Inventory changes are then collected and the data
     * persisted. Outgoing packets are captured and sent, and any failure is recorded as a
     * diagnostic rather than thrown.
     */
    public void applyServerLegacyMessage(ServerPlayer player, LegacyPackets.Message message) {
        try {
            Object world = services.worlds().bound(player.m_284548_());
            LegacyTiles.Placer source = placer(player);
            services.items().inLegacy(() -> {
                try (AutoCloseable state = services.playerState().enter(world);
                        LegacyPackets.Scope outgoing = LegacyPackets.capture(player.m_20148_())) {
                    Object actor = itemUse.clientActor(world, source, null);
                    // The actor is freshly created, so it gets its own player container objects
                    // before any packet handler touches them.
                    prepareActorContainers(actor);
                    List<LegacyClientData.Stack> before = hostInventory(player);
                    services.playerInventory().write(actor, before);
                    services.playerInventory().select(actor, player.m_150109_().f_35977_);
                    byte[] persisted = player.getPersistentData()
                            .m_128463_(LEGACY_ENTITY_DATA);
                    if (persisted.length != 0) {
                        services.playerData().write(actor, persisted);
                    }
                    services.playerState().initialize(actor);
                    byte[] prior = services.playerData().read(actor);
                    try {
                        logicTransaction(player.m_284548_(), player.m_20183_(), () -> {
                            LegacyPackets.receiveServer(
                                    services, message, actor, null);
                            return null;
                        }, true);
                    } catch (Exception failure) {
                        services.playerData().write(actor, prior);
                        throw failure;
                    }
                    collectLegacyInventory(player, actor, before);
                    player.getPersistentData().m_128382_(LEGACY_ENTITY_DATA,
                            services.playerData().read(actor));
                    outgoing.messages().forEach(
                            packet -> ScanSyncChannel.sendToPlayer(player, packet));
                    return null;
                }
            });
        } catch (Exception failure) {
            LegacyDiagnostics.legacyFailure("book packet " + message.channel()
                    + "#" + message.discriminator(), failure);
            LogUtils.getLogger().error("MFCL original book packet failed for {}",
                    player.m_7755_().getString(), failure);
        }
    }

    /**
     * Runs the legacy bow handler with charge -1 when the host starts drawing a bow. If the
     * handler cancels, the player starts using that hand and the event's action becomes a success
     * result carrying the unchanged bow.
     */
    private void arrowNock(ArrowNockEvent event) {
        LegacyItemUse.BowEvent result = legacyBowEvent(event.getEntity(), event.getLevel(),
                event.getBow(), -1);
        if (result != null && result.canceled()) {
            event.getEntity().m_6672_(event.getHand());
            event.setAction(InteractionResultHolder.m_19096_(event.getBow()));
        }
    }

    /**
     * Runs the legacy bow handler with the real charge on release. A cancel stops the host
     * release. If the handler also reports bow damage, the server side applies 1 point of damage
     * and uses the hand captured before the callback for the break notification.
     */
    private void arrowLoose(ArrowLooseEvent event) {
        Player player = event.getEntity();
        InteractionHand hand = player.m_7655_();
        LegacyItemUse.BowEvent result = legacyBowEvent(player, event.getLevel(),
                event.getBow(), event.getCharge());
        if (result != null && result.canceled()) {
            event.setCanceled(true);
            if (result.bowDamaged() && !event.getLevel().f_46443_) {
                event.getBow().m_41622_(1, player, user -> user.m_21190_(hand));
            }
        }
    }

    /**
     * Returns null when the bow has no legacy form or the callback fails; failures are logged. The
     * legacy view of the bow is a plain copy with only its damage, while four host enchantment
     * levels above 0 are passed separately under fixed legacy ids 48 to 51. The bow is put into
     * the selected slot of the legacy inventory view. Client-side levels call the handler
     * directly; the server wraps it in a transaction with drop capture and writes the inventory
     * changes back.
     */
    private LegacyItemUse.BowEvent legacyBowEvent(Player player, Level level,
                                                  ItemStack stack, int charge) {
        // A fresh stack of the same item has no tag, so host enchantments and names cannot break
        // the legacy conversion. For example, a bow with damage 12 and a custom name becomes a
        // plain bow with damage 12.
        ItemStack plain = new ItemStack(stack.m_41720_());
        if (stack.m_41763_()) {
            plain.m_41721_(stack.m_41773_());
        }
        LegacyClientData.Stack bow = toLegacy(plain);
        if (bow == null) {
            return null;
        }
        Map<Integer, Integer> enchantments = new HashMap<>();
        Map.of(Enchantments.f_44988_, 48, Enchantments.f_44989_, 49,
                Enchantments.f_44990_, 50, Enchantments.f_44952_, 51)
                .forEach((enchantment, id) -> {
                    int value = EnchantmentHelper.m_44843_(enchantment, stack);
                    if (value > 0) {
                        enchantments.put(id, value);
                    }
                });
        try {
            Object world = services.worlds().bound(level);
            LegacyTiles.Placer source = placer(player);
            List<LegacyClientData.Stack> before = hostInventory(player);
            before.set(player.m_150109_().f_35977_, bow);
            // The off hand is chosen only when the bow is the off-hand stack and not also the
            // main-hand stack, compared by identity.
            InteractionHand hand = player.m_21206_() == stack && player.m_21205_() != stack
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            Object actor = exposeLegacyInventory(player, world, before, bow);
            LegacyItemUse.BowEvent result;
            try {
                result = level.f_46443_
                        ? itemUse.bowEvent(world, source, bow, enchantments, charge)
                        : logicTransaction(level, player.m_20183_(),
                        () -> LegacyItemDrops.capture(this, player,
                                () -> itemUse.bowEvent(world, source, bow, enchantments, charge)),
                        true);
            } catch (Exception failure) {
                // On failure the actor's inventory is reset to the pre-call view before
                // rethrowing, so the host inventory is not collected from a half-run callback.
                services.playerInventory().write(actor, before);
                throw failure;
            }
            // After a real release that the handler canceled, players with the ability flag
            // `f_35937_` get back any ammunition the legacy logic consumed.
            if (!level.f_46443_ && charge >= 0 && result.canceled()
                    && player.m_150110_().f_35937_) {
                keepCreativeAmmo(actor, before, player.m_150109_().f_35977_);
            }
            if (!level.f_46443_) {
                collectLegacyInventory(player, actor, before, hand);
            }
            return result;
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL original bow event failed for {}",
                    player.m_7755_().getString(), failure);
            return null;
        }
    }

    /**
     * Restores slots, other than the held slot, that the legacy call emptied or reduced. A slot
     * counts as spent when it became empty, or when it still holds the same key, metadata and tag
     * with a lower count. For example, 16 arrows left at 15 are restored to 16. A slot that now
     * holds a different item is left alone, and nothing is written unless some slot was restored.
     */
    private void keepCreativeAmmo(Object actor, List<LegacyClientData.Stack> before, int held)
            throws Exception {
        List<LegacyClientData.Stack> after = new ArrayList<>(services.playerInventory().read(actor));
        boolean restored = false;
        for (int slot = 0; slot < after.size() && slot < before.size(); slot++) {
            LegacyClientData.Stack prior = before.get(slot);
            LegacyClientData.Stack now = after.get(slot);
            if (slot == held || prior == null) {
                continue;
            }
            boolean spent = now == null || prior.key().equals(now.key())
                    && prior.metadata() == now.metadata() && prior.tag().equals(now.tag())
                    && now.count() < prior.count();
            if (spent) {
                after.set(slot, prior);
                restored = true;
            }
        }
        if (restored) {
            services.playerInventory().write(actor, after);
        }
    }

    /**
     * Reflectively creates a new legacy player container from the actor's own inventory and
     * assigns it to both of the actor's container fields, so handlers see a container bound to
     * this actor.
     */
    private void prepareActorContainers(Object actor) throws Exception {
        ClassLoader loader = services.loader();
        Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Object inventory = playerType.getField("field_71071_by").get(actor);
        Object container = loader.loadClass("net.minecraft.inventory.ContainerPlayer").getConstructor(
                loader.loadClass("net.minecraft.entity.player.InventoryPlayer"),
                boolean.class, playerType).newInstance(inventory, false, actor);
        playerType.getField("field_71069_bz").set(actor, container);
        playerType.getField("field_71070_bA").set(actor, container);
    }

    public static ResourceLocation id(String key) {
        return LegacyRegistryIds.id(key);
    }

    private static void validateIds(List<String> keys) {
        LegacyRegistryIds.validate(keys);
    }

    /**
     * First pass: a missing item id whose path contains a slash is remapped to the registered item
     * whose path is everything before the last slash. For example, `mfcl:foo/bar` maps to
     * `mfcl:foo` when that is registered. Remapped mappings go into an identity set, and the
     * remaining `mfcl` item mappings, plus all `mfcl` block mappings, are passed on to
     * `LegacyRegistryIds.remap`.
     */
    private void missingMappings(MissingMappingsEvent event) {
        Map<ResourceLocation, Item> itemIds = new HashMap<>();
        items.forEach((key, item) -> itemIds.put(id(key), item));
        Set<MissingMappingsEvent.Mapping<Item>> remapped = Collections.newSetFromMap(new IdentityHashMap<>());
        for (MissingMappingsEvent.Mapping<Item> mapping : event.getAllMappings(Registries.f_256913_)) {
            String path = mapping.getKey().m_135815_();
            int slash = path.lastIndexOf('/');
            Item original = slash < 0 ? null : itemIds.get(ResourceLocation.fromNamespaceAndPath(
                    mapping.getKey().m_135827_(), path.substring(0, slash)));
            if (original != null) {
                mapping.remap(original);
                remapped.add(mapping);
            }
        }
        LegacyRegistryIds.remap(event.getMappings(Registries.f_256913_, "mfcl").stream()
                .filter(mapping -> !remapped.contains(mapping)).toList(), items);
        LegacyRegistryIds.remap(event.getMappings(Registries.f_256747_, "mfcl"), blocks);
    }

    /**
     * Each `event.register` consumer runs only when the event is for that registry. Delegated
     * registrations run first, followed by the biome source codec, blocks, items, creative tabs,
     * the menu, the entity types and the block entity type. The item consumer enforces that blocks
     * were registered first; the block entity consumer reads `blocks` without a check of its own.
     */
    private void register(RegisterEvent event) {
        fluidRegistry.register(event);
        LegacyChestLoot.register(event);
        attributes.register(event);
        statistics.register(event);
        villagers.register(event);
        enchantments.register(event);
        potions.register(event);
        event.register(Registries.f_256826_,
                registry -> registry.register(
                        ResourceLocation.parse("mfcl:thaumcraft_biomes"),
                        ThaumcraftBiomeSource.CODEC));
        event.register(Registries.f_256747_, registry -> {
            if (blocksRegistered) throw new IllegalStateException("Legacy block registration repeated");
            // Providers are keyed by class name. Explicitly registered providers go in first, and
            // `ServiceLoader` instances are added only for class names not yet present, so each
            // provider class is asked once.
            LinkedHashMap<String, LegacyBlockProvider> providerMap = new LinkedHashMap<>();
            for (LegacyBlockProvider provider : LegacyBlockProviders.providers()) {
                providerMap.put(provider.getClass().getName(), provider);
            }
            for (LegacyBlockProvider provider : ServiceLoader.load(
                    LegacyBlockProvider.class, MfclApi.class.getClassLoader())) {
                providerMap.putIfAbsent(provider.getClass().getName(), provider);
            }
            Collection<LegacyBlockProvider> providers = providerMap.values();
            for (LegacyContent.Block entry : declarations.blocks()) {
                // A declared key whose id the host registry already contains aborts registration
                // instead of overwriting it.
                if (BuiltInRegistries.f_256975_.m_7804_(id(entry.key()))) {
                    throw new IllegalStateException("Host already owns block ID " + entry.key());
                }
                Block block = null;
                // Every provider is asked; a second native implementation for one key is rejected.
                for (LegacyBlockProvider provider : providers) {
                    LegacyBlockProvider.NativeBlock nativeBlock = provider.create(
                            entry.key(), properties(entry),
                            (level, pos, seed) -> displayTick(entry, (Level) level, (BlockPos) pos, seed));
                    if (nativeBlock == null) {
                        continue;
                    }
                    // A native block is accepted only for entries whose declaration reports
                    // `simple()`, and only once per key; a second provider returning a block for
                    // the same key is rejected.
                    if (!entry.simple() || nativeBlocks.containsKey(entry.key())) {
                        throw new IllegalStateException("Unsupported or duplicate native block implementation: "
                                + entry.key());
                    }
                    Object blockValue = nativeBlock.block();
                    if (!(blockValue instanceof Block replacement)
                            || !replacement.m_49966_().m_61138_(METADATA)) {
                        throw new IllegalStateException("Native block must preserve the legacy_meta property: "
                                + entry.key());
                    }
                    // Round-trip check for all 16 metadata values. `state(meta)` must belong to
                    // the replacement block and have `METADATA` equal to `meta`, and
                    // `metadata(state)` must give `meta` back. One mismatch aborts registration.
                    for (int meta = 0; meta < 16; meta++) {
                        Object stateValue = nativeBlock.state(meta);
                        if (!(stateValue instanceof BlockState state)
                                || state.m_60734_() != replacement
                                || state.m_61143_(METADATA) != meta
                                || nativeBlock.metadata(state) != meta) {
                            throw new IllegalStateException(
                                    "Native block metadata round trip failed: " + entry.key() + "@" + meta);
                        }
                    }
                    nativeBlocks.put(entry.key(), nativeBlock);
                    block = replacement;
                }
                // Without a native block, declarations with a tile entity get `MirroredTileBlock`
                // and all others get `MirroredBlock`.
                if (block == null) {
                    block = entry.tileEntity() ? new MirroredTileBlock(entry) : new MirroredBlock(entry);
                }
                registry.register(id(entry.key()), block);
                blocks.put(entry.key(), block);
                reverseBlocks.put(block, entry);
            }
            blocksRegistered = true;
        });

        // Registers one mirrored item per declaration, then its split variants. All declared ids
        // are collected first, so a variant id cannot clash with a declared item that comes later
        // in the list. Each variant points to the same declaration and copies the main item's
        // model in the pack. Tags are written only after every item exists, because they need
        // split ids.
        event.register(Registries.f_256913_, registry -> {
            if (!blocksRegistered || itemsRegistered) {
                throw new IllegalStateException("Legacy registry window ordering violated");
            }
            HashSet<ResourceLocation> originalIds = new HashSet<>();
            for (LegacyContent.Item entry : declarations.items()) {
                originalIds.add(id(entry.key()));
            }
            int splitItems = 0;
            for (LegacyContent.Item entry : declarations.items()) {
                if (BuiltInRegistries.f_257033_.m_7804_(id(entry.key()))) {
                    throw new IllegalStateException("Host already owns item ID " + entry.key());
                }
                Item item = mirror(entry, false);
                registry.register(id(entry.key()), item);
                items.put(entry.key(), item);
                reverseItems.put(item, entry);

                LegacyItemProvider.ItemSplit split = itemSplits.plan(entry);
                if (split == null) {
                    continue;
                }
                // Keeps the variants in the order the split plan lists them when they are handed
                // to `itemSplits.register`.
                LinkedHashMap<String, Item> variants = new LinkedHashMap<>();
                for (String variant : split.variants()) {
                    ResourceLocation variantId = LegacyItemSplits.id(entry.key(), variant);
                    if (BuiltInRegistries.f_257033_.m_7804_(variantId)
                            || originalIds.contains(variantId)) {
                        throw new IllegalStateException("Host item split ID is taken: " + variantId);
                    }
                    Item variantItem = mirror(entry, true);
                    registry.register(variantId, variantItem);
                    reverseItems.put(variantItem, entry);
                    variants.put(variant, variantItem);
                    try {
                        pack.copyItemModel(id(entry.key()), variantId);
                    } catch (IOException failure) {
                        throw new IllegalStateException(
                                "Cannot write split item model " + variantId, failure);
                    }
                }
                itemSplits.register(entry.key(), split, variants);
                splitItems += variants.size();
            }
            writeItemTags();
            itemsRegistered = true;
            LogUtils.getLogger().info(
                    "MFCL_CONTENT_REGISTRATION_PASS: blocks={} items={} splitItems={}",
                    blocks.size(), items.size(), splitItems);
        });

        event.register(Registries.f_279569_, creative::register);
        event.register(Registries.f_256798_, registry -> {
            // The menu type is created with a network factory, so clients rebuild the menu from
            // the data the server sends when it opens.
            deviceMenuType = IForgeMenuType.create(LegacyDeviceMenu::fromNetwork);
            registry.register(ResourceLocation.fromNamespaceAndPath("mfcl", "legacy_device"), deviceMenuType);
        });
        // Builds the two entity types with identical settings that differ only in their id. Both
        // construct `LegacyHostedEntity`.
        event.register(Registries.f_256939_, registry -> {
            legacyEntityType = EntityType.Builder.<LegacyHostedEntity>m_20704_(
                            LegacyHostedEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(1)
                    .setShouldReceiveVelocityUpdates(true).m_20719_().m_20712_("mfcl:legacy_entity");
            registry.register(ResourceLocation.fromNamespaceAndPath("mfcl", "legacy_entity"),
                    legacyEntityType);
            oldBrainyZombieType = EntityType.Builder.<LegacyHostedEntity>m_20704_(
                            LegacyHostedEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(1)
                    .setShouldReceiveVelocityUpdates(true).m_20719_()
                    .m_20712_("mfcl:brainy_zombie");
            registry.register(ResourceLocation.fromNamespaceAndPath("mfcl", "brainy_zombie"),
                    oldBrainyZombieType);
        });
        event.register(Registries.f_256922_, registry -> {
            // Only blocks whose declaration has a tile entity are valid for the type. When there
            // are none, nothing is registered and `tileType` stays null, so `tileType()` throws.
            Block[] supported = declarations.blocks().stream().filter(LegacyContent.Block::tileEntity)
                    .map(entry -> blocks.get(entry.key())).toArray(Block[]::new);
            if (supported.length == 0) {
                return;
            }
            tileType = BlockEntityType.Builder.m_155273_(
                            (pos, state) -> new LegacyBlockEntity(this, pos, state), supported)
                    .m_58966_(null);
            registry.register(ResourceLocation.m_135820_("mfcl:legacy_tile_1_7_10"), tileType);
        });
    }

    /**
     * Damageable entries (`maxDamage` above 0) stack to 1 and get their durability; all others use
     * the declared stack limit. For example, `maxDamage` 250 with `stackLimit` 64 gives a stack
     * size of 1 and durability 250. The class is chosen in order: a block item when the block key
     * is registered, then a plain item when there is no armor, then dyeable or plain armor.
     */
    private Item mirror(LegacyContent.Item entry, boolean split) {
        Item.Properties properties = new Item.Properties()
                .m_41487_(entry.maxDamage() > 0 ? 1 : entry.stackLimit());
        if (entry.maxDamage() > 0) {
            properties.m_41503_(entry.maxDamage());
        }
        return entry.blockKey() != null && blocks.containsKey(entry.blockKey())
                ? new MirroredBlockItem(blocks.get(entry.blockKey()), properties, entry, split)
                : entry.armor() == null
                ? new MirroredItem(properties, entry)
                : entry.armor().dyeable()
                ? new MirroredDyeableArmorItem(properties, entry)
                : new MirroredArmorItem(properties, entry);
    }

    /**
     * Builds item tags from two sources and writes them to the pack. Host item tags list their
     * member keys; each registered key adds its main id plus all its split ids, and unknown keys
     * are skipped. Ore dictionary subtypes add a split item only when every variant metadata that
     * selects it is listed. Tags that end with no members are never written.
     */
    private void writeItemTags() {
        LinkedHashMap<String, LinkedHashSet<String>> tags = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> tag : services.hostItemTags().entrySet()) {
            for (String key : tag.getValue()) {
                if (!items.containsKey(key)) {
                    continue;
                }
                LinkedHashSet<String> values = tags.computeIfAbsent(tag.getKey(), ignored -> new LinkedHashSet<>());
                values.add(id(key).toString());
                for (Item split : itemSplits.items(key)) {
                    values.add(itemSplitId(key, split));
                }
            }
        }
        for (Map.Entry<String, List<LegacyClientData.Stack>> tag : oreDictionary.subtypes().entrySet()) {
            Map<String, Set<Integer>> listed = new HashMap<>();
            for (LegacyClientData.Stack stack : tag.getValue()) {
                // Only keys that have split items are considered here; plain items already share
                // one host id for all metadata.
                if (itemSplits.split(stack.key())) {
                    listed.computeIfAbsent(stack.key(), ignored -> new HashSet<>()).add(stack.metadata());
                }
            }
            for (Map.Entry<String, Set<Integer>> item : listed.entrySet()) {
                // A split key listed in the ore dictionary must have a declaration; otherwise
                // `orElseThrow` aborts tag writing.
                LegacyContent.Item entry = declarations.items().stream()
                        .filter(candidate -> candidate.key().equals(item.getKey()))
                        .findFirst().orElseThrow();
                LinkedHashMap<Item, Boolean> covered = new LinkedHashMap<>();
                for (LegacyContent.Variant variant : entry.variants()) {
                    Item split = itemSplits.select(entry.key(), variant.metadata(), "");
                    if (split != null) {
                        // Combined with logical AND across the variants that select the same split
                        // item. For example, if metadata 0 and 1 both select item A and the tag
                        // lists only 0, A ends up false and is left out. A listed 32767 marks
                        // every variant as covered.
                        covered.merge(split, item.getValue().contains(32767)
                                || item.getValue().contains(variant.metadata()), Boolean::logicalAnd);
                    }
                }
                covered.forEach((split, all) -> {
                    if (all) {
                        tags.computeIfAbsent(tag.getKey(), ignored -> new LinkedHashSet<>())
                                .add(itemSplitId(entry.key(), split));
                    }
                });
            }
        }
        try {
            for (Map.Entry<String, LinkedHashSet<String>> tag : tags.entrySet()) {
                pack.itemTag(tag.getKey(), List.copyOf(tag.getValue()));
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot write original item tags", failure);
        }
    }

    private String itemSplitId(String key,
                               Item split) {
        return LegacyItemSplits.id(key, itemSplits.variant(split)).toString();
    }

    /**
     * Returns the main item first, followed by all of its split variants; an unknown key gives an
     * empty list.
     */
    public List<Item> hostItems(String key) {
        Item item = items.get(key);
        if (item == null) {
            return List.of();
        }
        ArrayList<Item> result = new ArrayList<>();
        result.add(item);
        result.addAll(itemSplits.items(key));
        return result;
    }


    public boolean is(ItemStack stack, String key) {
        // Split variants resolve to the same declaration, so a variant stack matches its main key.
        LegacyContent.Item entry = stack.m_41619_() ? null : reverseItems.get(stack.m_41720_());
        return entry != null && entry.key().equals(key);
    }

    /**
     * True when the host considers the stacks the same item under `m_41656_`, or when both items
     * resolve to one declaration, for example two split variants of one key. When the first item
     * is not mirrored, only the host check applies.
     */
    public boolean sameOriginal(ItemStack first, ItemStack second) {
        if (ItemStack.m_41656_(first, second)) {
            return true;
        }
        LegacyContent.Item entry = reverseItems.get(first.m_41720_());
        return entry != null && entry == reverseItems.get(second.m_41720_());
    }

    /**
     * Returns the input stack itself unless its declaration has split items. For split keys, the
     * target item is chosen from the metadata and the stored legacy tag, falling back to the main
     * item when no variant matches. Callers compare the result by identity to detect a change.
     */
    public ItemStack migrate(ItemStack stack) {
        LegacyContent.Item entry = stack.m_41619_() ? null : reverseItems.get(stack.m_41720_());
        if (entry == null || !itemSplits.split(entry.key())) {
            return stack;
        }
        CompoundTag stored = stack.m_41737_(STACK_TAG);
        Item target = itemSplits.select(entry.key(), metadata(stack),
                stored == null ? "" : stored.m_128461_("snbt"));
        return itemSplits.migrate(stack, target == null ? items.get(entry.key()) : target);
    }

    /**
     * Rewrites split-item stacks in block entities when a chunk loads. The pass is skipped when
     * `m_5776_()` is true for the level, when no split items exist, or when the chunk is not a
     * `LevelChunk`. Legacy block entities and containers with a pending loot table are left
     * untouched. A failure on one block entity is logged and the next is still tried, and the
     * chunk is marked changed only if some slot was rewritten.
     */
    private void migrateChunk(ChunkEvent.Load event) {
        if (event.getLevel().m_5776_() || !itemSplits.any()
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        boolean changed = false;
        for (BlockEntity tile : chunk.m_62954_().values()) {
            // A container with a pending loot table has not generated its contents yet, so there
            // is nothing to migrate.
            if (tile instanceof LegacyBlockEntity || hasPendingLoot(tile)) {
                continue;
            }
            try {
                // Containers are migrated through their slots; otherwise a modifiable item handler
                // capability is used. Block entities that offer neither are skipped.
                if (tile instanceof Container container) {
                    changed |= migrate(container);
                } else if (tile.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null)
                        instanceof IItemHandlerModifiable handler) {
                    for (int slot = 0; slot < handler.getSlots(); slot++) {
                        ItemStack before = handler.getStackInSlot(slot);
                        ItemStack after = migrate(before);
                        if (after != before) {
                            handler.setStackInSlot(slot, after);
                            changed = true;
                        }
                    }
                }
            } catch (RuntimeException failure) {
                LogUtils.getLogger().warn("MFCL split item migration skipped {} at {}",
                        BlockEntityType.m_58954_(tile.m_58903_()), tile.m_58899_(), failure);
            }
        }
        if (changed) {
            chunk.m_8092_(true);
        }
    }

    /**
     * Migrates split-item stacks on entities as they join a level. This covers item entities, item
     * frames, the player's inventory and the second container from `m_36327_()`, container
     * entities without a pending loot table, and the equipment of living entities. Writes happen
     * only when the returned stack differs by identity.
     */
    private void migrateEntity(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !itemSplits.any()) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity instanceof ItemEntity item) {
            ItemStack after = migrate(item.m_32055_());
            if (after != item.m_32055_()) {
                item.m_32045_(after);
            }
        } else if (entity instanceof ItemFrame frame) {
            ItemStack after = migrate(frame.m_31822_());
            if (after != frame.m_31822_()) {
                frame.m_31789_(after, false);
            }
        } else if (entity instanceof Player player) {
            migrate(player.m_150109_());
            migrate(player.m_36327_());
        } else {
            if (entity instanceof Container container
                    && (!(entity instanceof ContainerEntity loot) || loot.m_214142_() == null)) {
                migrate(container);
            }
            if (entity instanceof LivingEntity living) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack before = living.m_6844_(slot);
                    ItemStack after = migrate(before);
                    if (after != before) {
                        living.m_8061_(slot, after);
                    }
                }
            }
        }
    }

    /**
     * Resolved once when the class loads; `hasPendingLoot` treats a non-null value in this field
     * as pending loot.
     */
    private static final Field LOOT_TABLE = ObfuscationReflectionHelper.findField(
            RandomizableContainerBlockEntity.class, "f_59605_");

    private static boolean hasPendingLoot(BlockEntity tile) {
        if (tile instanceof RandomizableContainerBlockEntity chest) {
            try {
                return LOOT_TABLE.get(chest) != null;
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
        return false;
    }

    /**
     * Writes back only slots whose migrated stack is a different instance, and reports whether any
     * slot changed.
     */
    private boolean migrate(Container container) {
        boolean changed = false;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack before = container.m_8020_(slot);
            ItemStack after = migrate(before);
            if (after != before) {
                container.m_6836_(slot, after);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The two special host keys go through `gameplayStack`, and then host representations are
     * tried. Declared keys are built with `stack()`, and anything else falls back to the
     * render-only mapping, which may be empty.
     */
    public ItemStack mapStack(LegacyClientData.Stack old) {
        if (old.key().equals("mfcl_host:tool/pickaxe")
                || old.key().equals("mfcl_host:inventory/stack")) {
            return gameplayStack(old);
        }
        ItemStack represented = hostRepresentations.stack(old);
        if (!represented.m_41619_()) return represented;
        return items.containsKey(old.key()) ? stack(old.key(), old.metadata(),
                old.count(), old.tag()) : HostStackMapping.renderStack(old);
    }

    /**
     * Converts a host stack to its legacy form, returning null for an empty stack. It tries, in
     * order: stack adapters; host tools for non-mirrored items; vanilla loot; host
     * representations; mirrored items through `snapshot`; the non-creative mapping; and the cached
     * vanilla catalog. When nothing matches, it throws `UnsupportedOperationException`.
     */
    public LegacyClientData.Stack gameplayStack(ItemStack stack) throws Exception {
        if (stack.m_41619_()) {
            return null;
        }
        LegacyStack adapted = LegacyStackAdapters.toLegacy(stack.m_41777_());
        if (adapted != null) {
            return new LegacyClientData.Stack(adapted.key(), adapted.metadata(),
                    adapted.count(), "", adapted.snbt());
        }
        if (!reverseItems.containsKey(stack.m_41720_())) {
            LegacyClientData.Stack tool = hostTools.toLegacy(stack);
            if (tool != null) {
                return tool;
            }
        }
        LegacyClientData.Stack vanillaLoot = LegacyVanillaStacks.toLegacy(services, stack);
        if (vanillaLoot != null) {
            return vanillaLoot;
        }
        LegacyClientData.Stack represented = hostRepresentations.stack(stack);
        if (represented != null) return represented;
        if (reverseItems.containsKey(stack.m_41720_())) {
            return snapshot(stack);
        }
        // Before the last two lookups, any tag key other than `Damage` aborts the conversion, so
        // data on an unmapped host stack is rejected rather than dropped.
        if (stack.m_41782_() && stack.m_41783_().m_128431_().stream()
                .anyMatch(key -> !key.equals("Damage"))) {
            throw new UnsupportedOperationException("Unmapped host inventory NBT: " + stack);
        }
        LegacyClientData.Stack nonCreative = HostStackMapping.nonCreativeStack(stack);
        if (nonCreative != null) {
            return nonCreative;
        }
        // Built once: each catalog stack in the `minecraft` namespace with an empty tag is
        // render-mapped to a host item. The first catalog stack per host item wins, through
        // `putIfAbsent`.
        if (vanillaStacks == null) {
            IdentityHashMap<Item, LegacyClientData.Stack> mapped = new IdentityHashMap<>();
            for (LegacyClientData.Stack original : services.items().catalog()) {
                if (original.key().startsWith("minecraft:") && original.tag().isEmpty()) {
                    ItemStack modern = HostStackMapping.renderStack(original);
                    if (!modern.m_41619_()) {
                        mapped.putIfAbsent(modern.m_41720_(), original);
                    }
                }
            }
            vanillaStacks = mapped;
        }
        LegacyClientData.Stack original = vanillaStacks.get(stack.m_41720_());
        if (original == null) {
            LegacyDiagnostics.missingMapping("item "
                    + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()),
                    "host item has no original representation");
            throw new UnsupportedOperationException(
                    "No original item representation: " + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
        }
        // Damageable host stacks carry their damage as legacy metadata, while other stacks take
        // the catalog metadata. The count is copied, and the catalog name is kept.
        return new LegacyClientData.Stack(original.key(),
                stack.m_41763_() ? stack.m_41773_() : original.metadata(),
                stack.m_41613_(), original.name(), "");
    }

    /**
     * Converts a legacy stack to a host stack. A null stack or a count of 0 or less gives an empty
     * stack. It tries, in order: adapters, which must return an `ItemStack`; the two special host
     * keys; vanilla loot; host representations; and `mapStack`. A tag on an undeclared key, or an
     * empty result from `mapStack`, throws `UnsupportedOperationException`.
     */
    public ItemStack gameplayStack(LegacyClientData.Stack stack) {
        if (stack == null || stack.count() <= 0) {
            return ItemStack.f_41583_;
        }
        Object adapted = LegacyStackAdapters.toHost(new LegacyStack(stack.key(),
                stack.metadata(), stack.count(), stack.tag()));
        if (adapted != null) {
            if (adapted instanceof ItemStack result) {
                return result;
            }
            throw new IllegalStateException("Stack adapter returned a non-ItemStack");
        }
        if (stack.key().equals("mfcl_host:inventory/stack")) {
            try {
                return hostInventoryStacks.toHost(stack);
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot restore native inventory stack", failure);
            }
        }
        if (stack.key().equals("mfcl_host:tool/pickaxe")) {
            try {
                return hostTools.toHost(stack);
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot restore native pickaxe", failure);
            }
        }
        ItemStack vanillaLoot = LegacyVanillaStacks.toHost(services, stack);
        if (!vanillaLoot.m_41619_()) {
            return vanillaLoot;
        }
        ItemStack represented = hostRepresentations.stack(stack);
        if (!represented.m_41619_()) {
            return represented;
        }
        if (!items.containsKey(stack.key()) && !stack.tag().isEmpty()) {
            throw new UnsupportedOperationException(
                    "Original inventory NBT needs a host mapping: " + stack.key());
        }
        ItemStack mapped = mapStack(stack);
        if (mapped.m_41619_()) {
            LegacyDiagnostics.missingMapping("legacy item " + stack.key(),
                    "original item has no host item");
            throw new UnsupportedOperationException(
                    "Original inventory item needs a host mapping: " + stack.key());
        }
        return mapped;
    }

    /**
     * Builds a host stack for a declared key, or returns an empty stack for an unknown key. A
     * split variant selected by metadata and tag replaces the main item. Damageable items keep
     * metadata as damage, while other items store non-zero metadata in `STACK_TAG`, and a
     * non-empty tag is stored as `snbt`. For example, metadata 3 with no tag gives `{metadata:3}`,
     * and metadata 0 with no tag adds no tag at all. Legacy enchantments are then imported.
     */
    public ItemStack stack(String key, int metadata, int count, String tag) {
        Item item = items.get(key);
        if (item == null) {
            return ItemStack.f_41583_;
        }
        Item split = itemSplits.select(key, metadata, tag);
        if (split != null) {
            item = split;
        }
        ItemStack stack = new ItemStack(item, count);
        if (item.m_41465_()) {
            stack.m_41721_(metadata);
        }
        if (!item.m_41465_() && metadata != 0 || tag != null && !tag.isEmpty()) {
            CompoundTag legacy = stack.m_41698_(STACK_TAG);
            if (!item.m_41465_()) {
                legacy.m_128405_("metadata", metadata);
            }
            if (tag != null && !tag.isEmpty()) {
                legacy.m_128359_("snbt", tag);
            }
        }
        try {
            enchantments.importOld(stack, new LegacyClientData.Stack(key, metadata,
                    count, "", tag == null ? "" : tag));
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot expose original enchantments for " + key, failure);
        }
        return stack;
    }

    /**
     * Damageable stacks report their damage. Other stacks read `metadata` from `STACK_TAG`, and 0
     * when the compound is absent.
     */
    public static int metadata(ItemStack stack) {
        if (stack.m_41763_()) {
            return stack.m_41773_();
        }
        CompoundTag tag = stack.m_41737_(STACK_TAG);
        return tag == null ? 0 : tag.m_128451_("metadata");
    }

    /**
     * Returns null for stacks that are not mirrored items. Top-level tag keys are allowed only if
     * they are `STACK_TAG`, `Damage`, a host-owned tag, or `BlockEntityTag` on mirrored block
     * items; anything else throws. The result uses an empty name and the stored `snbt`, and host
     * enchantments are then merged in by the enchantment bridge.
     */
    public LegacyClientData.Stack snapshot(ItemStack stack) {
        LegacyContent.Item item = reverseItems.get(stack.m_41720_());
        if (item == null) {
            return null;
        }
        if (stack.m_41782_()) {
            for (String key : stack.m_41783_().m_128431_()) {
                if (!key.equals(STACK_TAG) && !key.equals("Damage")
                        && !HOST_OWNED_TAGS.contains(key)
                        && !(key.equals("BlockEntityTag")
                        && stack.m_41720_() instanceof MirroredBlockItem)) {
                    throw new UnsupportedOperationException(
                            "Host item NBT needs an explicit legacy mapping: " + key);
                }
            }
        }
        CompoundTag tag = stack.m_41737_(STACK_TAG);
        LegacyClientData.Stack original = new LegacyClientData.Stack(item.key(), metadata(stack),
                stack.m_41613_(), "", tag == null ? "" : tag.m_128461_("snbt"));
        try {
            return enchantments.exportNative(stack, original);
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot map native enchantments", failure);
        }
    }

    /**
     * Like `snapshot`, but without tag validation or enchantment export, so it also accepts stacks
     * that carry extra host tags.
     */
    LegacyClientData.Stack storedSnapshot(ItemStack stack) {
        LegacyContent.Item item = reverseItems.get(stack.m_41720_());
        if (item == null) {
            return null;
        }
        CompoundTag stored = stack.m_41737_(STACK_TAG);
        return new LegacyClientData.Stack(item.key(), metadata(stack),
                stack.m_41613_(), "", stored == null ? "" : stored.m_128461_("snbt"));
    }

    /**
     * Used for display and attribute checks. It tries the stack adapters first, then mirrored
     * items with exported enchantments. Repair cost, dye color (both read only as int tags, NBT
     * type 3) and a custom name are added through `renderTags` only when at least one is present.
     * Non-mirrored stacks without an adapter give null.
     */
    public LegacyClientData.Stack renderSnapshot(ItemStack stack) throws Exception {
        LegacyStack adapted = LegacyStackAdapters.toLegacy(stack.m_41777_());
        if (adapted != null) {
            return new LegacyClientData.Stack(adapted.key(), adapted.metadata(),
                    adapted.count(), "", adapted.snbt());
        }
        LegacyContent.Item item = reverseItems.get(stack.m_41720_());
        if (item == null) {
            return null;
        }
        CompoundTag stored = stack.m_41737_(STACK_TAG);
        String snbt = stored == null ? "" : stored.m_128461_("snbt");
        LegacyClientData.Stack original = enchantments.exportNative(stack,
                new LegacyClientData.Stack(item.key(), metadata(stack),
                        stack.m_41613_(), "", snbt));
        CompoundTag host = stack.m_41783_();
        if (host == null) {
            return original;
        }
        CompoundTag display = host.m_128469_("display");
        Integer cost = host.m_128425_("RepairCost", 3) ? host.m_128451_("RepairCost") : null;
        Integer color = display.m_128425_("color", 3) ? display.m_128451_("color") : null;
        String name = stack.m_41788_()
                ? stack.m_41786_().getString() : null;
        return cost == null && color == null && name == null ? original
                : services.items().renderTags(original, cost, color, name);
    }

    public boolean isMirroredItem(ItemStack stack) {
        return reverseItems.containsKey(stack.m_41720_());
    }

    /**
     * Host representations come first. Mirrored blocks then read metadata through their native
     * provider, or through `METADATA` directly. Everything else goes to the host block mapping,
     * which may return null.
     */
    public HostWorldAccess.Block legacyBlock(BlockState state) {
        HostWorldAccess.Block represented = hostRepresentations.block(state);
        if (represented != null) return represented;
        LegacyContent.Block declaration = reverseBlocks.get(state.m_60734_());
        if (declaration != null) {
            LegacyBlockProvider.NativeBlock nativeBlock = nativeBlocks.get(declaration.key());
            return new HostWorldAccess.Block(declaration.key(), nativeBlock == null
                    ? state.m_61143_(METADATA) : nativeBlock.metadata(state));
        }
        return hostBlocks.read(state);
    }

    /**
     * Converts a legacy block to a host state. It tries representations, then the host block
     * mapping, then mirrored blocks; mirrored blocks require a placeable form and metadata within
     * 0..15. Finally it falls back to the host block with the same id, at metadata 0 only.
     * `minecraft:grass` is renamed to `minecraft:grass_block` for that lookup, and an unknown id
     * throws.
     */
    public BlockState modernBlock(HostWorldAccess.Block old) {
        BlockState represented = hostRepresentations.block(old);
        if (represented != null) return represented;
        BlockState vanilla = hostBlocks.write(old);
        if (vanilla != null) {
            return vanilla;
        }
        Block block = blocks.get(old.legacyKey());
        if (block != null) {
            if (!canPlace(reverseBlocks.get(block), old.metadata())) {
                throw new UnsupportedOperationException(
                        "Legacy special rendering/placement bridge is pending: "
                                + old.legacyKey() + "@" + old.metadata());
            }
            if (old.metadata() < 0 || old.metadata() > 15) {
                throw new IllegalArgumentException("Legacy block metadata outside 0..15");
            }
            LegacyBlockProvider.NativeBlock nativeBlock = nativeBlocks.get(old.legacyKey());
            return nativeBlock == null
                    ? block.m_49966_().m_61124_(METADATA, old.metadata())
                    : (BlockState) nativeBlock.state(old.metadata());
        }
        if (old.metadata() != 0) {
            throw new UnsupportedOperationException("No vanilla block metadata mapping for " + old);
        }
        String key = old.legacyKey().equals("minecraft:grass")
                ? "minecraft:grass_block" : old.legacyKey();
        ResourceLocation id = ResourceLocation.m_135820_(key);
        if (id == null || !BuiltInRegistries.f_256975_.m_7804_(id)) {
            throw new UnsupportedOperationException("No host block representation: " + old);
        }
        return BuiltInRegistries.f_256975_.m_7745_(id).m_49966_();
    }

    /**
     * In-place update variant. Native blocks derive the new state from `previous` through the
     * provider, and all other blocks go through `modernBlock`.
     */
    BlockState modernBlock(HostWorldAccess.Block old, BlockState previous) {
        LegacyBlockProvider.NativeBlock nativeBlock = nativeBlocks.get(old.legacyKey());
        if (nativeBlock == null) {
            BlockState state = modernBlock(old);
            // Leaves keep their decay distance and persistence when re-mapped in place.
            if (state.m_60734_() instanceof LeavesBlock
                    && state.m_60713_(previous.m_60734_())) {
                state = state.m_61124_(BlockStateProperties.f_61414_,
                        previous.m_61143_(BlockStateProperties.f_61414_))
                        .m_61124_(BlockStateProperties.f_61362_,
                                previous.m_61143_(BlockStateProperties.f_61362_));
            }
            return state;
        }
        if (old.metadata() < 0 || old.metadata() > 15) {
            throw new IllegalArgumentException("Legacy block metadata outside 0..15");
        }
        return (BlockState) nativeBlock.update(previous, old.metadata());
    }

    /**
     * Asks the legacy side for the display name. On failure it uses the translation key of the
     * variant whose metadata matches, or of the first variant.
     */
    private Component name(LegacyContent.Item entry, ItemStack stack) {
        try {
            CompoundTag stored = stack.m_41737_(STACK_TAG);
            return Component.m_237113_(services.items().displayName(new LegacyClientData.Stack(entry.key(),
                    metadata(stack), stack.m_41613_(), "", stored == null
                    ? "" : stored.m_128461_("snbt"))));
        } catch (Exception failure) {
            LogUtils.getLogger().debug("Cannot evaluate original item name for {}",
                    entry.key(), failure);
            int metadata = metadata(stack);
            LegacyContent.Variant variant = entry.variants().stream().filter(v -> v.metadata() == metadata)
                    .findFirst().orElse(entry.variants().get(0));
            return Component.m_237115_(variant.nameKey());
        }
    }

    /**
     * Damageable entries always stack to 1. Otherwise the legacy limit is clamped to 1..64; for
     * example 0 becomes 1 and 100 becomes 64. On failure the declared limit is used.
     */
    private int stackLimit(LegacyContent.Item entry, ItemStack stack) {
        if (entry.maxDamage() > 0) {
            return 1;
        }
        try {
            return Math.max(1, Math.min(64, services.items().stackLimit(renderSnapshot(stack))));
        } catch (Exception failure) {
            LogUtils.getLogger().debug("Cannot evaluate original stack limit for {}",
                    entry.key(), failure);
            return entry.stackLimit();
        }
    }

    /**
     * The first line always shows the legacy key and metadata. Block items of a `MirroredBlock`
     * add a yellow notice when that metadata cannot be placed, or, for tile blocks, when their
     * logic is paused.
     */
    private void tooltip(LegacyContent.Item entry, ItemStack stack, List<Component> lines) {
        lines.add(Component.m_237113_("1.7.10 · " + entry.key() + " @ " + metadata(stack))
                .m_130940_(ChatFormatting.DARK_GRAY));
        if (entry.blockKey() != null && blocks.get(entry.blockKey()) instanceof MirroredBlock block) {
            if (!canPlace(block.entry, metadata(stack))) {
                lines.add(Component.m_237115_("mfcl.content.special_block_pending")
                        .m_130940_(ChatFormatting.YELLOW));
            } else if (block.entry.tileEntity()
                    && LegacyBlockEntity.logicPaused(block.entry.key(), metadata(stack))) {
                lines.add(Component.m_237115_("mfcl.content.machine_logic_pending")
                        .m_130940_(ChatFormatting.YELLOW));
            }
        }
    }

    private static ArmorItem.Type armorType(LegacyContent.Item entry) {
        // Legacy armor slots 0, 1 and 2 map to helmet, chestplate and leggings; any other value,
        // including negative ones, becomes boots.
        return switch (entry.armor().slot()) {
            case 0 -> ArmorItem.Type.HELMET;
            case 1 -> ArmorItem.Type.CHESTPLATE;
            case 2 -> ArmorItem.Type.LEGGINGS;
            default -> ArmorItem.Type.BOOTS;
        };
    }

    /**
     * Every armor type gets the entry's `maxDamage` as durability and the entry's protection
     * value. The material has no repair ingredient, uses a fixed name, and both float properties
     * return 0. Repairs are decided by `legacyRepairable` instead.
     */
    private record LegacyArmorMaterial(LegacyContent.Item entry) implements ArmorMaterial {
        @Override public int m_266425_(ArmorItem.Type type) { return entry.maxDamage(); }
        @Override public int m_7366_(ArmorItem.Type type) { return entry.armor().protection(); }
        @Override public int m_6646_() { return entry.armor().enchantability(); }
        @Override public SoundEvent m_7344_() { return SoundEvents.f_11675_; }
        @Override public Ingredient m_6230_() { return Ingredient.f_43901_; }
        @Override public String m_6082_() { return "mfcl_legacy"; }
        @Override public float m_6651_() { return 0.0F; }
        @Override public float m_6649_() { return 0.0F; }
    }

    /**
     * Armor mirror whose use, repair, worn tick, name, tooltip, textures and renderer come from
     * the legacy declaration.
     */
    private class MirroredArmorItem extends ArmorItem {
        final LegacyContent.Item entry;
        MirroredArmorItem(Item.Properties properties, LegacyContent.Item entry) {
            super(new LegacyArmorMaterial(entry), armorType(entry), properties);
            this.entry = entry;
        }

        @Override
        public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) {
            // Fluid-container keys get the legacy fluid handler capability; all others keep the
            // host default.
            return entry != null && fluidRegistry.isContainerItem(entry.key())
                    ? new LegacyFluidItemHandler(ModernContentBridge.this, stack)
                    : super.initCapabilities(stack, nbt);
        }

        @Override
        public int getEntityLifespan(ItemStack stack, Level level) {
            return droppedItems.lifespan(stack, level);
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            try {
                // Legacy logic takes over the use only when `customArmorUse` says so; otherwise
                // the host armor behaviour applies. A failed inspection fails the use without
                // reaching the host behaviour.
                if (itemUse.customArmorUse(snapshot(player.m_21120_(hand)))) {
                    return useLegacyHeldItem(level, player, hand, entry.key());
                }
            } catch (Exception failure) {
                LogUtils.getLogger().error("Cannot inspect original armor use for {}",
                        entry.key(), failure);
                return InteractionResultHolder.m_19100_(player.m_21120_(hand));
            }
            return super.m_7203_(level, player, hand);
        }

        @Override
        public boolean m_6832_(ItemStack target, ItemStack repair) {
            return legacyRepairable(target, repair);
        }

        @Override
        public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
            // Ticks only when the declaration asks for it and this exact stack instance is the one
            // worn in the armor slot, so carried copies in the inventory do not tick.
            if (!entry.armor().ticks() || !(entity instanceof Player player)
                    || player.m_6844_(m_40402_()) != stack) {
                return;
            }
            // On a client-side level only the player for which `m_7578_()` is true ticks; on the
            // server only `ServerPlayer` instances do.
            if (level.f_46443_ ? player.m_7578_()
                    : player instanceof ServerPlayer) {
                armorTick(entry, stack, level, player);
            }
        }

        @Override
        public Component m_7626_(ItemStack stack) { return name(entry, stack); }
        @Override
        public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) { tooltip(entry, stack, lines); }
        @Override
        @SuppressWarnings("removal")
        public void initializeClient(Consumer<IClientItemExtensions> consumer) {
            consumer.accept(customRenderer(() -> entry == null ? null : entry.key()));
        }

        @Override
        public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
            // A null type asks for the base texture and `overlay` for the overlay layer. Any other
            // type gets no texture, and a missing overlay uses a transparent texture.
            if (type == null) {
                return pack.armorTexture(entry.armor().texture());
            }
            if (!type.equals("overlay")) {
                return null;
            }
            String overlay = pack.armorTexture(entry.armor().overlay());
            return overlay == null ? "mfcl:textures/models/armor/transparent.png" : overlay;
        }
    }

    private final class MirroredDyeableArmorItem extends MirroredArmorItem implements DyeableLeatherItem {
        MirroredDyeableArmorItem(Item.Properties properties, LegacyContent.Item entry) {
            super(properties, entry);
        }

        @Override
        public int m_41121_(ItemStack stack) {
            try {
                // The legacy colour is masked to its low 24 bits, so, for example, 0xFF336699
                // becomes 0x336699. A failure falls back to the default dyeable colour.
                return itemUse.armorColor(renderSnapshot(stack)) & 0xFFFFFF;
            } catch (Exception failure) {
                return DyeableLeatherItem.super.m_41121_(stack);
            }
        }
    }

    /**
     * Keys whose display tick has thrown once. Later ticks skip them, and the warning is logged
     * only for the first failure.
     */
    private final Set<String> displayFailures = ConcurrentHashMap.newKeySet();

    /**
     * Display-tick callback that native blocks receive from their provider. It mirrors
     * `MirroredBlock`'s random display tick and shares the same failure set.
     */
    private void displayTick(LegacyContent.Block entry, Level level, BlockPos pos, long seed) {
        if (!level.f_46443_ || displayFailures.contains(entry.key())) {
            return;
        }
        try {
            services.logic().displayTick(entry.key(), services.worlds().bound(level),
                    pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), seed);
        } catch (Exception | LinkageError failure) {
            if (displayFailures.add(entry.key())) {
                LogUtils.getLogger().warn("MFCL original randomDisplayTick disabled for {}",
                        entry.key(), failure);
            }
        }
    }

    private final Set<String> collisionFailures = ConcurrentHashMap.newKeySet();
    private final Set<String> armorTickFailures = ConcurrentHashMap.newKeySet();

    /**
     * Runs the legacy worn-armor tick with a snapshot of the player's motion, fall distance and
     * flags. A client-side level calls it directly and applies only the change in motion. The
     * server runs it in a transaction, then applies returned potion effects and metadata changes
     * to damageable stacks. Fall distance is copied on both sides, and the first failure disables
     * the tick for that key.
     */
    private void armorTick(LegacyContent.Item entry, ItemStack stack, Level level, Player player) {
        if (armorTickFailures.contains(entry.key())) {
            return;
        }
        try {
            LegacyClientData.Stack worn = renderSnapshot(stack);
            Vec3 motion = player.m_20184_();
            LegacyItemUse.Body body = new LegacyItemUse.Body(motion.f_82479_, motion.f_82480_, motion.f_82481_,
                    player.f_19789_, player.m_20096_(), player.m_20069_(), player.f_20902_,
                    player.f_20900_, player.f_19797_);
            Object world = services.worlds().bound(level);
            LegacyTiles.Placer source = placer(player);
            LegacyItemUse.ArmorTick result = level.f_46443_
                    ? itemUse.armorTick(world, source, worn, body)
                    : logicTransaction(level, player.m_20183_(), () -> itemUse.armorTick(
                            world, source, worn, body), false);
            LegacyItemUse.Body after = result.body();
            if (level.f_46443_) {
                // Only the delta is added, so motion changed by the host in between is kept. For
                // example, motion before of (0, -0.1, 0) and after of (0, 0.3, 0) adds (0, 0.4,
                // 0).
                Vec3 change = new Vec3(after.motionX() - body.motionX(),
                        after.motionY() - body.motionY(), after.motionZ() - body.motionZ());
                if (change.m_82556_() > 0) {
                    player.m_20256_(player.m_20184_().m_82549_(change));
                }
            } else {
                for (LegacyItemUse.Effect effect : result.effects()) {
                    MobEffect type = potions.effect(effect.id());
                    if (type != null) {
                        player.m_7292_(new MobEffectInstance(type, effect.duration(),
                                effect.amplifier(), effect.ambient(), true));
                    }
                }
                if (result.stack() != null && stack.m_41763_()
                        && result.stack().metadata() != stack.m_41773_()) {
                    stack.m_41721_(result.stack().metadata());
                }
            }
            if (after.fallDistance() != body.fallDistance()) {
                player.f_19789_ = after.fallDistance();
            }
        } catch (Exception | LinkageError failure) {
            if (armorTickFailures.add(entry.key())) {
                LogUtils.getLogger().error(
                        "MFCL original onArmorTick failed for {}; disabled for this item",
                        entry.key(), failure);
            }
        }
    }

    /**
     * The repair material may be any host item, so a failed render snapshot falls back to
     * `gameplayStack`. Any exception, including unmapped stacks, means not repairable.
     */
    private boolean legacyRepairable(ItemStack target, ItemStack repair) {
        if (target.m_41619_() || repair.m_41619_()) {
            return false;
        }
        try {
            LegacyClientData.Stack old = renderSnapshot(target);
            LegacyClientData.Stack material = renderSnapshot(repair);
            if (material == null) {
                material = gameplayStack(repair);
            }
            return old != null && material != null && itemUse.repairable(old, material);
        } catch (Exception unmapped) {
            return false;
        }
    }

    /**
     * Non-armor item mirror that routes use, mining, combat, attributes, enchanting and inventory
     * ticks to legacy logic.
     */
    private final class MirroredItem extends Item {
        private final LegacyContent.Item entry;
        MirroredItem(Item.Properties properties, LegacyContent.Item entry) {
            super(properties);
            this.entry = entry;
        }

        @Override
        public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) {
            return entry != null && fluidRegistry.isContainerItem(entry.key())
                    ? new LegacyFluidItemHandler(ModernContentBridge.this, stack)
                    : super.initCapabilities(stack, nbt);
        }

        @Override
        public int getEntityLifespan(ItemStack stack, Level level) {
            return droppedItems.lifespan(stack, level);
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return entry == null ? super.getMaxStackSize(stack) : stackLimit(entry, stack);
        }

        @Override
        public Component m_7626_(ItemStack stack) { return name(entry, stack); }

        @Override
        public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
            tooltip(entry, stack, lines);
        }

        @Override
        public boolean m_6832_(ItemStack target, ItemStack repair) {
            return legacyRepairable(target, repair);
        }

        /**
         * Only the main hand gets modifiers. Legacy attributes are mapped by name, and names the
         * host does not know are skipped. Swords and tools also get one attack-speed modifier with
         * the host's fixed modifier id. A failure while reading legacy attributes throws instead
         * of returning partial modifiers.
         */
        @Override
        public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
            HashMultimap<Attribute, AttributeModifier> result
                    = HashMultimap.create();
            if (slot != EquipmentSlot.MAINHAND) {
                return result;
            }
            try {
                for (LegacyItemUse.ItemAttribute value : itemUse.itemAttributes(snapshot(stack))) {
                    Attribute attribute = HostPlayerAttributes.type(value.name());
                    if (attribute == null) {
                        continue;
                    }
                    HostWorldAccess.Modifier m = value.modifier();
                    result.put(attribute, new AttributeModifier(m.id(), m.name(), m.amount(),
                            AttributeModifier.Operation.m_22236_(m.operation())));
                }
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot bridge original item attributes", failure);
            }
            LegacyItemUse.Equipment kind = equipment(stack);
            if (kind != null) {
                result.put(Attributes.f_22283_,
                        new AttributeModifier(f_41375_,
                                kind.sword() ? "Weapon modifier" : "Tool modifier",
                                attackSpeed(kind), AttributeModifier.Operation.ADDITION));
            }
            return result;
        }

        /**
         * Returns the equipment kind only for swords or tools; other kinds and failed lookups both
         * give null.
         */
        private LegacyItemUse.Equipment equipment(ItemStack stack) {
            try {
                LegacyItemUse.Equipment kind = itemUse.equipment(snapshot(stack));
                return kind.sword() || kind.tool() ? kind : null;
            } catch (Exception unmapped) {
                return null;
            }
        }

        /**
         * Swords get -2.4. Axes, and shovels that are not also pickaxes, get -3.0. Everything else
         * gets -2.8, for example a combined pickaxe and shovel tool.
         */
        private static double attackSpeed(LegacyItemUse.Equipment kind) {
            if (kind.sword()) {
                return -2.4D;
            }
            if (kind.toolClasses().contains("axe")
                    || kind.toolClasses().contains("shovel") && !kind.toolClasses().contains("pickaxe")) {
                return -3.0D;
            }
            return -2.8D;
        }

        /**
         * Non-equipment items perform no actions. Swords use the default sword actions, and tools
         * combine the default actions of each tool class they declare.
         */
        @Override
        public boolean canPerformAction(ItemStack stack, ToolAction action) {
            LegacyItemUse.Equipment kind = equipment(stack);
            if (kind == null) {
                return false;
            }
            if (kind.sword()) {
                return ToolActions.DEFAULT_SWORD_ACTIONS.contains(action);
            }
            return kind.toolClasses().contains("pickaxe") && ToolActions.DEFAULT_PICKAXE_ACTIONS.contains(action)
                    || kind.toolClasses().contains("axe") && ToolActions.DEFAULT_AXE_ACTIONS.contains(action)
                    || kind.toolClasses().contains("shovel") && ToolActions.DEFAULT_SHOVEL_ACTIONS.contains(action);
        }

        @Override
        public boolean canDisableShield(ItemStack stack, ItemStack shield, LivingEntity entity, LivingEntity attacker) {
            // Axes can always disable shields; other items defer to the host default.
            LegacyItemUse.Equipment kind = equipment(stack);
            return kind != null && kind.toolClasses().contains("axe")
                    || super.canDisableShield(stack, shield, entity, attacker);
        }

        @Override
        public boolean m_6777_(BlockState state, Level level, BlockPos pos, Player player) {
            LegacyItemUse.Equipment kind = equipment(player.m_21205_());
            return kind == null || !kind.sword() || !player.m_7500_();
        }

        @Override
        public int getEnchantmentValue(ItemStack stack) {
            // Only legacy swords and tools report an enchantability; other items report 0.
            LegacyItemUse.Equipment kind = equipment(stack);
            return kind == null ? 0 : kind.enchantability();
        }

        /**
         * The host default is asked first. Legacy swords accept weapon-category enchantments, and
         * tools accept digger-category ones, with axes also accepting damage enchantments.
         */
        @Override
        public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
            if (super.canApplyAtEnchantingTable(stack, enchantment)) {
                return true;
            }
            LegacyItemUse.Equipment kind = equipment(stack);
            if (kind == null) {
                return false;
            }
            EnchantmentCategory category = enchantment.f_44672_;
            if (kind.sword()) {
                return category == EnchantmentCategory.WEAPON;
            }
            return category == EnchantmentCategory.DIGGER || kind.toolClasses().contains("axe")
                    && enchantment instanceof DamageEnchantment;
        }

        @Override
        public float m_8102_(ItemStack stack, BlockState state) {
            // Falls back to 1.0 when the state has no legacy form or the legacy call fails.
            try {
                HostWorldAccess.Block block = legacyBlock(state);
                return block == null ? 1.0F
                        : itemUse.destroySpeed(snapshot(stack), block.legacyKey());
            } catch (Exception failure) {
                return 1.0F;
            }
        }

        @Override
        public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
            try {
                HostWorldAccess.Block block = legacyBlock(state);
                return block != null && itemUse.harvest(snapshot(stack), block.legacyKey());
            } catch (Exception failure) {
                return false;
            }
        }

        /**
         * Only the server runs the legacy mining callback; the client always returns false here.
         */
        @Override
        public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player player) {
            if (player.m_9236_().f_46443_) {
                return false;
            }
            return mineLegacyItem(stack, player, player.m_9236_().m_8055_(pos), pos, true);
        }

        @Override
        public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity actor) {
            return actor instanceof Player player
                    && !level.f_46443_
                    && mineLegacyItem(stack, player, state, pos, false);
        }

        @Override
        public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
            // Runs the legacy first-use hook, which `useLegacyItem` skips on client-side levels.
            return useLegacyItem(context, true);
        }

        @Override
        public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
            try {
                if (!itemUse.entityInteraction(snapshot(stack))) {
                    return InteractionResult.PASS;
                }
                if (player.m_9236_().f_46443_) {
                    return InteractionResult.SUCCESS;
                }
                return interactLegacyEntity(stack, player, target, hand, false)
                        ? InteractionResult.CONSUME : InteractionResult.PASS;
            } catch (Exception failure) {
                LogUtils.getLogger().error("MFCL original entity interaction failed for {}",
                        entry.key(), failure);
                return InteractionResult.FAIL;
            }
        }

        @Override
        public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            // Hits run the legacy callback only for players on the server, as action 1.
            if (!(attacker instanceof Player player) || player.m_9236_().f_46443_) {
                return false;
            }
            try {
                return interactLegacyEntity(stack, player, target, InteractionHand.MAIN_HAND, true);
            } catch (Exception failure) {
                LogUtils.getLogger().error("MFCL original weapon callback failed for {}",
                        entry.key(), failure);
                return false;
            }
        }

        @Override
        public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
            try {
                // A failed left-click callback returns true, so a broken legacy handler still
                // claims the click.
                return interactLegacyEntity(stack, player, target, InteractionHand.MAIN_HAND, 2);
            } catch (Exception failure) {
                LogUtils.getLogger().error("MFCL original left-click callback failed for {}",
                        entry.key(), failure);
                return true;
            }
        }

        @Override
        public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
            // Runs only on the server, for players, for slots 0..35, and only when this exact
            // instance sits in that inventory slot, so off-hand and armor stacks do not tick here.
            if (level.f_46443_ || !(entity instanceof Player player)
                    || slot < 0 || slot >= 36 || player.m_150109_().m_8020_(slot) != stack) {
                return;
            }
            try {
                if (!itemUse.inventoryUpdates(snapshot(stack))) {
                    return;
                }
                Object world = services.worlds().bound(level);
                LegacyTiles.Placer source = placer(player);
                List<LegacyClientData.Stack> before = hostInventory(player);
                Object actor = exposeLegacyInventory(player, world, before, null);
                // The tick runs inside a transaction with drop capture; inventory changes are then
                // collected and the returned packets are sent to server players.
                List<LegacyPackets.Message> outgoing = logicTransaction(level,
                        player.m_20183_(), () -> LegacyItemDrops.capture(
                                ModernContentBridge.this, player,
                                () -> itemUse.inventoryTick(world, source, slot,
                                        player.f_19797_, selected)), false);
                collectLegacyInventory(player, actor, before);
                if (player instanceof ServerPlayer server) {
                    outgoing.forEach(packet -> ScanSyncChannel.sendToPlayer(server, packet));
                }
            } catch (Exception failure) {
                // Only the first failure per key is logged; unlike display and armor ticks, later
                // ticks still run.
                if (itemTickFailures.add(entry.key())) {
                    LogUtils.getLogger().error("MFCL original inventory tick failed for {}",
                            entry.key(), failure);
                }
            }
        }

        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            // Items with a registered scanner skip use-on here.
            if (services.scanners().forItem(entry.key()).isPresent()) {
                return InteractionResult.PASS;
            }
            // If the legacy use passes, axes and shovels fall back to the use-on behaviour of the
            // two fixed vanilla items.
            InteractionResult result = useLegacyItem(context);
            if (result != InteractionResult.PASS) {
                return result;
            }
            LegacyItemUse.Equipment kind = equipment(context.m_43722_());
            if (kind != null && kind.toolClasses().contains("axe")) {
                return Items.f_42386_.m_6225_(context);
            }
            if (kind != null && kind.toolClasses().contains("shovel")) {
                return Items.f_42384_.m_6225_(context);
            }
            return result;
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            return useLegacyHeldItem(level, player, hand, entry.key());
        }

        @Override
        public int m_8105_(ItemStack stack) {
            try {
                // Any failure reports a duration of 0, so the item is not held in use.
                return itemUse.useDuration(snapshot(stack));
            } catch (Exception failure) {
                return 0;
            }
        }

        @Override
        public UseAnim m_6164_(ItemStack stack) {
            try {
                // Unknown action names, and any failure, map to no animation.
                return switch (itemUse.useAction(snapshot(stack))) {
                    case "bow" -> UseAnim.BOW;
                    case "eat" -> UseAnim.EAT;
                    case "drink" -> UseAnim.DRINK;
                    case "block" -> UseAnim.BLOCK;
                    default -> UseAnim.NONE;
                };
            } catch (Exception failure) {
                return UseAnim.NONE;
            }
        }

        @Override
        public void m_5929_(Level level, LivingEntity living, ItemStack stack, int remaining) {
            if (!(living instanceof Player player)) {
                return;
            }
            try {
                Object world = services.worlds().bound(level);
                LegacyTiles.Placer source = placer(player);
                LegacyClientData.Stack held = snapshot(stack);
                InteractionHand hand = player.m_7655_();
                List<LegacyClientData.Stack> before = hostInventory(player);
                // With the off hand in use, the held stack is substituted into the selected slot
                // of the legacy view, because legacy logic sees only one held slot.
                if (hand == InteractionHand.OFF_HAND) {
                    before.set(player.m_150109_().f_35977_, held);
                }
                Object actor = exposeLegacyInventory(player, world, before, held);
                LegacyItemUse.UseTick result = level.f_46443_
                        ? itemUse.usingTickResult(world, source, held, remaining)
                        : logicTransaction(level, player.m_20183_(), () -> LegacyItemDrops.capture(
                                ModernContentBridge.this, player,
                                () -> itemUse.usingTickResult(world, source, held, remaining)), true);
                LegacyPlayerBody.push(actor);
                if (!level.f_46443_) {
                    collectLegacyInventory(player, actor, before, hand);
                }
                if (result.scan() != null && level.f_46443_) {
                    ScanSyncChannel.sendToServer(result.scan(), "@");
                }
                if (player instanceof ServerPlayer server) {
                    result.messages().forEach(packet -> ScanSyncChannel.sendToPlayer(server, packet));
                    server.getPersistentData().m_128382_(
                            LEGACY_ENTITY_DATA, itemUse.savePersisted(world, source));
                }
                if (!result.using()) {
                    player.m_5810_();
                }
            } catch (Exception failure) {
                LogUtils.getLogger().debug("MFCL legacy using tick failed for {}", entry.key(), failure);
            }
        }

        @Override
        public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity living) {
            if (level.f_46443_ || !(living instanceof Player player)) {
                return stack;
            }
            try {
                Object world = services.worlds().bound(level);
                LegacyTiles.Placer source = placer(player);
                LegacyClientData.Stack held = snapshot(stack);
                itemUse.loadPersisted(world, source,
                        player.getPersistentData().m_128463_(LEGACY_ENTITY_DATA));
                InteractionHand hand = player.m_7655_();
                List<LegacyClientData.Stack> before = hostInventory(player);
                if (hand == InteractionHand.OFF_HAND) {
                    before.set(player.m_150109_().f_35977_, held);
                }
                Object actor = exposeLegacyInventory(player, world, before, held);
                LegacyItemUse.Finished result;
                try {
                    result = logicTransaction(level, player.m_20183_(), () -> LegacyItemDrops.capture(
                            ModernContentBridge.this, player,
                            () -> itemUse.finish(world, source, held)), true);
                } catch (Exception failure) {
                    services.playerInventory().write(actor, before);
                    throw failure;
                }
                collectLegacyInventory(player, actor, before, hand);
                if (player instanceof ServerPlayer serverPlayer) {
                    result.messages().forEach(packet -> ScanSyncChannel.sendToPlayer(serverPlayer, packet));
                    result.feedback().forEach(message ->
                            serverPlayer.m_5661_(Component.m_237113_(message), false));
                    serverPlayer.getPersistentData().m_128382_(
                            LEGACY_ENTITY_DATA, itemUse.savePersisted(world, source));
                }
                return player.m_21120_(hand);
            } catch (Exception failure) {
                LogUtils.getLogger().error("MFCL legacy item completion failed for {}", entry.key(), failure);
                return stack;
            }
        }

        @Override
        public void m_5551_(ItemStack stack, Level level, LivingEntity living, int timeLeft) {
            if (!(living instanceof Player player)) {
                return;
            }
            try {
                Object world = services.worlds().bound(level);
                LegacyTiles.Placer source = placer(player);
                LegacyClientData.Stack held = snapshot(stack);
                InteractionHand hand = player.m_7655_();
                List<LegacyClientData.Stack> before = hostInventory(player);
                if (hand == InteractionHand.OFF_HAND) {
                    before.set(player.m_150109_().f_35977_, held);
                }
                Object actor = exposeLegacyInventory(player, world, before, held);
                LegacyItemUse.Finished result = level.f_46443_
                        ? itemUse.release(world, source, held, timeLeft)
                        : logicTransaction(level, player.m_20183_(), () -> LegacyItemDrops.capture(
                                ModernContentBridge.this, player,
                                () -> itemUse.release(world, source, held, timeLeft)), true);
                if (!level.f_46443_) {
                    collectLegacyInventory(player, actor, before, hand);
                    if (player instanceof ServerPlayer server) {
                        result.messages().forEach(packet -> ScanSyncChannel.sendToPlayer(server, packet));
                        result.feedback().forEach(message ->
                                server.m_5661_(Component.m_237113_(message), false));
                        server.getPersistentData().m_128382_(
                                LEGACY_ENTITY_DATA, itemUse.savePersisted(world, source));
                    }
                }
            } catch (Exception failure) {
                LogUtils.getLogger().debug("MFCL legacy release failed for {}", entry.key(), failure);
            }
        }

        @Override
        @SuppressWarnings("removal")
        public void initializeClient(Consumer<IClientItemExtensions> consumer) {
            consumer.accept(customRenderer(() -> entry == null ? null : entry.key()));
        }
    }

    /**
     * Shared right-click path for mirrored items and custom armor. The server loads stored data
     * first, and the off-hand stack is substituted into the selected slot. Client-side levels run
     * through `ClientContainerBridge`, and the server runs in a transaction with drop capture. The
     * server then collects the inventory, sends messages and feedback, persists data and opens any
     * device menu. The result starts using the hand when the duration is positive, and failures
     * give a failed result.
     */
    private InteractionResultHolder<ItemStack> useLegacyHeldItem(Level level, Player player,
                                                                 InteractionHand hand, String key) {
        ItemStack stack = player.m_21120_(hand);
        try {
            Object world = services.worlds().bound(level);
            LegacyTiles.Placer source = placer(player);
            LegacyClientData.Stack held = snapshot(stack);
            if (!level.f_46443_) {
                itemUse.loadPersisted(world, source,
                        player.getPersistentData().m_128463_(LEGACY_ENTITY_DATA));
            }
            List<LegacyClientData.Stack> before = hostInventory(player);
            if (hand == InteractionHand.OFF_HAND) {
                before.set(player.m_150109_().f_35977_, held);
            }
            Object actor = exposeLegacyInventory(player, world, before, held);
            LegacyItemUse.Result result;
            try {
                result = level.f_46443_
                        ? ClientContainerBridge.useItem(
                                () -> itemUse.rightClick(world, source, held))
                        : logicTransaction(level, player.m_20183_(), () -> {
                    LegacyItemUse.Result outcome = LegacyItemDrops.capture(
                            ModernContentBridge.this, player,
                            () -> itemUse.rightClick(world, source, held));
                    // Inside the `logicTransaction` callback this is the open transaction, so
                    // block changes recorded during the right-click can be inspected before
                    // commit.
                    PlacementTransaction transaction = placement.get();
                    // A callback that changed blocks counts as a use even if it reported none.
                    return !outcome.used() && transaction != null
                            && transaction.hasBlockChanges()
                            ? new LegacyItemUse.Result(true, outcome.useDuration(),
                            outcome.prompt(), outcome.messages(), outcome.feedback(),
                            outcome.device()) : outcome;
                }, true);
            } catch (Exception failure) {
                services.playerInventory().write(actor, before);
                throw failure;
            }
            if (!level.f_46443_) {
                collectLegacyInventory(player, actor, before, hand);
            }
            if (player instanceof ServerPlayer serverPlayer) {
                result.messages().forEach(message -> ScanSyncChannel.sendToPlayer(serverPlayer, message));
                result.feedback().forEach(message ->
                        serverPlayer.m_5661_(Component.m_237113_(message), false));
                serverPlayer.getPersistentData().m_128382_(
                        LEGACY_ENTITY_DATA, itemUse.savePersisted(world, source));
                if (result.device() != null) {
                    LegacyDeviceMenu.open(serverPlayer, this, result.device());
                }
            }
            ItemStack updated = player.m_21120_(hand);
            if (!result.used()) {
                // When the legacy callback reports no use, the current hand stack is returned as
                // the not-handled result, so the host may continue its own handling.
                return InteractionResultHolder.m_19098_(updated);
            }
            if (result.useDuration() > 0) {
                player.m_6672_(hand);
            }
            if (result.prompt() != null && level.f_46443_) {
                player.m_5661_(Component.m_237113_(result.prompt()), true);
            }
            return InteractionResultHolder.m_19096_(updated);
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL legacy item use failed for {}", key, failure);
            return InteractionResultHolder.m_19100_(stack);
        }
    }

    /**
     * Keys whose inventory tick has failed, used only to log the first failure per key.
     */
    private final Set<String> itemTickFailures = ConcurrentHashMap.newKeySet();

    /**
     * Runs the legacy mining callback at `pos` inside a transaction with drop capture. It returns
     * false without calling legacy code when the state has no legacy form, and also on failure.
     * Changed inventory slots are collected, and messages and feedback are sent to server players.
     */
    private boolean mineLegacyItem(ItemStack stack, Player player, BlockState state,
                                   BlockPos pos, boolean start) {
        HostWorldAccess.Block block = legacyBlock(state);
        if (block == null) {
            return false;
        }
        try {
            Object world = services.worlds().bound(player.m_9236_());
            LegacyTiles.Placer source = placer(player);
            LegacyClientData.Stack held = snapshot(stack);
            List<LegacyClientData.Stack> before = hostInventory(player);
            Object actor = exposeLegacyInventory(player, world, before, held);
            LegacyItemUse.Result result = logicTransaction(player.m_9236_(), pos,
                    () -> LegacyItemDrops.capture(this, player, () -> itemUse.mine(world, source,
                            held, block.legacyKey(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), start)),
                    true);
            collectLegacyInventory(player, actor, before);
            if (player instanceof ServerPlayer server) {
                result.messages().forEach(message -> ScanSyncChannel.sendToPlayer(server, message));
                result.feedback().forEach(message ->
                        server.m_5661_(Component.m_237113_(message), false));
            }
            return result.used();
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL original mining callback failed at {}", pos, failure);
            return false;
        }
    }

    private boolean interactLegacyEntity(ItemStack stack, Player player, LivingEntity target,
                                         InteractionHand hand, boolean hit) throws Exception {
        // Maps the boolean onto action codes 1 (hit) or 0 (interact).
        return interactLegacyEntity(stack, player, target, hand, hit ? 1 : 0);
    }

    boolean interactHostedEntity(Player player, LegacyHostedEntity target,
                                 InteractionHand hand) throws Exception {
        return interactLegacyEntity(player.m_21120_(hand), player, target, hand, 3);
    }

    // action: 0 interact, 1 hit, 2 left click, 3 hosted-entity interaction
    private boolean interactLegacyEntity(ItemStack stack, Player player, Entity target,
                                         InteractionHand hand, int action) throws Exception {
        Object world = services.worlds().bound(player.m_9236_());
        LegacyTiles.Placer source = placer(player);
        // Action 3 uses `toLegacy`, which falls back to native inventory stacks, because
        // `snapshot` returns null for items that are not mirrored.
        LegacyClientData.Stack held = action == 3 ? toLegacy(stack) : snapshot(stack);
        List<LegacyClientData.Stack> before = hostInventory(player);
        if (hand == InteractionHand.OFF_HAND) {
            before.set(player.m_150109_().f_35977_, held);
        }
        itemUse.loadPersisted(world, source,
                player.getPersistentData().m_128463_(LEGACY_ENTITY_DATA));
        Object actor = exposeLegacyInventory(player, world, before, held);
        LegacyItemUse.Result result;
        try {
            // The target is chosen by action code and identified by UUID. The transaction is
            // anchored at the target's block position, and the actor inventory is reset to the
            // pre-call view if the callback throws.
            result = logicTransaction(player.m_9236_(), target.m_20183_(), () -> LegacyItemDrops.capture(
                    ModernContentBridge.this, player, () -> action == 3
                            ? itemUse.interactHosted(world, source, held, target.m_20148_())
                            : action == 2 ? itemUse.leftClick(world, source, held, target.m_20148_())
                            : itemUse.interact(world, source, held, target.m_20148_(), action == 1)), true);
        } catch (Exception failure) {
            services.playerInventory().write(actor, before);
            throw failure;
        }
        if (!player.m_9236_().f_46443_) {
            collectLegacyInventory(player, actor, before, hand);
        }
        if (player instanceof ServerPlayer server) {
            result.messages().forEach(packet -> ScanSyncChannel.sendToPlayer(server, packet));
            result.feedback().forEach(message ->
                    server.m_5661_(Component.m_237113_(message), false));
            server.getPersistentData().m_128382_(
                    LEGACY_ENTITY_DATA, itemUse.savePersisted(world, source));
            if (result.device() != null) {
                LegacyDeviceMenu.open(server, this, result.device());
            }
        }
        return result.used();
    }

    /**
     * Captures the identity, name, position, rotation, the `f_35937_` ability flag and `m_6144_()`
     * in the form legacy callbacks expect.
     */
    static LegacyTiles.Placer placer(Player player) {
        return new LegacyTiles.Placer(player.m_20148_(), player.m_7755_().getString(), player.m_20185_(),
                player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_(),
                player.m_150110_().f_35937_, player.m_6144_());
    }

    /**
     * Always returns 36 entries, with null for empty slots. A stack that cannot be converted
     * throws `IllegalStateException` through `toLegacy`.
     */
    List<LegacyClientData.Stack> hostInventory(Player player) {
        Inventory inventory = player.m_150109_();
        ArrayList<LegacyClientData.Stack> result = new ArrayList<>(36);
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            result.add(stack.m_41619_() ? null : toLegacy(stack));
        }
        return result;
    }

    LegacyClientData.Stack toLegacy(ItemStack stack) {
        try {
            return containerStack(stack);
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot expose native inventory stack", failure);
        }
    }

    /**
     * Tries the full gameplay mapping first. Any exception falls back to the native inventory
     * stack form, so most host stacks still get some legacy representation.
     */
    public LegacyClientData.Stack containerStack(ItemStack stack) throws Exception {
        if (stack.m_41619_()) {
            return null;
        }
        try {
            return gameplayStack(stack);
        } catch (Exception unmapped) {
            return hostInventoryStacks.toLegacy(stack);
        }
    }

    /**
     * Creates a fresh actor holding `held`, writes `contents` as its inventory and selects the
     * host's hotbar slot. Callers keep `contents` as the "before" view for the later diff.
     */
    private Object exposeLegacyInventory(
            Player player, Object world, List<LegacyClientData.Stack> contents,
            LegacyClientData.Stack held) throws Exception {
        Object actor = itemUse.clientActor(world, placer(player), held);
        services.playerInventory().write(actor, contents);
        services.playerInventory().select(actor, player.m_150109_().f_35977_);
        return actor;
    }

    private void collectLegacyInventory(Player player, Object actor,
                                        List<LegacyClientData.Stack> before) throws Exception {
        collectLegacyInventory(player, actor, before, InteractionHand.MAIN_HAND);
    }

    /**
     * Diffs the actor's inventory against `before` slot by slot, up to 36 slots, and writes back
     * only changed slots. Unchanged host stacks, with their tags and identity, are left untouched.
     */
    private void collectLegacyInventory(Player player, Object actor,
                                        List<LegacyClientData.Stack> before,
                                        InteractionHand hand) throws Exception {
        List<LegacyClientData.Stack> after = services.playerInventory().read(actor);
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < after.size() && slot < 36; slot++) {
            if (!sameLegacy(before.get(slot), after.get(slot))) {
                writeBackSlot(player, slot, after.get(slot), hand);
            }
        }
        inventory.m_6596_();
    }

    /**
     * Every failure in this method is logged and swallowed, so a stack that cannot be mapped
     * leaves the slot as it was.
     */
    private void writeBackSlot(Player player, int slot,
                               LegacyClientData.Stack after, InteractionHand hand) {
        Inventory inventory = player.m_150109_();
        try {
            ItemStack updated = after == null ? ItemStack.f_41583_ : gameplayStack(after);
            // When the off hand was substituted into the selected slot, that slot's write goes to
            // the off-hand stack instead.
            ItemStack current = hand == InteractionHand.OFF_HAND
                    && slot == inventory.f_35977_ ? player.m_21206_()
                    : inventory.m_8020_(slot);
            // For the same item, the current stack is mutated in place, so references to it stay
            // valid. Worked case with unbreaking: current damage 10 and updated damage 13 gives a
            // wear of 3. `updated` is reset to 10, then `m_220157_(3, …)` applies the 3 points
            // through the host damage path.
            if (!current.m_41619_() && !updated.m_41619_()
                    && current.m_41720_() == updated.m_41720_()) {
                keepHostTags(current, updated);
                // Wear on unbreaking items is re-applied through the host damage path.
                int wear = current.m_41763_()
                        && current.getEnchantmentLevel(Enchantments.f_44986_) > 0
                        ? updated.m_41773_() - current.m_41773_() : 0;
                if (wear > 0) {
                    updated.m_41721_(current.m_41773_());
                }
                current.m_41764_(updated.m_41613_());
                current.m_41751_(updated.m_41783_() == null ? null : updated.m_41783_().m_6426_());
                if (wear > 0) {
                    current.m_220157_(wear, player.m_217043_(),
                            player instanceof ServerPlayer server ? server : null);
                }
            } else {
                // For a different item that is still the same declaration (a split variant
                // change), host tags from the migrated current stack are copied onto `updated`
                // before it replaces the slot.
                if (!current.m_41619_() && !updated.m_41619_() && sameOriginal(current, updated)) {
                    keepHostTags(itemSplits.migrate(current, updated.m_41720_()), updated);
                }
                if (hand == InteractionHand.OFF_HAND && slot == inventory.f_35977_) {
                    player.m_21008_(hand, updated);
                } else {
                    inventory.m_6836_(slot, updated);
                }
            }
        } catch (Exception e) {
            LogUtils.getLogger().error("MFCL cannot write back original inventory slot {} for {}: {}",
                    slot, player.m_7755_().getString(), after, e);
        }
    }

    /**
     * Copies host-owned data from `current` onto `updated` and returns `updated`, which is mutated
     * in place. It does nothing when `current` has no tag, `updated` is empty, or the two items
     * differ. `RepairCost` and `display` are copied, plus `BlockEntityTag` for mirrored block
     * items, and native enchantments are kept through the active bridge when there is one.
     */
    public static ItemStack keepHostTags(ItemStack current,
                                         ItemStack updated) {
        CompoundTag kept = current.m_41783_();
        if (kept == null || updated.m_41619_()
                || current.m_41720_() != updated.m_41720_()) {
            return updated;
        }
        for (String key : HOST_OWNED_TAGS) {
            if (!key.equals("Enchantments") && kept.m_128441_(key)) {
                updated.m_41784_().m_128365_(key, kept.m_128423_(key).m_6426_());
            }
        }
        if (current.m_41720_() instanceof MirroredBlockItem
                && kept.m_128441_("BlockEntityTag")) {
            updated.m_41784_().m_128365_("BlockEntityTag",
                    kept.m_128423_("BlockEntityTag").m_6426_());
        }
        if (active != null) {
            active.enchantments.keepNative(current, updated);
        }
        return updated;
    }

    /**
     * Two nulls are equal, and null never equals a stack. Key, metadata, count and tag are
     * compared, but the display name is ignored.
     */
    static boolean sameLegacy(LegacyClientData.Stack left, LegacyClientData.Stack right) {
        if (left == null || right == null) {
            return left == right;
        }
        return left.key().equals(right.key()) && left.metadata() == right.metadata()
                && left.count() == right.count() && left.tag().equals(right.tag());
    }

    /**
     * Each extension instance creates its renderer lazily, once, and only for keys the
     * declarations list as custom-rendered. The key is read through a supplier at render time.
     */
    @SuppressWarnings("removal")
    private IClientItemExtensions customRenderer(Supplier<String> key) {
        return new IClientItemExtensions() {
            private LegacyItemRenderer renderer;

            @Override
            public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player,
                                                   HumanoidArm arm, ItemStack stack, float partialTick,
                                                   float equipProgress, float swingProgress) {
                // Only the arm holding the stack currently in use, whose use animation is NONE,
                // gets the fixed offset. The offset's sign flips between right and left arm.
                InteractionHand hand = arm == player.m_5737_()
                        ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
                if (player.m_6117_() && player.m_7655_() == hand
                        && ItemStack.m_150942_(stack, player.m_21211_())
                        && stack.m_41780_() == UseAnim.NONE) {
                    // Items in use without a use animation keep the plain held pose.
                    pose.m_252880_(arm == HumanoidArm.RIGHT ? 0.56F : -0.56F, -0.52F, -0.72F);
                    return true;
                }
                return false;
            }

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                String value = key.get();
                if (value == null || !declarations.customItems().contains(value)) {
                    return null;
                }
                if (renderer == null) {
                    renderer = new LegacyItemRenderer(ModernContentBridge.this, value);
                }
                return renderer;
            }
        };
    }

    /**
     * Block item mirror whose placement metadata comes from the legacy callback and whose split
     * variants stay out of the block-to-item map.
     */
    private final class MirroredBlockItem extends BlockItem {
        private final LegacyContent.Item entry;
        private final boolean split;
        MirroredBlockItem(Block block, Item.Properties properties,
                          LegacyContent.Item entry, boolean split) {
            super(block, properties);
            this.entry = entry;
            this.split = split;
        }

        @Override
        public void m_6192_(Map<Block, Item> blockToItem, Item item) {
            if (!split) {
                super.m_6192_(blockToItem, item);
            }
        }

        @Override
        public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) {
            return entry != null && fluidRegistry.isContainerItem(entry.key())
                    ? new LegacyFluidItemHandler(ModernContentBridge.this, stack)
                    : super.initCapabilities(stack, nbt);
        }

        @Override
        public int getEntityLifespan(ItemStack stack, Level level) {
            return droppedItems.lifespan(stack, level);
        }

        @Override
        public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
            return useLegacyItem(context, true);
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return entry == null ? super.getMaxStackSize(stack) : stackLimit(entry, stack);
        }

        @Override
        public Component m_7626_(ItemStack stack) { return name(entry, stack); }

        @Override
        public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
            tooltip(entry, stack, lines);
        }

        @Override
        @SuppressWarnings("removal")
        public void initializeClient(Consumer<IClientItemExtensions> consumer) {
            consumer.accept(customRenderer(() -> entry == null ? null : entry.key()));
        }

        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            if (!ModernContentBridge.canPlaceSomeForm(reverseBlocks.get(m_40614_()))) {
                if (context.m_43723_() != null && context.m_43725_().f_46443_) {
                    context.m_43723_().m_5661_(Component.m_237115_(
                            "mfcl.content.special_block_pending"), true);
                }
                return InteractionResult.FAIL;
            }
            if (!context.m_43722_().m_41763_()
                    && (metadata(context.m_43722_()) < 0
                    || metadata(context.m_43722_()) > 15)) {
                return InteractionResult.FAIL;
            }
            if (context.m_43725_().f_46443_) {
                return InteractionResult.SUCCESS;
            }
            return useLegacyItem(context);
        }

        @Override
        public InteractionResult m_40576_(BlockPlaceContext context) {
            if (!canPlaceSomeForm(reverseBlocks.get(m_40614_()))) {
                return InteractionResult.FAIL;
            }
            BlockPos position = context.m_8083_();
            BlockState before = context.m_43725_().m_8055_(position);
            try {
                return super.m_40576_(context);
            } catch (Exception failure) {
                context.m_43725_().m_7731_(position, before, 3);
                LogUtils.getLogger().error("MFCL legacy block placement failed for {} at {}",
                        entry.key(), position, failure);
                if (context.m_43723_() != null) {
                    context.m_43723_().m_5661_(Component.m_237115_(
                            "mfcl.content.placement_failed"), true);
                }
                return InteractionResult.FAIL;
            }
        }

        @Override
        protected BlockState m_5965_(BlockPlaceContext context) {
            BlockState state = super.m_5965_(context);
            if (state == null) return null;
            int meta = ModernContentBridge.metadata(context.m_43722_()) & 15;
            if (!context.m_43725_().f_46443_) {
                try {
                    BlockPos position = context.m_8083_();
                    Vec3 hit = context.m_43720_().m_82492_(
                            position.m_123341_(), position.m_123342_(), position.m_123343_());
                    meta = blockShapes.placement(entry.blockKey(), services.worlds().bound(
                            context.m_43725_()), position.m_123341_(), position.m_123342_(), position.m_123343_(),
                            context.m_43719_().m_122411_(), (float) hit.f_82479_, (float) hit.f_82480_,
                            (float) hit.f_82481_, meta);
                } catch (Exception error) {
                    throw new IllegalStateException(
                            "Cannot evaluate original placement metadata for " + entry.key(), error);
                }
            }
            if (!context.m_43725_().f_46443_
                    && !ModernContentBridge.canPlace(reverseBlocks.get(m_40614_()), meta & 15)) {
                return null;
            }
            LegacyBlockProvider.NativeBlock nativeBlock = nativeBlocks.get(entry.blockKey());
            if (nativeBlock != null) {
                return (BlockState) nativeBlock.placement(state, meta & 15);
            }
            return state.m_61124_(ModernContentBridge.METADATA, meta & 15);
        }
    }

    /**
     * Block mirror whose redstone, fluid, activation, collision, shapes, drops and ticks are
     * answered by legacy block logic.
     */
    private class MirroredBlock extends Block {
        protected final LegacyContent.Block entry;
        private final boolean powerSource;
        private final boolean comparatorSource;
        private final boolean activation;
        private final boolean forgeFluid;

        /**
         * The four logic flags are read once here. A failure aborts block registration.
         */
        MirroredBlock(LegacyContent.Block entry) {
            super(properties(entry));
            this.entry = entry;
            // The default state starts at metadata 0.
            m_49959_(f_49792_.m_61090_().m_61124_(METADATA, 0));
            try {
                powerSource = services.logic().providesPower(entry.key());
                comparatorSource = services.logic().hasComparator(entry.key());
                activation = services.logic().hasActivation(entry.key());
                forgeFluid = services.logic().isForgeFluid(entry.key());
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot read original block interaction declarations", failure);
            }
        }

        @Override
        public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
            super.m_6807_(state, level, pos, oldState, moving);
            if (forgeFluid && !level.f_46443_ && state.m_60734_() != oldState.m_60734_()) {
                try {
                    logicTransaction(level, pos, () -> {
                        services.logic().fluidAdded(entry.key(), services.worlds().bound(level),
                                pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                        return null;
                    }, true);
                } catch (Exception failure) {
                    throw new IllegalStateException("Cannot schedule original fluid on placement: "
                            + entry.key(), failure);
                }
            }
        }

        @Override
        public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighbour,
                                    BlockPos from, boolean moving) {
            super.m_6861_(state, level, pos, neighbour, from, moving);
            if (forgeFluid && !level.f_46443_) {
                try {
                    logicTransaction(level, pos, () -> {
                        services.logic().fluidNeighbourChanged(entry.key(), services.worlds().bound(level),
                                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                                from.m_123341_(), from.m_123342_(), from.m_123343_());
                        return null;
                    }, true);
                } catch (Exception failure) {
                    throw new IllegalStateException("Cannot schedule original fluid after neighbour change: "
                            + entry.key(), failure);
                }
            }
        }

        @Override
        public FluidState m_5888_(BlockState state) {
            // Fluid blocks take their fluid state from the legacy fluid registry at the current
            // metadata.
            return forgeFluid ? fluidRegistry.state(entry.key(), state.m_61143_(METADATA))
                    : super.m_5888_(state);
        }

        @Override
        public boolean m_7899_(BlockState state) {
            return powerSource;
        }

        @Override
        public boolean m_7278_(BlockState state) {
            return comparatorSource;
        }

        @Override
        public int m_6782_(BlockState state, Level level, BlockPos pos) {
            try {
                return services.logic().comparator(entry.key(), services.worlds().bound(level),
                        pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            } catch (Exception failure) {
                LegacyDiagnostics.legacyFailure("comparator " + entry.key(), failure);
                LogUtils.getLogger().error("MFCL original comparator query failed at {}", pos, failure);
                return 0;
            }
        }

        @Override
        public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
            return power(state, level, pos, side, false);
        }

        @Override
        public int m_6376_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
            return power(state, level, pos, side, true);
        }

        /**
         * Non-power blocks return 0 without a legacy call. The `direct` flag is what separates the
         * two power overrides, and a failure gives 0.
         */
        private int power(BlockState state, BlockGetter level, BlockPos pos, Direction side, boolean direct) {
            if (!powerSource) {
                return 0;
            }
            try {
                return services.logic().signal(entry.key(), renderView(level, pos, state),
                        side.m_122411_(), direct);
            } catch (Exception failure) {
                LegacyDiagnostics.legacyFailure("redstone power " + entry.key(), failure);
                LogUtils.getLogger().error("MFCL original power query failed at {}", pos, failure);
                return 0;
            }
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(METADATA);
        }

        @Override
        public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
            if (!level.f_46443_ && player instanceof ServerPlayer server
                    && ModernContentBridge.canPlace(entry, state.m_61143_(METADATA))) {
                try {
                    if (services.logic().hasHarvestCallback(entry.key())) {
                        Object world = services.worlds().bound(level);
                        logicTransaction(level, pos, () -> LegacyItemDrops.captureHarvest(
                                ModernContentBridge.this, level, () -> withServerActor(server,
                                        actor -> services.logic().harvested(entry.key(), world,
                                                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                                                state.m_61143_(METADATA), actor))), true);
                    }
                } catch (Exception | LinkageError failure) {
                    LegacyDiagnostics.legacyFailure("block harvest " + entry.key(), failure);
                    LogUtils.getLogger().error(
                            "MFCL original onBlockHarvested failed for {} at {}",
                            entry.key(), pos, failure);
                }
            }
            super.m_5707_(level, pos, state, player);
        }

        @Override
        public void m_6810_(BlockState state, Level level, BlockPos pos,
                             BlockState next, boolean moving) {
            if (!level.f_46443_ && state.m_60734_() != next.m_60734_()) {
                try {
                    logicTransaction(level, pos, () -> {
                        services.logic().leavesRemoved(entry.key(), services.worlds()
                                .bound(level), pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                        return null;
                    }, true);
                } catch (Exception failure) {
                    throw new IllegalStateException("Cannot notify original leaves after removal of "
                            + entry.key(), failure);
                }
            }
            super.m_6810_(state, level, pos, next, moving);
        }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
            if (level.f_46443_) {
                return activation ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }
            if (useFluidContainer(level, pos, player, hand, hit.m_82434_())) {
                return InteractionResult.CONSUME;
            }
            try {
                ArrayList<ItemStack> pendingInventory = new ArrayList<>();
                ArrayList<String> pendingMessages = new ArrayList<>();
                ArrayList<LegacyDeviceContainers.Open> pendingMenus = new ArrayList<>();
                int selected = player.m_150109_().f_35977_;
                InteractionResult outcome = logicTransaction(level, pos, () -> {
                    ArrayList<LegacyClientData.Stack> before = new ArrayList<>();
                    for (int slot = 0; slot < 40; slot++) {
                        before.add(toLegacy(player.m_150109_().m_8020_(slot)));
                    }
                    if (hand == InteractionHand.OFF_HAND) {
                        before.set(selected, toLegacy(player.m_21206_()));
                    }
                    Vec3 point = hit.m_82450_().m_82492_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                    LegacyTiles.Placer actor = new LegacyTiles.Placer(player.m_20148_(),
                            player.m_7755_().getString(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            player.m_146908_(), player.m_146909_(), player.m_150110_().f_35937_,
                            player.m_6144_());
                    LegacyBlockLogic.Activation result = services.logic().activate(entry.key(),
                            services.worlds().bound(level), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), actor,
                            new ArrayList<>(before), selected, hit.m_82434_().m_122411_(),
                            (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_);
                    for (int slot = 0; slot < result.inventory().size(); slot++) {
                        LegacyClientData.Stack after = result.inventory().get(slot);
                        // Each returned slot becomes null when unchanged, or a converted host
                        // stack when changed, so the later loop can skip untouched slots.
                        pendingInventory.add(slot < before.size()
                                && sameLegacy(before.get(slot), after)
                                ? null : gameplayStack(after));
                    }
                    pendingMessages.addAll(result.messages());
                    if (result.device() != null) {
                        pendingMenus.add(result.device());
                    }
                    return result.handled() ? InteractionResult.CONSUME : InteractionResult.PASS;
                }, true);
                if (!pendingInventory.isEmpty()) {
                    for (int slot = 0; slot < 40 && slot < pendingInventory.size(); slot++) {
                        ItemStack replacement = pendingInventory.get(slot);
                        if (replacement == null) {
                            continue;
                        }
                        ItemStack current = slot == selected && hand == InteractionHand.OFF_HAND
                                ? player.m_21206_() : player.m_150109_().m_8020_(slot);
                        // A replacement with the same item and tags only changes the count.
                        // Otherwise the current stack is emptied and the replacement is put in the
                        // slot, or in the off hand for the substituted selected slot.
                        if (ItemStack.m_150942_(current, replacement)) {
                            current.m_41764_(replacement.m_41613_());
                        } else {
                            current.m_41764_(0);
                            if (slot == selected && hand == InteractionHand.OFF_HAND) {
                                player.m_21008_(hand, replacement);
                            } else {
                                player.m_150109_().m_6836_(slot, replacement);
                            }
                        }
                    }
                    player.m_150109_().m_6596_();
                    player.f_36095_.m_38946_();
                }
                pendingMessages.forEach(message ->
                        player.m_5661_(Component.m_237113_(message), false));
                if (player instanceof ServerPlayer server) {
                    for (LegacyDeviceContainers.Open menu : pendingMenus) {
                        LegacyDeviceMenu.open(server, ModernContentBridge.this, menu);
                    }
                }
                return outcome;
            } catch (Exception failure) {
                LegacyBlockEntity.logicFailed(entry.key(), state.m_61143_(METADATA));
                LogUtils.getLogger().error("MFCL original block interaction failed for {} at {}",
                        entry.key(), pos, failure);
                player.m_5661_(Component.m_237113_("此设备的部分交互尚未支持。"), true);
                return InteractionResult.FAIL;
            }
        }

        /**
         * Works only when the held stack has a fluid handler and the block entity is a
         * `LegacyBlockEntity` with a fluid handler on the clicked side. With the `f_35937_`
         * ability flag and `Items.f_42446_` in hand, the container is filled directly and the
         * result placed through `ItemUtils.m_41813_`. Otherwise Forge's standard exchange runs,
         * and failures return false.
         */
        private boolean useFluidContainer(Level level, BlockPos pos, Player player,
                                          InteractionHand hand, Direction side) {
            ItemStack held = player.m_21120_(hand);
            if (held.m_41619_() || !held.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).isPresent()) {
                return false;
            }
            if (!(level.m_7702_(pos) instanceof LegacyBlockEntity tile)) {
                return false;
            }
            IFluidHandler handler = tile.getCapability(ForgeCapabilities.FLUID_HANDLER, side).orElse(null);
            if (handler == null) {
                return false;
            }
            try {
                if (player.m_150110_().f_35937_ && held.m_150930_(Items.f_42446_)) {
                    FluidActionResult filled = FluidUtil.tryFillContainer(
                            held, handler, Integer.MAX_VALUE, player, true);
                    if (!filled.isSuccess()) {
                        return false;
                    }
                    player.m_21008_(hand, ItemUtils.m_41813_(
                            held, player, filled.getResult()));
                    return true;
                }
                return FluidUtil.interactWithFluidHandler(player, hand, handler);
            } catch (Exception failure) {
                LogUtils.getLogger().error("MFCL fluid container exchange failed for {} at {}",
                        entry.key(), pos, failure);
                return false;
            }
        }

        @Override
        public boolean m_8133_(BlockState state, Level level, BlockPos pos, int event, int data) {
            try {
                return services.logic().event(entry.key(), services.worlds().bound(level),
                        pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), event, data);
            } catch (Exception failure) {
                LegacyDiagnostics.legacyFailure("block event " + entry.key(), failure);
                LogUtils.getLogger().error("MFCL original block event failed for {} at {}",
                        entry.key(), pos, failure);
                return false;
            }
        }

        @Override
        public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
            if (!level.f_46443_ || displayFailures.contains(entry.key())) {
                return;
            }
            try {
                services.logic().displayTick(entry.key(), services.worlds().bound(level),
                        pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), random.m_188505_());
            } catch (Exception | LinkageError failure) {
                if (displayFailures.add(entry.key())) {
                    LogUtils.getLogger().warn("MFCL original randomDisplayTick disabled for {}",
                            entry.key(), failure);
                }
            }
        }

        @Override
        public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
            if (level.f_46443_ || entity.m_213877_()) {
                return;
            }
            try {
                if (!services.logic().collides(entry.key())) {
                    return;
                }
                HostWorldAccess.Entity snapshot = HostEntityQueries.snapshot(level, entity);
                if (snapshot == null) {
                    return;
                }
                LegacyBlockLogic.Collision result = logicTransaction(level, pos,
                        () -> services.logic().collide(entry.key(), services.worlds().bound(level),
                                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), snapshot), true);
                if (result.removed()) {
                    entity.m_146870_();
                } else if (entity instanceof ItemEntity drop
                        && !sameLegacy(result.stack(), snapshot.item())) {
                    drop.m_32045_(gameplayStack(result.stack()));
                }
                if (level.m_7702_(pos) instanceof LegacyBlockEntity tile) {
                    tile.captureChanges(false);
                }
            } catch (Exception | LinkageError failure) {
                if (collisionFailures.add(entry.key())) {
                    LegacyDiagnostics.legacyFailure("entity collision " + entry.key(), failure);
                    LogUtils.getLogger().error("MFCL original entity collision failed for {} at {}",
                            entry.key(), pos, failure);
                }
            }
        }

        @Override
        public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            try {
                logicTransaction(level, pos, () -> {
                    services.logic().scheduled(entry.key(), services.worlds().bound(level),
                            pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                    return null;
                }, true);
            } catch (Exception failure) {
                LegacyDiagnostics.legacyFailure("scheduled tick " + entry.key(), failure);
                LogUtils.getLogger().error("MFCL original scheduled tick failed for {} at {}",
                        entry.key(), pos, failure);
            }
        }

        @Override
        public RenderShape m_7514_(BlockState state) {
            return entry.renderType() < 0 && blockRendering.hasTileRenderer(
                    entry.key(), state.m_61143_(METADATA))
                    ? RenderShape.INVISIBLE : RenderShape.MODEL;
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level,
                                   BlockPos pos, CollisionContext context) {
            return shape(state, level, pos, false, context);
        }

        @Override
        public VoxelShape m_5939_(BlockState state, BlockGetter level,
                                            BlockPos pos, CollisionContext context) {
            return shape(state, level, pos, true, context);
        }

        /**
         * Metadata that cannot be placed gets the `Shapes.m_83144_()` shape without calling legacy
         * code. Otherwise the legacy boxes are joined onto an empty shape, skipping any box with
         * zero or negative size on an axis. Collision queries pass the colliding entity relative
         * to `pos`, and failures throw.
         */
        private VoxelShape shape(BlockState state, BlockGetter level, BlockPos pos,
                                 boolean collision, CollisionContext context) {
            if (!ModernContentBridge.canPlace(entry, state.m_61143_(METADATA))) {
                return Shapes.m_83144_();
            }
            try {
                HostWorldAccess.Entity collider = null;
                if (collision && context instanceof EntityCollisionContext entities
                        && entities.m_193113_() != null) {
                    Entity entity = entities.m_193113_();
                    collider = HostEntityQueries.snapshot(entity.m_9236_(), entity);
                    if (collider != null) {
                        collider = collider.relativeTo(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                    }
                }
                LegacyBlockShapes.Shapes original = blockShapes.shapes(entry.key(),
                        renderView(level, pos, state), collider);
                List<LegacyBlockShapes.Box> boxes = collision ? original.collision() : original.outline();
                VoxelShape result = Shapes.m_83040_();
                for (LegacyBlockShapes.Box box : boxes) {
                    if (box.maxX() > box.minX() && box.maxY() > box.minY() && box.maxZ() > box.minZ()) {
                        result = Shapes.m_83110_(result, Shapes.m_83048_(box.minX(), box.minY(),
                                box.minZ(), box.maxX(), box.maxY(), box.maxZ()));
                    }
                }
                return result;
            } catch (Exception error) {
                throw new IllegalStateException("Cannot evaluate original shape "
                        + entry.key() + " at " + pos, error);
            }
        }

        @Override
        public boolean m_6864_(BlockState state, BlockPlaceContext context) {
            if (!ModernContentBridge.canPlace(entry, state.m_61143_(METADATA))
                    || context.m_43722_().m_150930_(m_5456_())) {
                return false;
            }
            try {
                return blockShapes.shapes(entry.key(), renderView(context.m_43725_(),
                        context.m_8083_(), state)).replaceable();
            } catch (Exception error) {
                throw new IllegalStateException("Cannot evaluate original replaceability "
                        + entry.key() + " at " + context.m_8083_(), error);
            }
        }

        @Override
        public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
            return itemForBlock(entry.key(), state.m_61143_(METADATA));
        }

        @Override
        public void m_6402_(Level level, BlockPos pos, BlockState state,
                                LivingEntity placer, ItemStack stack) {
            if (level.f_46443_) {
                return;
            }
            try {
                if (state.m_155947_() && entry.hasTile(state.m_61143_(METADATA))) {
                    if (!(level.m_7702_(pos) instanceof LegacyBlockEntity tile)) {
                        throw new IllegalStateException("Missing host tile envelope");
                    }
                    tile.legacy();
                }
                LegacyTiles.Placer actor = placer == null ? null : new LegacyTiles.Placer(
                        placer.m_20148_(), placer.m_7755_().getString(), placer.m_20185_(),
                        placer.m_20186_(), placer.m_20189_(), placer.m_146908_(), placer.m_146909_());
                services.tiles().placed(entry.key(), services.worlds().bound(level),
                        pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), actor, snapshot(stack));
                if (level.m_7702_(pos) instanceof LegacyBlockEntity tile) {
                    tile.synchronize();
                }
            } catch (Exception error) {
                throw new IllegalStateException("Original onBlockPlacedBy failed for " + entry.key(), error);
            }
        }

        @Override
        public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
            if (!ModernContentBridge.canPlace(entry, state.m_61143_(METADATA))) {
                return List.of();
            }
            try {
                ArrayList<ItemStack> result = new ArrayList<>();
                Vec3 origin = params.m_287261_(LootContextParams.f_81460_);
                BlockPos pos = BlockPos.m_274446_(origin);
                ItemStack tool = params.m_287159_(LootContextParams.f_81463_);
                int fortune = tool == null ? 0 : EnchantmentHelper.m_44843_(
                        Enchantments.f_44987_, tool);
                for (LegacyClientData.Stack drop : declarations.drops(entry.key(), state.m_61143_(METADATA),
                        services.worlds().bound(params.m_287258_()), pos.m_123341_(),
                        pos.m_123342_(), pos.m_123343_(), fortune)) {
                    ItemStack mapped = gameplayStack(drop);
                    if (mapped.m_41619_()) {
                        throw new UnsupportedOperationException("Unmapped original block drop: "
                                + drop.key());
                    }
                    result.add(mapped);
                }
                if (params.m_287159_(LootContextParams.f_81462_) instanceof LegacyBlockEntity tile) {
                    for (LegacyClientData.Stack drop : tile.inventoryDrops()) {
                        ItemStack mapped = mapStack(drop);
                        if (mapped.m_41619_()) {
                            throw new UnsupportedOperationException(
                                    "Unmapped original inventory drop: " + drop.key());
                        }
                        result.add(mapped);
                    }
                }
                return result;
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot execute original block drops for "
                        + entry.key(), failure);
            }
        }

    }

    /**
     * Tile variant whose block entity and ticker exist only for metadata the declaration marks as
     * having a tile.
     */
    private final class MirroredTileBlock extends MirroredBlock implements EntityBlock {
        MirroredTileBlock(LegacyContent.Block entry) { super(entry); }

        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return entry.hasTile(state.m_61143_(METADATA))
                    ? new LegacyBlockEntity(ModernContentBridge.this, pos, state) : null;
        }

        @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
                Level level, BlockState state, BlockEntityType<T> type) {
            // Tickers are returned only for the registered legacy type, and split between client
            // and server ticks by the level.
            if (type != tileType || !entry.hasTile(state.m_61143_(METADATA))) {
                return null;
            }
            return level.f_46443_
                    ? (world, pos, current, tile) -> ((LegacyBlockEntity) tile).tickClient()
                    : (world, pos, current, tile) -> ((LegacyBlockEntity) tile).tickServer();
        }
    }

    /**
     * Uses the first declared item whose block key matches, with count 1 and no tag; returns an
     * empty stack when none matches.
     */
    public ItemStack itemForBlock(String key, int metadata) {
        for (LegacyContent.Item item : declarations.items()) {
            if (key.equals(item.blockKey())) {
                return stack(item.key(), metadata, 1, "");
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * One bit per side, 0 to 6, where bit 6 is the unsided query. For example, `receive` 0b1000001
     * accepts on side 0 and unsided. Stored, capacity and transfer amounts are always 0.
     */
    private record EnergyConnections(int receive, int extract) implements HostEnergyAccess {
        @Override public boolean canReceive(int side) { return (receive >> side & 1) != 0; }
        @Override public boolean canExtract(int side) { return (extract >> side & 1) != 0; }
        @Override public int stored(int side) { return 0; }
        @Override public int capacity(int side) { return 0; }
        @Override public int receive(int side, int amount, boolean simulate) { return 0; }
        @Override public int extract(int side, int amount, boolean simulate) { return 0; }
    }

    /**
     * Uses the live state at `origin` as the centre.
     */
    public LegacyBlockRendering.View renderView(BlockGetter level, BlockPos origin) {
        return renderView(level, origin, level.m_8055_(origin));
    }

    /**
     * Read-only view that legacy rendering, power and shape code use to inspect neighbours
     * relative to `origin`. The given `center` state replaces the one in the world at offset
     * 0,0,0.
     */
    public LegacyBlockRendering.View renderView(BlockGetter level, BlockPos origin,
                                                BlockState center) {
        return new LegacyBlockRendering.View() {
            private boolean incomplete;

            // Inside a world-generation region, positions in chunks the region lacks are reported
            // unavailable; for example, x = 37 falls in chunk 2 (37 >> 4). Any such miss marks the
            // view uncacheable.
            private boolean available(int x, int z) {
                BlockPos pos = origin.m_7918_(x, 0, z);
                if (level instanceof WorldGenRegion region
                        && !region.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
                    incomplete = true;
                    return false;
                }
                return true;
            }

            @Override public boolean cacheable() { return !incomplete; }

            @Override public String biome(int x, int z) {
                if (!available(x, z)) return "minecraft:plains";
                BlockPos pos = origin.m_7918_(x, 0, z);
                return level instanceof LevelReader reader
                        ? HostBiomeQueries.key(reader, pos)
                        : ClientBiomeQueries.key(pos);
            }

            @Override
            public HostWorldAccess.Block block(int x, int y, int z) {
                if (!available(x, z)) return new HostWorldAccess.Block("minecraft:air", 0);
                BlockState state = x == 0 && y == 0 && z == 0 ? center
                        : level.m_8055_(origin.m_7918_(x, y, z));
                if (state.m_61138_(ModernContentBridge.METADATA)) return legacyBlock(state);
                String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
                if (state.m_60795_()) id = "minecraft:air";
                if (id.equals("minecraft:grass")) {
                    return new HostWorldAccess.Block("minecraft:tallgrass", 1);
                }
                if (id.equals("minecraft:grass_block")) id = "minecraft:grass";
                if (!legacyBlockKeys.contains(id)) {
                    id = state.m_60804_(level, origin.m_7918_(x, y, z))
                            ? "minecraft:stone" : "minecraft:air";
                }
                return new HostWorldAccess.Block(id, 0);
            }

            @Override
            public byte[] tileData(int x, int y, int z) {
                if (!available(x, z)) return null;
                // When the world's block at the centre differs from the given centre state, its
                // block entity belongs to something else and is not reported.
                if (x == 0 && y == 0 && z == 0
                        && level.m_8055_(origin).m_60734_() != center.m_60734_()) {
                    return null;
                }
                return level.m_7702_(origin.m_7918_(x, y, z))
                        instanceof LegacyBlockEntity tile ? tile.renderData() : null;
            }

            @Override
            public boolean legacyTile(int x, int y, int z) {
                if (!available(x, z)) return false;
                // For that same mismatch, the centre still counts as a legacy tile.
                if (x == 0 && y == 0 && z == 0
                        && level.m_8055_(origin).m_60734_() != center.m_60734_()) {
                    return true;
                }
                return level.m_7702_(origin.m_7918_(x, y, z))
                        instanceof LegacyBlockEntity;
            }

            @Override
            public HostEnergyAccess energy(int x, int y, int z) {
                if (!available(x, z)) return null;
                BlockEntity tile = level.m_7702_(origin.m_7918_(x, y, z));
                // Only host energy storages are reported; side 6 is the unsided capability.
                if (tile == null || tile.m_58901_() || tile instanceof LegacyBlockEntity) {
                    return null;
                }
                // Each side is checked separately. For example, a storage that only receives, and
                // only on side 1, gives `receive` = 2 and `extract` = 0.
                int receive = 0;
                int extract = 0;
                for (int side = 0; side <= 6; side++) {
                    IEnergyStorage energy = tile.getCapability(
                            ForgeCapabilities.ENERGY,
                            side == 6 ? null : Direction.m_122376_(side)).orElse(null);
                    if (energy == null) continue;
                    if (energy.canReceive()) receive |= 1 << side;
                    if (energy.canExtract()) extract |= 1 << side;
                }
                return receive == 0 && extract == 0
                        ? null : new EnergyConnections(receive, extract);
            }

            @Override
            public long time() {
                return level instanceof Level world ? world.m_46467_() : 0L;
            }
        };
    }

    private InteractionResult useLegacyItem(UseOnContext context) {
        return useLegacyItem(context, false);
    }

    /**
     * Shared use-on path. `first` selects the legacy first-use hook, which is skipped on
     * client-side levels. The call runs in a new transaction with the clicked position recorded
     * and the off-hand stack substituted into the selected slot, and block entity data from the
     * stack may then be applied. After commit, client-side levels return right away. The server
     * writes back inventory slots and the held stack, then sends messages and opens menus. On
     * failure the transaction is closed without commit, which restores recorded blocks.
     */
    private InteractionResult useLegacyItem(UseOnContext context, boolean first) {
        if (context.m_43723_() == null) {
            return InteractionResult.PASS;
        }
        if (first && context.m_43725_().f_46443_) {
            return InteractionResult.PASS;
        }
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        BlockPos pos = context.m_8083_();
        Vec3 hit = context.m_43720_().m_82492_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        try (PlacementTransaction transaction = new PlacementTransaction(level)) {
            transaction.record(pos);
            LegacyTiles.Placer actor = new LegacyTiles.Placer(player.m_20148_(),
                    player.m_7755_().getString(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    player.m_146908_(), player.m_146909_(), player.m_150110_().f_35937_,
                    player.m_6144_());
            int selected = player.m_150109_().f_35977_;
            List<LegacyClientData.Stack> before = hostInventory(player);
            LegacyClientData.Stack held = snapshot(stack);
            if (context.m_43724_() == InteractionHand.OFF_HAND) {
                before.set(selected, held);
            }
            LegacyItemPlacement callback = new LegacyItemPlacement(services);
            LegacyItemPlacement.Result result = LegacyItemDrops.capture(this, player,
                    () -> first
                            ? callback.useFirst(services.worlds().bound(level), actor, held, before,
                            selected, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                            context.m_43719_().m_122411_(), (float) hit.f_82479_,
                            (float) hit.f_82480_, (float) hit.f_82481_)
                            : callback.use(services.worlds().bound(level), actor, held, before,
                            selected, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                            context.m_43719_().m_122411_(), (float) hit.f_82479_,
                            (float) hit.f_82480_, (float) hit.f_82481_));
            // Apply the stack's block entity data to the first position where this block was placed.
            if (!first && result.used()
                    && stack.m_41720_() instanceof MirroredBlockItem blockItem
                    && BlockItem.m_186336_(stack) != null) {
                // Only the clicked position and the neighbour on the clicked face are checked, and
                // the first one that changed to this block receives the data.
                for (BlockPos placed : List.of(pos, pos.m_121945_(context.m_43719_()))) {
                    PlacementTransaction.Before previous = transaction.before.get(placed);
                    if (previous != null && !previous.state().equals(level.m_8055_(placed))
                            && level.m_8055_(placed).m_60713_(blockItem.m_40614_())) {
                        CompoundTag data = BlockItem.m_186336_(stack);
                        String blockKey = reverseBlocks.get(blockItem.m_40614_()).key();
                        // Block entity data marked for a different legacy block is rejected.
                        if (data.m_128441_("mfcl_legacy_block")
                                && !data.m_128461_("mfcl_legacy_block").equals(blockKey)) {
                            throw new IllegalArgumentException(
                                    "Block entity data belongs to another legacy block");
                        }
                        if (BlockItem.m_40582_(level, player, placed, stack)
                                && level.m_7702_(placed)
                                instanceof LegacyBlockEntity tile) {
                            tile.synchronize();
                        }
                        break;
                    }
                }
            }
            transaction.commit();
            if (level.f_46443_) {
                return result.used() ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }
            // The selected slot is skipped here, because the held stack is handled separately
            // below.
            for (int slot = 0; slot < result.inventory().size() && slot < 36; slot++) {
                if (slot != selected && !sameLegacy(before.get(slot),
                        result.inventory().get(slot))) {
                    try {
                        player.m_150109_().m_6836_(slot,
                                result.inventory().get(slot) == null ? ItemStack.f_41583_
                                        : keepHostTags(player.m_150109_().m_8020_(slot),
                                        gameplayStack(result.inventory().get(slot))));
                    } catch (Exception unmapped) {
                        LogUtils.getLogger().warn("MFCL cannot map original inventory change in slot {}: {}",
                                slot, result.inventory().get(slot), unmapped);
                    }
                }
            }
            if (!sameLegacy(held, result.stack())) {
                // A consumed held stack is emptied. Creative-flagged players keep it on the normal
                // use path, but not on the first-use path.
                if (result.stack() == null) {
                    if (first || !player.m_150110_().f_35937_) {
                        stack.m_41764_(0);
                    }
                } else {
                    ItemStack updated = keepHostTags(
                            stack, gameplayStack(result.stack()));
                    // On the normal use path, creative-flagged players keep their original count.
                    if (!first && player.m_150110_().f_35937_) {
                        updated.m_41764_(stack.m_41613_());
                    }
                    // A stack with the same item and tags only changes its count; otherwise the
                    // old stack is emptied and the new one is put in the hand.
                    if (ItemStack.m_150942_(stack, updated)) {
                        stack.m_41764_(updated.m_41613_());
                    } else {
                        stack.m_41764_(0);
                        player.m_21008_(context.m_43724_(), updated);
                    }
                }
            }
            if (player instanceof ServerPlayer server) {
                result.messages().forEach(message -> ScanSyncChannel.sendToPlayer(server, message));
                result.feedback().forEach(message ->
                        server.m_5661_(Component.m_237113_(message), false));
                if (result.device() != null) {
                    LegacyDeviceMenu.open(server, this, result.device());
                }
            }
            return result.used() ? InteractionResult.CONSUME : InteractionResult.PASS;
        } catch (Exception failure) {
            // On the client, failures caused by `LegacyClientMutationException` count as success.
            if (level.f_46443_ && LegacyClientMutationException.causes(failure)) {
                return InteractionResult.SUCCESS;
            }
            LogUtils.getLogger().error("MFCL original item placement failed for {} at {}",
                    BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()), pos, failure);
            player.m_5661_(Component.m_237115_("mfcl.content.placement_failed"), true);
            return InteractionResult.FAIL;
        }
    }

    /**
     * Records `pos` only when a transaction is open on this thread for the same level; otherwise
     * it does nothing.
     */
    public void beforeMutation(Level level, BlockPos pos) {
        PlacementTransaction transaction = placement.get();
        if (transaction != null && transaction.level == level) {
            transaction.record(pos);
        }
    }

    /**
     * Joins an open transaction by recording `pos` and running the action, leaving commit to the
     * owner. Otherwise it opens its own transaction, records `pos`, runs the action and commits
     * with `immediate`. If the action throws, `close` restores every recorded block.
     */
    public <T> T logicTransaction(Level level, BlockPos pos, Callable<T> action,
                                  boolean immediate) throws Exception {
        if (placement.get() != null) {
            beforeMutation(level, pos);
            return action.call();
        }
        try (PlacementTransaction transaction = new PlacementTransaction(level)) {
            transaction.record(pos);
            T result = action.call();
            transaction.commit(immediate);
            return result;
        }
    }

    /**
     * Inside a transaction for this level the action is deferred until commit, and never runs if
     * the transaction is rolled back. Otherwise it runs at once.
     */
    public void afterCommit(Level level, Runnable action) {
        PlacementTransaction transaction = placement.get();
        if (transaction != null && transaction.level == level) {
            transaction.effects.add(action);
        } else {
            action.run();
        }
    }

    /**
     * Values staged in the current transaction win over the stored statistic.
     */
    Integer statistic(ServerPlayer player, String id) {
        PlacementTransaction transaction = placement.get();
        if (transaction != null && transaction.level == player.m_9236_()) {
            Map<String, Integer> values = transaction.statistics.get(player.m_20148_());
            if (values != null && values.containsKey(id)) {
                return values.get(id);
            }
        }
        return statistics.read(player, id);
    }

    /**
     * The value is staged in an open transaction so later reads see it, and the real write waits
     * for commit through `afterCommit`.
     */
    void statistic(ServerPlayer player, String id, int value) {
        PlacementTransaction transaction = placement.get();
        if (transaction != null && transaction.level == player.m_9236_()) {
            transaction.statistics.computeIfAbsent(player.m_20148_(), key -> new HashMap<>())
                    .put(id, value);
        }
        afterCommit(player.m_9236_(), () -> statistics.write(player, id, value));
    }

    /** Records block states touched by legacy logic and restores them unless committed. */
    private final class PlacementTransaction implements AutoCloseable {
        private final Level level;
        private record Before(BlockState state, CompoundTag tile) {}
        private final Map<BlockPos, Before> before = new LinkedHashMap<>();
        private final List<Runnable> effects = new ArrayList<>();
        private final Map<UUID, Map<String, Integer>> statistics = new HashMap<>();
        private boolean committed;

        /**
         * Registers itself as the thread's open transaction; a second one on the same thread
         * throws.
         */
        PlacementTransaction(Level level) {
            if (placement.get() != null) throw new IllegalStateException("Nested legacy placement");
            this.level = level;
            placement.set(this);
        }

        /**
         * Only the first recording of a position is kept, so later records cannot overwrite the
         * original state and tile data.
         */
        void record(BlockPos pos) {
            before.computeIfAbsent(pos.m_7949_(), key -> {
                BlockEntity tile = level.m_7702_(key);
                return new Before(level.m_8055_(key),
                        tile == null ? null : tile.m_187480_());
            });
        }

        /**
         * Compares each recorded position's current state with its saved state; changes to tile
         * data alone are not counted.
         */
        boolean hasBlockChanges() {
            for (Map.Entry<BlockPos, Before> entry : before.entrySet()) {
                if (!level.m_8055_(entry.getKey()).equals(entry.getValue().state())) {
                    return true;
                }
            }
            return false;
        }

        void commit() {
            commit(true);
        }

        /**
         * Lets legacy block entities at recorded positions capture their changes. The thread slot
         * is then cleared before deferred effects run, so an effect may open a new transaction.
         */
        void commit(boolean immediate) {
            for (BlockPos pos : before.keySet()) {
                if (level.m_7702_(pos) instanceof LegacyBlockEntity tile) {
                    tile.captureChanges(immediate);
                }
            }
            committed = true;
            placement.remove();
            effects.forEach(Runnable::run);
        }

        @Override
        public void close() {
            placement.remove();
            if (committed) return;
            ArrayList<BlockPos> positions = new ArrayList<>(before.keySet());
            Collections.reverse(positions);
            for (BlockPos pos : positions) {
                Before saved = before.get(pos);
                level.m_7731_(pos, saved.state(), 3);
                if (saved.tile() != null && level.m_7702_(pos) != null) {
                    level.m_7702_(pos).m_142466_(saved.tile());
                }
            }
        }
    }

    /**
     * Builds block properties from the declaration: hardness and resistance, a fixed light level,
     * optional random ticks, and sounds. A tool is required when the declarations say so.
     * Non-opaque blocks get `m_60955_()` and two state predicates that always return false.
     */
    private BlockBehaviour.Properties properties(LegacyContent.Block entry) {
        BlockBehaviour.Properties properties = BlockBehaviour.Properties.m_284310_()
                .m_60913_(entry.hardness(), entry.resistance())
                .m_60953_(state -> entry.light());
        if (entry.randomTicks()) {
            properties.m_60977_();
        }
        LegacyContent.Sound sound = entry.sound();
        SoundEvent breaking = SoundEvent.m_262824_(ResourceLocation.parse(
                LegacySounds.modernId(sound.breaking())));
        SoundEvent stepping = SoundEvent.m_262824_(ResourceLocation.parse(
                LegacySounds.modernId(sound.stepping())));
        SoundEvent placing = SoundEvent.m_262824_(ResourceLocation.parse(
                LegacySounds.placementId(sound.placing())));
        String step = stepping.m_11660_().toString();
        // Hit and fall sounds share the step sound's base name; otherwise the step sound is reused.
        String base = step.endsWith(".step") ? step.substring(0, step.length() - 5) : null;
        properties.m_60918_(new SoundType(sound.volume(), sound.pitch(), breaking, stepping, placing,
                base == null ? stepping : SoundEvent.m_262824_(ResourceLocation.parse(base + ".hit")),
                base == null ? stepping : SoundEvent.m_262824_(ResourceLocation.parse(base + ".fall"))));
        if (declarations.requiresTool(entry.key())) {
            properties.m_60999_();
        }
        if (!entry.opaque()) {
            properties.m_60955_().m_60960_((state, level, pos) -> false)
                    .m_60971_((state, level, pos) -> false);
        }
        return properties;
    }
}
