/*
 * Mirrors an original container from a separate game runtime into a modern menu, with one
 * LegacyDeviceMenu on the server holding the original container and one on the client built from
 * slot positions. On the server, open sends the descriptor and slot coordinates, and the
 * constructor attaches a viewer and copies the original slots into contents. After that, each
 * broadcast, click, button and custom packet runs the original code inside playerContext and
 * copies stacks back. playerContext loads and saves the original player's data under the
 * persistent tag "mfcl_legacy_entity" and captures outgoing packets, queuing them until open
 * finishes. On the client, the menu reconciles received stacks into the player's inventory and can
 * predict clicks through a bound original GUI. Counts above the container's stack limit travel
 * separately as slot counts.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyContainers;
import github.com.gengyoubo.mfcl.bridge.LegacyDeviceContainers;
import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.network.NetworkHooks;

/**
 * A null original marks the client-side instance; every server-only path tests it before touching
 * the original container or player.
 */
public final class LegacyDeviceMenu extends AbstractContainerMenu {
	private final ModernContentBridge content;
	private final Inventory inventory;
	private final LegacyDeviceContainers.Open original;
	private final LegacyDeviceContainers.Descriptor descriptor;
	/**
	 * Holds one stack per mirrored slot; MirrorSlot reads it, and refresh overwrites it from the
	 * original container or the predicted GUI container.
	 */
	private final SimpleContainer contents;
	/** Upper bound for the slot count of a menu received from the network. */
	public static final int MAX_SLOTS = 4096;
	/**
	 * Reflective handles on the Slot coordinate fields, which moveSlots uses to write new
	 * positions into existing slots.
	 */
	private static final java.lang.reflect.Field SLOT_X =
			ObfuscationReflectionHelper.findField(Slot.class, "f_40220_");
	private static final java.lang.reflect.Field SLOT_Y =
			ObfuscationReflectionHelper.findField(Slot.class, "f_40221_");
	/**
	 * Per slot, the real stack count when it exceeds the contents' stack limit, otherwise 0;
	 * sentCounts is the last array sent to the client.
	 */
	private final int[] counts;
	private int[] sentCounts;
	/**
	 * Client copy of the server's counts; it stays null until receiveCounts accepts an array, and
	 * MirrorSlot ignores it while null.
	 */
	private int[] clientCounts;
	/**
	 * Set when a click, button or packet transaction throws, so that m_6877_ no longer calls into
	 * the original container.
	 */
	private boolean failed;
	/**
	 * True until open has finished; while set, playerContext queues captured packets in
	 * initialPackets instead of sending them.
	 */
	private boolean opening = true;
	private boolean receivedContents;
	/**
	 * Set only when LegacyDeviceContainers.predicts accepts the bound container; predictClick does
	 * nothing while these are null.
	 */
	private Object predictedGui;
	private Object predictedPlayer;
	/**
	 * Maps a menu slot index to a player inventory index, or -1 when the slot does not belong to
	 * the player's inventory.
	 */
	private int[] playerInventorySlots;

	/** Always true on the server; on the client, true once the full contents have arrived. */
	public boolean receivedContents() {
		// The server instance always has an original, so only the client depends on the flag.
		return original != null || receivedContents;
	}

	@Override
	public void m_182410_(int stateId, List<ItemStack> stacks, ItemStack carried) {
		// After the superclass handles the full stack list, marks the contents as received and
		// mirrors each stack into the player's inventory where the slot maps to it.
		super.m_182410_(stateId, stacks, carried);
		receivedContents = true;
		for (int slot = 0; slot < stacks.size(); slot++) reconcileInventory(slot, stacks.get(slot));
	}

	@Override
	public void m_182406_(int slot, int stateId, ItemStack stack) {
		super.m_182406_(slot, stateId, stack);
		// Single-slot updates are mirrored the same way as the full list.
		reconcileInventory(slot, stack);
	}

	/**
	 * Works only on the client and only after bindClientContainer has built the map; for example,
	 * if playerInventorySlots[40] is 3, then stack 40 goes to inventory slot 3 via m_41777_.
	 */
	private void reconcileInventory(int slot, ItemStack stack) {
		if (original == null && playerInventorySlots != null && slot >= 0 && slot < playerInventorySlots.length
				&& playerInventorySlots[slot] >= 0)
			inventory.m_6836_(playerInventorySlots[slot], stack.m_41777_());
	}

	/** The player the original GUI reads on the client; null until the GUI is bound. */
	private Object clientPlayer;

	/** Client side: pulls the host player's body, its potion effects included, onto the player the original GUI reads. */
	public void refreshClientEffects() throws Exception {
		// Does nothing on the server or before a GUI is bound.
		if (original == null && clientPlayer != null) github.com.gengyoubo.mfcl.bridge.LegacyPlayerBody.pull(clientPlayer, true);
	}

	/** Set when the host changes the player's effects; the next broadcast takes them up. */
	private boolean effectsChanged;

	/** Server side: the next broadcast pulls the player's effects and re-runs the original container's effects check. */
	public void effectsChanged() {
		// Only raises a flag; the pull happens inside playerContext on the next m_38946_.
		effectsChanged = true;
	}

	/** Binds the callback GUI and preserves stacks that arrived before it finished opening. */
	public void bindClientContainer(Object gui, Object player) throws Exception {
		// Builds the slot map by comparing, by identity, each GUI slot's field_75224_c with the
		// player's field_71071_by object, and keeping that slot's getSlotIndex.
		clientPlayer = player;
		var container = content.services().loader().loadClass("net.minecraft.client.gui.inventory.GuiContainer")
				.getField("field_147002_h").get(gui);
		var oldInventory = content.services().loader()
				.loadClass("net.minecraft.entity.player.EntityPlayer").getField("field_71071_by").get(player);
		List<?> slots = LegacyDeviceContainers.slots(container);
		playerInventorySlots = new int[slots.size()];
		// Filling with -1 first makes reconcileInventory skip every slot that the loop below does
		// not claim.
		java.util.Arrays.fill(playerInventorySlots, -1);
		for (int index = 0; index < slots.size(); index++) {
			Object slot = slots.get(index);
			if (slot.getClass().getField("field_75224_c").get(slot) != oldInventory) continue;
			int playerSlot = (int) slot.getClass().getMethod("getSlotIndex").invoke(slot);
			// Indexes outside the modern inventory's m_6643_ stay -1, so a larger original
			// inventory cannot write out of range.
			if (playerSlot >= 0 && playerSlot < inventory.m_6643_()) playerInventorySlots[index] = playerSlot;
		}
		// Stacks that arrived before this call were not reconciled, because the map was still
		// null, so they are replayed from the current slots.
		if (receivedContents) {
			for (int index = 0; index < f_38839_.size(); index++)
				reconcileInventory(index, f_38839_.get(index).m_7993_());
		}
		if (LegacyDeviceContainers.predicts(container)) {
			predictedGui = gui;
			predictedPlayer = player;
		}
	}

	/** Packets captured while the menu is still opening; sent once the screen is open. */
	private final List<LegacyPackets.Message> initialPackets = new ArrayList<>();

	/** Player entity used by original GUIs; null on the client. */
	public Object originalPlayer() {
		// The client instance has no original, so it returns null.
		return original == null ? null : original.player();
	}

	public LegacyDeviceContainers.Descriptor descriptor() {
		return descriptor;
	}

	/**
	 * Item-based descriptors use the position of the inventory's f_35978_ entity; block-based ones
	 * use the descriptor's coordinates. The result is the origin passed to logicTransaction.
	 */
	private BlockPos origin() {
		return descriptor.item()
				? inventory.f_35978_.m_20183_()
				: new BlockPos(descriptor.x(), descriptor.y(), descriptor.z());
	}

	/**
	 * Server entry point. The buffer writer must keep fromNetwork's read order: mod string of at
	 * most 128 chars, id, position, the two flags, itemSlot, slot count, then one pair of ints per
	 * slot.
	 */
	public static void open(ServerPlayer player, ModernContentBridge content,
							LegacyDeviceContainers.Open request) {
		NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inventory, unused) ->
				new LegacyDeviceMenu(id, inventory, content, request), Component.m_237119_()), buffer -> {
			var descriptor = request.descriptor();
			buffer.m_130072_(descriptor.mod(), 128);
			buffer.m_130130_(descriptor.id());
			buffer.m_130064_(new BlockPos(descriptor.x(), descriptor.y(), descriptor.z()));
			buffer.writeBoolean(descriptor.inventory());
			buffer.writeBoolean(descriptor.item());
			buffer.m_130130_(descriptor.itemSlot());
			try {
				List<?> slots = LegacyDeviceContainers.slots(request.container());
				buffer.m_130130_(slots.size());
				for (var slot : slots) {
					// Reads the same two slot fields in the same order as positions(), so both
					// sides build identical slot coordinates.
					buffer.writeInt(slot.getClass().getField("field_75223_e").getInt(slot));
					buffer.writeInt(slot.getClass().getField("field_75221_f").getInt(slot));
				}
			} catch (Exception exception) {
				// A slot whose fields cannot be read aborts the screen opening rather than sending
				// a partial layout.
				throw new IllegalStateException("Cannot describe original slots", exception);
			}
		});
		// openScreen has run by this point, so opening can be cleared; the packets queued by the
		// constructor's playerContext are flushed in capture order, and later transactions send
		// directly.
		if (player.f_36096_ instanceof LegacyDeviceMenu menu) {
			menu.opening = false;
			menu.initialPackets.forEach(packet -> ScanSyncChannel.sendToPlayer(player, packet));
			menu.initialPackets.clear();
			// A forced send goes out only when at least one count is non-zero, so a menu with no
			// oversized stacks sends nothing here.
			menu.sendCounts(true);
		}
		com.mojang.logging.LogUtils.getLogger().debug("MFCL opened native device menu {} at {}",
				player.f_36096_.f_38840_, request.descriptor());
	}

	/**
	 * Client factory. It validates the held slot (-1 to 8) and the slot count (0 to MAX_SLOTS)
	 * before reading positions, so a count of 4097 is rejected before any allocation; the result
	 * has a null original.
	 */
	public static LegacyDeviceMenu fromNetwork(int id, Inventory inventory, FriendlyByteBuf buffer) {
		com.mojang.logging.LogUtils.getLogger().debug("MFCL received native device menu {}", id);
		try {
		String mod = buffer.m_130136_(128);
		int legacyId = buffer.m_130242_();
		var pos = buffer.m_130135_();
		boolean blockInventory = buffer.readBoolean();
		boolean itemInventory = buffer.readBoolean();
		int itemSlot = buffer.m_130242_();
		int size = buffer.m_130242_();
		if (itemSlot < -1 || itemSlot > 8)
			throw new IllegalArgumentException("Invalid original held slot " + itemSlot);
		if (size < 0 || size > MAX_SLOTS)
			throw new IllegalArgumentException("Invalid legacy menu size " + size);
		var positions = new ArrayList<int[]>();
		for (int slot = 0; slot < size; slot++)
			positions.add(new int[] {buffer.readInt(), buffer.readInt()});
		return new LegacyDeviceMenu(id, inventory, ModernContentBridge.active(), null,
				new LegacyDeviceContainers.Descriptor(mod, legacyId, pos.m_123341_(), pos.m_123342_(),
						pos.m_123343_(), blockInventory, itemInventory, itemSlot), positions);
		} catch (RuntimeException exception) {
			// Decoding errors are logged and rethrown, so the caller still sees the failure.
			com.mojang.logging.LogUtils.getLogger().error("Cannot decode original device menu", exception);
			throw exception;
		}
	}

	/**
	 * Server constructor. Slot positions come from the original container, then the viewer is
	 * attached with this menu's id and contents are copied inside playerContext; opening is still
	 * true, so any packets produced are queued.
	 */
	private LegacyDeviceMenu(int id, Inventory inventory, ModernContentBridge content,
							 LegacyDeviceContainers.Open original) {
		this(id, inventory, content, original, original.descriptor(), positions(original));
		try {
			playerContext(() -> {
				LegacyDeviceContainers.attachViewer(original, id);
				refresh();
				return null;
			});
		} catch (Exception exception) {
			throw new IllegalStateException("Cannot open original container", exception);
		}
	}

	/**
	 * Collects each original slot's two coordinate fields in slot order; reflection failures
	 * surface as IllegalStateException.
	 */
	private static List<int[]> positions(LegacyDeviceContainers.Open original) {
		try {
			var positions = new ArrayList<int[]>();
			for (var slot : LegacyDeviceContainers.slots(original.container()))
				positions.add(new int[] {slot.getClass().getField("field_75223_e").getInt(slot),
						slot.getClass().getField("field_75221_f").getInt(slot)});
			return positions;
		} catch (Exception exception) {
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * Creates one MirrorSlot per position, so menu slot i always reads contents slot i; sentCounts
	 * starts all zero.
	 */
	private LegacyDeviceMenu(int id, Inventory inventory, ModernContentBridge content,
							 LegacyDeviceContainers.Open original,
							 LegacyDeviceContainers.Descriptor descriptor,
							 List<int[]> positions) {
		super(content.deviceMenuType(), id);
		this.content = content;
		this.inventory = inventory;
		this.original = original;
		this.descriptor = descriptor;
		this.contents = new SimpleContainer(positions.size());
		this.counts = new int[positions.size()];
		this.sentCounts = new int[positions.size()];
		for (int index = 0; index < positions.size(); index++) {
			int[] position = positions.get(index);
			m_38897_(new MirrorSlot(index, position[0], position[1]));
		}
	}

	/** Reports the server-sent count for stacks that reach the container's stack limit. */
	private final class MirrorSlot extends Slot {
		MirrorSlot(int index, int x, int y) {
			super(contents, index, x, y);
		}

		/**
		 * When the client knows real counts and the stored stack is at or above the limit, the
		 * count is raised to max(real, limit); for example, with limit 64 and real 200 it shows
		 * 200, and with real 0 it stays 64.
		 */
		@Override
		public ItemStack m_7993_() {
			ItemStack stack = super.m_7993_();
			int[] real = clientCounts;
			int limit = contents.m_6893_();
			if (real != null && !stack.m_41619_() && stack.m_41613_() >= limit) {
				int count = Math.max(real[m_150661_()], limit);
				if (stack.m_41613_() != count) stack.m_41764_(count);
			}
			return stack;
		}

		@Override
		public boolean m_6659_() {
			// A coordinate of Integer.MIN_VALUE on either axis disables the slot, which gives
			// positions a way to hide it.
			return f_40220_ != Integer.MIN_VALUE && f_40221_ != Integer.MIN_VALUE;
		}
	}

	/** Moves the slots to new coordinates; ignored when the slot count differs. */
	public void moveSlots(List<int[]> positions) throws IllegalAccessException {
		// A list of a different length is ignored as a whole, rather than moving only some of the
		// slots.
		if (positions.size() != f_38839_.size()) return;
		for (int index = 0; index < positions.size(); index++) {
			Slot slot = f_38839_.get(index);
			int[] position = positions.get(index);
			// Writes only the coordinates that differ.
			if (slot.f_40220_ != position[0]) SLOT_X.setInt(slot, position[0]);
			if (slot.f_40221_ != position[1]) SLOT_Y.setInt(slot, position[1]);
		}
	}

	/** Stores the real stack counts sent by the server; client side only. */
	public void receiveCounts(int[] counts) {
		// Arrays of the wrong length, or any call on the server, are ignored; the array is cloned,
		// so later changes by the caller do not affect display.
		if (original == null && counts.length == f_38839_.size()) clientCounts = counts.clone();
	}

	/**
	 * Sends only on the server with a ServerPlayer. A forced call sends when any count is
	 * non-zero; an unforced call sends only when counts differ from sentCounts, which is then
	 * updated.
	 */
	private void sendCounts(boolean force) {
		if (original != null && inventory.f_35978_ instanceof ServerPlayer player) {
			boolean any = false;
			for (int count : counts) any |= count != 0;
			if (force ? !any : Arrays.equals(counts, sentCounts)) return;
			sentCounts = counts.clone();
			ScanSyncChannel.sendSlotCounts(player, f_38840_, sentCounts);
			return;
		}
	}

	/**
	 * A null original stack becomes the empty stack; otherwise it is snapshotted and passed
	 * through gameplayStack.
	 */
	private ItemStack modern(Object stack) throws Exception {
		return stack == null ? ItemStack.f_41583_
				: content.gameplayStack(content.services().items().snapshot(stack));
	}

	/**
	 * The reverse of modern: an empty stack becomes null, otherwise it is materialized from its
	 * gameplay form.
	 */
	private Object old(ItemStack stack) throws Exception {
		return stack.m_41619_() ? null
				: content.services().items().materialize(content.gameplayStack(stack));
	}

	private Object oldInventory() throws Exception {
		return content.services().loader().loadClass("net.minecraft.entity.player.EntityPlayer")
				.getField("field_71071_by").get(original.player());
	}

	private void refresh() throws Exception {
		refresh(original.container());
	}

	/**
	 * A change in the original's slot count throws instead of misaligning slots. A count is
	 * recorded only above the stack limit: with limit 64, 100 stores 100, while 30 stores 0.
	 */
	private void refresh(Object container) throws Exception {
		var next = new ArrayList<ItemStack>();
		for (var slot : LegacyDeviceContainers.slots(container))
			next.add(modern(slot.getClass().getMethod("func_75211_c").invoke(slot)));
		if (next.size() != f_38839_.size())
			throw new IllegalStateException("Original device changed its slot layout");
		for (int index = 0; index < next.size(); index++) {
			int count = next.get(index).m_41613_();
			counts[index] = count > contents.m_6893_() ? count : 0;
			contents.m_6836_(index, next.get(index));
		}
	}

	/**
	 * Copies the modern player's three coordinates into the original player's position fields, so
	 * checks and logic in the original runtime see the real location.
	 */
	private void positionActor(Player player) throws Exception {
		var entity = content.services().loader().loadClass("net.minecraft.entity.Entity");
		entity.getField("field_70165_t").setDouble(original.player(), player.m_20185_());
		entity.getField("field_70163_u").setDouble(original.player(), player.m_20186_());
		entity.getField("field_70161_v").setDouble(original.player(), player.m_20189_());
	}

	/** Places the player's modern inventory in the simulated host player. */
	private void importInventory() throws Exception {
		var stacks = new ArrayList<github.com.gengyoubo.mfcl.bridge.LegacyClientData.Stack>();
		for (int index = 0; index < 36; index++)
			stacks.add(content.toLegacy(inventory.m_8020_(index)));
		content.services().playerInventory().write(original.player(), stacks);
		content.services().playerInventory().select(original.player(), inventory.f_35977_);
	}

	/**
	 * Runs the action through LegacyItemDrops.capture for the inventory's player.
	 */
	private <T> T originalAction(java.util.concurrent.Callable<T> action) throws Exception {
		return LegacyItemDrops.capture(content, inventory.f_35978_, action);
	}

	/**
	 * Opens the player's original world and state, and captures packets. It then loads the saved
	 * data when present, initializes the state and snapshots the data. On success it saves the new
	 * data and sends or queues the packets; on any Exception or Error it restores the snapshot and
	 * rethrows.
	 */
	private <T> T playerContext(java.util.concurrent.Callable<T> action) throws Exception {
		var services = content.services();
		var player = (ServerPlayer) inventory.f_35978_;
		return services.items().inLegacy(() -> {
			var world = services.worlds().bound(player.m_284548_());
			try (var state = services.playerState().enter(world);
				 var outgoing = LegacyPackets.capture(player.m_20148_())) {
				byte[] persisted = player.getPersistentData().m_128463_("mfcl_legacy_entity");
				// An empty byte array means nothing has been saved yet, so the original player
				// keeps its initialized state.
				if (persisted.length != 0) services.playerData().write(original.player(), persisted);
				services.playerState().initialize(original.player());
				byte[] before = services.playerData().read(original.player());
				try {
					var result = action.call();
					player.getPersistentData().m_128382_("mfcl_legacy_entity",
							services.playerData().read(original.player()));
					// During opening, the client has no menu to receive the packets yet; open
					// flushes them afterwards.
					if (opening) {
						initialPackets.addAll(outgoing.messages());
					} else {
						outgoing.messages().forEach(message -> ScanSyncChannel.sendToPlayer(player, message));
					}
					return result;
				} catch (Exception | Error exception) {
					services.playerData().write(original.player(), before);
					throw exception;
				}
			}
		});
	}

	@Override
	public void m_38946_() {
		// Server broadcast: pushes position, inventory and any pending effects into the original,
		// calls func_75142_b and refreshes contents before super sends, so the sent stacks are
		// current; the slot counts follow last.
		if (original != null) {
			try {
				// Copy the live player's position and inventory into the original player.
				positionActor(inventory.f_35978_);
				importInventory();
				playerContext(() -> {
					if (effectsChanged) {
						// The flag is cleared before the pull, so the effects are taken up once
						// per change.
						effectsChanged = false;
						github.com.gengyoubo.mfcl.bridge.LegacyPlayerBody.pull(original.player(), false);
						LegacyDeviceContainers.playerEffectsChanged(original);
					}
					original.container().getClass().getMethod("func_75142_b").invoke(original.container());
					refresh();
					return null;
				});
			} catch (Exception exception) {
				throw new IllegalStateException("Cannot synchronize original container", exception);
			}
		}
		super.m_38946_();
		sendCounts(false);
	}

	@Override
	public boolean m_6875_(Player player) {
		// The client always reports valid. The server rejects a different level, or a block more
		// than m_20275_ 64 from its centre; for example, a block at 10,64,10 is measured from
		// 10.5,64.5,10.5.
		if (original == null) return true;
		if (player.m_9236_() != inventory.f_35978_.m_9236_()) return false;
		if (!descriptor.item() && player.m_20275_(descriptor.x() + 0.5, descriptor.y() + 0.5, descriptor.z() + 0.5) > 64)
			return false;
		try {
			positionActor(player);
			// Item menus also need the current inventory, presumably holding the item, before
			// func_75145_c is asked.
			if (descriptor.item()) importInventory();
			// Any exception makes the menu invalid after logging, instead of propagating.
			return playerContext(() -> (Boolean) original.container().getClass()
					.getMethod("func_75145_c",
							content.services().loader().loadClass("net.minecraft.entity.player.EntityPlayer"))
					.invoke(original.container(), original.player()));
		} catch (Exception exception) {
			com.mojang.logging.LogUtils.getLogger().error("MFCL original container validity check failed",
					exception);
			return false;
		}
	}

	@Override
	public ItemStack m_7648_(Player player, int slot) {
		// Always returns the empty stack; shift-clicks reach the original container as QUICK_MOVE
		// through m_150399_, which never calls super.
		return ItemStack.f_41583_;
	}

	/**
	 * Replays the click on the original container in a legacy context and copies the changed
	 * inventory slots and cursor stack back to the player.
	 */
	@Override
	public void m_150399_(int slot, int button, ClickType click, Player player) {
		// The client only predicts. The server rejects non-server players and invalid menus,
		// replays the click on the original container and copies back the changed inventory slots
		// and the carried stack.
		if (original == null) {
			predictClick(slot, button, click);
			return;
		}
		if (!(player instanceof ServerPlayer serverPlayer) || !m_6875_(player)) return;
		// Maps each ClickType to the integer mode passed to func_75144_a, from PICKUP as 0 to
		// PICKUP_ALL as 6.
		int mode = switch (click) {
			case PICKUP -> 0;
			case QUICK_MOVE -> 1;
			case SWAP -> 2;
			case CLONE -> 3;
			case THROW -> 4;
			case QUICK_CRAFT -> 5;
			case PICKUP_ALL -> 6;
		};
		try {
			var services = content.services();
			var loader = services.loader();
			var stackType = loader.loadClass("net.minecraft.item.ItemStack");
			var playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
			var before = new ArrayList<github.com.gengyoubo.mfcl.bridge.LegacyClientData.Stack>();
			// Here 40 modern slots are copied, unlike the 36 in importInventory, and the same list
			// is the baseline for spotting changes.
			for (int index = 0; index < 40; index++) before.add(content.toLegacy(inventory.m_8020_(index)));
			services.playerInventory().write(original.player(), before);
			services.playerInventory().select(original.player(), inventory.f_35977_);
			// Hand the carried stack to the original player.
			oldInventory().getClass().getMethod("func_70437_b", stackType).invoke(oldInventory(), old(m_142621_()));
			var result = playerContext(() -> content.logicTransaction(serverPlayer.m_284548_(), origin(),
					() -> originalAction(() -> {
						original.container().getClass()
								.getMethod("func_75144_a", int.class, int.class, int.class, playerType)
								.invoke(original.container(), slot, button, mode, original.player());
						var after = services.playerInventory().read(original.player());
						var changed = new ArrayList<ItemStack>();
						// Unchanged slots become null, and slots beyond the baseline always count
						// as changed.
						for (int index = 0; index < after.size(); index++)
							changed.add(index < before.size() && ModernContentBridge.sameLegacy(
									before.get(index), after.get(index)) ? null
									: content.gameplayStack(after.get(index)));
						var carried = modern(oldInventory().getClass().getMethod("func_70445_o")
								.invoke(oldInventory()));
						refresh();
						return new ClickResult(changed, carried);
					}), true));
			// Only non-null entries are written, so slots the click did not touch keep their
			// modern stacks.
			for (int index = 0; index < result.inventory().size(); index++)
				if (result.inventory().get(index) != null)
					inventory.m_6836_(index, result.inventory().get(index));
			inventory.m_6596_();
			m_142503_(result.carried());
			// Broadcasting right away pushes the refreshed contents and counts to the client.
			m_38946_();
		} catch (Exception exception) {
			// On failure the menu is marked failed, the error is logged and m_6915_ is called on
			// the player.
			failed = true;
			com.mojang.logging.LogUtils.getLogger().error("MFCL original container click failed", exception);
			serverPlayer.m_6915_();
		}
	}

	/** Changed inventory slots (null when unchanged) and cursor stack from one click. */
	private record ClickResult(List<ItemStack> inventory, ItemStack carried) {}

	/**
	 * Client-side prediction. It needs a bound predicting GUI and received contents. It loads the
	 * current slots and carried stack into the GUI, runs the click there, then copies back the
	 * changed inventory slots, carried stack and container contents. Errors are only logged.
	 */
	private void predictClick(int slot, int button, ClickType click) {
		if (predictedGui == null || !receivedContents) return;
		try {
			var services = content.services();
			var loader = services.loader();
			var stackType = loader.loadClass("net.minecraft.item.ItemStack");
			services.items().inLegacy(() -> {
				var snapshots = new ArrayList<LegacyContainers.Slot>();
				for (var vanillaSlot : f_38839_) snapshots.add(new LegacyContainers.Slot(
						vanillaSlot.f_40220_, vanillaSlot.f_40221_, content.toLegacy(vanillaSlot.m_7993_())));
				services.containers().update(predictedGui, snapshots);
				var oldPlayerInventory = loader.loadClass("net.minecraft.entity.player.EntityPlayer")
						.getField("field_71071_by").get(predictedPlayer);
				oldPlayerInventory.getClass().getMethod("func_70437_b", stackType)
						.invoke(oldPlayerInventory, old(m_142621_()));
				var before = services.playerInventory().read(predictedPlayer);
				var container = loader.loadClass("net.minecraft.client.gui.inventory.GuiContainer")
						.getField("field_147002_h").get(predictedGui);
				int mode = switch (click) {
					case PICKUP -> 0;
					case QUICK_MOVE -> 1;
					case SWAP -> 2;
					case CLONE -> 3;
					case THROW -> 4;
					case QUICK_CRAFT -> 5;
					case PICKUP_ALL -> 6;
				};
				container.getClass().getMethod("func_75144_a", int.class, int.class, int.class,
						loader.loadClass("net.minecraft.entity.player.EntityPlayer"))
						.invoke(container, slot, button, mode, predictedPlayer);
				var after = services.playerInventory().read(predictedPlayer);
				var changed = new HashMap<Integer, ItemStack>();
				// Unlike the server path, an emptied slot here becomes the empty stack rather than
				// being skipped.
				for (int index = 0; index < after.size(); index++)
					if (!ModernContentBridge.sameLegacy(before.get(index), after.get(index)))
						changed.put(index, after.get(index) == null ? ItemStack.f_41583_
								: content.gameplayStack(after.get(index)));
				var carried = modern(oldPlayerInventory.getClass().getMethod("func_70445_o")
						.invoke(oldPlayerInventory));
				// Mirror the predicted container contents into this menu.
				refresh(container);
				changed.forEach(inventory::m_6836_);
				m_142503_(carried);
				return null;
			});
		} catch (Exception exception) {
			com.mojang.logging.LogUtils.getLogger().error("MFCL original client click prediction failed",
					exception);
		}
	}

	@Override
	public boolean m_6366_(Player player, int id) {
		if (original == null || !(player instanceof ServerPlayer serverPlayer) || !m_6875_(player))
			return false;
		var services = content.services();
		try {
			var before = new ArrayList<github.com.gengyoubo.mfcl.bridge.LegacyClientData.Stack>();
			// Only 36 slots are captured here, and the copy-back loop below is capped at 36 to
			// match.
			for (int index = 0; index < 36; index++) before.add(content.toLegacy(inventory.m_8020_(index)));
			var result = services.items().inLegacy(() -> {
				var world = services.worlds().bound(serverPlayer.m_284548_());
				try (var state = services.playerState().enter(world);
					 var outgoing = LegacyPackets.capture(serverPlayer.m_20148_())) {
					byte[] persisted = serverPlayer.getPersistentData().m_128463_("mfcl_legacy_entity");
					if (persisted.length != 0) services.playerData().write(original.player(), persisted);
					services.playerState().initialize(original.player());
					byte[] prior = services.playerData().read(original.player());
					try {
						boolean handled = content.logicTransaction(serverPlayer.m_284548_(), origin(),
								() -> originalAction(() -> (Boolean) original.container().getClass()
								.getMethod("func_75140_a",
										services.loader().loadClass("net.minecraft.entity.player.EntityPlayer"),
										int.class)
								.invoke(original.container(), original.player(), id)), true);
						return new ButtonResult(handled, services.playerData().read(original.player()),
								outgoing.messages());
					} catch (Exception exception) {
						// Restores the data snapshot before rethrowing, so a failed button leaves
						// the original player's data as it was before the click.
						services.playerData().write(original.player(), prior);
						throw exception;
					}
				}
			});
			// The data and packets are applied only after the whole transaction has succeeded.
			serverPlayer.getPersistentData().m_128382_("mfcl_legacy_entity", result.data());
			result.messages().forEach(message -> ScanSyncChannel.sendToPlayer(serverPlayer, message));
			var changedInventory = services.playerInventory().read(original.player());
			// An emptied slot becomes the empty stack; unchanged slots are not written.
			for (int index = 0; index < changedInventory.size() && index < 36; index++)
				if (!ModernContentBridge.sameLegacy(before.get(index), changedInventory.get(index)))
					inventory.m_6836_(index, changedInventory.get(index) == null
							? ItemStack.f_41583_ : content.gameplayStack(changedInventory.get(index)));
			inventory.m_6596_();
			m_38946_();
			return result.handled();
		} catch (Exception exception) {
			// Failures mark the menu, log the error, call m_6915_ and report the button as
			// unhandled.
			failed = true;
			com.mojang.logging.LogUtils.getLogger().error("MFCL original menu button failed", exception);
			serverPlayer.m_6915_();
			return false;
		}
	}

	/** Entity snapshot and channel frames produced by one button transaction. */
	private record ButtonResult(boolean handled, byte[] data, List<LegacyPackets.Message> messages) {}

	/** Delivers a custom channel frame to the original container. */
	public void receivePacket(ServerPlayer player, LegacyPackets.Message input) {
		// Rejects packets from any player other than the menu's own player, and any packet while
		// the menu is invalid.
		if (original == null || player != inventory.f_35978_ || !m_6875_(player)) return;
		var services = content.services();
		try {
			var result = services.items().inLegacy(() -> {
				var world = services.worlds().bound(player.m_284548_());
				try (var state = services.playerState().enter(world);
					 var outgoing = LegacyPackets.capture(player.m_20148_())) {
					byte[] persisted = player.getPersistentData().m_128463_("mfcl_legacy_entity");
					if (persisted.length != 0) services.playerData().write(original.player(), persisted);
					services.playerState().initialize(original.player());
					byte[] before = services.playerData().read(original.player());
					try {
						var data = content.logicTransaction(player.m_284548_(), origin(),
								() -> originalAction(() -> {
							// The data read right after the handler becomes the new saved
							// snapshot.
							LegacyPackets.receiveServer(services, input, original.player(), descriptor);
							return services.playerData().read(original.player());
						}), true);
						return new PacketResult(data, outgoing.messages());
					} catch (Exception exception) {
						services.playerData().write(original.player(), before);
						throw exception;
					}
				}
			});
			player.getPersistentData().m_128382_("mfcl_legacy_entity", result.data());
			result.messages().forEach(message -> ScanSyncChannel.sendToPlayer(player, message));
			// Broadcasts so that changes made by the packet reach the client.
			m_38946_();
		} catch (Exception exception) {
			failed = true;
			com.mojang.logging.LogUtils.getLogger().error("MFCL original device packet failed", exception);
			player.m_6915_();
		}
	}

	/** Entity snapshot and channel frames produced by one event-channel transaction. */
	private record PacketResult(byte[] data, List<LegacyPackets.Message> messages) {}

	@Override
	public void m_6877_(Player player) {
		if (original != null && !failed) {
			try {
				var before = content.hostInventory(player);
				importInventory();
				// Clear the original player's carried stack, then close the original container.
				var returned = playerContext(() -> content.logicTransaction(player.m_9236_(), origin(),
						() -> originalAction(() -> {
							oldInventory().getClass().getMethod("func_70437_b",
											content.services().loader().loadClass("net.minecraft.item.ItemStack"))
									.invoke(oldInventory(), new Object[] {null});
							original.container().getClass()
									.getMethod("func_75134_a",
											content.services().loader().loadClass("net.minecraft.entity.player.EntityPlayer"))
									.invoke(original.container(), original.player());
							return content.services().playerInventory().read(original.player());
						}), true));
				// Bounded by both lists, so slots present in only one of them are left untouched.
				for (int index = 0; index < returned.size() && index < before.size(); index++)
					if (!ModernContentBridge.sameLegacy(before.get(index), returned.get(index)))
						inventory.m_6836_(index, ModernContentBridge.keepHostTags(inventory.m_8020_(index), content.gameplayStack(returned.get(index))));
			} catch (Exception exception) {
				com.mojang.logging.LogUtils.getLogger().error("MFCL original container close failed", exception);
			}
		}
		super.m_6877_(player);
		if (original != null && player instanceof ServerPlayer serverPlayer)
			serverPlayer.f_36095_.m_150429_();
	}

}
