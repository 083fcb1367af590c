/*
 * Drives legacy item behavior against a simulated player, using reflection on classes loaded by
 * services.loader(). Each public operation runs inside services.items().inLegacy and materializes
 * the caller's stack snapshot into a hosted ItemStack. It gets the player through actor, which
 * creates, caches or refreshes it and writes the snapshot into the selected slot, and then calls
 * one hosted hook. Most operations enter services.playerState() for the world and capture packets
 * and chat for player.id() around that hook, returning them in small records. Caches keyed by
 * stack.key() remember hook overrides and equipment traits, and the actors map tells
 * savePersistedIfPresent whether anything exists to save.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Runs hosted 1.7.10 item behavior against a simulated player. The player instance is kept per world and placer; its
 * selected inventory slot is synchronized from the caller-supplied snapshot.
 */
public final class LegacyItemUse {
	/**
	 * Single source of the legacy class loader, item materialization, player state and data,
	 * scanners, tiles and containers used by every operation here.
	 */
	private final LegacyServices services;

	/**
	 * used reports whether the hook had any effect, useDuration comes from the item after a
	 * right-click, and prompt comes from the item's scanner. The shorter constructors fill in
	 * empty message and feedback lists and a null device.
	 */
	public record Result(boolean used, int useDuration, String prompt, List<LegacyPackets.Message> messages, List<String> feedback, LegacyDeviceContainers.Open device) {
		public Result(boolean used, int useDuration, String prompt, List<LegacyPackets.Message> messages, List<String> feedback) { this(used, useDuration, prompt, messages, feedback, null); }
		public Result(boolean used, int useDuration, String prompt) { this(used, useDuration, prompt, List.of(), List.of()); }
		public Result(boolean used, int useDuration, String prompt, List<LegacyPackets.Message> messages) { this(used, useDuration, prompt, messages, List.of()); }
	}

	/**
	 * Produced by a scanner while usingTickResult reads a scan request, and passed back into
	 * applyScan as the completion.
	 */
	public record Scan(byte type, int id, int meta, int entityId, String phenomena) {}
	/**
	 * data holds the player data read after the scan was applied, ready to be stored and later
	 * passed to loadPersisted or applyScan.
	 */
	public record AppliedScan(boolean accepted, byte[] data, List<LegacyPackets.Message> messages) {}
	/**
	 * scan is null when the tick sent no scan request, and using is the hosted player's in-use
	 * flag read after the tick.
	 */
	public record UseTick(Scan scan, boolean using, List<LegacyPackets.Message> messages) {}

	/**
	 * Hosted players keyed by "identityHashCode(world)|placer UUID", so one world object and one
	 * placer share a single actor across all operations. Entries are added in actor, and
	 * savePersistedIfPresent checks for the key.
	 */
	private final java.util.Map<String, Object> actors = new java.util.HashMap<>();

	/**
	 * Both caches are keyed by stack.key() alone, so the first answer for an item key is reused
	 * whatever the metadata, count or tag of later stacks.
	 */
	private final java.util.Map<String, Boolean> inventoryUpdates = new java.util.HashMap<>();
	private final java.util.Map<String, Boolean> customArmorUses = new java.util.HashMap<>();

	/** Whether the item overrides ItemArmor's right-click hook. */
	public boolean customArmorUse(LegacyClientData.Stack stack) throws Exception {
		// The cache lookup and fill happen inside inLegacy, just like the reflective probe they
		// guard.
		return services.items().inLegacy(() -> {
			var cached = customArmorUses.get(stack.key()); if (cached != null) return cached;
			var loader = services.loader();
			var itemStack = loader.loadClass("net.minecraft.item.ItemStack");
			var itemArmor = loader.loadClass("net.minecraft.item.ItemArmor");
			var hosted = services.items().materialize(stack);
			var item = itemStack.getMethod("func_77973_b").invoke(hosted);
			// getMethod resolves the most-derived public func_77659_a, and getDeclaringClass shows
			// where it was declared. For an armor subclass that overrides the hook this is the
			// subclass, giving true. When the item only inherits the ItemArmor version, the
			// declaring class is ItemArmor, giving false.
			boolean custom = item.getClass().getMethod("func_77659_a", itemStack, loader.loadClass("net.minecraft.world.World"), loader.loadClass("net.minecraft.entity.player.EntityPlayer")).getDeclaringClass() != itemArmor;
			customArmorUses.put(stack.key(), custom);
			return custom;
		});
	}

	public LegacyItemUse(LegacyServices services) { this.services = services; }

	public record ItemAttribute(String name, HostWorldAccess.Modifier modifier) {}

	/** Reads the hosted item's attribute modifiers. */
	public List<ItemAttribute> itemAttributes(LegacyClientData.Stack stack) throws Exception {
		return services.items().inLegacy(() -> {
			var loader = services.loader();
			var itemStack = loader.loadClass("net.minecraft.item.ItemStack");
			var hosted = services.items().materialize(stack);
			var typed = itemStack.getMethod("func_77973_b").invoke(hosted);
			// The Multimap's entries method is invoked through the loaded interface class rather
			// than map.getClass(), so the call still works when the concrete implementation class
			// is not public.
			var map = loader.loadClass("net.minecraft.item.Item").getMethod("getAttributeModifiers", itemStack).invoke(typed, hosted);
			var entries = loader.loadClass("com.google.common.collect.Multimap").getMethod("entries").invoke(map);
			var modifierType = loader.loadClass("net.minecraft.entity.ai.attributes.AttributeModifier");
			var result = new ArrayList<ItemAttribute>();
			// Each multimap entry becomes one ItemAttribute, so one attribute name with two
			// modifiers gives two list items that share the same name.
			for (var entry : (Collection<?>) entries) {
				var pair = (Map.Entry<?, ?>) entry;
				var modifier = pair.getValue();
				// The key is taken as the attribute name. The modifier is read through four
				// getters in the order the Modifier record takes them: UUID, name, amount as
				// double, operation as int.
				result.add(new ItemAttribute((String) pair.getKey(), new HostWorldAccess.Modifier((UUID) modifierType.getMethod("func_111167_a").invoke(modifier), (String) modifierType.getMethod("func_111166_b").invoke(modifier), (double) modifierType.getMethod("func_111164_d").invoke(modifier), (int) modifierType.getMethod("func_111169_c").invoke(modifier), false)));
			}
			// Returns an unmodifiable copy, and an item with no modifiers yields an empty list.
			return List.copyOf(result);
		});
	}

	/** Runs the hosted item's dig speed for the named block. */
	public float destroySpeed(LegacyClientData.Stack stack, String block) throws Exception {
		return services.items().inLegacy(() -> {
			var loader = services.loader();
			var itemStack = loader.loadClass("net.minecraft.item.ItemStack");
			var hosted = services.items().materialize(stack);
			// The block registry is a static field, so it is read with a null receiver and queried
			// by the given name string.
			var registry = loader.loadClass("net.minecraft.block.Block").getField("field_149771_c").get(null);
			var target = registry.getClass().getMethod("func_82594_a", String.class).invoke(registry, block);
			// func_150893_a takes the stack first and then the block, and the boxed result is
			// unboxed to float.
			return (float) loader.loadClass("net.minecraft.item.Item").getMethod("func_150893_a", itemStack, loader.loadClass("net.minecraft.block.Block")).invoke(itemStack.getMethod("func_77973_b").invoke(hosted), hosted, target);
		});
	}

	/** Runs the hosted item's harvest check for the named block. */
	public boolean harvest(LegacyClientData.Stack stack, String block) throws Exception {
		// Shares the registry lookup with destroySpeed, but canHarvestBlock takes the block first
		// and then the stack.
		return services.items().inLegacy(() -> {
			var loader = services.loader();
			var itemStack = loader.loadClass("net.minecraft.item.ItemStack");
			var hosted = services.items().materialize(stack);
			var registry = loader.loadClass("net.minecraft.block.Block").getField("field_149771_c").get(null);
			var target = registry.getClass().getMethod("func_82594_a", String.class).invoke(registry, block);
			return (boolean) loader.loadClass("net.minecraft.item.Item").getMethod("canHarvestBlock", loader.loadClass("net.minecraft.block.Block"), itemStack).invoke(itemStack.getMethod("func_77973_b").invoke(hosted), target, hosted);
		});
	}

	/** Runs the hosted item's block-break start or block-destroyed hook. */
	public Result mine(Object world, LegacyTiles.Placer player, LegacyClientData.Stack stack, String key, int x, int y, int z, boolean start) throws Exception {
		return services.items().inLegacy(() -> {
			// Resources close in reverse order (chat, then packets, then bindings), so both
			// captures are still active while the hook and attribute push run.
			try (var localBindings = services.playerState().enter(world); var packets = LegacyPackets.capture(player.id()); var chat = new LegacyBlockLogic.ChatCapture()) {
				var loader = services.loader();
				var itemStack = loader.loadClass("net.minecraft.item.ItemStack");
				var itemType = loader.loadClass("net.minecraft.item.Item");
				var playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
				var hostPlayer = actor(world, player, stack);
				var hostedStack = services.items().materialize(stack);
				// Puts the same instance that is passed to the hook into the selected slot,
				// replacing the separate copy that actor wrote. Changes made through the argument
				// or through the player's inventory then land on one object.
				bindHeld(hostPlayer, hostedStack);
				var typed = itemStack.getMethod("func_77973_b").invoke(hostedStack);
				boolean used;
				// start selects onBlockStartBreak at the coordinates. Otherwise the named block is
				// looked up and func_150894_a receives the world, that block and the player as the
				// living entity.
				if (start) used = (boolean) itemType.getMethod("onBlockStartBreak", itemStack, int.class, int.class, int.class, playerType).invoke(typed, hostedStack, x, y, z, hostPlayer);
				else {
					var registry = loader.loadClass("net.minecraft.block.Block").getField("field_149771_c").get(null);
					var block = registry.getClass().getMethod("func_82594_a", String.class).invoke(registry, key);
					used = (boolean) itemType.getMethod("func_150894_a", itemStack, loader.loadClass("net.minecraft.world.World"), loader.loadClass("net.minecraft.block.Block"), int.class, int.class, int.class, loader.loadClass("net.minecraft.entity.EntityLivingBase")).invoke(typed, hostedStack, world, block, x, y, z, hostPlayer);
				}
				// Runs after either hook so attribute changes it made are handed to
				// LegacyPlayerAttributes before the result is built. Mining results always carry
				// duration 0 and no prompt.
				LegacyPlayerAttributes.push(hostPlayer);
				return new Result(used, 0, null, packets.messages(), chat.messages());
			}
		});
	}

	/** Receives a held item's non-GUI interactions with one entity. */
	public Result interact(Object world, LegacyTiles.Placer player, LegacyClientData.Stack item, UUID target, boolean hit) throws Exception {
		// hit true maps to mode 1 and false to mode 0. See the private interact for what each mode
		// calls.
		return interact(world, player, item, target, hit ? 1 : 0);
	}

	public Result leftClick(Object world, LegacyTiles.Placer player, LegacyClientData.Stack item, UUID target) throws Exception {
		// Mode 2 reaches the item's onLeftClickEntity, which accepts any entity, not only living
		// ones.
		return interact(world, player, item, target, 2);
	}

	public Result interactHosted(Object world, LegacyTiles.Placer player, LegacyClientData.Stack item, UUID target) throws Exception {
		// Mode 3 lets the entity's own interaction run before the item's.
		return interact(world, player, item, target, 3);
	}

	/**
	 * Cache for entityInteraction, keyed by item key like the other override caches.
	 */
	private final java.util.Map<String, Boolean> entityUpdates = new java.util.HashMap<>();

	/** Whether the item overrides the hosted entity-interaction hook. */
	public boolean entityInteraction(LegacyClientData.Stack stack) throws Exception {
		return services.items().inLegacy(() -> {
			if (entityUpdates.containsKey(stack.key())) return entityUpdates.get(stack.key());
			var loader = services.loader();
			var itemStack = loader.loadClass("net.minecraft.item.ItemStack");
			var item = loader.loadClass("net.minecraft.item.Item");
			var hosted = services.items().materialize(stack);
			Object typed = itemStack.getMethod("func_77973_b").invoke(hosted);
			// Same override probe as customArmorUse, here for func_111207_a against the base Item
			// class. An item that only inherits Item's version yields false.
			Class<?> declaring = typed.getClass().getMethod("func_111207_a", itemStack, loader.loadClass("net.minecraft.entity.player.EntityPlayer"), loader.loadClass("net.minecraft.entity.EntityLivingBase")).getDeclaringClass();
			boolean custom = declaring != item;
			entityUpdates.put(stack.key(), custom); return custom;
		});
	}

	/** Action 0 uses the item on a living entity, 1 hits it, 2 left-clicks it, 3 interacts with the entity first and then the item. */
	private Result interact(Object world, LegacyTiles.Placer player, LegacyClientData.Stack item, UUID target, int mode) throws Exception {
		return services.items().inLegacy(() -> {
			// Also captures item-opened device containers, so a GUI opened by the hook can be
			// returned in the result.
			try (var localBindings = services.playerState().enter(world); var packets = LegacyPackets.capture(player.id()); var chat = new LegacyBlockLogic.ChatCapture(); var containers = LegacyDeviceContainers.captureItem(services)) {
				var loader = services.loader();
				var itemStack = loader.loadClass("net.minecraft.item.ItemStack");
				var livingType = loader.loadClass("net.minecraft.entity.EntityLivingBase");
				var hostPlayer = actor(world, player, item);
				var entity = LegacyWorlds.entity(world, target);
				// Item use and hit only accept living targets.
				if (entity == null || ((mode == 0 || mode == 1) && !livingType.isInstance(entity))) return new Result(false, 0, null);
				// item may be null for an empty hand. Modes 0 to 2 then report unused, while mode
				// 3 still runs the entity's own interaction.
				var hostedStack = item == null ? null : services.items().materialize(item);
				bindHeld(hostPlayer, hostedStack);
				var typed = hostedStack == null ? null : itemStack.getMethod("func_77973_b").invoke(hostedStack);
				boolean used;
				if (mode == 3) {
					var entityType = loader.loadClass("net.minecraft.entity.Entity");
					var playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
					used = (boolean) entityType.getMethod("func_130002_c", playerType).invoke(entity, hostPlayer);
					// The item's func_111207_a runs only when the entity handler returned false,
					// the hand is not empty and the target is living. This keeps the entity's
					// response ahead of the item's.
					if (!used && typed != null && livingType.isInstance(entity)) used = (boolean) loader.loadClass("net.minecraft.item.Item").getMethod("func_111207_a", itemStack, playerType, livingType).invoke(typed, hostedStack, hostPlayer, entity);
				} else used = typed != null && (mode == 2 ? (boolean) loader.loadClass("net.minecraft.item.Item").getMethod("onLeftClickEntity", itemStack, loader.loadClass("net.minecraft.entity.player.EntityPlayer"), loader.loadClass("net.minecraft.entity.Entity")).invoke(typed, hostedStack, hostPlayer, entity) : (boolean) loader.loadClass("net.minecraft.item.Item").getMethod(mode == 1 ? "func_77644_a" : "func_111207_a", itemStack, (mode == 1 ? livingType : loader.loadClass("net.minecraft.entity.player.EntityPlayer")), livingType).invoke(typed, hostedStack, mode == 1 ? entity : hostPlayer, mode == 1 ? hostPlayer : entity));
				LegacyPlayerAttributes.push(hostPlayer);
				// A container opened during the hook counts as a use even if the hook itself
				// returned false.
				return new Result(used || containers.opened() != null, 0, null, packets.messages(), chat.messages(), containers.opened());
			}
		});
	}

	/** Runs one hosted item's right-click hook against the hosted actor. */
	public Result rightClick(Object world, LegacyTiles.Placer player, LegacyClientData.Stack stack) throws Exception {
		// The loader is fetched before entering the player-state bindings. The bindings wrap
		// everything below, including the final slot write.
		return services.items().inLegacy(() -> { var loader = services.loader();
			try (var localBindings = services.playerState().enter(world)) {
			var itemStackType = loader.loadClass("net.minecraft.item.ItemStack");
			var itemType = loader.loadClass("net.minecraft.item.Item");
			var playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
			var worldType = loader.loadClass("net.minecraft.world.World");
			var itemStack = services.items().materialize(stack);
			var item = itemStackType.getMethod("func_77973_b").invoke(itemStack);
			// The held slot receives the requested stack; other slots are retained.
			var actor = actor(world, player, stack);
			var inventory = playerType.getField("field_71071_by").get(actor);
			int selected = inventory.getClass().getField("field_70461_c").getInt(inventory);
			// Writes the materialized stack into the selected slot itself; this is the same step
			// bindHeld performs, and selected is kept for the later write.
			inventory.getClass().getMethod("func_70299_a", int.class, itemStackType).invoke(inventory, selected, itemStack);
			Object returnedStack;
			List<LegacyPackets.Message> packets;
			List<String> chat;
			LegacyDeviceContainers.Open device;
			try (var packetCapture = LegacyPackets.capture(player.id()); var chatCapture = new LegacyBlockLogic.ChatCapture();
				var containers = LegacyDeviceContainers.captureItem(services)) {
				// The capture resources wrap only the hook and the attribute push, so packets sent
				// while writing the slot back are not included.
				returnedStack = itemType.getMethod("func_77659_a", itemStackType, worldType, playerType).invoke(item, itemStack, world, actor);
				LegacyPlayerAttributes.push(actor);
				packets = packetCapture.messages();
				chat = chatCapture.messages();
				device = containers.opened();
			}
			// A hosted item may consume its hand stack and return a different one; only the selected slot is replaced.
			if (returnedStack != null && itemStackType.getField("field_77994_a").getInt(returnedStack) <= 0) returnedStack = null;
			inventory.getClass().getMethod("func_70299_a", int.class, itemStackType).invoke(inventory, selected, returnedStack);
			// Duration is read from the original stack instance after the hook, so it reflects any
			// change the hook made to that instance.
			int duration = (int) itemType.getMethod("func_77626_a", itemStackType).invoke(item, itemStack);
			var returned = returnedStack == null ? null : services.items().snapshot(returnedStack);
			// Any visible effect or change to the held stack counts as a use.
			boolean changed = device != null || duration > 0 || !packets.isEmpty() || !chat.isEmpty() ||
				returned == null || !returned.key().equals(stack.key()) ||
				returned.metadata() != stack.metadata() || returned.count() != stack.count() ||
				!returned.tag().equals(stack.tag());
			String prompt = prompt(stack.key(), item);
			// The field_72995_K flag is read here only for the log line below.
			boolean remote = loader.loadClass("net.minecraft.world.World").getField("field_72995_K").getBoolean(world);
			LogUtils.getLogger().info("MFCL legacy use {}@{}: remote={}, duration={}, target={}",
				stack.key(), stack.metadata(), remote, duration, prompt);
			return new Result(changed, duration, prompt, packets, chat, device);
			}
		});
	}

	/**
	 * Returns null when the item key has no scanner, and also when the scanner lookup or prompt
	 * throws, so a prompt failure never aborts a use.
	 */
	private String prompt(String key, Object minecraftItem) {
		try { var scanner = services.scanners().forItem(key); return scanner.isPresent() ? scanner.get().prompt(minecraftItem) : null; }
		catch (Throwable ignored) { return null; }
	}

	/** Reads the display name of a scanned entity or item. */
	public static String scanTargetName(ClassLoader loader, Object targetEntity, int id, int meta) throws Exception {
		var itemType = loader.loadClass("net.minecraft.item.Item");
		var itemStackType = loader.loadClass("net.minecraft.item.ItemStack");
		Object target = null;
		if (targetEntity != null) {
			// A dropped-item entity is named after the stack it carries. Any other entity returns
			// its own name at once via func_70005_c_.
			if (loader.loadClass("net.minecraft.entity.item.EntityItem").isInstance(targetEntity)) target = targetEntity.getClass().getMethod("func_92059_d").invoke(targetEntity);
			else return (String) targetEntity.getClass().getMethod("func_70005_c_").invoke(targetEntity);
		} else {
			// Without an entity, the item is looked up by numeric id and wrapped in a one-item
			// stack with the given meta. An unknown id leaves target null, and the method returns
			// null.
			var item = itemType.getMethod("func_150899_d", int.class).invoke(null, id);
			if (item != null) target = itemStackType.getConstructor(itemType, int.class, int.class).newInstance(item, 1, meta);
		}
		if (target == null || itemStackType.getMethod("func_77973_b").invoke(target) == null) return null;
		// If the stack's func_82833_r throws inside the hosted code, the name falls back to the
		// item's func_77653_i for that stack. Other reflection failures still propagate.
		try { return (String) itemStackType.getMethod("func_82833_r").invoke(target); }
		catch (InvocationTargetException ignored) { return (String) itemType.getMethod("func_77653_i", itemStackType).invoke(itemStackType.getMethod("func_77973_b").invoke(target), target); }
	}

	/** Advances the hosted item-use tick for a held item. */
	public Scan usingTick(Object world, LegacyTiles.Placer player, LegacyClientData.Stack stack, int remainingUseDuration) throws Exception {
		// Keeps only the scan and drops the tick's packets and using flag.
		return usingTickResult(world, player, stack, remainingUseDuration).scan();
	}

	/** Advances the hosted item-use tick and carries forward its packets. */
	public UseTick usingTickResult(Object world, LegacyTiles.Placer player, LegacyClientData.Stack stack, int remainingUseDuration) throws Exception {
		return services.items().inLegacy(() -> {
			try (var localBindings = services.playerState().enter(world)) {
			var loader = services.loader();
			var itemStackType = loader.loadClass("net.minecraft.item.ItemStack");
			var itemType = loader.loadClass("net.minecraft.item.Item");
			var playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
			var held = services.items().materialize(stack);
			var typed = itemStackType.getMethod("func_77973_b").invoke(held);
			var actor = actor(world, player, stack);
			bindHeld(actor, held);
			// func_71008_a receives the held stack and remaining count, so the player is in a
			// using state before onUsingTick runs.
			playerType.getMethod("func_71008_a", itemStackType, int.class).invoke(actor, held, remainingUseDuration);
			// Arm the scanner's completion observer before the tick sends any packet.
			var scanner = services.scanners().forItem(stack.key()).orElse(null);
			// Defer entity movement until the tick's packet sequence is complete.
			LegacyWorlds.beginEntityQueries(world);
			java.util.List<LegacyPackets.Message> packets;
			Object request;
			// The capture is opened only after the entity-query window begins, so it covers
			// exactly the onUsingTick call and the motion commit.
			try (var outgoing = LegacyPackets.captureScan(player.id(), scanner == null ? challenge -> false : scanner::completion)) {
				itemType.getMethod("onUsingTick", itemStackType, playerType, int.class).invoke(typed, held, actor, remainingUseDuration);
				// Motion is committed while the capture is still open, so packets from that commit
				// are included in the tick's messages.
				LegacyWorlds.commitEntityMotion(world);
				request = outgoing.scanRequest();
				packets = outgoing.messages();
			} finally { LegacyWorlds.clearEntityQueries(world); }
			// Log only the last few ticks of a use.
			if (remainingUseDuration <= 6) LogUtils.getLogger().info("MFCL legacy use tick {}@{}: remaining={}, target={}", stack.key(), stack.metadata(), remainingUseDuration, prompt(stack.key(), typed));
			// The using flag comes from func_71039_bw after the tick, so an item that stops its
			// own use during the tick reports false.
			return new UseTick(request == null ? null : scanner.read(request), (boolean) playerType.getMethod("func_71039_bw").invoke(actor), packets);
			}
		});
	}

	/** Assigns the stack to the selected hosted slot without clearing the rest of the inventory. */
	private void bindHeld(Object hosted, Object stack) throws Exception {
		var playerType = services.loader().loadClass("net.minecraft.entity.player.EntityPlayer");
		var inventory = playerType.getField("field_71071_by").get(hosted);
		int selected = inventory.getClass().getField("field_70461_c").getInt(inventory);
		inventory.getClass().getMethod("func_70299_a", int.class, services.loader().loadClass("net.minecraft.item.ItemStack")).invoke(inventory, selected, stack);
	}

	/** Detects items that override the per-tick inventory update. */
	public boolean inventoryUpdates(LegacyClientData.Stack stack) throws Exception {
		return services.items().inLegacy(() -> {
			var cached = inventoryUpdates.get(stack.key()); if (cached != null) return cached;
			var loader = services.loader();
			var itemStack = loader.loadClass("net.minecraft.item.ItemStack");
			var item = loader.loadClass("net.minecraft.item.Item");
			var hosted = services.items().materialize(stack);
			var typed = itemStack.getMethod("func_77973_b").invoke(hosted);
			boolean enabled = typed.getClass().getMethod("func_77663_a", itemStack, loader.loadClass("net.minecraft.world.World"), loader.loadClass("net.minecraft.entity.Entity"), int.class, boolean.class).getDeclaringClass() != item;
			inventoryUpdates.put(stack.key(), enabled); return enabled;
		});
	}

	/**
	 * toolClasses stays empty for anything that is not an ItemTool, swords included.
	 */
	public record Equipment(boolean sword, boolean tool, Set<String> toolClasses, int enchantability) {}

	private final java.util.Map<String, Equipment> equipment = new java.util.HashMap<>();

	/** Reads and caches the item's sword/tool categorization and enchantability. */
	public Equipment equipment(LegacyClientData.Stack stack) throws Exception {
		return services.items().inLegacy(() -> {
			var cached = equipment.get(stack.key()); if (cached != null) return cached;
			var loader = services.loader();
			var itemStack = loader.loadClass("net.minecraft.item.ItemStack");
			var item = loader.loadClass("net.minecraft.item.Item");
			var hosted = services.items().materialize(stack);
			var typed = itemStack.getMethod("func_77973_b").invoke(hosted);
			boolean sword = loader.loadClass("net.minecraft.item.ItemSword").isInstance(typed);
			boolean tool = loader.loadClass("net.minecraft.item.ItemTool").isInstance(typed);
			var classes = new HashSet<String>();
			// Tool classes are read only for ItemTool instances, using the materialized stack, and
			// copied into an unmodifiable set.
			if (tool) for (var value : (Set<?>) item.getMethod("getToolClasses", itemStack).invoke(typed, hosted)) classes.add((String) value);
			// The computed value is cached per item key, so enchantability is fixed by the first
			// stack seen for that key.
			Equipment value = new Equipment(sword, tool, Set.copyOf(classes), (int) item.getMethod("func_77619_b").invoke(typed));
			equipment.put(stack.key(), value); return value;
		});
	}

	/** Runs one hosted inventory tick against the hosted player and returns the packets from that tick. */
	public List<LegacyPackets.Message> inventoryTick(Object world, LegacyTiles.Placer player, int slot, int age, boolean selected) throws Exception {
		// actor gets a null snapshot here, so the selected slot is not overwritten and the tick
		// sees the inventory as it stands.
		return services.items().inLegacy(() -> {
			try (var localBindings = services.playerState().enter(world); var outgoing = LegacyPackets.capture(player.id())) {
				var loader = services.loader();
				var hostedPlayer = actor(world, player, null);
				var itemStackType = loader.loadClass("net.minecraft.item.ItemStack");
				var inventory = loader.loadClass("net.minecraft.entity.player.EntityPlayer").getField("field_71071_by").get(hostedPlayer);
				// An empty slot skips the hook, and the method returns whatever packets were
				// captured, normally none.
				var stack = inventory.getClass().getMethod("func_70301_a", int.class).invoke(inventory, slot);
				if (stack != null) {
					var entityType = loader.loadClass("net.minecraft.entity.Entity");
					// The hosted player's field_70173_aa is set to age before the hook. armorTick
					// fills the same field from Body.ticksExisted.
					entityType.getField("field_70173_aa").setInt(hostedPlayer, age);
					var typed = itemStackType.getMethod("func_77973_b").invoke(stack);
					loader.loadClass("net.minecraft.item.Item").getMethod("func_77663_a", itemStackType, loader.loadClass("net.minecraft.world.World"), entityType, int.class, boolean.class).invoke(typed, stack, world, hostedPlayer, slot, selected);
					// Attributes are pushed only when a hook ran.
					LegacyPlayerAttributes.push(hostedPlayer);
				}
				return outgoing.messages();
			}
		});
	}

	/** Returns the refreshed hosted actor for the placer. */
	public Object clientActor(Object world, LegacyTiles.Placer player, LegacyClientData.Stack stack) throws Exception { return actor(world, player, stack); }

	/** Restores saved player data into the hosted actor, creating the actor if needed. */
	public void loadPersisted(Object world, LegacyTiles.Placer player, byte[] data) throws Exception {
		services.items().inLegacy(() -> {
			try (var localBindings = services.playerState().enter(world)) {
				// Creating the actor may already restore the placer's saved data on a server
				// world. Non-empty data then overrides it, while null or empty data only makes
				// sure the actor exists.
				var actor = actor(world, player, null);
				if (data != null && data.length != 0) services.playerData().restore(actor, data);
				return null;
			}
		});
	}

	/** Persists only when an item operation actually created a hosted actor. */
	public byte[] savePersistedIfPresent(Object world, LegacyTiles.Placer player) throws Exception {
		// The key is built exactly as in actor. When no actor exists for this world object and
		// placer, the method returns null instead of creating one just to save it.
		synchronized (services.items()) { if (!actors.containsKey(System.identityHashCode(world) + "|" + player.id())) return null; }
		return savePersisted(world, player);
	}

	/** Reads the hosted actor's player data. */
	public byte[] savePersisted(Object world, LegacyTiles.Placer player) throws Exception {
		return services.items().inLegacy(() -> {
			// Goes through actor, so a missing actor is created, and on a server world loaded from
			// saved data, before being read.
			try (var localBindings = services.playerState().enter(world)) { return services.playerData().read(actor(world, player, null)); }
		});
	}

	/** Applies a completed scan to the hosted actor and returns its updated player data. */
	public AppliedScan applyScan(Object world, LegacyTiles.Placer player, LegacyClientData.Stack stack, Scan completion, String label, byte[] persisted) throws Exception {
		// Fails with IllegalArgumentException before any hosted work when the item key has no
		// scanner.
		var scanner = services.scanners().forItem(stack.key()).orElseThrow(() -> new IllegalArgumentException("Not a held scanner: " + stack.key()));
		return services.items().inLegacy(() -> {
			try (var localBindings = services.playerState().enter(world); var outgoing = LegacyPackets.capture(player.id())) {
				var actor = actor(world, player, stack);
				// Saved data from the caller is restored before the completion, so the scan
				// applies on top of the latest persisted state.
				if (persisted != null && persisted.length != 0) services.playerData().restore(actor, persisted);
				boolean consumed = scanner.complete(world, actor, services.items().materialize(stack), completion, label);
				// Synchronizing inside the capture turns state changes from the completion into
				// captured packets.
				services.playerState().synchronize(actor);
				// Player data is read after synchronizing, so the returned bytes include the
				// scan's effects.
				return new AppliedScan(consumed, services.playerData().read(actor), outgoing.messages());
			}
		});
	}

	/** Synchronizes the hosted player state and returns the packets it produced. */
	public List<LegacyPackets.Message> sync(Object world, LegacyTiles.Placer player) throws Exception {
		return services.items().inLegacy(() -> {
			try (var localBindings = services.playerState().enter(world); var outgoing = LegacyPackets.capture(player.id())) {
				// The actor is refreshed without a snapshot, so synchronizing leaves the held slot
				// untouched.
				services.playerState().synchronize(actor(world, player, null)); return outgoing.messages();
			}
		});
	}

	/** Runs a timed 1.7.10 item's release callback against the hosted player, with the packets and chat it sends. */
	public Finished release(Object world, LegacyTiles.Placer player, LegacyClientData.Stack snapshot, int remaining) throws Exception {
		// The release hook func_77615_a receives the remaining use count. Only packets and chat
		// come back; the held slot keeps the instance bound before the call.
		return services.items().inLegacy(() -> {
			try (var bindings = services.playerState().enter(world)) {
				var loader = services.loader();
				var itemType = loader.loadClass("net.minecraft.item.ItemStack");
				var item = loader.loadClass("net.minecraft.item.Item");
				var playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
				var worldType = loader.loadClass("net.minecraft.world.World");
				var stack = services.items().materialize(snapshot);
				var typed = itemType.getMethod("func_77973_b").invoke(stack);
				var hosted = actor(world, player, snapshot);
				bindHeld(hosted, stack);
				try (var packets = LegacyPackets.capture(player.id()); var feedback = new LegacyBlockLogic.ChatCapture()) {
					item.getMethod("func_77615_a", itemType, worldType, playerType, int.class).invoke(typed, stack, world, hosted, remaining);
					return new Finished(packets.messages(), feedback.messages());
				}
			}
		});
	}

	/**
	 * Shared result of release and finish: packets sent for the placer and chat feedback.
	 */
	public record Finished(List<LegacyPackets.Message> messages, List<String> feedback) {}

	/** Runs hosted food/potion completion against the selected inventory slot. */
	public Finished finish(Object world, LegacyTiles.Placer player, LegacyClientData.Stack snapshot) throws Exception {
		return services.items().inLegacy(() -> {
			try (var bindings = services.playerState().enter(world)) {
				var loader = services.loader();
				var itemType = loader.loadClass("net.minecraft.item.ItemStack");
				var item = loader.loadClass("net.minecraft.item.Item");
				var playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
				var worldType = loader.loadClass("net.minecraft.world.World");
				var stack = services.items().materialize(snapshot);
				var typed = itemType.getMethod("func_77973_b").invoke(stack);
				var hosted = actor(world, player, snapshot);
				var inventory = playerType.getField("field_71071_by").get(hosted);
				int selected = inventory.getClass().getField("field_70461_c").getInt(inventory);
				// Same slot write as bindHeld, with selected kept for writing back the replacement
				// stack.
				inventory.getClass().getMethod("func_70299_a", int.class, itemType).invoke(inventory, selected, stack);
				Object returned; List<LegacyPackets.Message> messages; List<String> chat;
				try (var packets = LegacyPackets.capture(player.id()); var feedback = new LegacyBlockLogic.ChatCapture()) {
					// The attribute push and both message reads happen before the captures close.
					returned = item.getMethod("func_77654_b", itemType, worldType, playerType).invoke(typed, stack, world, hosted);
					LegacyPlayerAttributes.push(hosted); messages = packets.messages(); chat = feedback.messages();
				}
				// A returned stack with size 0 or less clears the selected slot instead of being
				// stored.
				if (returned != null && itemType.getField("field_77994_a").getInt(returned) <= 0) returned = null;
				inventory.getClass().getMethod("func_70299_a", int.class, itemType).invoke(inventory, selected, returned);
				// The replacement stack is not returned to the caller; it only lands in the hosted
				// inventory.
				return new Finished(messages, chat);
			}
		});
	}

	/**
	 * canceled is the result of posting the event, and bowDamaged reports whether listeners used
	 * up or damaged the stack.
	 */
	public record BowEvent(boolean canceled, boolean bowDamaged) {}

	/** Fires Forge's 1.7.10 arrow nock/loose events on the hosted player, reporting cancellation and bow wear. */
	public BowEvent bowEvent(Object world, LegacyTiles.Placer player, LegacyClientData.Stack snapshot, java.util.Map<Integer, Integer> enchantments, int charge) throws Exception {
		return services.items().inLegacy(() -> {
			try (var bindings = services.playerState().enter(world)) {
				var loader = services.loader();
				var itemType = loader.loadClass("net.minecraft.item.ItemStack");
				var playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
				var enchantType = loader.loadClass("net.minecraft.enchantment.Enchantment");
				var hosted = actor(world, player, snapshot);
				var stack = services.items().materialize(snapshot);
				// Enchantments are applied to the materialized stack by index into the static
				// field_77331_b array before the event fires.
				Object[] enchants = (Object[]) enchantType.getField("field_77331_b").get(null);
				// Ids at or past the array length, or with no registered enchantment, are skipped.
				// For example, with a 256-slot array, id 300 is ignored.
				for (var entry : enchantments.entrySet()) if (entry.getKey() < enchants.length && enchants[entry.getKey()] != null) itemType.getMethod("func_77966_a", enchantType, int.class).invoke(stack, enchants[entry.getKey()], entry.getValue());
				bindHeld(hosted, stack);
				// Damage is recorded before posting, so a listener that changes it is seen below.
				int damage = (int) itemType.getMethod("func_77960_j").invoke(stack);
				// A negative charge means the nock stage. Any charge of zero or more posts the
				// loose event carrying that charge.
				Object event = charge < 0
					? loader.loadClass("net.minecraftforge.event.entity.player.ArrowNockEvent").getConstructor(playerType, itemType).newInstance(hosted, stack)
					: loader.loadClass("net.minecraftforge.event.entity.player.ArrowLooseEvent").getConstructor(playerType, itemType, int.class).newInstance(hosted, stack, charge);
				Object bus = loader.loadClass("net.minecraftforge.common.MinecraftForge").getField("EVENT_BUS").get(null);
				boolean canceled = (boolean) bus.getClass().getMethod("post", loader.loadClass("cpw.mods.fml.common.eventhandler.Event")).invoke(bus, event);
				// True when listeners used up the stack (size 0 or less) or changed its damage
				// value, for example from 5 to 6.
				boolean broken = itemType.getField("field_77994_a").getInt(stack) <= 0 || ((int) itemType.getMethod("func_77960_j").invoke(stack)) != damage;
				// The held slot is reset to a fresh copy of the snapshot, so listener changes do
				// not remain in the hosted inventory.
				bindHeld(hosted, services.items().materialize(snapshot));
				return new BowEvent(canceled, broken);
			}
		});
	}

	/**
	 * Materializes the stack and returns func_77626_a from its item, without involving any player.
	 */
	public int useDuration(LegacyClientData.Stack stack) throws Exception { return services.items().inLegacy(() -> { var loader = services.loader(); var itemStack = loader.loadClass("net.minecraft.item.ItemStack"); var value = services.items().materialize(stack); return (int) loader.loadClass("net.minecraft.item.Item").getMethod("func_77626_a", itemStack).invoke(itemStack.getMethod("func_77973_b").invoke(value), value); }); }
	/** Runs hosted Item.getIsRepairable for the target and material stacks. */
	public boolean repairable(LegacyClientData.Stack item, LegacyClientData.Stack material) throws Exception { return services.items().inLegacy(() -> { var itemStack = services.loader().loadClass("net.minecraft.item.ItemStack"); var item1_7 = services.items().materialize(item); return (boolean) services.loader().loadClass("net.minecraft.item.Item").getMethod("func_82789_a", itemStack, itemStack).invoke(itemStack.getMethod("func_77973_b").invoke(item1_7), item1_7, services.items().materialize(material)); }); }
	/**
	 * The method is looked up on ItemArmor, so the held item must be an ItemArmor instance for
	 * invoke to succeed.
	 */
	public int armorColor(LegacyClientData.Stack stack) throws Exception { return services.items().inLegacy(() -> { var itemStack = services.loader().loadClass("net.minecraft.item.ItemStack"); var item1_7 = services.items().materialize(stack); return (int) services.loader().loadClass("net.minecraft.item.ItemArmor").getMethod("func_82814_b", itemStack).invoke(itemStack.getMethod("func_77973_b").invoke(item1_7), item1_7); }); }
	/**
	 * Body carries motion and state into armorTick. Only motion and fall distance come back
	 * changed; the other fields are echoed from the input.
	 */
	public record Body(double motionX, double motionY, double motionZ, float fallDistance, boolean onGround, boolean inWater, float forward, float strafe, int ticksExisted) {}
	/**
	 * Values are read from each collected potion effect in the order id, duration, amplifier,
	 * ambient.
	 */
	public record Effect(int id, int duration, int amplifier, boolean ambient) {}
	/**
	 * stack is null when the armor tick used up the stack, meaning its size dropped to 0 or below.
	 */
	public record ArmorTick(LegacyClientData.Stack stack, Body body, List<Effect> effects) {}

	/**
	 * Runs without entering player-state bindings or capturing packets; its whole output is the
	 * returned record.
	 */
	public ArmorTick armorTick(Object world, LegacyTiles.Placer player, LegacyClientData.Stack snapshot, Body body) throws Exception { return services.items().inLegacy(() -> {
		var loader = services.loader(); var entity = loader.loadClass("net.minecraft.entity.Entity"); var living = loader.loadClass("net.minecraft.entity.EntityLivingBase"); var itemStack = loader.loadClass("net.minecraft.item.ItemStack"); var item = loader.loadClass("net.minecraft.item.Item");
		// Motion values are written before the hook so the armor sees the caller's movement, and
		// they are read back afterwards.
		var hosted = actor(world, player, null); entity.getField("field_70159_w").setDouble(hosted, body.motionX()); entity.getField("field_70181_x").setDouble(hosted, body.motionY()); entity.getField("field_70179_y").setDouble(hosted, body.motionZ());
		entity.getField("field_70143_R").setFloat(hosted, body.fallDistance()); entity.getField("field_70122_E").setBoolean(hosted, body.onGround());
		// The in-water flag is not public, so it is set through the declared field.
		var inWater = entity.getDeclaredField("field_70171_ac"); inWater.setAccessible(true); inWater.setBoolean(hosted, body.inWater());
		living.getField("field_70701_bs").setFloat(hosted, body.forward()); living.getField("field_70702_br").setFloat(hosted, body.strafe());
		entity.getField("field_70173_aa").setInt(hosted, body.ticksExisted());
		// The active-effect map is private, so it is reached through the declared field with
		// access forced open.
		var activePotions = living.getDeclaredField("field_70713_bf");
		activePotions.setAccessible(true);
		@SuppressWarnings("unchecked")
		java.util.Map<Object, Object> potions = (java.util.Map<Object, Object>) activePotions.get(hosted);
		// A missing map is replaced with an empty HashMap stored on the player, so the armor hook
		// has somewhere to add effects.
		if (potions == null) { potions = new java.util.HashMap<>(); activePotions.set(hosted, potions); }
		// Collect only the effects applied by this armor tick, then restore the previous ones.
		var stack = services.items().materialize(snapshot);
		// The existing effects are copied and the live map cleared, so only effects the hook adds
		// are collected.
		var retained = new java.util.HashMap<Object, Object>(potions);
		potions.clear();
		try {
		item.getMethod("onArmorTick", loader.loadClass("net.minecraft.world.World"), loader.loadClass("net.minecraft.entity.player.EntityPlayer"), itemStack)
			.invoke(itemStack.getMethod("func_77973_b").invoke(stack), world, hosted, stack);
		} catch (Throwable t) { potions.clear(); potions.putAll(retained); throw t; }
		var effects = new java.util.ArrayList<Effect>(); var potionEffect = loader.loadClass("net.minecraft.potion.PotionEffect");
		for (var active : potions.values()) effects.add(new Effect((int) potionEffect.getMethod("func_76456_a").invoke(active), (int) potionEffect.getMethod("func_76459_b").invoke(active), (int) potionEffect.getMethod("func_76458_c").invoke(active), (boolean) potionEffect.getMethod("func_82720_e").invoke(active)));
		// After collection the map holds exactly the effects it had before the tick, and the new
		// effects survive only in the returned list.
		potions.clear(); potions.putAll(retained);
		// Only the three motion values and the fall distance are read back from the hosted player.
		Body resulting = new Body(entity.getField("field_70159_w").getDouble(hosted), entity.getField("field_70181_x").getDouble(hosted), entity.getField("field_70179_y").getDouble(hosted), entity.getField("field_70143_R").getFloat(hosted), body.onGround(), body.inWater(), body.forward(), body.strafe(), body.ticksExisted());
		int size = itemStack.getField("field_77994_a").getInt(stack);
		// A stack whose size dropped to 0 or below is reported as null, and any other stack is
		// snapshotted with its changes.
		return new ArmorTick(size <= 0 ? null : services.items().snapshot(stack), resulting, List.copyOf(effects));
	}); }

	/**
	 * A null action yields "none". Otherwise the enum constant's name is lower-cased with
	 * Locale.ROOT, so the result does not depend on the default locale.
	 */
	public String useAction(LegacyClientData.Stack stack) throws Exception { return services.items().inLegacy(() -> { var loader = services.loader(); var itemStack = loader.loadClass("net.minecraft.item.ItemStack"); var hosted = services.items().materialize(stack); var action = loader.loadClass("net.minecraft.item.Item").getMethod("func_77661_b", itemStack).invoke(itemStack.getMethod("func_77973_b").invoke(hosted), hosted); return action == null ? "none" : ((Enum<?>) action).name().toLowerCase(java.util.Locale.ROOT); }); }

	/** Gets, creates, or refreshes the hosted simulation player used by items. */
	private Object actor(Object world, LegacyTiles.Placer player, LegacyClientData.Stack snapshot) throws Exception {
		var loader = services.loader();
		// Worlds whose field_72995_K flag is set first try the game's own client player instead of
		// a cached actor.
		if (loader.loadClass("net.minecraft.world.World").getField("field_72995_K").getBoolean(world)) {
			// On a client world the existing client player is used when present.
			services.containers().preparePlayer();
			var clientClass = loader.loadClass("net.minecraft.client.Minecraft");
			var clientInstance = clientClass.getMethod("func_71410_x").invoke(null);
			var clientPlayer = clientClass.getField("field_71439_g").get(clientInstance);
			if (clientPlayer != null) {
				refresh(clientPlayer, world, player, snapshot);
				// The client player is also stored in the client instance's field_71451_h before
				// being returned.
				clientClass.getField("field_71451_h").set(clientInstance, clientPlayer);
				return clientPlayer;
			}
		}
		// Must match the key used by savePersistedIfPresent. It combines the world object's
		// identity hash with the placer's UUID.
		var key = System.identityHashCode(world) + "|" + player.id();
		var hosted = actors.get(key);
		if (hosted == null) {
			// A new actor is built by the tiles service with the snapshot and returned without a
			// refresh. Later calls find it in the map and go through refresh.
			hosted = services.tiles().actor(world, player, snapshot);
			services.playerState().initialize(hosted);
			// Server-side actors load the placer's saved player data when created.
			if (!loader.loadClass("net.minecraft.world.World").getField("field_72995_K").getBoolean(world)) services.playerData().restore(hosted, player.id());
			actors.put(key, hosted);
			return hosted;
		}
		refresh(hosted, world, player, snapshot);
		return hosted;
	}

	private void refresh(Object hosted, Object world, LegacyTiles.Placer player, LegacyClientData.Stack snapshot) throws Exception {
		// Bind the actor to the placer's profile and UUID.
		var playerType = services.loader().loadClass("net.minecraft.entity.player.EntityPlayer");
		// The profile field is private and replaced on each refresh with one built from the
		// placer's UUID and name.
		var profileField = playerType.getDeclaredField("field_146106_i"); profileField.setAccessible(true); profileField.set(hosted, services.loader().loadClass("com.mojang.authlib.GameProfile").getConstructor(java.util.UUID.class, String.class).newInstance(player.id(), player.name()));
		var entityType = services.loader().loadClass("net.minecraft.entity.Entity");
		var uuidField = entityType.getDeclaredField("field_96093_i"); uuidField.setAccessible(true); uuidField.set(hosted, player.id());
		boolean remote = services.loader().loadClass("net.minecraft.world.World").getField("field_72995_K").getBoolean(world);
		// Remote worlds get eye height 0.12 and field_70129_M 1.62; server worlds get 1.62 and 0.
		playerType.getField("eyeHeight").setFloat(hosted, remote ? 0.12F : 1.62F);
		entityType.getField("field_70129_M").setFloat(hosted, remote ? 1.62F : 0.0F);
		entityType.getField("field_70170_p").set(hosted, world);
		// The dimension is copied from the world's provider field_76574_g on every refresh, so an
		// actor reused in another world picks it up.
		entityType.getField("field_71093_bK").setInt(hosted, services.loader().loadClass("net.minecraft.world.WorldProvider").getField("field_76574_g").getInt(services.loader().loadClass("net.minecraft.world.World").getField("field_73011_w").get(world)));
		// Client-side players keep their Y position at eye height.
		final double hostedY = player.y() + (remote ? 1.62 : 0.0);
		entityType.getField("field_70165_t").setDouble(hosted, player.x());
		entityType.getField("field_70163_u").setDouble(hosted, hostedY);
		entityType.getField("field_70161_v").setDouble(hosted, player.z());
		// Two more fields per axis receive the same coordinate, so all three agree after a
		// refresh.
		for (String field : new String[] {"field_70169_q", "field_70142_S"}) entityType.getField(field).setDouble(hosted, player.x());
		for (String field : new String[] {"field_70167_r", "field_70137_T"}) entityType.getField(field).setDouble(hosted, hostedY);
		for (String field : new String[] {"field_70166_s", "field_70136_U"}) entityType.getField(field).setDouble(hosted, player.z());
		entityType.getField("field_70177_z").setFloat(hosted, player.yaw());
		entityType.getField("field_70125_A").setFloat(hosted, player.pitch());
		// Yaw and pitch are also written to field_70126_B and field_70127_C, so they match the
		// current rotation.
		entityType.getField("field_70126_B").setFloat(hosted, player.yaw());
		entityType.getField("field_70127_C").setFloat(hosted, player.pitch());
		var abilities = playerType.getField("field_71075_bZ").get(hosted);
		// Only the creative flag in the abilities object is taken from the placer; flight is
		// handled by LegacyPlayerFlight next.
		abilities.getClass().getField("field_75098_d").setBoolean(abilities, player.creative());
		LegacyPlayerFlight.refresh(hosted);
		LegacyPlayerAttributes.pull(hosted);
		LegacyPlayerBody.pull(hosted, remote);
		var dataWatcher = entityType.getMethod("func_70096_w").invoke(hosted);
		final int sharedFlags = 0;
		byte sharedFlag = (byte) dataWatcher.getClass().getMethod("func_75683_a", int.class).invoke(dataWatcher, sharedFlags);
		// Entry 0 of the data watcher is read as a byte. Bit value 2 is set when sneaking and
		// cleared otherwise, while the other bits are kept: 0b0011 without sneaking becomes
		// 0b0001, and 0b0001 with sneaking becomes 0b0011.
		dataWatcher.getClass().getMethod("func_75692_b", int.class, Object.class).invoke(dataWatcher, sharedFlags, (byte) (player.sneaking() ? (sharedFlag | 2) : (sharedFlag & -3)));
		LegacyPlayerArmor.apply(services, hosted, player.id(), remote);
		var singlePlayerClass = services.loader().loadClass("net.minecraft.client.entity.EntityPlayerSP");
		if (singlePlayerClass.isInstance(hosted)) {
			var movementInput = singlePlayerClass.getField("field_71158_b").get(hosted);
			// A missing movement input is created with its no-argument constructor and stored
			// before its sneak flag is set.
			if (movementInput == null) {
				movementInput = services.loader().loadClass("net.minecraft.util.MovementInput").getConstructor().newInstance();
				singlePlayerClass.getField("field_71158_b").set(hosted, movementInput);
			}
			movementInput.getClass().getField("field_78899_d").setBoolean(movementInput, player.sneaking());
			// Set the current and previous camera rotations together.
			for (String field : new String[] {"field_71155_g", "field_71164_i"}) singlePlayerClass.getField(field).setFloat(hosted, player.pitch());
			for (String field : new String[] {"field_71154_f", "field_71163_h"}) singlePlayerClass.getField(field).setFloat(hosted, player.yaw());
		}
		// The box uses the feet position player.y, not the eye-adjusted Y. For a placer at x 10, y
		// 64 it spans x 9.7 to 10.3 and y 64 to 65.8.
		var boundingBox = services.loader().loadClass("net.minecraft.util.AxisAlignedBB").getMethod("func_72330_a", double.class, double.class, double.class, double.class, double.class, double.class).invoke(null, player.x() - 0.3, player.y(), player.z() - 0.3, player.x() + 0.3, player.y() + 1.8, player.z() + 0.3);
		var bbField = entityType.getDeclaredField("field_70121_D"); bbField.setAccessible(true); bbField.set(hosted, boundingBox);
		// Width 0.6 and height 1.8 match the box just built.
		entityType.getField("field_70130_N").setFloat(hosted, 0.6F); entityType.getField("field_70131_O").setFloat(hosted, 1.8F);
		var inventory = services.loader().loadClass("net.minecraft.entity.player.EntityPlayer").getField("field_71071_by").get(hosted);
		// A null snapshot leaves the selected slot as it was, which inventoryTick and the
		// persistence calls rely on.
		if (inventory != null && snapshot != null) {
			int selected = inventory.getClass().getField("field_70461_c").getInt(inventory);
			inventory.getClass().getMethod("func_70299_a", int.class, services.loader().loadClass("net.minecraft.item.ItemStack")).invoke(inventory, selected, services.items().materialize(snapshot));
		}
	}
}
