package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls legacy block and tile callbacks reflectively, each inside services.items().inLegacy.
 */
public final class LegacyBlockLogic {
    /** Per-thread list collecting chat messages; null while no capture is active. */
    private static final ThreadLocal<List<String>> MESSAGES = new ThreadLocal<>();
    /**
     * Nestable: the constructor saves the enclosing list and close() restores it. Close on the
     * same thread, innermost first.
     */
    public static final class ChatCapture implements AutoCloseable {
	/**
	 * Field initialisers run before the constructor body, so this reads the enclosing list before
	 * it is replaced.
	 */
	private final List<String> previous = MESSAGES.get();
	private final List<String> messages = new ArrayList<>();
	public ChatCapture() { MESSAGES.set(messages); }
	public List<String> messages() { return List.copyOf(messages); }
	@Override public void close() { if (previous == null) { MESSAGES.remove(); } else { MESSAGES.set(previous); } }
    }
    /** Every activation-side effect observed from one original MC17 handler invocation. */
    public record Activation(boolean handled, List<LegacyClientData.Stack> inventory, List<String> messages, LegacyDeviceContainers.Open device) {}
    /** One chat line paired with its recipient. */
    public record AddressedChat(Object recipient, String text) {}
    /** Per-thread list collecting addressed chat lines; null while no capture is active. */
    private static final ThreadLocal<List<AddressedChat>> ADDRESSED = new ThreadLocal<>();
    /**
     * Same nesting rules as ChatCapture.
     */
    public static final class AddressedChatCapture implements AutoCloseable {
	private final List<AddressedChat> previous = ADDRESSED.get();
	private final List<AddressedChat> lines = new ArrayList<>();
	public AddressedChatCapture() { ADDRESSED.set(lines); }
	public List<AddressedChat> lines() { return List.copyOf(lines); }
	@Override public void close() { if (previous == null) { ADDRESSED.remove(); } else { ADDRESSED.set(previous); } }
    }
    /** A tile type can tick without exposing a true {@code canUpdate()}; a policy reports whether such a tile ticks. */
    @FunctionalInterface public interface TickPolicy { boolean scheduled(Object tile) throws Exception; }
    /** Records an addressed chat line while an {@link AddressedChatCapture} is active, otherwise falls back to {@link #chat(Object)}. */
    public static boolean chat(Object recipient, Object component) throws Exception {
	List<AddressedChat> lines = ADDRESSED.get();
	// With no addressed capture active, the recipient is dropped and the line goes to the plain
	// capture, if any.
	if (lines == null) { return chat(component); }
	// Resolved through the component's own loader so the interface matches the component's class.
	Class<?> type = component.getClass().getClassLoader().loadClass("net.minecraft.util.IChatComponent");
	lines.add(new AddressedChat(recipient, (String) type.getMethod("func_150260_c").invoke(component))); return true;
    }
    /** Records a chat message while a capture is active; returns false otherwise. */
    public static boolean chat(Object component) throws Exception {
	// False means nothing recorded the message.
	List<String> messages = MESSAGES.get(); if (messages == null) { return false; }
	Class<?> type = component.getClass().getClassLoader().loadClass("net.minecraft.util.IChatComponent");
	messages.add((String) type.getMethod("func_150260_c").invoke(component)); return true;
    }
    /**
     * Copy-on-write so policies can be added while ticks iterate the list.
     */
    private final List<TickPolicy> tickPolicies = new CopyOnWriteArrayList<>();
    public void tickPolicy(TickPolicy policy) { tickPolicies.add(Objects.requireNonNull(policy)); }
    private boolean scheduled(Object tile) throws Exception {
	// A true canUpdate skips the policies. Otherwise policies run in registration order and the
	// first true wins.
	if ((Boolean) tileType.getMethod("canUpdate").invoke(tile)) { return true; }
	for (TickPolicy policy : tickPolicies) { if (policy.scheduled(tile)) { return true; } } return false;
    }
    private final LegacyServices services;
    private final Class<?> blockType;
    private final Class<?> worldType;
    private final Class<?> tileType;
    private final Object registry;
    public LegacyBlockLogic(LegacyServices services) throws Exception {
	this.services = services;
	ClassLoader loader = services.loader();
	blockType = loader.loadClass("net.minecraft.block.Block"); worldType = loader.loadClass("net.minecraft.world.World");
	tileType = loader.loadClass("net.minecraft.tileentity.TileEntity");
	registry = blockType.getField("field_149771_c").get(null);
    }
    private Object block(String key) throws Exception {
	return registry.getClass().getMethod("func_82594_a", String.class).invoke(registry, key);
    }
    /** Ticks a tile inside a scope of captured entity queries. */
    public boolean tick(Object tile) throws Exception {
	// Entity queries are cleared even if the update throws. Motion is committed only after a
	// normal update.
	return services.items().inLegacy(() -> {
	    // Skip missing, invalidated or non-ticking tiles.
	    if (tile == null || ((Boolean) tileType.getMethod("func_145837_r").invoke(tile))
		|| !scheduled(tile)) { return false; }
	    Object world = tileType.getMethod("func_145831_w").invoke(tile);
	    LegacyWorlds.beginEntityQueries(world);
	    try { tileType.getMethod("func_145845_h").invoke(tile); LegacyWorlds.commitEntityMotion(world); return true; }
	    finally { LegacyWorlds.clearEntityQueries(world); }
	});
    }
    /** Whether the colliding entity was removed, and the remaining item stack if it survived. */
    public record Collision(boolean removed, LegacyClientData.Stack stack) {}
    // Memoised per block key.
    private final Map<String, Boolean> collides = new ConcurrentHashMap<>();
    /**
     * getMethod returns the most specific public override, so a declaring class other than Block
     * means the block overrides the collision callback.
     */
    public boolean collides(String key) throws Exception {
	Boolean known = collides.get(key);
	if (known != null) { return known; }
	boolean value = services.items().inLegacy(() -> block(key).getClass()
		.getMethod("func_149670_a", worldType, int.class, int.class, int.class, services.loader()
		.loadClass("net.minecraft.entity.Entity")).getDeclaringClass() != blockType);
	// Concurrent first calls may each compute the value. They store the same result.
	collides.put(key, value); return value;
    }
    /** Runs the block's entity collision callback on a mirrored entity and applies any motion change to the host. */
    public Collision collide(String key, Object world, int x, int y, int z, HostWorldAccess.Entity snapshot) throws Exception {
	return services.items().inLegacy(() -> { try (AutoCloseable ignored = services.playerState().enter(world)) {
	    ClassLoader loader = services.loader(); Class<?> entityType = loader.loadClass("net.minecraft.entity.Entity");
	    Object entity = LegacyEntityAccess.mirror(services.items(), world, snapshot, null);
	    blockType.getMethod("func_149670_a", worldType, int.class, int.class, int.class, entityType).invoke(block(key), world, x, y, z, entity);
	    HostWorldAccess.Motion motion = LegacyEntityAccess.motion(loader, entity, snapshot.id());
	    // Apply motion only if the callback changed it.
	    if (motion.x() != snapshot.motionX() || motion.y() != snapshot.motionY() || motion.z() != snapshot.motionZ()
		|| motion.fallDistance() != snapshot.fallDistance() || motion.love() != snapshot.love()) { LegacyWorlds.hostOrNull(world).applyMotion(motion); }
	    // Non-item entities report only removal, with no stack.
	    boolean removed = entityType.getField("field_70128_L").getBoolean(entity); if (!loader.loadClass("net.minecraft.entity.item.EntityItem").isInstance(entity)) { return new Collision(removed, null); }
	    Object stack = entity.getClass().getMethod("func_92059_d").invoke(entity);
	    // An item entity also counts as removed when its stack is null or its size is 0 or below.
	    // For example, size 0 gives removed=true and stack=null.
	    removed = removed || stack == null || loader.loadClass("net.minecraft.item.ItemStack").getField("field_77994_a").getInt(stack) <= 0;
	    return new Collision(removed, removed ? null : services.items().snapshot(stack)); } });
    }
    public void displayTick(String key, Object world, int x, int y, int z, long seed) throws Exception {
	services.items().inLegacy(() -> { blockType.getMethod("func_149734_b", worldType, int.class, int.class, int.class,
		Random.class).invoke(block(key), world, x, y, z, new Random(seed)); return null; });
    }
    /** Drives the block-event callback of the registered block. */
    public boolean event(String key, Object world, int x, int y, int z, int event, int data) throws Exception {
	return services.items().inLegacy(() -> ((Boolean) blockType.getMethod("func_149696_a", worldType, int.class,
		int.class, int.class, int.class, int.class).invoke(block(key), world, x, y, z, event, data)));
    }
    /** Whether the block is a Forge fluid block. */
    public boolean isForgeFluid(String key) throws Exception {
	return services.items().inLegacy(() -> services.loader().loadClass("net.minecraftforge.fluids.BlockFluidBase").isInstance(block(key)));
    }
    public void fluidAdded(String key, Object world, int x, int y, int z) throws Exception {
	services.items().inLegacy(() -> { blockType.getMethod("func_149726_b", worldType, int.class, int.class, int.class).invoke(block(key), world, x, y, z); return null; });
    }
    public void fluidNeighbourChanged(String key, Object world, int x, int y, int z, int nx, int ny, int nz) throws Exception {
	services.items().inLegacy(() -> {
	    // The block currently at the neighbour position is passed as the changed block.
	    Object neighbour = worldType.getMethod("func_147439_a", int.class, int.class, int.class).invoke(world, nx, ny, nz);
	    blockType.getMethod("func_149695_a", worldType, int.class, int.class, int.class, blockType)
		    .invoke(block(key), world, x, y, z, neighbour); return null;
	});
    }
    /** Whether the block is a redstone power source. */
    public boolean providesPower(String key) throws Exception {
	return services.items().inLegacy(() -> (Boolean) blockType.getMethod("func_149744_f").invoke(block(key)));
    }
    /** Whether the block provides a comparator input signal. */
    public boolean hasComparator(String key) throws Exception {
	return services.items().inLegacy(() -> (Boolean) blockType.getMethod("func_149740_M").invoke(block(key)));
    }
    /** Whether the block overrides the base activation callback. */
    public boolean hasActivation(String key) throws Exception {
	return services.items().inLegacy(() -> block(key).getClass()
		.getMethod("func_149727_a", worldType, int.class, int.class, int.class, services.loader()
		.loadClass("net.minecraft.entity.player.EntityPlayer"), int.class, float.class, float.class, float.class)
		.getDeclaringClass() != blockType);
    }
    /** Starts leaf decay around a removed block, probing its sustain and leaf predicates to pick the radius. */
    public void leavesRemoved(String key, Object world, int x, int y, int z) throws Exception {
	services.items().inLegacy(() -> {
	    Class<?> access = services.loader().loadClass("net.minecraft.world.IBlockAccess");
	    Method support = blockType.getMethod("canSustainLeaves", access, int.class, int.class, int.class);
	    Method leaves = blockType.getMethod("isLeaves", access, int.class, int.class, int.class);
	    Object removed = block(key);
	    // Sustain is checked first, so a block that is both gives radius 4. Radius 4 visits 9×9×9
	    // = 729 positions, radius 1 visits 27, and the centre is included.
	    int radius = (Boolean) support.invoke(removed, world, x, y, z) ? 4
		    : (Boolean) leaves.invoke(removed, world, x, y, z) ? 1 : 0; if (radius == 0) { return null; }
	    Method decay = blockType.getMethod("beginLeavesDecay", worldType, int.class, int.class, int.class);
	    Method lookup = worldType.getMethod("func_147439_a", int.class, int.class, int.class);
	    for (int dx = -radius; dx <= radius; dx++) { for (int dy = -radius; dy <= radius; dy++) {
		for (int dz = -radius; dz <= radius; dz++) { int xx = x + dx, yy = y + dy, zz = z + dz;
		    // Positions outside the world are skipped before any lookup.
		    if (LegacyWorlds.validPosition(world, xx, yy, zz)) {
			Object neighbour = lookup.invoke(world, xx, yy, zz);
			if ((Boolean) leaves.invoke(neighbour, world, xx, yy, zz)) { decay.invoke(neighbour, world, xx, yy, zz); }
		    }
		}
	    } }
	    return null;
	});
    }
    private final Map<String, Boolean> harvestCallbacks = new ConcurrentHashMap<>();
    /** Whether the block overrides the base harvest callback; memoised per block key. */
    public boolean hasHarvestCallback(String key) throws Exception {
	Boolean known = harvestCallbacks.get(key); if (known != null) { return known; }
	boolean value = services.items().inLegacy(() -> block(key).getClass().getMethod("func_149681_a",
		worldType, int.class, int.class, int.class, int.class, services.loader()
		.loadClass("net.minecraft.entity.player.EntityPlayer")).getDeclaringClass() != blockType);
	// Memoised like collides. Concurrent first calls store the same result.
	harvestCallbacks.put(key, value); return value;
    }
    public void harvested(String key, Object world, int x, int y, int z, int metadata, Object player) throws Exception {
	services.items().inLegacy(() -> { blockType.getMethod("func_149681_a", worldType, int.class, int.class, int.class,
		int.class, services.loader().loadClass("net.minecraft.entity.player.EntityPlayer")).invoke(block(key), world, x, y, z, metadata, player); return null; });
    }
    /** Reads the block's comparator input signal. */
    public int comparator(String key, Object world, int x, int y, int z) throws Exception {
	return services.items().inLegacy(() -> (Integer) blockType.getMethod("func_149736_g", worldType,
		int.class, int.class, int.class, int.class).invoke(block(key), world, x, y, z, 0));
    }
    /** Evaluates the strong or weak power callback against an isolated scene world. */
    public int signal(String key, LegacyBlockRendering.View view, int side, boolean direct) throws Exception {
	// The scene places the block at 0,0,0 and is closed after the call. direct selects the
	// strong-power method.
	return services.items().inLegacy(() -> { try (LegacyBlockScene scene = new LegacyBlockScene(services, view)) {
	    return (Integer) blockType.getMethod(direct ? "func_149748_c" : "func_149709_b", services.loader()
		.loadClass("net.minecraft.world.IBlockAccess"), int.class, int.class, int.class, int.class)
		.invoke(block(key), scene.world(), 0, 0, 0, side);
	} });
    }
    /** Activates the block with a player holding the given inventory, reporting the resulting inventory, chat and opened device. */
    public Activation activate(String key, Object world, int x, int y, int z, LegacyTiles.Placer actor,
	    List<LegacyClientData.Stack> contents, int selected, int side, float hitX, float hitY, float hitZ) throws Exception {
	return services.items().inLegacy(() -> { try (AutoCloseable ignored = services.playerState().enter(world)) {
	    ClassLoader loader = services.loader();
	    Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
	    Class<?> inventoryType = loader.loadClass("net.minecraft.entity.player.InventoryPlayer");
	    Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
	    Object player = services.tiles().actor(world, actor, null);
	    Object inventory = playerType.getField("field_71071_by").get(player);
	    // Contents index equals inventory slot. A null entry clears that slot.
	    for (int slot = 0; slot < contents.size(); slot++) {
		inventoryType.getMethod("func_70299_a", int.class, stackType).invoke(inventory, slot,
			contents.get(slot) == null ? null : services.items().materialize(contents.get(slot))); }
	    // Select the held slot.
	    inventoryType.getField("field_70461_c").setInt(inventory, selected);
	    Object container = loader.loadClass("net.minecraft.inventory.ContainerPlayer")
		    .getConstructor(inventoryType, boolean.class, playerType).newInstance(inventory, false, player);
	    // Both container fields point at the same newly built ContainerPlayer.
	    playerType.getField("field_71069_bz").set(player, container);
	    playerType.getField("field_71070_bA").set(player, container);
	    // As with ChatCapture, an enclosing capture is restored by the finally, or no message list
	    // is active on this thread if there was none.
	    List<String> previous = MESSAGES.get();
	    ArrayList<String> messages = new ArrayList<>(); MESSAGES.set(messages);
	    boolean handled; LegacyDeviceContainers.Open opened;
	    // Capture any device container opened by the activation callback.
	    try (LegacyDeviceContainers.Capture device = LegacyDeviceContainers.capture(services)) {
		handled = (Boolean) blockType.getMethod("func_149727_a", worldType, int.class, int.class, int.class,
			playerType, int.class, float.class, float.class, float.class)
			.invoke(block(key), world, x, y, z, player, side, hitX, hitY, hitZ);
		opened = device.opened();
	    } finally { if (previous == null) { MESSAGES.remove(); } else { MESSAGES.set(previous); } }
	    ArrayList<LegacyClientData.Stack> result = new ArrayList<>();
	    // Only the first contents.size() slots are read back. Empty or zero-size stacks come back
	    // as null.
	    for (int slot = 0; slot < contents.size(); slot++) {
		Object value = inventoryType.getMethod("func_70301_a", int.class).invoke(inventory, slot);
		result.add(value == null || stackType.getField("field_77994_a").getInt(value) <= 0 ? null : services.items().snapshot(value)); }
	    return new Activation(handled, result, List.copyOf(messages), opened); } });
    }
    /** Runs the block's scheduled update with the world's random. */
    public void scheduled(String key, Object world, int x, int y, int z) throws Exception {
	services.items().inLegacy(() -> { blockType.getMethod("func_149674_a", worldType, int.class, int.class,
		int.class, Random.class).invoke(block(key), world, x, y, z, worldType.getField("field_73012_v").get(world)); return null; });
    }
}
