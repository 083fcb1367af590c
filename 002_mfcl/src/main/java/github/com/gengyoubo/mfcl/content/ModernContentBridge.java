/*
 * Mirrors declared 1.7.10 content into the host game and forwards host callbacks into the legacy
 * runtime reached through LegacyServices. The constructor reads the legacy declarations and
 * generates a resource pack with recipes, biomes, dimensions and item tags. install then wires the
 * listeners so that the registry callbacks create one mirrored block and one mirrored item per
 * declared key. The nested item and block classes translate stacks both ways with gameplayStack,
 * snapshot and stack, and block states with legacyBlock and modernBlock. World-changing calls run
 * inside a thread-local PlacementTransaction that restores recorded blocks if the call throws.
 * Player-facing calls expose the host's 36 inventory slots to a legacy actor, run the legacy code,
 * write back only the slots that changed and persist the actor data under LEGACY_ENTITY_DATA.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostEnergyAccess;
import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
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
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.client.ClientBiomeQueries;
import github.com.gengyoubo.mfcl.client.ClientContainerBridge;
import github.com.gengyoubo.mfcl.client.LegacyItemRenderer;
import github.com.gengyoubo.mfcl.client.LocalPlayerAccess;
import github.com.gengyoubo.mfcl.compat.thaumcraft.ThaumcraftBiomeSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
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
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.ArrowNockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidActionResult;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.progress.StartupNotificationManager;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The constructor is private, so an instance comes only from install, which also publishes it
 * through active().
 */
public final class ModernContentBridge {
    /**
     * Block state property carrying the legacy metadata (0 to 15) on every mirrored block.
     * MirroredBlock adds it to its state definition, and modernBlock and the block item's
     * placement state write it.
     */
    public static final IntegerProperty METADATA = IntegerProperty.m_61631_("legacy_meta", 0, 15);
    /**
     * Root compound key under which mirrored item stacks keep legacy data the host has no field
     * for: an int "metadata" for non-damageable items and the legacy NBT as an "snbt" string.
     */
    public static final String STACK_TAG = "mfcl_legacy";

    /**
     * Top-level stack NBT keys the host manages itself. snapshot accepts them alongside STACK_TAG
     * and Damage, and keepHostTags carries RepairCost and display across when a stack is rebuilt
     * from legacy data.
     */
    private static final Set<String> HOST_OWNED_TAGS = Set.of("Enchantments", "RepairCost", "display");

    /**
     * Set by install once construction succeeds. canPlace, canPlaceSomeForm and keepHostTags read
     * it, and they act as if no bridge exists while it is null.
     */
    private static ModernContentBridge active;

    private final LegacyServices services;
    private final LegacyContent declarations;
    private final LegacyBlockRendering blockRendering;
    private final LegacyBlockShapes blockShapes;
    private final LegacyItemUse itemUse;
    /**
     * Assigned in install after the listeners are added rather than in the constructor. The
     * mirrored item classes read it in getEntityLifespan, so it is null before install has
     * finished.
     */
    private HostDroppedItems droppedItems;
    private final LegacyCrafting crafting;
    private final LegacyOreDictionary oreDictionary;
    /**
     * Keys of the legacy block registry, copied once in the constructor. renderView uses them to
     * decide which host block ids can be shown to legacy code unchanged.
     */
    private final Set<String> legacyBlockKeys;
    private final HostBlockMapping hostBlocks;
    private final HostRepresentations hostRepresentations = new HostRepresentations(this);

    public HostRepresentations hostRepresentations() {
        return hostRepresentations;
    }

    /**
     * Transaction open on this thread, if any. The PlacementTransaction constructor sets it and
     * refuses to nest, while commit and close clear it; logicTransaction and afterCommit join it
     * instead of opening another one.
     */
    private final ThreadLocal<PlacementTransaction> placement = new ThreadLocal<>();
    /**
     * Mirrored blocks and items by legacy key, filled by the registry callbacks in declaration
     * order because the maps are linked.
     */
    private final Map<String, Block> blocks = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    /**
     * Identity lookup from a registered host item back to its declaration. snapshot and
     * gameplayStack use it to tell mirrored items apart from host items.
     */
    private final Map<Item, LegacyContent.Item> reverseItems = new IdentityHashMap<>();
    private final LegacyContentPack pack;
    private final LegacyEnchantmentBridge enchantments;
    private final HostToolStacks hostTools;
    private final CreativeTabBridge creative;
    /**
     * Guards for the two registry callbacks: blocks may register once, and items only once and
     * only after blocks.
     */
    private boolean blocksRegistered;
    private boolean itemsRegistered;
    /**
     * Lazily built cache from host items to the legacy catalog stack that renders as them;
     * gameplayStack fills it the first time it reaches the catalog lookup.
     */
    private Map<Item, LegacyClientData.Stack> vanillaStacks;
    /**
     * The next three fields are filled by the register callbacks. Their accessors throw a
     * NullPointerException naming the registry window when they are read before the window has
     * run.
     */
    private BlockEntityType<LegacyBlockEntity> tileType;
    private MenuType<LegacyDeviceMenu> deviceMenuType;
    private EntityType<LegacyHostedEntity> legacyEntityType;

    private HostPlayers players;
    public static final String LEGACY_ENTITY_DATA = "mfcl_legacy_entity";

    public EntityType<LegacyHostedEntity> legacyEntityType() {
        return Objects.requireNonNull(legacyEntityType, "Legacy entity registry window");
    }

    public MenuType<LegacyDeviceMenu> deviceMenuType() {
        return Objects.requireNonNull(deviceMenuType, "Legacy device menu registry window");
    }

    /**
     * Builds every legacy helper while a LegacyInventoryContext is open, so that their
     * construction sees that context, and closes it before validation and pack generation. The
     * helpers and the host block mapping must exist before the pack is generated from them.
     */
    private ModernContentBridge(LegacyServices services) throws Exception {
        this.services = services;
        this.enchantments = new LegacyEnchantmentBridge(this);
        try (LegacyInventoryContext ignored = new LegacyInventoryContext(services)) {
            this.declarations = new LegacyContent(services.items());
            this.blockShapes = new LegacyBlockShapes(services);
            this.blockRendering = new LegacyBlockRendering(services, declarations);
            this.itemUse = new LegacyItemUse(services);
            this.crafting = new LegacyCrafting(services);
            this.oreDictionary = new LegacyOreDictionary(services);
            // The legacy block registry is read from a static field of the legacy Block class. The
            // Set<String> returned by invoking func_148742_b on it is copied, so later changes to
            // the legacy registry are not seen here.
            Object registry = services.loader().loadClass("net.minecraft.block.Block").getField("field_149771_c").get(null);
            this.legacyBlockKeys = Set.copyOf((Set<String>) registry.getClass().getMethod("func_148742_b").invoke(registry));
            this.hostBlocks = new HostBlockMapping(legacyBlockKeys);
        }
        // Keys are validated before any pack file is written, so an invalid key fails
        // construction, and with it install, instead of failing later at registration.
        validateIds(declarations.blocks().stream().map(LegacyContent.Block::key).toList());
        validateIds(declarations.items().stream().map(LegacyContent.Item::key).toList());
        LogUtils.getLogger().info("MFCL content: generating resource pack");
        StartupNotificationManager.addModMessage("MFCL: Generating legacy resource pack");
        this.pack = new LegacyContentPack(services.gameDirectory(), declarations, blockRendering);
        LegacyBiomePack.generate(pack, services.biomes());
        LegacyDimensionPack.generate(pack, services.dimensions());
        var recipes = crafting.definitions();
        LogUtils.getLogger().info("MFCL content: exporting {} crafting recipes", recipes.size());
        int exportedRecipes = 0;
        // Each crafting recipe goes into the pack under a namespace derived from its output. A
        // progress line reaches the log and the loading screen every 4096 recipes: with 10000
        // recipes it appears at 4096 and 8192, and there is no closing line for the remainder.
        for (var recipe : recipes) {
            pack.craftingRecipe(LegacyRegistryIds.recipeNamespace(recipe.output()), recipe.hash());
            exportedRecipes++;
            if (exportedRecipes % 4096 == 0) {
                String message = "Exporting crafting recipes (" + exportedRecipes + "/" + recipes.size() + ")";
                LogUtils.getLogger().info("MFCL content: {}", message);
                StartupNotificationManager.addModMessage("MFCL: " + message);
            }
        }
        var smeltingRecipes = crafting.smelting();
        LogUtils.getLogger().info("MFCL content: exporting {} smelting recipes", smeltingRecipes.size());
        for (var recipe : smeltingRecipes) {
            pack.smeltingRecipe(LegacyRegistryIds.recipeNamespace(recipe.output()), recipe.hash());
        }
        // Collects the metadata values each item declares. For example, variants 0, 1 and 5 give
        // {0, 1, 5}, and duplicate metadata collapses in the set.
        var variantsByItem = new HashMap<String, java.util.Set<Integer>>();
        for (LegacyContent.Item item : declarations.items()) {
            variantsByItem.put(item.key(),
                    item.variants().stream().map(LegacyContent.Variant::metadata).collect(Collectors.toSet()));
        }
        oreDictionary.tag(services, variantsByItem);
        // Each host item tag is exported with only the keys that name a declared item, each turned
        // into its mfcl resource id. A tag whose keys are all foreign is still written, with an
        // empty list.
        for (var tag : services.hostItemTags().entrySet()) {
            pack.itemTag(tag.getKey(), tag.getValue().stream().filter(key -> declarations.items().stream().anyMatch(item -> item.key().equals(key)))
                    .map(key -> id(key).toString()).toList());
        }
        // The creative tab bridge receives this bridge before the constructor has returned, so it
        // is created last, once every field it might read is set.
        this.creative = new CreativeTabBridge(this);
        this.hostTools = new HostToolStacks(services);
    }

    /**
     * Creates the bridge and publishes it as active before the networking, listeners and host
     * helpers are installed, since those helpers receive the bridge. Any failure, including one
     * from the constructor, becomes an IllegalStateException, so loading stops instead of
     * continuing without legacy content.
     */
    public static ModernContentBridge install(LegacyServices services, IEventBus bus) {
        try {
            ModernContentBridge bridge = new ModernContentBridge(services);
            active = bridge;
            ScanSyncChannel.register();
            LegacyCraftingRecipes.install(bus);
            LegacySmeltingRecipes.install(bus);
            // The Forge bus gets player login, registry remapping and bow events. The mod bus
            // below gets registration, pack discovery and the creative tab contents.
            MinecraftForge.EVENT_BUS.addListener(bridge::playerLoggedIn);
            MinecraftForge.EVENT_BUS.addListener(bridge::missingMappings);
            MinecraftForge.EVENT_BUS.addListener(bridge::arrowNock);
            MinecraftForge.EVENT_BUS.addListener(bridge::arrowLoose);
            bus.addListener(bridge::register);
            bus.addListener(bridge.pack::findPacks);
            bus.addListener(bridge.creative::buildVanillaContents);
            LevelWorldBridge.install(bridge);
            // droppedItems and players are created only here, so they are null until install has
            // reached these lines.
            bridge.droppedItems = new HostDroppedItems(bridge);
            LegacyCommands.install(bridge);
            bridge.players = new HostPlayers(bridge);
            HostCrossbowProjectiles.install(bridge);
            // Reports what was frozen before modern registration, so the counts in the log can be
            // compared with the registration pass logged by the item callback.
            LogUtils.getLogger().info("MFCL content barrier: {} blocks, {} items declared before modern registration",
                    bridge.declarations.blocks().size(), bridge.declarations.items().size());
            LogUtils.getLogger().info("MFCL legacy static models: {} items custom-rendered", bridge.declarations.customItems().size());
            for (String diagnostic : bridge.declarations.captureDiagnostics()) {
                LogUtils.getLogger().info("MFCL capture: {}", diagnostic);
            }
            LogUtils.getLogger().info("MFCL world ISBRH support: {}", bridge.blockRendering.supported());
            for (String diagnostic : bridge.blockRendering.diagnostics()) {
                LogUtils.getLogger().info("MFCL world capture: {}", diagnostic);
            }
            return bridge;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot freeze legacy content declarations", e);
        }
    }

    public static ModernContentBridge active() {
        return active;
    }

    public HostPlayers players() {
        return players;
    }

    public LegacyContent declarations() {
        return declarations;
    }

    public LegacyBlockRendering blockRendering() {
        return blockRendering;
    }

    public LegacyBlockShapes blockShapes() {
        return blockShapes;
    }

    public LegacyServices services() {
        return services;
    }

    public LegacyItemUse itemUse() {
        return itemUse;
    }

    public LegacyEnchantmentBridge enchantments() {
        return enchantments;
    }

    public LegacyCrafting crafting() {
        return crafting;
    }

    public LegacyContentPack pack() {
        return pack;
    }

    public CreativeTabBridge creative() {
        return creative;
    }

    public Map<String, Block> blocks() {
        return Collections.unmodifiableMap(blocks);
    }

    public Map<String, Item> items() {
        return Collections.unmodifiableMap(items);
    }

    /**
     * True only after both the block and the item registry callbacks have completed.
     */
    public boolean registered() {
        return blocksRegistered && itemsRegistered;
    }

    public BlockEntityType<LegacyBlockEntity> tileType() {
        return Objects.requireNonNull(tileType, "Legacy block entity registry window");
    }

    /**
     * Checks placement at metadata 0.
     */
    public static boolean canPlace(LegacyContent.Block entry) {
        return canPlace(entry, 0);
    }

    /**
     * Render type 0 is placeable even without an active bridge. Any other render type needs the
     * active bridge's renderer to support that key and metadata: render type 2 at metadata 4 is
     * placeable only if blockRendering.supports(key, 4) is true.
     */
    public static boolean canPlace(LegacyContent.Block entry, int metadata) {
        return entry.renderType() == 0 || active != null && active.blockRendering.supports(entry.key(), metadata);
    }

    /**
     * Like canPlace, but satisfied when the renderer supports the key at any metadata. The block
     * item uses it before a concrete metadata is known.
     */
    static boolean canPlaceSomeForm(LegacyContent.Block entry) {
        return entry.renderType() == 0 || active != null && active.blockRendering.supportsAny(entry.key());
    }

    /**
     * Runs operation against a legacy actor for a server player and keeps the actor's persisted
     * data and inventory in step with the host. The steps are: bind the world, restore saved data,
     * initialize, take a snapshot, expose the host inventory, run the operation while capturing
     * packets, write back, store the new data, then send the captured and synchronized packets.
     */
    public <T> T withApiPlayer(ServerPlayer player, Function<Object, T> operation) {
        // The check runs on the player's server, so any thread other than the server thread gets
        // an IllegalStateException before legacy state is touched.
        if (!player.f_8924_.m_18695_()) {
            throw new IllegalStateException("Player access requires the server thread");
        }
        try {
            return services.items().inLegacy(() -> {
                Object world = services.worlds().bound(player.m_284548_());
                LegacyTiles.Placer source = placer(player);
                try (AutoCloseable ignored = services.playerState().enter(world)) {
                    Object actor = itemUse.clientActor(world, source, null);
                    byte[] saved = player.getPersistentData().m_128463_(LEGACY_ENTITY_DATA);
                    // An empty saved array means no earlier data for this player, so restore is
                    // skipped and the actor starts from initialize alone.
                    if (saved.length != 0) {
                        services.playerData().restore(actor, saved);
                    }
                    services.playerState().initialize(actor);
                    // This snapshot is written back if the operation throws, so a failed operation
                    // leaves no partial change in the actor's data.
                    byte[] before = services.playerData().read(actor);
                    var inventory = hostInventory(player);
                    services.playerInventory().expose(actor, inventory);
                    T result;
                    List<LegacyPackets.Message> outgoing;
                    try (LegacyPackets.Scope packets = LegacyPackets.capture(player.m_20148_())) {
                        try {
                            result = operation.apply(actor);
                        } catch (RuntimeException | Error exception) {
                            services.playerData().write(actor, before);
                            throw exception;
                        }
                        // writeBack runs inside the packet scope, so packets emitted while body,
                        // armor and attributes are pushed are captured together with the
                        // operation's own packets.
                        writeBack(player, actor);
                        outgoing = packets.messages();
                    }
                    // The data is read after write-back and stored only on success. The captured
                    // packets go out before the synchronization packets.
                    byte[] after = services.playerData().read(actor);
                    var synchronizedPackets = itemUse.sync(world, source);
                    player.getPersistentData().m_128382_(LEGACY_ENTITY_DATA, after);
                    outgoing.forEach(packet -> ScanSyncChannel.sendToPlayer(player, packet));
                    synchronizedPackets.forEach(packet -> ScanSyncChannel.sendToPlayer(player, packet));
                    return result;
                }
            });
        } catch (RuntimeException exception) {
            // Runtime exceptions pass through unchanged, and checked exceptions from the legacy
            // layer are wrapped.
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException("Legacy player transaction failed", exception);
        }
    }

    /**
     * For callers that only need an actor. It returns false without running the action when the
     * player's level has no bound legacy world. Otherwise it runs the action with no inventory
     * exposure, write-back, packet capture or persistence.
     */
    public boolean withServerActor(ServerPlayer player, ActorAction action) throws Exception {
        Object world = services.worlds().findBound(player.m_284548_());
        if (world == null) {
            return false;
        }
        services.items().inLegacy(() -> {
            try (AutoCloseable ignored = services.playerState().enter(world)) {
                action.run(itemUse.clientActor(world, placer(player), null));
            }
            return null;
        });
        return true;
    }

    /**
     * Client-side counterpart of withApiPlayer. It works only in a client distribution, on the
     * client thread, with a local player present, and it builds the actor without touching
     * inventory or persisted data.
     */
    public <T> T withApiClientPlayer(Function<Object, T> operation) {
        if (FMLEnvironment.dist.isClient() && LocalPlayerAccess.onClientThread()) {
            Player player = LocalPlayerAccess.player();
            if (player == null) {
                throw new IllegalStateException("No local player");
            }
            try {
                return services.items().inLegacy(() -> {
                    Object world = services.worlds().bound(player.m_9236_());
                    try (AutoCloseable ignored = services.playerState().enter(world)) {
                        return operation.apply(itemUse.clientActor(world, placer(player), null));
                    }
                });
            } catch (RuntimeException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new IllegalStateException("Legacy client player access failed", exception);
            }
        }
        throw new IllegalStateException("Client player access requires the client thread");
    }

    /**
     * Pushes the actor's body state back first. On a level whose f_46443_ flag is set it stops
     * there; otherwise armor, the changed slots, the inventory change mark and the attributes
     * follow.
     */
    void writeBack(Player player, Object actor) throws Exception {
        LegacyPlayerBody.push(actor);
        if (player.m_9236_().f_46443_) {
            return;
        }
        LegacyPlayerArmor.collect(services, actor, player.m_20148_());
        // Only slot indices below 36 are written, matching the 36 entries hostInventory exposes,
        // and higher indices reported as changed are ignored. Every write passes MAIN_HAND, so
        // this path never replaces the off-hand stack.
        for (var change : services.playerInventory().changes(actor).entrySet()) {
            if (change.getKey() < 36) {
                writeBackSlot(player, change.getKey(), change.getValue(), InteractionHand.MAIN_HAND);
            }
        }
        player.m_150109_().m_6596_();
        LegacyPlayerAttributes.push(actor);
    }

    /**
     * Converts old to a host stack. When existing holds the same item, it copies existing and
     * replaces only the count and NBT, then reapplies the host-owned tags from existing. If either
     * stack is empty or the items differ, the converted stack is returned as it is.
     */
    public ItemStack applyTo(ItemStack existing, LegacyClientData.Stack old) {
        ItemStack updated = gameplayStack(old);
        if (existing.m_41619_() || updated.m_41619_() || existing.m_41720_() != updated.m_41720_()) {
            return updated;
        }
        ItemStack merged = existing.m_41777_();
        merged.m_41764_(updated.m_41613_());
        // The compound is copied with m_6426_, so the merged stack does not share its NBT with
        // updated.
        merged.m_41751_(updated.m_41783_() == null ? null : updated.m_41783_().m_6426_());
        return keepHostTags(existing, merged);
    }

    /**
     * On login it migrates the enchantments in every inventory slot, loads the persisted legacy
     * data and sends the sync packets. A failure in any step is logged and the login continues.
     */
    private void playerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        byte[] data = player.getPersistentData().m_128463_(LEGACY_ENTITY_DATA);
        try {
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                enchantments.migrate(player.m_150109_().m_8020_(slot));
            }
            itemUse.loadPersisted(services.worlds().bound(player.m_284548_()), placer(player), data);
            itemUse.sync(services.worlds().bound(player.m_284548_()), placer(player))
                    .forEach(message -> ScanSyncChannel.sendToPlayer(player, message));
        } catch (Exception exception) {
            LogUtils.getLogger().error("MFCL legacy player data restore failed for {}",
                    player.m_7755_().getString(), exception);
        }
    }

    /**
     * Applies a scan message sent by the client. The message is ignored unless m_6117_ holds for
     * the player, the stack from m_21211_ is a mirrored item with a registered scanner, and
     * m_21212_ returns at most 8; a value of 9, for example, drops the message.
     */
    public void applyServerScan(ServerPlayer player, ScanSyncChannel.ScanMessage message) {
        try {
            LegacyClientData.Stack held = snapshot(player.m_21211_());
            if (!player.m_6117_() || held == null || services.scanners().forItem(held.key()).isEmpty() || player.m_21212_() > 8) {
                return;
            }
            Object world = services.worlds().bound(player.m_284548_());
            // prior is null rather than an array when the player has no persisted entry, and it is
            // passed to applyScan as it is.
            byte[] prior = player.getPersistentData().m_128441_(LEGACY_ENTITY_DATA)
                    ? player.getPersistentData().m_128463_(LEGACY_ENTITY_DATA) : null;
            LegacyItemUse.AppliedScan updated = itemUse.applyScan(world, placer(player), held,
                    new LegacyItemUse.Scan(message.type(), message.id(), message.meta(), message.entityId(),
                            message.phenomena()),
                    message.prefix(), prior);
            // The returned data replaces the stored entry whether or not updated.accepted() is
            // true.
            player.getPersistentData().m_128382_(LEGACY_ENTITY_DATA, updated.data());
            updated.messages().forEach(packet -> ScanSyncChannel.sendToPlayer(player, packet));
            LogUtils.getLogger().info("MFCL legacy server scan for {}: accepted={}, type={}, id={}, meta={}",
                    player.m_7755_().getString(), updated.accepted(),
                    message.type(), message.id(), message.meta());
        } catch (Exception exception) {
            LogUtils.getLogger().error("MFCL legacy server scan application failed for {}",
                    player.m_7755_().getString(), exception);
        }
    }

    /**
     * Replays a legacy packet received from the client on the server. The actor gets fresh player
     * containers, the host inventory, the selected slot and the persisted data. The packet is
     * handled inside a logic transaction; if it throws, the actor data is rolled back, and
     * otherwise the inventory diff, the new data and the captured packets are applied.
     */
    public void applyServerLegacyMessage(ServerPlayer player, LegacyPackets.Message message) {
        try {
            Object world = services.worlds().bound(player.m_284548_());
            LegacyTiles.Placer source = placer(player);
            services.items().inLegacy(() -> {
                try (AutoCloseable ignored = services.playerState().enter(world);
                     var outgoing = LegacyPackets.capture(player.m_20148_())) {
                    Object actor = itemUse.clientActor(world, source, null);
                    // The containers are replaced before the inventory is written, so the packet
                    // handler sees a player container built over this actor's own inventory.
                    prepareActorContainers(actor);
                    var before = hostInventory(player);
                    services.playerInventory().write(actor, before);
                    services.playerInventory().select(actor, player.m_150109_().f_35977_);
                    byte[] persisted = player.getPersistentData().m_128463_(LEGACY_ENTITY_DATA);
                    if (persisted.length != 0) {
                        services.playerData().write(actor, persisted);
                    }
                    services.playerState().initialize(actor);
                    byte[] prior = services.playerData().read(actor);
                    try {
                        logicTransaction(player.m_284548_(), player.m_20183_(), () -> {
                            LegacyPackets.receiveServer(services, message, actor, null);
                            return null;
                        }, true);
                    } catch (Exception exception) {
                        services.playerData().write(actor, prior);
                        throw exception;
                    }
                    // Only the slots whose legacy form changed against before are written back to
                    // the host inventory.
                    collectLegacyInventory(player, actor, before);
                    player.getPersistentData().m_128382_(LEGACY_ENTITY_DATA, services.playerData().read(actor));
                    outgoing.messages().forEach(packet -> ScanSyncChannel.sendToPlayer(player, packet));
                    return null;
                }
            });
        } catch (Exception exception) {
            // Failures are recorded in LegacyDiagnostics and logged, and are not rethrown to the
            // network handler.
            LegacyDiagnostics.legacyFailure("book packet " + message.channel() + "#" + message.discriminator(),
                    exception);
            LogUtils.getLogger().error("MFCL original book packet failed for {}", player.m_7755_().getString(), exception);
        }
    }

    /**
     * A charge of -1 marks the nock stage for legacyBowEvent. When the legacy handler cancels, the
     * player starts using the hand, and the event action becomes the bow through m_19096_, so the
     * result is set here and not by the host's own check.
     */
    private void arrowNock(ArrowNockEvent event) {
        var result = legacyBowEvent(event.getEntity(), event.getLevel(), event.getBow(), -1);
        if (result != null && result.canceled()) {
            event.getEntity().m_6672_(event.getHand());
            event.setAction(InteractionResultHolder.m_19096_(event.getBow()));
        }
    }

    /**
     * The hand is read before the legacy call, because the break callback below needs it after the
     * call. A canceled legacy result cancels the host release, and when the legacy code reports
     * bow damage, one point is applied on the server.
     */
    private void arrowLoose(ArrowLooseEvent event) {
        Player player = event.getEntity();
        InteractionHand hand = player.m_7655_();
        var result = legacyBowEvent(player, event.getLevel(), event.getBow(), event.getCharge());
        if (result != null && result.canceled()) {
            event.setCanceled(true);
            if (result.bowDamaged() && !event.getLevel().f_46443_) {
                event.getBow().m_41622_(1, player, user -> user.m_21190_(hand));
            }
        }
    }

    /**
     * Converts the bow without its NBT, keeping only damage when it is damageable, so host-only
     * tags cannot stop the mapping. Returns null when the bow has no legacy form or the legacy
     * call fails; both handlers treat null as no legacy opinion.
     */
    private LegacyItemUse.BowEvent legacyBowEvent(Player player, Level level, ItemStack stack, int charge) {
        ItemStack plain = new ItemStack(stack.m_41720_());
        if (stack.m_41763_()) {
            plain.m_41721_(stack.m_41773_());
        }
        LegacyClientData.Stack bow = toLegacy(plain);
        if (bow == null) {
            return null;
        }
        HashMap<Integer, Integer> enchantments = new HashMap<>();
        // Four host enchantments are passed under the numeric ids given here, and only those with
        // a positive level. A bow whose only listed enchantment is the first one, at level 3,
        // yields {48=3}.
        Map.of(Enchantments.f_44988_, 48, Enchantments.f_44989_, 49, Enchantments.f_44990_, 50,
                        Enchantments.f_44952_, 51)
                .forEach((enchantment, id) -> {
                    int value = EnchantmentHelper.m_44843_(enchantment, stack);
                    if (value > 0) {
                        enchantments.put(id, value);
                    }
                });
        try {
            Object world = services.worlds().bound(level);
            LegacyTiles.Placer source = placer(player);
            var before = hostInventory(player);
            // The plain bow goes into the selected slot, so the legacy inventory holds it at the
            // selected index even when the bow is actually in the off hand.
            before.set(player.m_150109_().f_35977_, bow);
            // The off hand is chosen only when the stack is the very object in the off hand and
            // not the one in the main hand; object identity decides, not equality.
            InteractionHand hand = player.m_21206_() == stack && player.m_21205_() != stack
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            Object actor = exposeLegacyInventory(player, world, before, bow);
            LegacyItemUse.BowEvent result;
            try {
                // With f_46443_ set, the legacy call runs directly. Otherwise it runs inside a
                // logic transaction while LegacyItemDrops captures the drops for this player.
                result = level.f_46443_
                        ? itemUse.bowEvent(world, source, bow, enchantments, charge)
                        : logicTransaction(level, player.m_20183_(), () -> LegacyItemDrops.capture(this, player,
                                () -> itemUse.bowEvent(world, source, bow, enchantments, charge)), true);
            } catch (Exception exception) {
                // On failure the pre-call inventory is written back into the actor before
                // rethrowing, and the outer catch then logs and returns null.
                services.playerInventory().write(actor, before);
                throw exception;
            }
            // After a canceled release (charge 0 or more) by a player whose ability flag f_35937_
            // is set, ammunition the legacy code consumed is put back before the write-back.
            if (!level.f_46443_ && charge >= 0 && result.canceled() && player.m_150110_().f_35937_) {
                keepCreativeAmmo(actor, before, player.m_150109_().f_35977_);
            }
            if (!level.f_46443_) {
                collectLegacyInventory(player, actor, before, hand);
            }
            return result;
        } catch (Exception exception) {
            LogUtils.getLogger().error("MFCL original bow event failed for {}", player.m_7755_().getString(), exception);
            return null;
        }
    }

    /**
     * Restores every slot other than the held one whose stack vanished, or kept its key, metadata
     * and tag but lost count. For example, 16 arrows before and 15 after becomes 16 again, while a
     * slot whose item changed is left alone. The actor inventory is rewritten only when at least
     * one slot was restored.
     */
    private void keepCreativeAmmo(Object actor, List<LegacyClientData.Stack> before, int held) throws Exception {
        var after = new ArrayList<>(services.playerInventory().read(actor));
        boolean restored = false;
        for (int slot = 0; slot < after.size() && slot < before.size(); slot++) {
            LegacyClientData.Stack prior = before.get(slot);
            LegacyClientData.Stack now = after.get(slot);
            if (slot == held || prior == null) {
                continue;
            }
            boolean spent = now == null || prior.key().equals(now.key()) && prior.metadata() == now.metadata()
                    && prior.tag().equals(now.tag()) && now.count() < prior.count();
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
     * Reflectively creates a legacy ContainerPlayer over the actor's InventoryPlayer field and
     * stores it in both container fields of the actor, so both fields refer to the same new
     * container.
     */
    private void prepareActorContainers(Object actor) throws Exception {
        ClassLoader loader = services.loader();
        Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Object inventory = playerType.getField("field_71071_by").get(actor);
        Object container = loader.loadClass("net.minecraft.inventory.ContainerPlayer")
                .getConstructor(loader.loadClass("net.minecraft.entity.player.InventoryPlayer"),
                        boolean.class, playerType)
                .newInstance(inventory, false, actor);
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
     * Unknown mfcl item and block ids loaded from saved data are passed to LegacyRegistryIds.remap
     * together with the current key maps.
     */
    private void missingMappings(MissingMappingsEvent event) {
        LegacyRegistryIds.remap(event.getMappings(Registries.f_256913_, "mfcl"), items);
        LegacyRegistryIds.remap(event.getMappings(Registries.f_256747_, "mfcl"), blocks);
    }

    /**
     * Handles every registry event. The block callback must run before the item callback: the item
     * callback throws when blocks have not registered yet or when items have already registered,
     * and the block callback throws when it runs twice.
     */
    private void register(RegisterEvent event) {
        enchantments.register(event);
        // Registers the codec under mfcl:thaumcraft_biomes.
        event.register(Registries.f_256826_, registry -> registry.register(
                ResourceLocation.parse("mfcl:thaumcraft_biomes"), ThaumcraftBiomeSource.CODEC));
        event.register(Registries.f_256747_, registry -> {
            if (blocksRegistered) {
                throw new IllegalStateException("Legacy block registration repeated");
            }
            for (LegacyContent.Block entry : declarations.blocks()) {
                // A declared key whose id already exists in the host block registry stops
                // registration instead of replacing the host block.
                if (BuiltInRegistries.f_256975_.m_7804_(id(entry.key()))) {
                    throw new IllegalStateException("Host already owns block ID " + entry.key());
                }
                // Declarations that have a tile entity get the EntityBlock subclass, and the block
                // entity type registered later lists exactly these blocks.
                MirroredBlock block = entry.tileEntity() ? new MirroredTileBlock(entry) : new MirroredBlock(entry);
                registry.register(id(entry.key()), block);
                blocks.put(entry.key(), block);
            }
            blocksRegistered = true;
        });
        event.register(Registries.f_256913_, registry -> {
            if (blocksRegistered && !itemsRegistered) {
                for (LegacyContent.Item entry : declarations.items()) {
                    if (BuiltInRegistries.f_257033_.m_7804_(id(entry.key()))) {
                        throw new IllegalStateException("Host already owns item ID " + entry.key());
                    }
                    Item.Properties properties = new Item.Properties()
                            .m_41487_(entry.maxDamage() > 0 ? 1 : entry.stackLimit());
                    if (entry.maxDamage() > 0) {
                        properties.m_41503_(entry.maxDamage());
                    }
                    // The class is chosen in this order: a block item when the declared block key
                    // was registered, a plain mirrored item when there is no armor data, dyeable
                    // armor when the armor is dyeable, and plain armor otherwise.
                    Item created = entry.blockKey() != null && blocks.containsKey(entry.blockKey())
                            ? new MirroredBlockItem((MirroredBlock) blocks.get(entry.blockKey()), properties, entry)
                            : entry.armor() == null
                            ? new MirroredItem(properties, entry)
                            : entry.armor().dyeable()
                            ? new MirroredDyeableArmorItem(properties, entry)
                            : new MirroredArmorItem(properties, entry);
                    registry.register(id(entry.key()), created);
                    items.put(entry.key(), created);
                    reverseItems.put(created, entry);
                }
                itemsRegistered = true;
                // This log line is written only after every item has been registered without
                // throwing.
                LogUtils.getLogger().info("MFCL_CONTENT_REGISTRATION_PASS: blocks={} items={}",
                        blocks.size(), items.size());
                return;
            }
            // Reached when the item callback runs before the blocks or for a second time.
            throw new IllegalStateException("Legacy registry window ordering violated");
        });
        event.register(Registries.f_279569_, creative::register);
        event.register(Registries.f_256798_, registry -> {
            // The menu type reads its extra data through LegacyDeviceMenu.fromNetwork and is
            // registered as mfcl:legacy_device.
            deviceMenuType = IForgeMenuType.create(LegacyDeviceMenu::fromNetwork);
            registry.register(ResourceLocation.fromNamespaceAndPath("mfcl", "legacy_device"), deviceMenuType);
        });
        event.register(Registries.f_256939_, registry -> {
            // The hosted legacy entity type is built with the chained builder settings and
            // registered as mfcl:legacy_entity. legacyEntityType() throws until this callback has
            // run.
            legacyEntityType = EntityType.Builder.<LegacyHostedEntity>m_20704_(LegacyHostedEntity::new, MobCategory.MISC)
                    .m_20699_(0.25f, 0.25f)
                    .m_20702_(8)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(true)
                    .m_20719_()
                    .m_20712_("mfcl:legacy_entity");
            registry.register(ResourceLocation.fromNamespaceAndPath("mfcl", "legacy_entity"), legacyEntityType);
        });
        event.register(Registries.f_256922_, registry -> {
            // The block entity type covers every tile block registered above. When no tile blocks
            // are declared, no type is registered and tileType() throws if it is called.
            Block[] supported = declarations.blocks().stream()
                    .filter(LegacyContent.Block::tileEntity)
                    .map(entry -> (Block) blocks.get(entry.key()))
                    .toArray(Block[]::new);
            if (supported.length != 0) {
                tileType = BlockEntityType.Builder.m_155273_(
                        (pos, state) -> new LegacyBlockEntity(this, pos, state), supported).m_58966_(null);
                registry.register(ResourceLocation.m_135820_("mfcl:legacy_tile_1_7_10"), tileType);
            }
        });
    }

    /**
     * The host pickaxe key goes through gameplayStack. Keys of mirrored items are rebuilt with
     * stack(), and any other key is handed to HostStackMapping.renderStack, whose empty result
     * callers treat as unmapped.
     */
    public ItemStack mapStack(LegacyClientData.Stack old) {
        if (old.key().equals("mfcl_host:tool/pickaxe")) {
            return gameplayStack(old);
        }
        return items.containsKey(old.key())
                ? stack(old.key(), old.metadata(), old.count(), old.tag())
                : HostStackMapping.renderStack(old);
    }

    /**
     * Turns a host stack into its legacy form, trying in order: the host tool mapping (for
     * non-mirrored items only), vanilla loot, host representations, the mirrored-item snapshot,
     * the non-creative mapping, then the cached catalog lookup. An empty stack gives null. A
     * non-mirrored stack carrying any NBT key other than Damage throws once the earlier mappings
     * have declined it, and so does a stack that matches nothing.
     */
    public LegacyClientData.Stack gameplayStack(ItemStack stack) throws Exception {
        if (stack.m_41619_()) {
            return null;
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
        if (represented != null) {
            return represented;
        }
        if (reverseItems.containsKey(stack.m_41720_())) {
            return snapshot(stack);
        }
        if (stack.m_41782_() && stack.m_41783_().m_128431_().stream().anyMatch(key -> !key.equals("Damage"))) {
            throw new UnsupportedOperationException("Unmapped host inventory NBT: " + stack);
        }
        LegacyClientData.Stack nonCreative = HostStackMapping.nonCreativeStack(stack);
        if (nonCreative != null) {
            return nonCreative;
        }
        // Built once. Each untagged minecraft: catalog entry is rendered to a host stack, and the
        // first entry for a host item wins, so several legacy variants that render to the same
        // host item map back to the earliest one in catalog order.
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
            LegacyDiagnostics.missingMapping("item " + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()),
                            "host item has no original representation");
            throw new UnsupportedOperationException("No original item representation: "
                    + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
        }
        // Damageable stacks use host damage as metadata, and others use the catalog metadata. The
        // host count and an empty tag are used in both cases; for example, a host stack of 5 with
        // damage 12 maps to the catalog key with metadata 12 and count 5.
        return new LegacyClientData.Stack(original.key(), stack.m_41763_() ? stack.m_41773_() : original.metadata(),
                stack.m_41613_(), original.name(), "");
    }

    /**
     * Reverse direction. null, or a count of zero or less, gives the empty stack. The order is:
     * the host pickaxe key, vanilla loot, host representations, then mapStack. A non-mirrored key
     * carrying legacy NBT throws before mapStack is tried, and an empty mapStack result is
     * recorded as a missing mapping and thrown.
     */
    public ItemStack gameplayStack(LegacyClientData.Stack stack) {
        if (stack == null || stack.count() <= 0) {
            return ItemStack.f_41583_;
        }
        if (stack.key().equals("mfcl_host:tool/pickaxe")) {
            try {
                return hostTools.toHost(stack);
            } catch (Exception exception) {
                throw new IllegalStateException("Cannot restore native pickaxe", exception);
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
            LegacyDiagnostics.missingMapping("legacy item " + stack.key(), "original item has no host item");
            throw new UnsupportedOperationException("Original inventory item needs a host mapping: " + stack.key());
        }
        return mapped;
    }

    /**
     * Builds a mirrored stack, giving the empty stack for unknown keys. Damageable items hold
     * metadata as damage. Other items keep a nonzero metadata in STACK_TAG, and a non-empty legacy
     * tag is stored there as snbt. For example, metadata 3 with tag "" on a non-damageable item
     * gives mfcl_legacy{metadata:3}, while metadata 0 with an empty tag adds no NBT at all.
     */
    public ItemStack stack(String key, int metadata, int count, String tag) {
        Item item = items.get(key);
        if (item == null) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(item, count);
        if (item.m_41465_()) {
            stack.m_41721_(metadata);
        }
        if (!item.m_41465_() && metadata != 0 || tag != null && !tag.isEmpty()) {
            var legacy = stack.m_41698_(STACK_TAG);
            if (!item.m_41465_()) {
                legacy.m_128405_("metadata", metadata);
            }
            if (tag != null && !tag.isEmpty()) {
                legacy.m_128359_("snbt", tag);
            }
        }
        try {
            // The legacy tag is read for enchantments that are then set on the host stack; a
            // failure here fails the whole conversion.
            enchantments.importOld(stack, new LegacyClientData.Stack(key, metadata, count, "", tag == null ? "" : tag));
            return stack;
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot expose original enchantments for " + key, exception);
        }
    }

    /**
     * Inverse of stack(): damage for damageable items, the stored int for others, and 0 when there
     * is no STACK_TAG compound.
     */
    public static int metadata(ItemStack stack) {
        if (stack.m_41763_()) {
            return stack.m_41773_();
        }
        var tag = stack.m_41737_(STACK_TAG);
        return tag == null ? 0 : tag.m_128451_("metadata");
    }

    /**
     * Returns null for non-mirrored items. Any top-level NBT key other than STACK_TAG, Damage and
     * HOST_OWNED_TAGS throws, so host data that has no legacy mapping is refused instead of being
     * dropped. The host enchantments are then exported into the legacy form.
     */
    public LegacyClientData.Stack snapshot(ItemStack stack) {
        LegacyContent.Item item = reverseItems.get(stack.m_41720_());
        if (item == null) {
            return null;
        }
        if (stack.m_41782_()) {
            for (String key : stack.m_41783_().m_128431_()) {
                if (!key.equals(STACK_TAG) && !key.equals("Damage") && !HOST_OWNED_TAGS.contains(key)) {
                    throw new UnsupportedOperationException(
                            "Host item NBT needs an explicit legacy mapping: " + key);
                }
            }
        }
        var tag = stack.m_41737_(STACK_TAG);
        LegacyClientData.Stack original = new LegacyClientData.Stack(item.key(), metadata(stack), stack.m_41613_(),
                "", tag == null ? "" : tag.m_128461_("snbt"));
        try {
            return enchantments.exportNative(stack, original);
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot map native enchantments", exception);
        }
    }

    /**
     * Like snapshot, but without the NBT check or the enchantment export: only key, metadata,
     * count and the stored snbt are used.
     */
    LegacyClientData.Stack storedSnapshot(ItemStack stack) {
        LegacyContent.Item item = reverseItems.get(stack.m_41720_());
        if (item == null) {
            return null;
        }
        var stored = stack.m_41737_(STACK_TAG);
        return new LegacyClientData.Stack(item.key(), metadata(stack), stack.m_41613_(), "",
                stored == null ? "" : stored.m_128461_("snbt"));
    }

    /**
     * Adds host-only presentation data for the legacy renderer. After the enchantment export,
     * RepairCost (only when stored as an int, NBT type 3), the display colour and a custom name
     * are passed to renderTags. When none of them is present, the exported stack is returned
     * unchanged.
     */
    public LegacyClientData.Stack renderSnapshot(ItemStack stack) throws Exception {
        LegacyContent.Item item = reverseItems.get(stack.m_41720_());
        if (item == null) {
            return null;
        }
        var stored = stack.m_41737_(STACK_TAG);
        String snbt = stored == null ? "" : stored.m_128461_("snbt");
        LegacyClientData.Stack original = enchantments.exportNative(stack,
                new LegacyClientData.Stack(item.key(), metadata(stack), stack.m_41613_(), "", snbt));
        CompoundTag host = stack.m_41783_();
        if (host == null) {
            return original;
        }
        CompoundTag display = host.m_128469_("display");
        Integer cost = host.m_128425_("RepairCost", 3) ? host.m_128451_("RepairCost") : null;
        Integer color = display.m_128425_("color", 3) ? display.m_128451_("color") : null;
        String name = stack.m_41788_() ? stack.m_41786_().getString() : null;
        return cost == null && color == null && name == null
                ? original
                : services.items().renderTags(original, cost, color, name);
    }

    /**
     * Host representations are tried first. Mirrored blocks then read their key and METADATA, and
     * HostBlockMapping handles every other host block.
     */
    public HostWorldAccess.Block legacyBlock(BlockState state) {
        HostWorldAccess.Block represented = hostRepresentations.block(state);
        if (represented != null) {
            return represented;
        }
        if (state.m_60734_() instanceof MirroredBlock mirrored) {
            return new HostWorldAccess.Block(mirrored.entry.key(), state.m_61143_(METADATA));
        }
        return hostBlocks.read(state);
    }

    /**
     * Tries host representations and HostBlockMapping, then mirrored blocks, then a host block
     * with the same id. A mirrored key must be placeable at that metadata and lie within 0 to 15,
     * and other keys accept only metadata 0.
     */
    public BlockState modernBlock(HostWorldAccess.Block old) {
        BlockState represented = hostRepresentations.block(old);
        if (represented != null) {
            return represented;
        }
        BlockState vanilla = hostBlocks.write(old);
        if (vanilla != null) {
            return vanilla;
        }
        Block block = blocks.get(old.legacyKey());
        if (block != null) {
            // The placement check runs before the range check, so for render type 0 a metadata of
            // 20 passes canPlace and is then rejected by the range check.
            if (!canPlace(((MirroredBlock) block).entry, old.metadata())) {
                throw new UnsupportedOperationException(
                        "Legacy special rendering/placement bridge is pending: "
                                + old.legacyKey() + "@" + old.metadata());
            }
            if (old.metadata() < 0 || old.metadata() > 15) {
                throw new IllegalArgumentException("Legacy block metadata outside 0..15");
            }
            return block.m_49966_().m_61124_(METADATA, old.metadata());
        }
        if (old.metadata() != 0) {
            throw new UnsupportedOperationException("No vanilla block metadata mapping for " + old);
        }
        // The legacy id minecraft:grass becomes minecraft:grass_block. renderView applies the
        // opposite rename.
        String key = old.legacyKey().equals("minecraft:grass") ? "minecraft:grass_block" : old.legacyKey();
        ResourceLocation id = ResourceLocation.m_135820_(key);
        // A key that yields no id, or an id with no registered host block, ends in the exception
        // below.
        if (id != null && BuiltInRegistries.f_256975_.m_7804_(id)) {
            return BuiltInRegistries.f_256975_.m_7745_(id).m_49966_();
        }
        throw new UnsupportedOperationException("No host block representation: " + old);
    }

    /**
     * Asks the legacy runtime for the display name. If that throws, the translation key of the
     * variant whose metadata matches is used instead, falling back to the first declared variant;
     * metadata 7 with variants 0 and 1 uses variant 0's key.
     */
    private Component name(LegacyContent.Item entry, ItemStack stack) {
        try {
            var stored = stack.m_41737_(STACK_TAG);
            return Component.m_237113_(services.items().displayName(new LegacyClientData.Stack(entry.key(),
                    metadata(stack), stack.m_41613_(), "",
                    stored == null ? "" : stored.m_128461_("snbt"))));
        } catch (Exception exception) {
            LogUtils.getLogger().debug("Cannot evaluate original item name for {}", entry.key(), exception);
            int metadata = metadata(stack);
            LegacyContent.Variant variant = entry.variants().stream().filter(v -> v.metadata() == metadata)
                    .findFirst().orElse(entry.variants().get(0));
            return Component.m_237115_(variant.nameKey());
        }
    }

    /**
     * Damageable entries stack to 1. Otherwise the legacy limit for the rendered stack is clamped
     * to 1..64, so 0 becomes 1 and 100 becomes 64, and the declared limit is used when the
     * evaluation throws.
     */
    private int stackLimit(LegacyContent.Item entry, ItemStack stack) {
        if (entry.maxDamage() > 0) {
            return 1;
        }
        try {
            return Math.max(1, Math.min(64, services.items().stackLimit(renderSnapshot(stack))));
        } catch (Exception exception) {
            LogUtils.getLogger().debug("Cannot evaluate original stack limit for {}", entry.key(), exception);
            return entry.stackLimit();
        }
    }

    /**
     * The first line shows the legacy key and metadata. For block items a warning line is added
     * when the block cannot be placed at that metadata, or when its machine logic is paused for
     * it.
     */
    private void tooltip(LegacyContent.Item entry, ItemStack stack, List<Component> lines) {
        lines.add(Component.m_237113_("1.7.10 · " + entry.key() + " @ " + metadata(stack))
                .m_130940_(ChatFormatting.DARK_GRAY));
        if (entry.blockKey() != null && blocks.get(entry.blockKey()) instanceof MirroredBlock block) {
            if (!canPlace(block.entry, metadata(stack))) {
                lines.add(Component.m_237115_("mfcl.content.special_block_pending")
                        .m_130940_(ChatFormatting.YELLOW));
            } else if (block.entry.tileEntity() && LegacyBlockEntity.logicPaused(block.entry.key(), metadata(stack))) {
                lines.add(Component.m_237115_("mfcl.content.machine_logic_pending")
                        .m_130940_(ChatFormatting.YELLOW));
            }
        }
    }

    /**
     * Slots 0, 1 and 2 map to helmet, chestplate and leggings. Any other value, including 3 and
     * negative values, maps to boots.
     */
    private static ArmorItem.Type armorType(LegacyContent.Item entry) {
        return switch (entry.armor().slot()) {
            case 0 -> ArmorItem.Type.HELMET;
            case 1 -> ArmorItem.Type.CHESTPLATE;
            case 2 -> ArmorItem.Type.LEGGINGS;
            default -> ArmorItem.Type.BOOTS;
        };
    }

    /**
     * Callback for withServerActor; it may throw checked exceptions, which propagate to the
     * caller.
     */
    public interface ActorAction {
        void run(Object actor) throws Exception;
    }

    /**
     * Armor material built from a single declaration. Durability and protection are the same for
     * every armor type, both float values are 0, and the repair ingredient is Ingredient.f_43901_,
     * so repair decisions go through the items' m_6832_ overrides.
     */
    private record LegacyArmorMaterial(LegacyContent.Item entry) implements ArmorMaterial {
        @Override
        public int m_266425_(ArmorItem.Type type) {
            return entry.maxDamage();
        }

        @Override
        public int m_7366_(ArmorItem.Type type) {
            return entry.armor().protection();
        }

        @Override
        public int m_6646_() {
            return entry.armor().enchantability();
        }

        @Override
        public SoundEvent m_7344_() {
            return SoundEvents.f_11675_;
        }

        @Override
        public Ingredient m_6230_() {
            return Ingredient.f_43901_;
        }

        @Override
        public String m_6082_() {
            return "mfcl_legacy";
        }

        @Override
        public float m_6651_() {
            return 0.0F;
        }

        @Override
        public float m_6649_() {
            return 0.0F;
        }
    }

    /**
     * Armor mirror of a legacy item. Lifespan, use, repair, ticking, name, tooltip, renderer and
     * textures defer to the declaration or to the legacy runtime.
     */
    private class MirroredArmorItem extends ArmorItem {
        final LegacyContent.Item entry;

        MirroredArmorItem(Item.Properties properties, LegacyContent.Item entry) {
            super(new LegacyArmorMaterial(entry), ModernContentBridge.armorType(entry), properties);
            this.entry = entry;
        }

        @Override
        public int getEntityLifespan(ItemStack stack, Level level) {
            return droppedItems.lifespan(stack, level);
        }

        /**
         * Only armor whose legacy item reports custom use goes through useLegacyHeldItem; other
         * armor keeps the host behaviour. If the check throws, the result is m_19100_ with the
         * held stack.
         */
        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            try {
                if (itemUse.customArmorUse(snapshot(player.m_21120_(hand)))) {
                    return useLegacyHeldItem(level, player, hand, entry.key());
                }
            } catch (Exception exception) {
                LogUtils.getLogger().error("Cannot inspect original armor use for {}", entry.key(), exception);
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
            // Ticks only when the declaration asks for armor ticks, and only for a Player for whom
            // m_6844_ returns this exact stack object in this item's m_40402_ slot.
            if (!entry.armor().ticks() || !(entity instanceof Player player)
                    || player.m_6844_(m_40402_()) != stack) {
                return;
            }
            // On a level with f_46443_ set, the tick runs only when m_7578_ holds for the player;
            // on the server it runs only for ServerPlayer instances.
            if (level.f_46443_ ? player.m_7578_() : player instanceof ServerPlayer) {
                armorTick(entry, stack, level, player);
            }
        }

        @Override
        public Component m_7626_(ItemStack stack) {
            return name(entry, stack);
        }

        @Override
        public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
            tooltip(entry, stack, lines);
        }

        @Override
        public void initializeClient(Consumer<IClientItemExtensions> consumer) {
            consumer.accept(customRenderer(() -> entry == null ? null : entry.key()));
        }

        @Override
        public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
            // A null type asks for the base texture. An "overlay" request gets the declared
            // overlay, or a transparent texture when none is declared, and any other type gets
            // null.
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

    /**
     * Dyeable variant whose colour is computed by the legacy item.
     */
    private final class MirroredDyeableArmorItem extends MirroredArmorItem implements DyeableLeatherItem {
        MirroredDyeableArmorItem(Item.Properties properties, LegacyContent.Item entry) {
            super(properties, entry);
        }

        @Override
        public int m_41121_(ItemStack stack) {
            try {
                // The mask drops the top byte, so a legacy value of 0xFF112233 becomes 0x112233.
                // If the legacy call fails, the host's default dyeable colour is used.
                return itemUse.armorColor(renderSnapshot(stack)) & 0xFFFFFF;
            } catch (Exception exception) {
                return DyeableLeatherItem.super.m_41121_(stack);
            }
        }
    }

    /**
     * Keys whose legacy display tick, entity collision or armor tick threw. Once a key is added,
     * that callback is skipped for it from then on, and only the first failure is logged because
     * add returns true only once. They are concurrent sets because both client-side and
     * server-side callbacks write them.
     */
    private final Set<String> displayFailures = ConcurrentHashMap.newKeySet();
    private final Set<String> collisionFailures = ConcurrentHashMap.newKeySet();
    private final Set<String> armorTickFailures = ConcurrentHashMap.newKeySet();

    /**
     * Copies the player's motion, fall distance and the other values passed to Body, then runs the
     * legacy armor tick, inside a logic transaction when f_46443_ is not set. Afterwards it
     * applies the differences: on the client only the motion change, on the server potion effects
     * and a changed metadata, and on both sides the fall distance when it changed.
     */
    private void armorTick(LegacyContent.Item entry, ItemStack stack, Level level, Player player) {
        if (armorTickFailures.contains(entry.key())) {
            return;
        }
        try {
            LegacyClientData.Stack worn = renderSnapshot(stack);
            Vec3 motion = player.m_20184_();
            LegacyItemUse.Body body = new LegacyItemUse.Body(motion.f_82479_, motion.f_82480_, motion.f_82481_,
                    player.f_19789_, player.m_20096_(), player.m_20069_(), player.f_20902_, player.f_20900_,
                    player.f_19797_);
            Object world = services.worlds().bound(level);
            LegacyTiles.Placer source = placer(player);
            var result = level.f_46443_
                    ? itemUse.armorTick(world, source, worn, body)
                    : logicTransaction(level, player.m_20183_(), () -> itemUse.armorTick(world, source, worn, body),
                    false);
            var after = result.body();
            if (level.f_46443_) {
                // Only the difference is added, so motion the host applied after the copy is kept;
                // if legacy code raises Y motion from 0.1 to 0.5, 0.4 is added.
                Vec3 change = new Vec3(after.motionX() - body.motionX(), after.motionY() - body.motionY(),
                        after.motionZ() - body.motionZ());
                if (change.m_82556_() > 0.0) {
                    player.m_20256_(player.m_20184_().m_82549_(change));
                }
            } else {
                for (LegacyItemUse.Effect effect : result.effects()) {
                    // Effect ids from 1 to 23 are looked up with MobEffect.m_19453_. Any other id,
                    // or one that yields no effect, is skipped.
                    var type = effect.id() >= 1 && effect.id() <= 23 ? MobEffect.m_19453_(effect.id()) : null;
                    if (type != null) {
                        player.m_7292_(new MobEffectInstance(type, effect.duration(), effect.amplifier(),
                                effect.ambient(), true));
                    }
                }
                // Metadata is copied back as damage only for damageable stacks.
                if (result.stack() != null && stack.m_41763_() && result.stack().metadata() != stack.m_41773_()) {
                    stack.m_41721_(result.stack().metadata());
                }
            }
            if (after.fallDistance() != body.fallDistance()) {
                player.f_19789_ = after.fallDistance();
            }
        } catch (Exception | LinkageError exception) {
            if (armorTickFailures.add(entry.key())) {
                LogUtils.getLogger().error("MFCL original onArmorTick failed for {}; disabled for this item",
                        entry.key(), exception);
            }
        }
    }

    /**
     * False for empty stacks. Both stacks are rendered into legacy form, and the legacy item
     * decides whether material repairs old.
     */
    private boolean legacyRepairable(ItemStack target, ItemStack repair) {
        if (target.m_41619_() || repair.m_41619_()) {
            return false;
        }
        try {
            LegacyClientData.Stack old = renderSnapshot(target);
            LegacyClientData.Stack material = renderSnapshot(repair);
            // A host material with no mirrored form is tried through gameplayStack. Any mapping
            // exception makes the answer false.
            if (material == null) {
                material = gameplayStack(repair);
            }
            return old != null && material != null && itemUse.repairable(old, material);
        } catch (Exception unmapped) {
            return false;
        }
    }

    /**
     * Plain legacy item mirror. Its overrides route tool, weapon, use and tick behaviour through
     * LegacyItemUse, keyed by the stack's snapshot.
     */
    private final class MirroredItem extends Item {
        private final LegacyContent.Item entry;

        MirroredItem(Item.Properties properties, LegacyContent.Item entry) {
            super(properties);
            this.entry = entry;
        }

        @Override
        public int getEntityLifespan(ItemStack stack, Level level) {
            return droppedItems.lifespan(stack, level);
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            // The entry == null check covers calls made while the super constructor is still
            // running, before entry has been assigned.
            return entry == null ? super.getMaxStackSize(stack) : stackLimit(entry, stack);
        }

        @Override
        public Component m_7626_(ItemStack stack) {
            return name(entry, stack);
        }

        @Override
        public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
            tooltip(entry, stack, lines);
        }

        @Override
        public boolean m_6832_(ItemStack target, ItemStack repair) {
            return legacyRepairable(target, repair);
        }

        /**
         * Main hand only. Each legacy attribute whose name HostPlayerAttributes knows becomes a
         * host modifier with the same id, name, amount and operation, and unknown names are
         * skipped. A failure in the legacy call throws rather than returning partial modifiers.
         */
        @Override
        public Multimap<Attribute, AttributeModifier> getAttributeModifiers(
                EquipmentSlot slot, ItemStack stack) {
            HashMultimap<Attribute, AttributeModifier> result = HashMultimap.create();
            if (slot != EquipmentSlot.MAINHAND) {
                return result;
            }
            try {
                for (var value : itemUse.itemAttributes(snapshot(stack))) {
                    Attribute attribute = HostPlayerAttributes.type(value.name());
                    if (attribute == null) {
                        continue;
                    }
                    HostWorldAccess.Modifier m = value.modifier();
                    result.put(attribute, new AttributeModifier(m.id(), m.name(), m.amount(),
                            AttributeModifier.Operation.m_22236_(m.operation())));
                }
            } catch (Exception exception) {
                throw new IllegalStateException("Cannot bridge original item attributes", exception);
            }
            // Swords and tools also get an ADDITION modifier on Attributes.f_22283_ with id
            // f_41375_, named after the kind, whose amount comes from attackSpeed.
            var kind = equipment(stack);
            if (kind != null) {
                result.put(Attributes.f_22283_, new AttributeModifier(f_41375_,
                        kind.sword() ? "Weapon modifier" : "Tool modifier",
                        attackSpeed(kind), AttributeModifier.Operation.ADDITION));
            }
            return result;
        }

        /**
         * Returns null when the legacy item is neither a sword nor a tool, or when the lookup
         * throws, so callers treat both cases as ordinary items.
         */
        private LegacyItemUse.Equipment equipment(ItemStack stack) {
            try {
                var kind = itemUse.equipment(snapshot(stack));
                return kind.sword() || kind.tool() ? kind : null;
            } catch (Exception unmapped) {
                return null;
            }
        }

        /**
         * Swords give -2.4. For tools, && binds tighter than ||, so an axe, or a shovel without
         * pickaxe, gives -3.0 and everything else gives -2.8. A pickaxe-shovel therefore gives
         * -2.8 and an axe-pickaxe gives -3.0.
         */
        private static double attackSpeed(LegacyItemUse.Equipment kind) {
            if (kind.sword()) {
                return -2.4;
            }
            return kind.toolClasses().contains("axe") || kind.toolClasses().contains("shovel")
                    && !kind.toolClasses().contains("pickaxe")
                    ? -3.0 : -2.8;
        }

        /**
         * Swords get the default sword actions. Tools get the union of the default pickaxe, axe
         * and shovel actions for the tool classes they list, and other items get none.
         */
        @Override
        public boolean canPerformAction(ItemStack stack, ToolAction action) {
            var kind = equipment(stack);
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
        public boolean canDisableShield(ItemStack stack, ItemStack shield,
                LivingEntity entity, LivingEntity attacker) {
            // An axe tool class disables shields. Otherwise the host default decides.
            var kind = equipment(stack);
            return kind != null && kind.toolClasses().contains("axe")
                    || super.canDisableShield(stack, shield, entity, attacker);
        }

        @Override
        public boolean m_6777_(BlockState state, Level level, BlockPos pos, Player player) {
            // This reads the player's main-hand stack rather than a stack passed in. It returns
            // false only when that stack is a legacy sword and m_7500_ holds for the player.
            var kind = equipment(player.m_21205_());
            return kind == null || !kind.sword() || !player.m_7500_();
        }

        @Override
        public int getEnchantmentValue(ItemStack stack) {
            // Non-equipment legacy items report 0 enchantability.
            var kind = equipment(stack);
            return kind == null ? 0 : kind.enchantability();
        }

        @Override
        public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
            // The host check comes first. Legacy swords additionally accept WEAPON enchantments,
            // and tools accept DIGGER, while axes also accept any DamageEnchantment.
            if (super.canApplyAtEnchantingTable(stack, enchantment)) {
                return true;
            }
            var kind = equipment(stack);
            if (kind == null) {
                return false;
            }
            var category = enchantment.f_44672_;
            if (kind.sword()) {
                return category == EnchantmentCategory.WEAPON;
            }
            return category == EnchantmentCategory.DIGGER || kind.toolClasses().contains("axe")
                    && enchantment instanceof DamageEnchantment;
        }

        @Override
        public float m_8102_(ItemStack stack, BlockState state) {
            // Blocks with no legacy form, and any failure, give a speed of 1.0.
            try {
                HostWorldAccess.Block block = legacyBlock(state);
                return block == null ? 1.0F : itemUse.destroySpeed(snapshot(stack), block.legacyKey());
            } catch (Exception failure) {
                return 1.0F;
            }
        }

        @Override
        public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
            try {
                HostWorldAccess.Block block = legacyBlock(state);
                // A block with no legacy form, or any failure, counts as the wrong tool.
                return block != null && itemUse.harvest(snapshot(stack), block.legacyKey());
            } catch (Exception failure) {
                return false;
            }
        }

        @Override
        public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player player) {
            // Client calls return false without reaching legacy code. The server runs the
            // start-of-break mining hook.
            if (player.m_9236_().f_46443_) {
                return false;
            }
            return mineLegacyItem(stack, player, player.m_9236_().m_8055_(pos), pos, true);
        }

        @Override
        public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity actor) {
            // The end-of-break hook runs only on the server for players, with start set to false.
            return actor instanceof Player player
                    && (!level.f_46443_ && mineLegacyItem(stack, player, state, pos, false));
        }

        @Override
        public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
            return useLegacyItem(context, true);
        }

        /**
         * PASS when the legacy item has no entity interaction. The client reports SUCCESS without
         * calling legacy code, and the server returns CONSUME when legacy code reports use.
         * Exceptions give FAIL.
         */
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
            } catch (Exception exception) {
                LogUtils.getLogger().error("MFCL original entity interaction failed for {}",
                        entry.key(), exception);
                return InteractionResult.FAIL;
            }
        }

        @Override
        public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            // Only server-side hits by players reach legacy code, as action 1.
            if (!(attacker instanceof Player player) || player.m_9236_().f_46443_) {
                return false;
            }
            try {
                return interactLegacyEntity(stack, player, target, InteractionHand.MAIN_HAND, true);
            } catch (Exception exception) {
                LogUtils.getLogger().error("MFCL original weapon callback failed for {}",
                        entry.key(), exception);
                return false;
            }
        }

        @Override
        public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
            try {
                // Runs as action 2 on both sides. After a failure it returns true, not false.
                return interactLegacyEntity(stack, player, target, InteractionHand.MAIN_HAND, 2);
            } catch (Exception exception) {
                LogUtils.getLogger().error("MFCL original left-click callback failed for {}",
                        entry.key(), exception);
                return true;
            }
        }

        @Override
        public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
            // Only on the server, for players whose inventory slot 0..35 holds this exact stack
            // object.
            if (level.f_46443_ || !(entity instanceof Player player)
                    || slot < 0 || slot >= 36 || player.m_150109_().m_8020_(slot) != stack) {
                return;
            }
            try {
                // Legacy code is reached only for items that ask for inventory updates.
                if (!itemUse.inventoryUpdates(snapshot(stack))) {
                    return;
                }
                Object world = services.worlds().bound(level);
                LegacyTiles.Placer source = placer(player);
                var before = hostInventory(player);
                Object actor = exposeLegacyInventory(player, world, before, null);
                // The tick runs inside a logic transaction with drop capture, and the inventory
                // diff is applied afterwards. Packets returned by the tick go to server players.
                var outgoing = logicTransaction(level, player.m_20183_(), () -> LegacyItemDrops.capture(
                        ModernContentBridge.this, player, () -> itemUse.inventoryTick(world, source,
                                slot, player.f_19797_, selected)), false);
                collectLegacyInventory(player, actor, before);
                if (player instanceof ServerPlayer server) {
                    outgoing.forEach(packet -> ScanSyncChannel.sendToPlayer(server, packet));
                }
            } catch (Exception exception) {
                // itemTickFailures only limits logging to the first failure per key. Unlike the
                // armor tick, later inventory ticks are still attempted.
                if (itemTickFailures.add(entry.key())) {
                    LogUtils.getLogger().error("MFCL original inventory tick failed for {}", entry.key(), exception);
                }
            }
        }

        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            // Items with a registered scanner pass here, so their use is left to other handlers.
            if (services.scanners().forItem(entry.key()).isPresent()) {
                return InteractionResult.PASS;
            }
            InteractionResult result = useLegacyItem(context);
            if (result != InteractionResult.PASS) {
                return result;
            }
            var kind = equipment(context.m_43722_());
            // When legacy use passes, axe and shovel tools fall back to the host use behaviour of
            // Items.f_42386_ and Items.f_42384_.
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
                // Failures report 0, the same as an item with no use duration.
                return itemUse.useDuration(snapshot(stack));
            } catch (Exception exception) {
                return 0;
            }
        }

        @Override
        public UseAnim m_6164_(ItemStack stack) {
            try {
                // The legacy action names bow, eat, drink and block map to host animations. Any
                // other name, or a failure, gives NONE.
                return switch (itemUse.useAction(snapshot(stack))) {
                    case "bow" -> UseAnim.BOW;
                    case "eat" -> UseAnim.EAT;
                    case "drink" -> UseAnim.DRINK;
                    case "block" -> UseAnim.BLOCK;
                    default -> UseAnim.NONE;
                };
            } catch (Exception exception) {
                return UseAnim.NONE;
            }
        }

        /**
         * On every use tick it exposes the inventory, placing the held stack at the selected index
         * when the item is used from the off hand, and runs usingTickResult, inside a transaction
         * on the server. It then pushes the body, writes back on the server and forwards a scan
         * from the client. It sends messages and persists data for server players, and stops using
         * through m_5810_ when the result no longer reports use.
         */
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
                var before = hostInventory(player);
                if (hand == InteractionHand.OFF_HAND) {
                    before.set(player.m_150109_().f_35977_, held);
                }
                Object actor = exposeLegacyInventory(player, world, before, held);
                var result = level.f_46443_
                        ? itemUse.usingTickResult(world, source, held, remaining)
                        : logicTransaction(level, player.m_20183_(),
                        () -> LegacyItemDrops.capture(ModernContentBridge.this, player,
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
                    server.getPersistentData().m_128382_(LEGACY_ENTITY_DATA, itemUse.savePersisted(world, source));
                }
                if (!result.using()) {
                    player.m_5810_();
                }
            } catch (Exception exception) {
                // Failures are logged only at debug level, so the tick continues silently.
                LogUtils.getLogger().debug("MFCL legacy using tick failed for {}", entry.key(), exception);
            }
        }

        /**
         * Server only. Persisted legacy data is loaded first so the finish sees the current actor
         * state. The return value is whatever the hand holds after write-back, not the stack
         * passed in.
         */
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
                var before = hostInventory(player);
                if (hand == InteractionHand.OFF_HAND) {
                    before.set(player.m_150109_().f_35977_, held);
                }
                Object actor = exposeLegacyInventory(player, world, before, held);
                LegacyItemUse.Finished result;
                try {
                    result = logicTransaction(level, player.m_20183_(), () -> LegacyItemDrops.capture(
                            ModernContentBridge.this, player, () -> itemUse.finish(world, source, held)), true);
                } catch (Exception exception) {
                    services.playerInventory().write(actor, before);
                    throw exception;
                }
                collectLegacyInventory(player, actor, before, hand);
                if (player instanceof ServerPlayer serverPlayer) {
                    result.messages().forEach(message -> ScanSyncChannel.sendToPlayer(serverPlayer, message));
                    result.feedback().forEach(message -> serverPlayer.m_5661_(
                            Component.m_237113_(message), false));
                    serverPlayer.getPersistentData().m_128382_(LEGACY_ENTITY_DATA, itemUse.savePersisted(world, source));
                }
                return player.m_21120_(hand);
            } catch (Exception exception) {
                LogUtils.getLogger().error("MFCL legacy item completion failed for {}", entry.key(), exception);
                return stack;
            }
        }

        /**
         * Legacy release runs directly on the client and inside a transaction with drop capture on
         * the server. Write-back happens only on the server, and failures are logged at debug
         * level.
         */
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
                var before = hostInventory(player);
                if (hand == InteractionHand.OFF_HAND) {
                    before.set(player.m_150109_().f_35977_, held);
                }
                Object actor = exposeLegacyInventory(player, world, before, held);
                if (level.f_46443_) {
                    itemUse.release(world, source, held, timeLeft);
                } else {
                    logicTransaction(level, player.m_20183_(), () -> LegacyItemDrops.capture(
                            ModernContentBridge.this, player, () -> {
                                itemUse.release(world, source, held, timeLeft);
                                return null;
                            }), true);
                }
                if (!level.f_46443_) {
                    collectLegacyInventory(player, actor, before, hand);
                }
            } catch (Exception exception) {
                LogUtils.getLogger().debug("MFCL legacy release failed for {}", entry.key(), exception);
            }
        }

        @Override
        public void initializeClient(Consumer<IClientItemExtensions> consumer) {
            consumer.accept(customRenderer(() -> entry == null ? null : entry.key()));
        }
    }

    /**
     * Shared right-click path for mirrored items and custom-use armor. On the server, persisted
     * data is loaded first; the client goes through ClientContainerBridge.useItem with no
     * transaction. A result that is not used gives m_19098_; a used result gives m_19096_ and
     * starts using the hand when useDuration is positive. Failures give m_19100_ with the original
     * stack.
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
            var before = hostInventory(player);
            if (hand == InteractionHand.OFF_HAND) {
                before.set(player.m_150109_().f_35977_, held);
            }
            Object actor = exposeLegacyInventory(player, world, before, held);
            LegacyItemUse.Result result;
            try {
                result = level.f_46443_
                        ? ClientContainerBridge.useItem(() -> itemUse.rightClick(world, source, held))
                        : logicTransaction(level, player.m_20183_(), () -> LegacyItemDrops.capture(
                                ModernContentBridge.this, player, () -> itemUse.rightClick(world, source, held)), true);
            } catch (Exception exception) {
                services.playerInventory().write(actor, before);
                throw exception;
            }
            if (!level.f_46443_) {
                collectLegacyInventory(player, actor, before, hand);
            }
            // Server players get the messages, the feedback, the new persisted data and, if the
            // legacy code opened one, the device menu.
            if (player instanceof ServerPlayer serverPlayer) {
                result.messages().forEach(message -> ScanSyncChannel.sendToPlayer(serverPlayer, message));
                result.feedback().forEach(message -> serverPlayer.m_5661_(Component.m_237113_(message), false));
                serverPlayer.getPersistentData().m_128382_(LEGACY_ENTITY_DATA, itemUse.savePersisted(world, source));
                if (result.device() != null) {
                    LegacyDeviceMenu.open(serverPlayer, this, result.device());
                }
            }
            ItemStack updated = player.m_21120_(hand);
            if (!result.used()) {
                return InteractionResultHolder.m_19098_(updated);
            }
            if (result.useDuration() > 0) {
                player.m_6672_(hand);
            }
            if (result.prompt() != null && level.f_46443_) {
                player.m_5661_(Component.m_237113_(result.prompt()), true);
            }
            return InteractionResultHolder.m_19096_(updated);
        } catch (Exception exception) {
            LogUtils.getLogger().error("MFCL legacy item use failed for {}", key, exception);
            return InteractionResultHolder.m_19100_(stack);
        }
    }

    /**
     * Keys whose inventory tick has already logged a failure.
     */
    private final Set<String> itemTickFailures = ConcurrentHashMap.newKeySet();

    /**
     * Runs the legacy mining hook for a block that has a legacy form; blocks without one return
     * false. Messages and feedback go to server players, and the legacy used flag is the result.
     * Failures are logged and return false.
     */
    private boolean mineLegacyItem(ItemStack stack, Player player, BlockState state, BlockPos pos, boolean start) {
        HostWorldAccess.Block block = legacyBlock(state);
        if (block == null) {
            return false;
        }
        try {
            Object world = services.worlds().bound(player.m_9236_());
            LegacyTiles.Placer source = placer(player);
            LegacyClientData.Stack held = snapshot(stack);
            var before = hostInventory(player);
            Object actor = exposeLegacyInventory(player, world, before, held);
            LegacyItemUse.Result result = logicTransaction(player.m_9236_(), pos, () -> LegacyItemDrops.capture(this,
                            player, () -> itemUse.mine(world, source, held, block.legacyKey(),
                                    pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), start)), true);
            collectLegacyInventory(player, actor, before);
            if (player instanceof ServerPlayer server) {
                result.messages().forEach(message -> ScanSyncChannel.sendToPlayer(server, message));
                result.feedback().forEach(message -> server.m_5661_(Component.m_237113_(message), false));
            }
            return result.used();
        } catch (Exception exception) {
            LogUtils.getLogger().error("MFCL original mining callback failed at {}", pos, exception);
            return false;
        }
    }

    /**
     * Action 0 is a plain interaction and action 1 a hit; both reach itemUse.interact.
     */
    private boolean interactLegacyEntity(ItemStack stack, Player player, LivingEntity target,
                                         InteractionHand hand, boolean hit) throws Exception {
        return interactLegacyEntity(stack, player, target, hand, hit ? 1 : 0);
    }

    /**
     * Action 3 is an interaction with a hosted legacy entity, using the stack in the given hand.
     */
    boolean interactHostedEntity(Player player, LegacyHostedEntity target, InteractionHand hand) throws Exception {
        return interactLegacyEntity(player.m_21120_(hand), player, target, hand, 3);
    }

    private boolean interactLegacyEntity(ItemStack stack, Player player, Entity target,
            InteractionHand hand, int action) throws Exception {
        Object world = services.worlds().bound(player.m_9236_());
        LegacyTiles.Placer source = placer(player);
        // Action 3 uses toLegacy, so any host item can reach a hosted entity: a non-mirrored item
        // converts when it can, and an empty hand becomes null. The other actions require a
        // mirrored stack.
        LegacyClientData.Stack held = action == 3 ? toLegacy(stack) : snapshot(stack);
        var before = hostInventory(player);
        if (hand == InteractionHand.OFF_HAND) {
            before.set(player.m_150109_().f_35977_, held);
        }
        itemUse.loadPersisted(world, source,
                player.getPersistentData().m_128463_(LEGACY_ENTITY_DATA));
        Object actor = exposeLegacyInventory(player, world, before, held);
        LegacyItemUse.Result result;
        try {
            // The transaction is anchored at the target's position. Action 3 calls interactHosted,
            // action 2 leftClick, and 0 or 1 interact with the hit flag.
            result = logicTransaction(player.m_9236_(), target.m_20183_(), () -> LegacyItemDrops.capture(
                    ModernContentBridge.this, player, () -> action == 3
                    ? itemUse.interactHosted(world, source, held, target.m_20148_())
                    : action == 2
                    ? itemUse.leftClick(world, source, held, target.m_20148_())
                    : itemUse.interact(world, source, held, target.m_20148_(), action == 1)), true);
        } catch (Exception exception) {
            services.playerInventory().write(actor, before);
            throw exception;
        }
        if (!player.m_9236_().f_46443_) {
            collectLegacyInventory(player, actor, before, hand);
        }
        if (player instanceof ServerPlayer server) {
            result.messages().forEach(message -> ScanSyncChannel.sendToPlayer(server, message));
            result.feedback().forEach(message -> server.m_5661_(Component.m_237113_(message), false));
            server.getPersistentData().m_128382_(LEGACY_ENTITY_DATA, itemUse.savePersisted(world, source));
            if (result.device() != null) {
                LegacyDeviceMenu.open(server, this, result.device());
            }
        }
        return result.used();
    }

    static LegacyTiles.Placer placer(Player player) {
        return new LegacyTiles.Placer(player.m_20148_(), player.m_7755_().getString(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_(),
                player.m_150110_().f_35937_, player.m_6144_());
    }

    /**
     * Always returns exactly 36 entries in slot order. Empty slots and stacks that fail to map
     * become null, so legacy code sees an unmappable stack as an empty slot.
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
            return gameplayStack(stack);
        } catch (Exception unmapped) {
            return null;
        }
    }

    /**
     * Creates the actor with the held stack, writes contents and selects the host's selected slot,
     * so legacy code sees the same selection.
     */
    private Object exposeLegacyInventory(Player player, Object world, List<LegacyClientData.Stack> contents,
            LegacyClientData.Stack held) throws Exception {
        Object actor = itemUse.clientActor(world, placer(player), held);
        services.playerInventory().write(actor, contents);
        services.playerInventory().select(actor, player.m_150109_().f_35977_);
        return actor;
    }

    private void collectLegacyInventory(Player player, Object actor, List<LegacyClientData.Stack> before)
            throws Exception {
        collectLegacyInventory(player, actor, before, InteractionHand.MAIN_HAND);
    }

    /**
     * Compares the actor's inventory after the call with before, slot by slot up to index 35, and
     * writes back only the slots that differ under sameLegacy, then marks the inventory changed.
     * before must have at least as many entries as are compared, which hostInventory's 36 entries
     * satisfy.
     */
    private void collectLegacyInventory(Player player, Object actor, List<LegacyClientData.Stack> before,
            InteractionHand hand) throws Exception {
        var after = services.playerInventory().read(actor);
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < after.size() && slot < 36; slot++) {
            if (!sameLegacy(before.get(slot), after.get(slot))) {
                writeBackSlot(player, slot, after.get(slot), hand);
            }
        }
        inventory.m_6596_();
    }

    /**
     * When the target holds the same item, the existing stack object is updated in place and keeps
     * its host tags; otherwise it is replaced. The target is the off hand when hand is OFF_HAND
     * and slot is the selected slot, and the inventory slot in every other case.
     */
    private void writeBackSlot(Player player, int slot, LegacyClientData.Stack after,
            InteractionHand hand) {
        Inventory inventory = player.m_150109_();
        try {
            ItemStack updated = after == null ? ItemStack.f_41583_ : gameplayStack(after);
            ItemStack current = hand == InteractionHand.OFF_HAND && slot == inventory.f_35977_
                    ? player.m_21206_() : inventory.m_8020_(slot);
            if (!current.m_41619_() && !updated.m_41619_() && current.m_41720_() == updated.m_41720_()) {
                keepHostTags(current, updated);
                // For damageable stacks that carry Enchantments.f_44986_, a damage increase is not
                // copied directly. For example, damage 10 before and 13 after gives wear 3:
                // updated is set back to 10, and then m_220157_ is called with 3 on the current
                // stack so the host applies the wear itself.
                int wear = current.m_41763_() && current.getEnchantmentLevel(Enchantments.f_44986_) > 0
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
            } else if (hand == InteractionHand.OFF_HAND && slot == inventory.f_35977_) {
                player.m_21008_(hand, updated);
            } else {
                inventory.m_6836_(slot, updated);
            }
        } catch (Exception unmapped) {
            // An unmappable stack leaves the slot untouched, and the failure is logged.
            LogUtils.getLogger().error("MFCL cannot write back original inventory slot {} for {}: {}",
                    slot, player.m_7755_().getString(), after, unmapped);
        }
    }

    /**
     * Copies RepairCost and display from current onto updated when both hold the same item.
     * Enchantments is left to enchantments.keepNative, which runs only while a bridge is active.
     * updated is changed in place and returned.
     */
    public static ItemStack keepHostTags(ItemStack current, ItemStack updated) {
        CompoundTag kept = current.m_41783_();
        if (kept == null || updated.m_41619_() || current.m_41720_() != updated.m_41720_()) {
            return updated;
        }
        for (String key : HOST_OWNED_TAGS) {
            if (!key.equals("Enchantments") && kept.m_128441_(key)) {
                updated.m_41784_().m_128365_(key, kept.m_128423_(key).m_6426_());
            }
        }
        if (active != null) {
            active.enchantments.keepNative(current, updated);
        }
        return updated;
    }

    /**
     * Two nulls are equal, one null is unequal, and otherwise key, metadata, count and tag must
     * all match.
     */
    static boolean sameLegacy(LegacyClientData.Stack left, LegacyClientData.Stack right) {
        return left == null || right == null
                ? left == right
                : left.key().equals(right.key())
                && left.metadata() == right.metadata()
                && left.count() == right.count()
                && left.tag().equals(right.tag());
    }

    /**
     * The renderer is created on first request and then reused by this extension. Keys not listed
     * as custom items, or a null key, get no custom renderer.
     */
    private IClientItemExtensions customRenderer(Supplier<String> key) {
        return new IClientItemExtensions() {
            private LegacyItemRenderer renderer;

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
     * Block item mirror. Placement is gated by the legacy renderer and the metadata range, and the
     * state's METADATA comes from the legacy placement hook.
     */
    private final class MirroredBlockItem extends BlockItem {
        private final LegacyContent.Item entry;

        MirroredBlockItem(MirroredBlock block, Item.Properties properties, LegacyContent.Item entry) {
            super(block, properties);
            this.entry = entry;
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
        public Component m_7626_(ItemStack stack) {
            return name(entry, stack);
        }

        @Override
        public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
            tooltip(entry, stack, lines);
        }

        @Override
        public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
            return useLegacyItem(context, true);
        }

        @Override
        public void initializeClient(Consumer<IClientItemExtensions> consumer) {
            consumer.accept(customRenderer(() -> entry == null ? null : entry.key()));
        }

        /**
         * Refuses when no form of the block is placeable, telling the player on the client. It
         * also refuses a non-damageable stack whose metadata is outside 0..15, such as 16. The
         * client returns SUCCESS without legacy code, and the server runs the legacy item-use
         * path.
         */
        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            if (!canPlaceSomeForm(((MirroredBlock) m_40614_()).entry)) {
                if (context.m_43723_() != null && context.m_43725_().f_46443_) {
                    context.m_43723_().m_5661_(
                            Component.m_237115_("mfcl.content.special_block_pending"), true);
                }
                return InteractionResult.FAIL;
            }
            if (!context.m_43722_().m_41763_()
                    && (metadata(context.m_43722_()) < 0 || metadata(context.m_43722_()) > 15)) {
                return InteractionResult.FAIL;
            }
            if (context.m_43725_().f_46443_) {
                return InteractionResult.SUCCESS;
            }
            return useLegacyItem(context);
        }

        @Override
        public InteractionResult m_40576_(BlockPlaceContext context) {
            if (!canPlaceSomeForm(((MirroredBlock) m_40614_()).entry)) {
                return InteractionResult.FAIL;
            }
            BlockPos position = context.m_8083_();
            // The prior state is kept so that a placement that throws part-way can be undone with
            // m_7731_ and flag 3 before FAIL is reported.
            BlockState before = context.m_43725_().m_8055_(position);
            try {
                return super.m_40576_(context);
            } catch (Exception exception) {
                context.m_43725_().m_7731_(position, before, 3);
                LogUtils.getLogger().error("MFCL legacy block placement failed for {} at {}",
                        entry.key(), position, exception);
                if (context.m_43723_() != null) {
                    context.m_43723_().m_5661_(
                            Component.m_237115_("mfcl.content.placement_failed"), true);
                }
                return InteractionResult.FAIL;
            }
        }

        /**
         * The client uses the stack metadata masked to 0..15, so 18 gives 2. On the server, the
         * legacy placement hook computes it from the clicked face and the hit point relative to
         * the block. The server refuses a metadata the renderer cannot place; the client performs
         * no such check.
         */
        @Override
        protected BlockState m_5965_(BlockPlaceContext context) {
            BlockState state = super.m_5965_(context);
            if (state == null) {
                return null;
            }
            int meta = metadata(context.m_43722_()) & 15;
            if (!context.m_43725_().f_46443_) {
                try {
                    BlockPos position = context.m_8083_();
                    Vec3 hit = context.m_43720_().m_82492_(
                            position.m_123341_(), position.m_123342_(), position.m_123343_());
                    meta = blockShapes.placement(entry.blockKey(),
                            services.worlds().bound(context.m_43725_()), position.m_123341_(),
                            position.m_123342_(), position.m_123343_(),
                            context.m_43719_().m_122411_(), (float) hit.f_82479_, (float) hit.f_82480_,
                            (float) hit.f_82481_, meta);
                } catch (Exception error) {
                    throw new IllegalStateException("Cannot evaluate original placement metadata for "
                            + entry.key(), error);
                }
            }
            if (!context.m_43725_().f_46443_ && !canPlace(((MirroredBlock) m_40614_()).entry, meta & 15)) {
                return null;
            }
            return state.m_61124_(METADATA, meta & 15);
        }
    }

    /**
     * Block mirror whose redstone, interaction, ticks, shapes, replaceability and drops are
     * answered by the legacy runtime for entry's key.
     */
    private class MirroredBlock extends Block {
        private final LegacyContent.Block entry;
        private final boolean powerSource;
        private final boolean comparatorSource;

        MirroredBlock(LegacyContent.Block entry) {
            super(ModernContentBridge.properties(entry));
            this.entry = entry;
            // The default state carries metadata 0, so states that never received a metadata read
            // as 0.
            this.m_49959_((BlockState) this.f_49792_.m_61090_().m_61124_(METADATA, 0));
            try {
                // The redstone flags are read once at construction, and the block cannot be built
                // when the legacy declarations cannot be read.
                this.powerSource = services.logic().providesPower(entry.key());
                this.comparatorSource = services.logic().hasComparator(entry.key());
            } catch (Exception exception) {
                throw new IllegalStateException("Cannot read original redstone declarations", exception);
            }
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
            // Comparator output comes from legacy logic, and a failure is recorded and reads as 0.
            try {
                return services.logic().comparator(entry.key(), services.worlds().bound(level),
                        pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            } catch (Exception exception) {
                LegacyDiagnostics.legacyFailure("comparator " + entry.key(), exception);
                LogUtils.getLogger().error("MFCL original comparator query failed at {}", pos, exception);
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
         * Blocks that are not power sources return 0 without reaching legacy code. Otherwise the
         * legacy signal for the side index is returned, and a failure is recorded and reads as 0.
         */
        private int power(BlockState state, BlockGetter level, BlockPos pos, Direction side,
                          boolean direct) {
            if (!powerSource) {
                return 0;
            }
            try {
                return services.logic().signal(entry.key(), renderView(level, pos, state),
                        side.m_122411_(), direct);
            } catch (Exception exception) {
                LegacyDiagnostics.legacyFailure("redstone power " + entry.key(), exception);
                LogUtils.getLogger().error("MFCL original power query failed at {}", pos, exception);
                return 0;
            }
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(METADATA);
        }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                         InteractionHand hand, BlockHitResult hit) {
            // The client returns SUCCESS without running legacy code. On the server, a fluid
            // container exchange with the block entity is tried before the legacy activation.
            if (level.f_46443_) {
                return InteractionResult.SUCCESS;
            }
            if (useFluidContainer(level, pos, player, hand, hit.m_82434_())) {
                return InteractionResult.CONSUME;
            }
            try {
                // The inventory changes, chat messages and menus the activation reports are
                // collected here and applied only after the transaction returns, so a failing
                // activation leaves the player's inventory untouched.
                ArrayList<ItemStack> pendingInventory = new ArrayList<>();
                ArrayList<String> pendingMessages = new ArrayList<>();
                ArrayList<LegacyDeviceContainers.Open> pendingMenus = new ArrayList<>();
                int selected = player.m_150109_().f_35977_;
                InteractionResult outcome = logicTransaction(level, pos, () -> {
                    ArrayList<LegacyClientData.Stack> before = new ArrayList<>();
                    // Legacy activation sees the first 40 inventory slots. For an off-hand use,
                    // the selected index holds the off-hand stack.
                    for (int slot = 0; slot < 40; slot++) {
                        before.add(toLegacy(player.m_150109_().m_8020_(slot)));
                    }
                    if (hand == InteractionHand.OFF_HAND) {
                        before.set(selected, toLegacy(player.m_21206_()));
                    }
                    Vec3 point = hit.m_82450_().m_82492_(pos.m_123341_(), pos.m_123342_(),
                            pos.m_123343_());
                    LegacyTiles.Placer actor = new LegacyTiles.Placer(player.m_20148_(),
                            player.m_7755_().getString(), player.m_20185_(), player.m_20186_(),
                            player.m_20189_(), player.m_146908_(), player.m_146909_(),
                            player.m_150110_().f_35937_, player.m_6144_());
                    var result = services.logic().activate(entry.key(), services.worlds().bound(level),
                            pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), actor, new ArrayList<>(before),
                            selected, hit.m_82434_().m_122411_(), (float) point.f_82479_,
                            (float) point.f_82480_, (float) point.f_82481_);
                    for (int slot = 0; slot < result.inventory().size(); slot++) {
                        var after = result.inventory().get(slot);
                        // Unchanged slots become null placeholders that the loop below skips. An
                        // emptied slot becomes the empty stack because gameplayStack(null) returns
                        // it.
                        pendingInventory.add(slot < before.size() && sameLegacy(before.get(slot), after)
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
                        // When ItemStack.m_150942_ accepts the pair, only the count of the
                        // existing stack changes. Otherwise the existing stack is emptied and the
                        // replacement is put in its place.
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
                    // After the inventory is marked changed, m_38946_ is called on the player's
                    // container f_36095_.
                    player.f_36095_.m_38946_();
                }
                pendingMessages.forEach(message -> player.m_5661_(Component.m_237113_(message), false));
                if (player instanceof ServerPlayer server) {
                    for (LegacyDeviceContainers.Open menu : pendingMenus) {
                        LegacyDeviceMenu.open(server, ModernContentBridge.this, menu);
                    }
                }
                return outcome;
            } catch (Exception exception) {
                // Marks the logic as failed for this key and metadata, logs it and shows the
                // player a fixed action-bar message.
                LegacyBlockEntity.logicFailed(entry.key(), state.m_61143_(METADATA));
                LogUtils.getLogger().error("MFCL original block interaction failed for {} at {}",
                        entry.key(), pos, exception);
                player.m_5661_(Component.m_237113_("此设备的部分交互尚未支持。"), true);
                return InteractionResult.FAIL;
            }
        }

        /**
         * Only applies when the held stack has an item fluid handler and the block entity is a
         * LegacyBlockEntity that exposes a fluid handler on the clicked side.
         */
        private boolean useFluidContainer(Level level, BlockPos pos, Player player,
                                          InteractionHand hand, Direction side) {
            ItemStack held = player.m_21120_(hand);
            if (held.m_41619_()
                    || !held.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).isPresent()) {
                return false;
            }
            if (!(level.m_7702_(pos) instanceof LegacyBlockEntity tile)) {
                return false;
            }
            IFluidHandler handler = tile.getCapability(ForgeCapabilities.FLUID_HANDLER, side)
                    .orElse(null);
            if (handler == null) {
                return false;
            }
            try {
                // A player whose ability flag f_35937_ is set and who holds Items.f_42446_ gets a
                // filled container through ItemUtils.m_41813_, with the capacity limited only by
                // Integer.MAX_VALUE. Every other case uses the standard Forge exchange.
                if (player.m_150110_().f_35937_ && held.m_150930_(Items.f_42446_)) {
                    FluidActionResult filled = FluidUtil.tryFillContainer(held, handler,
                            Integer.MAX_VALUE, player, true);
                    if (!filled.isSuccess()) {
                        return false;
                    }
                    player.m_21008_(hand, ItemUtils.m_41813_(held, player, filled.getResult()));
                    return true;
                }
                return FluidUtil.interactWithFluidHandler(player, hand, handler);
            } catch (Exception exception) {
                LogUtils.getLogger().error("MFCL fluid container exchange failed for {} at {}",
                        entry.key(), pos, exception);
                return false;
            }
        }

        @Override
        public boolean m_8133_(BlockState state, Level level, BlockPos pos, int event, int data) {
            try {
                // Block events are answered by legacy logic, and a failure is recorded and reads
                // as false.
                return services.logic().event(entry.key(), services.worlds().bound(level),
                        pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), event, data);
            } catch (Exception exception) {
                LegacyDiagnostics.legacyFailure("block event " + entry.key(), exception);
                LogUtils.getLogger().error("MFCL original block event failed for {} at {}", entry.key(), pos, exception);
                return false;
            }
        }

        @Override
        public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // Client only. A key whose display tick has failed once is skipped from then on.
            if (!level.f_46443_ || displayFailures.contains(entry.key())) {
                return;
            }
            try {
                services.logic().displayTick(entry.key(), services.worlds().bound(level),
                        pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), random.m_188505_());
            } catch (Exception | LinkageError exception) {
                if (displayFailures.add(entry.key())) {
                    LogUtils.getLogger().warn("MFCL original randomDisplayTick disabled for {}", entry.key(), exception);
                }
            }
        }

        @Override
        public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
            // Server only, and skipped when m_213877_ holds for the entity. Legacy code is reached
            // only when the declaration collides and the entity has a snapshot.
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
                var result = logicTransaction(level, pos, () -> services.logic()
                        .collide(entry.key(), services.worlds().bound(level), pos.m_123341_(),
                                pos.m_123342_(), pos.m_123343_(), snapshot), true);
                // A removed result removes the host entity. For an item entity whose legacy stack
                // changed, the item is replaced with the mapped result.
                if (result.removed()) {
                    entity.m_146870_();
                } else if (entity instanceof ItemEntity drop
                        && !sameLegacy(result.stack(), snapshot.item())) {
                    drop.m_32045_(gameplayStack(result.stack()));
                }
                // Tile changes made by the collision are captured now, after the transaction's own
                // capture.
                if (level.m_7702_(pos) instanceof LegacyBlockEntity tile) {
                    tile.captureChanges(false);
                }
            } catch (Exception | LinkageError exception) {
                if (collisionFailures.add(entry.key())) {
                    LegacyDiagnostics.legacyFailure("entity collision " + entry.key(), exception);
                    LogUtils.getLogger().error("MFCL original entity collision failed for {} at {}",
                            entry.key(), pos, exception);
                }
            }
        }

        @Override
        public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            try {
                // Scheduled ticks run inside a logic transaction, and failures are recorded and
                // logged without rethrowing.
                logicTransaction(level, pos, () -> {
                    services.logic().scheduled(entry.key(), services.worlds().bound(level),
                            pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                    return null;
                }, true);
            } catch (Exception exception) {
                LegacyDiagnostics.legacyFailure("scheduled tick " + entry.key(), exception);
                LogUtils.getLogger().error("MFCL original scheduled tick failed for {} at {}",
                        entry.key(), pos, exception);
            }
        }

        @Override
        public RenderShape m_7514_(BlockState state) {
            // Negative render types that have a tile renderer at this metadata are drawn by that
            // renderer only, so the model is hidden.
            return entry.renderType() < 0
                    && blockRendering.hasTileRenderer(entry.key(), state.m_61143_(METADATA))
                    ? RenderShape.INVISIBLE : RenderShape.MODEL;
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                                          CollisionContext context) {
            return shape(state, level, pos, false, context);
        }

        @Override
        public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos,
                                            CollisionContext context) {
            return shape(state, level, pos, true, context);
        }

        /**
         * Metadata the renderer cannot place gets the shape m_83144_. Otherwise the legacy boxes
         * are combined, and collision boxes take the colliding entity's snapshot, translated to
         * this block.
         */
        private VoxelShape shape(BlockState state, BlockGetter level, BlockPos pos, boolean collision,
                                 CollisionContext context) {
            if (!canPlace(entry, state.m_61143_(METADATA))) {
                return Shapes.m_83144_();
            }
            try {
                HostWorldAccess.Entity collider = null;
                if (collision && context instanceof EntityCollisionContext entities
                        && entities.m_193113_() != null) {
                    Entity entity = entities.m_193113_();
                    collider = HostEntityQueries.snapshot(entity.m_9236_(), entity);
                    if (collider != null) {
                        collider = collider.relativeTo(
                                pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                    }
                }
                var original = blockShapes.shapes(entry.key(), renderView(level, pos, state), collider);
                var boxes = collision ? original.collision() : original.outline();
                VoxelShape result = Shapes.m_83040_();
                for (LegacyBlockShapes.Box box : boxes) {
                    // Zero- or negative-size boxes are skipped; a box with minY = maxY = 0.5 adds
                    // nothing.
                    if (box.maxX() <= box.minX() || box.maxY() <= box.minY() || box.maxZ() <= box.minZ()) {
                        continue;
                    }
                    result = Shapes.m_83110_(result, Shapes.m_83048_(box.minX(), box.minY(), box.minZ(),
                            box.maxX(), box.maxY(), box.maxZ()));
                }
                return result;
            } catch (Exception error) {
                throw new IllegalStateException("Cannot evaluate original shape " + entry.key()
                        + " at " + pos, error);
            }
        }

        @Override
        public boolean m_6864_(BlockState state, BlockPlaceContext context) {
            // A state that cannot be placed, or a placement with this block's own item, is never
            // replaceable. Otherwise the legacy shapes decide.
            if (!canPlace(entry, state.m_61143_(METADATA))
                    || context.m_43722_().m_150930_(m_5456_())) {
                return false;
            }
            try {
                return blockShapes.shapes(entry.key(), renderView(
                        context.m_43725_(), context.m_8083_(), state)).replaceable();
            } catch (Exception error) {
                throw new IllegalStateException("Cannot evaluate original replaceability "
                        + entry.key() + " at " + context.m_8083_(), error);
            }
        }

        @Override
        public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
            // Pick-block gives the first item declared for this block, at the state's metadata.
            return itemForBlock(entry.key(), state.m_61143_(METADATA));
        }

        @Override
        public void m_6402_(Level level, BlockPos pos, BlockState state,
                                 LivingEntity placer, ItemStack stack) {
            // Server only. For a state with a block entity whose declaration has a tile at this
            // metadata, the host entity must be a LegacyBlockEntity, and tile.legacy() is called
            // before the legacy placed hook. A null placer passes a null actor. The block entity
            // is synchronized at the end, and any failure is rethrown.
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
                services.tiles().placed(entry.key(), services.worlds().bound(level), pos.m_123341_(),
                        pos.m_123342_(), pos.m_123343_(), actor, snapshot(stack));
                if (level.m_7702_(pos) instanceof LegacyBlockEntity tile) {
                    tile.synchronize();
                }
            } catch (Exception error) {
                throw new IllegalStateException("Original onBlockPlacedBy failed for " + entry.key(), error);
            }
        }

        @Override
        public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
            // Metadata the renderer cannot place drops nothing.
            if (!canPlace(entry, state.m_61143_(METADATA))) {
                return List.of();
            }
            try {
                ArrayList<ItemStack> result = new ArrayList<>();
                Vec3 origin = params.m_287261_(LootContextParams.f_81460_);
                BlockPos pos = BlockPos.m_274446_(origin);
                ItemStack tool = params.m_287159_(LootContextParams.f_81463_);
                // Fortune is the level of Enchantments.f_44987_ on the tool, or 0 when there is no
                // tool.
                int fortune = tool == null ? 0
                        : EnchantmentHelper.m_44843_(Enchantments.f_44987_, tool);
                for (var drop : declarations.drops(entry.key(), state.m_61143_(METADATA),
                        services.worlds().bound(params.m_287258_()), pos.m_123341_(), pos.m_123342_(),
                        pos.m_123343_(), fortune)) {
                    // Every declared drop must map to a host stack; a single unmapped drop fails
                    // the whole call.
                    ItemStack mapped = gameplayStack(drop);
                    if (mapped.m_41619_()) {
                        throw new UnsupportedOperationException("Unmapped original block drop: " + drop.key());
                    }
                    result.add(mapped);
                }
                // The contents of a legacy tile are added as well, mapped through mapStack; a tile
                // whose legacy object is null adds nothing.
                if (params.m_287159_(LootContextParams.f_81462_) instanceof LegacyBlockEntity tile) {
                    Object legacy = tile.legacyOrNull();
                    if (legacy != null) {
                        for (var drop : services.tiles().inventory(legacy)) {
                            ItemStack mapped = mapStack(drop);
                            if (mapped.m_41619_()) {
                                throw new UnsupportedOperationException(
                                        "Unmapped original inventory drop: " + drop.key());
                            }
                            result.add(mapped);
                        }
                    }
                }
                return result;
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot execute original block drops for " + entry.key(), failure);
            }
        }
    }

    /**
     * Block mirror that also creates LegacyBlockEntity instances for declarations with a tile
     * entity.
     */
    private final class MirroredTileBlock extends MirroredBlock implements EntityBlock {
        MirroredTileBlock(LegacyContent.Block entry) {
            super(entry);
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return new LegacyBlockEntity(ModernContentBridge.this, pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                           BlockEntityType<T> type) {
            // A ticker is supplied only for the shared legacy tile type, with separate client and
            // server tick entry points.
            if (type != tileType) {
                return null;
            }
            return level.f_46443_
                    ? (world, pos, current, tile) -> ((LegacyBlockEntity) tile).tickClient()
                    : (world, pos, current, tile) -> ((LegacyBlockEntity) tile).tickServer();
        }
    }

    /**
     * Returns the first declared item whose blockKey matches, as a stack of 1 at the given
     * metadata, or the empty stack when no item is declared for the block.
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
     * Reports only which sides connect, with bit n standing for side n: receive = 0b100 makes
     * canReceive(2) true. Stored, capacity and transfer values are always zero.
     */
    private record EnergyConnections(int receive, int extract) implements HostEnergyAccess {
        @Override
        public boolean canReceive(int side) {
            return (receive >> side & 1) != 0;
        }

        @Override
        public boolean canExtract(int side) {
            return (extract >> side & 1) != 0;
        }

        @Override
        public int stored(int side) {
            return 0;
        }

        @Override
        public int capacity(int side) {
            return 0;
        }

        @Override
        public int receive(int side, int amount, boolean simulate) {
            return 0;
        }

        @Override
        public int extract(int side, int amount, boolean simulate) {
            return 0;
        }
    }

    /**
     * Uses the level's current state at origin as the centre.
     */
    public LegacyBlockRendering.View renderView(BlockGetter level, BlockPos origin) {
        return renderView(level, origin, level.m_8055_(origin));
    }

    /**
     * View for legacy rendering and shape code, addressed by offsets from origin. Offset (0,0,0)
     * reads center instead of the level, so callers can evaluate a state that is not yet in the
     * world.
     */
    public LegacyBlockRendering.View renderView(
            BlockGetter level, BlockPos origin, BlockState center) {
        return new LegacyBlockRendering.View() {
            @Override
            public String biome(int x, int z) {
                BlockPos pos = origin.m_7918_(x, 0, z);
                // Getters that are not a LevelReader fall back to the client biome lookup.
                return level instanceof LevelReader reader
                        ? HostBiomeQueries.key(reader, pos)
                        : ClientBiomeQueries.key(pos);
            }

            @Override
            public HostWorldAccess.Block block(int x, int y, int z) {
                BlockState state = x == 0 && y == 0 && z == 0
                        ? center : level.m_8055_(origin.m_7918_(x, y, z));
                // States carrying METADATA go through legacyBlock.
                if (state.m_61138_(METADATA)) {
                    return legacyBlock(state);
                }
                // Other host states are reported by their registry id with metadata 0, with
                // minecraft:grass_block renamed to minecraft:grass.
                String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
                if (state.m_60795_()) {
                    id = "minecraft:air";
                }
                if (id.equals("minecraft:grass_block")) {
                    id = "minecraft:grass";
                }
                // An id unknown to the legacy registry becomes minecraft:stone or minecraft:air,
                // depending on m_60804_ at that position.
                if (!legacyBlockKeys.contains(id)) {
                    id = state.m_60804_(level, origin.m_7918_(x, y, z))
                            ? "minecraft:stone" : "minecraft:air";
                }
                return new HostWorldAccess.Block(id, 0);
            }

            @Override
            public byte[] tileData(int x, int y, int z) {
                // When the centre block in the level differs from center, tileData returns null
                // and legacyTile returns true, so an unplaced legacy state does not pick up
                // another block's tile.
                if (x == 0 && y == 0 && z == 0
                        && level.m_8055_(origin).m_60734_() != center.m_60734_()) {
                    return null;
                }
                return level.m_7702_(origin.m_7918_(x, y, z))
                        instanceof LegacyBlockEntity tile ? tile.renderData() : null;
            }

            @Override
            public boolean legacyTile(int x, int y, int z) {
                if (x == 0 && y == 0 && z == 0
                        && level.m_8055_(origin).m_60734_() != center.m_60734_()) {
                    return true;
                }
                return level.m_7702_(origin.m_7918_(x, y, z)) instanceof LegacyBlockEntity;
            }

            @Override
            public HostEnergyAccess energy(int x, int y, int z) {
                BlockEntity tile = level.m_7702_(origin.m_7918_(x, y, z));
                // Missing block entities, those for which m_58901_ holds, and legacy block
                // entities report no energy here.
                if (tile == null || tile.m_58901_() || tile instanceof LegacyBlockEntity) {
                    return null;
                }
                int receive = 0;
                int extract = 0;
                // Side 6 queries the unsided capability.
                for (int side = 0; side <= 6; side++) {
                    var energy = tile.getCapability(ForgeCapabilities.ENERGY,
                                    side == 6 ? null : Direction.m_122376_(side)).orElse(null);
                    if (energy != null) {
                        if (energy.canReceive()) {
                            receive |= 1 << side;
                        }
                        if (energy.canExtract()) {
                            extract |= 1 << side;
                        }
                    }
                }
                // null when no side connects in either direction.
                return receive == 0 && extract == 0 ? null : new EnergyConnections(receive, extract);
            }

            @Override
            public long time() {
                // Getters that are not a Level report time 0.
                return level instanceof Level world ? world.m_46467_() : 0L;
            }
        };
    }

    private InteractionResult useLegacyItem(UseOnContext context) {
        return useLegacyItem(context, false);
    }

    /**
     * Runs the legacy item-use hook (useFirst when first is set, use otherwise) inside a placement
     * transaction. Without a player it passes, and the first-use variant passes on the client.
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
        Vec3 hit = context.m_43720_().m_82492_(
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        try (PlacementTransaction transaction = new PlacementTransaction(level)) {
            transaction.record(pos);
            LegacyTiles.Placer actor = new LegacyTiles.Placer(player.m_20148_(),
                    player.m_7755_().getString(), player.m_20185_(), player.m_20186_(),
                    player.m_20189_(), player.m_146908_(), player.m_146909_(),
                    player.m_150110_().f_35937_, player.m_6144_());
            int selected = player.m_150109_().f_35977_;
            var before = hostInventory(player);
            LegacyClientData.Stack held = snapshot(stack);
            if (context.m_43724_() == InteractionHand.OFF_HAND) {
                before.set(selected, held);
            }
            LegacyItemPlacement callback = new LegacyItemPlacement(services);
            LegacyItemPlacement.Result result = LegacyItemDrops.capture(ModernContentBridge.this, player,
                    () -> first ? callback.useFirst(
                    services.worlds().bound(level), actor, held, before, selected, pos.m_123341_(),
                    pos.m_123342_(), pos.m_123343_(), context.m_43719_().m_122411_(),
                    (float) hit.f_82479_, (float) hit.f_82480_, (float) hit.f_82481_)
                    : callback.use(services.worlds().bound(level), actor, held, before, selected,
                    pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                    context.m_43719_().m_122411_(), (float) hit.f_82479_,
                    (float) hit.f_82480_, (float) hit.f_82481_));
            // The commit comes before any inventory change, so block changes stay even when an
            // inventory mapping below fails, and such a failure is only logged.
            transaction.commit();
            if (level.f_46443_) {
                return result.used() ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }
            for (int slot = 0; slot < result.inventory().size() && slot < 36; slot++) {
                // The selected slot is skipped because the held stack is handled separately below.
                if (slot == selected || sameLegacy(before.get(slot), result.inventory().get(slot))) {
                    continue;
                }
                try {
                    player.m_150109_().m_6836_(slot, result.inventory().get(slot) == null
                            ? ItemStack.f_41583_
                            : keepHostTags(player.m_150109_().m_8020_(slot),
                                    gameplayStack(result.inventory().get(slot))));
                } catch (Exception unmapped) {
                    LogUtils.getLogger().warn("MFCL cannot map original inventory change in slot {}: {}",
                            slot, result.inventory().get(slot), unmapped);
                }
            }
            // When the legacy stack vanished, the held stack is emptied, except for a non-first
            // use by a player whose ability flag f_35937_ is set. When it changed, the count alone
            // is updated if m_150942_ accepts the pair, otherwise the hand receives the new stack;
            // non-first use by such a player keeps the original count.
            if (!sameLegacy(held, result.stack())) {
                if (result.stack() == null) {
                    if (first || !player.m_150110_().f_35937_) {
                        stack.m_41764_(0);
                    }
                } else {
                    ItemStack updated = keepHostTags(stack, gameplayStack(result.stack()));
                    if (!first && player.m_150110_().f_35937_) {
                        updated.m_41764_(stack.m_41613_());
                    }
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
                result.feedback().forEach(message -> server.m_5661_(Component.m_237113_(message), false));
                if (result.device() != null) {
                    LegacyDeviceMenu.open(server, this, result.device());
                }
            }
            return result.used() ? InteractionResult.CONSUME : InteractionResult.PASS;
        } catch (Exception failure) {
            // On the client, a failure caused by LegacyClientMutationException reports SUCCESS.
            // Any other failure is logged, shown to the player and returns FAIL.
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
     * Records pos in this thread's open transaction, but only when that transaction belongs to the
     * same level; otherwise it does nothing.
     */
    public void beforeMutation(Level level, BlockPos pos) {
        PlacementTransaction transaction = placement.get();
        if (transaction != null && transaction.level == level) {
            transaction.record(pos);
        }
    }

    /**
     * Joins an open transaction on this thread by recording pos and running action inside it.
     * Otherwise it opens one, records pos, runs action and commits with immediate. If action
     * throws, close restores the recorded blocks.
     */
    public <T> T logicTransaction(Level level, BlockPos pos, Callable<T> action, boolean immediate)
            throws Exception {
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
     * Defers action until the open transaction on this thread for the same level commits. With no
     * such transaction it runs at once, and if the transaction is closed without commit the action
     * is dropped.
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
     * Thread-local undo log for block changes made by legacy code, kept as prior states in
     * first-recorded order plus effects to run after commit.
     */
    private final class PlacementTransaction implements AutoCloseable {
        private record Before(BlockState state, CompoundTag tile) {}

        private final Level level;
        private final Map<BlockPos, Before> before = new LinkedHashMap<>();
        private final List<Runnable> effects = new ArrayList<>();
        private boolean committed;

        PlacementTransaction(Level level) {
            // Only one transaction per thread is allowed; a second one throws before it is
            // registered.
            if (placement.get() != null) {
                throw new IllegalStateException("Nested legacy placement");
            }
            this.level = level;
            placement.set(this);
        }

        /**
         * A position is snapshotted only once, including the block state and the block entity's
         * saved data, so later records keep the state from before the first change.
         */
        void record(BlockPos pos) {
            before.computeIfAbsent(pos.m_7949_(), key -> {
                BlockEntity tile = level.m_7702_(key);
                return new Before(level.m_8055_(key), tile == null ? null : tile.m_187480_());
            });
        }

        void commit() {
            commit(true);
        }

        /**
         * Captures changes on every recorded position that holds a LegacyBlockEntity, clears the
         * thread-local and then runs the deferred effects, so an effect may open a new
         * transaction.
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

        /**
         * Always clears the thread-local. Without a commit, it restores the recorded positions in
         * reverse recording order with flag 3 and reloads any saved block entity data into the
         * entity now at that position.
         */
        @Override
        public void close() {
            placement.remove();
            if (committed) {
                return;
            }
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
     * Hardness, resistance and the constant light level come from the declaration. Non-opaque
     * blocks get m_60955_, and both state predicates set below answer false.
     */
    private static BlockBehaviour.Properties properties(LegacyContent.Block entry) {
        BlockBehaviour.Properties properties = BlockBehaviour.Properties.m_284310_()
                .m_60913_(entry.hardness(), entry.resistance())
                .m_60953_(state -> entry.light());
        if (!entry.opaque()) {
            properties.m_60955_().m_60960_((state, level, pos) -> false)
                    .m_60971_((state, level, pos) -> false);
        }
        return properties;
    }
}
