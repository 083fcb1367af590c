/*
 * Drives a staged in-game check of the hover harness across the client and the integrated server,
 * and is called once per client tick until tick returns true. Each stage waits for any pending
 * server task and then for 12 ticks, runs client actions or schedules a server action, and records
 * passed checks in the shared proof map. The stages cover opening the legacy GUI, fuel insertion
 * predicted during a server stall, slot restrictions, closing, wearing the harness as a hat,
 * reloading the world and moving it to the chest slot. A failed require or server error propagates
 * out of tick.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyGuiGraphics;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.content.LegacyDeviceMenu;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/// Staged acceptance run for the hover harness: original GUI, fuel sync, hat equipment, world reload and login.
final class HoverHarnessHostAcceptance {
	/**
	 * A step run on the server thread; it may throw checked exceptions, which server() wraps.
	 */
	@FunctionalInterface
	private interface Action { void run(ServerPlayer player) throws Exception; }
	private final ModernContentBridge content;
	/**
	 * Shared with the caller; each passed check puts its name mapped to true.
	 */
	private final Map<String, Object> proof;
	private final String world;
	/**
	 * Server task the next tick waits for; join rethrows its failure, so a server-side require
	 * failure surfaces from tick.
	 */
	private CompletableFuture<?> pending;
	/**
	 * Index of the current stage; it advances only when a stage finishes without returning early.
	 */
	private int stage;
	/**
	 * Ticks counted since the last stage change, reset to 0 on each advance.
	 */
	private int frames;
	HoverHarnessHostAcceptance(ModernContentBridge content, Map<String, Object> proof, String world) {
		this.content = content;
		this.proof = proof;
		this.world = world;
	}

	boolean tick(Minecraft mc) throws Exception {
		if (pending != null) {
			// While the task runs, frames is not incremented, so the 12-tick wait starts only
			// after the task completes.
			if (!pending.isDone()) return false;
			pending.join();
			pending = null;
		}
		// A stage that returns false early stays current, and because frames is then at 12 or more
		// it is retried on every following tick.
		if (++frames < 12) return false;
		switch (stage) {
			// Server setup: inventory cleared, slot 0 selected, the harness in slot 0, a jar
			// holding 64 ENERGY in slot 1 and a stick in slot 2.
			case 0 -> server(mc, player -> {
				player.m_150109_().m_6211_();
				player.m_150109_().f_35977_ = 0;
				player.m_150109_().m_6836_(0, content.stack("Thaumcraft:HoverHarness", 0, 1, ""));
				player.m_150109_().m_6836_(1, chargedJar());
				player.m_150109_().m_6836_(2, new ItemStack(Items.f_42398_));
				player.f_36095_.m_38946_();
			});
			case 1 -> {
				mc.f_91074_.m_150109_().f_35977_ = 0;
				// Uses the harness from the client; per the check in the next stage, this must
				// open its legacy GUI rather than equip it.
				mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
			}
			case 2 -> {
				// Waits until a LegacyDeviceScreen is open and its menu reports received contents.
				if (!(mc.f_91080_ instanceof LegacyDeviceScreen screen)
						|| !screen.m_6262_().receivedContents()) return false;
				require(screen.originalGui().getClass().getSimpleName().equals("GuiHoverHarness"),
						"Harness right click equipped instead of opening its original GUI");
				require(ClientContainerBridge.active().commands(screen).stream().anyMatch(c ->
						c instanceof LegacyGuiGraphics.Texture t && t.resource().endsWith("guihoverharness.png")),
					"Harness background did not render");
				modelGuards(mc);
				proof.put("harnessOriginalGuiAndHatModelGuards", true);
				// Blocks the server thread for 600 ms; the clicks below run meanwhile, so a
				// still-unfinished pending shows the fuel slot was filled by client prediction.
				pending = mc.m_91092_().m_18707_(() -> {
					try { Thread.sleep(600L); } catch (InterruptedException error) {
						Thread.currentThread().interrupt();
						throw new IllegalStateException(error);
					}
				});
				// Move the charged jar into the fuel slot while the server is stalled.
				click(mc, 29, 0, ClickType.PICKUP);
				// Menu slots 28, 29 and 30 hold inventory slots 0, 1 and 2 (harness, jar, stick),
				// as the slot 28 check below relies on; slot 0 is the fuel slot.
				click(mc, 0, 0, ClickType.PICKUP);
				require(mc.f_91074_.f_36096_.m_142621_().m_41619_()
						&& !mc.f_91074_.f_36096_.m_38853_(0).m_7993_().m_41619_()
						&& !pending.isDone(), "Harness insertion did not predict during server delay");
				proof.put("harnessFuelPredictionDuring600msStall", true);
			}
			case 3 -> server(mc, player -> {
				// 64 is the ENERGY amount chargedJar put in the jar, read back from the harness by
				// fuel.
				require(fuel(player.m_150109_().m_8020_(0)) == 64, "Fuel was not committed before close");
				proof.put("harnessFuelCommittedBeforeClose", true);
			});
			case 4 -> {
				// Picks up the stick and tries to place it in fuel slot 0; the stick must still be
				// carried afterwards.
				click(mc, 30, 0, ClickType.PICKUP);
				click(mc, 0, 0, ClickType.PICKUP);
				require(mc.f_91074_.f_36096_.m_142621_().m_150930_(Items.f_42398_)
						, "Harness accepted a stick");
				// Put the stick back, then check that number keys cannot swap a stick into the fuel slot
				// or move the open harness.
				click(mc, 30, 0, ClickType.PICKUP);
				// SWAP with button 2 targets hotbar slot 2, the stick; the later SWAP on slot 29
				// with button 0 targets hotbar slot 0, the open harness.
				click(mc, 0, 2, ClickType.SWAP);
				require(!mc.f_91074_.f_36096_.m_38853_(0).m_7993_().m_150930_(Items.f_42398_)
						, "Number key bypassed fuel validation");
				click(mc, 29, 0, ClickType.SWAP);
				require(content.renderSnapshot(mc.f_91074_.f_36096_.m_38853_(28).m_7993_())
						.key().equals("Thaumcraft:HoverHarness"), "Number key moved the open harness");
				// Take the fuel out of the harness slot and drop it into the inventory; the fuel slot
				// must then read as empty.
				click(mc, 0, 0, ClickType.PICKUP);
				click(mc, 29, 0, ClickType.PICKUP);
				require(mc.f_91074_.f_36096_.m_38853_(0).m_7993_().m_41619_(),
					"Authoritative empty fuel slot was ignored");
			}
			case 5 -> server(mc, player -> {
				// The server copy of the harness must report 0 fuel after the removal in stage 4.
				require(fuel(player.m_150109_().m_8020_(0)) == 0, "Removed fuel remained in harness NBT");
				proof.put("harnessFuelRemovalAndNumberKeyRestrictions", true);
			});
			case 6 -> {
				// Shift-clicking the jar slot must show the fuel slot filled on the client at
				// once.
				click(mc, 29, 0, ClickType.QUICK_MOVE);
				require(!mc.f_91074_.f_36096_.m_38853_(0).m_7993_().m_41619_(), "Fuel shift insertion did not predict");
			}
			case 7 -> {
				// Selects the stick slot before using it and closing, so the close happens with a
				// different selected slot; stage 8 checks the fuel stayed with slot 0.
				mc.f_91074_.m_150109_().f_35977_ = 2;
				mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
				mc.f_91080_.m_7379_();
			}
			case 8 -> server(mc, player -> {
				require(fuel(player.m_150109_().m_8020_(0)) == 64
						&& player.m_150109_().m_8020_(2).m_150930_(Items.f_42398_),
						"Harness close wrote the wrong held slot");
				ItemStack harness = player.m_150109_().m_8016_(0);
				// Wear the harness as a hat with an empty chest slot; the reload below checks it was saved.
				player.m_8061_(EquipmentSlot.HEAD, harness);
				player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
				proof.put("harnessSelectionChangeCloseKeepsOpeningSlot", true);
			});
			case 9 -> {
				require(content.renderSnapshot(mc.f_91074_.m_6844_(EquipmentSlot.HEAD))
						.key().equals("Thaumcraft:HoverHarness"), "Hat equipment did not synchronize");
				modelGuards(mc);
				// Leaves the world for a title screen; the next stage waits for the integrated
				// server to be gone before loading the named world.
				mc.f_91073_.m_7462_();
				mc.m_91399_();
				mc.m_91152_(new TitleScreen());
			}
			case 10 -> {
				if (mc.m_91092_() != null) return false;
				mc.m_231466_().m_233133_(mc.f_91080_, world);
			}
			case 11 -> {
				// Accepts the experimental-settings backup prompt by clicking the active button
				// labelled CommonComponents.f_130659_, then retries on the next tick.
				if (mc.f_91080_ instanceof ConfirmScreen confirm
						&& confirm.m_96636_().getString().equals(
							Component.m_237115_("selectWorld.backupQuestion.experimental").getString())) {
					for (GuiEventListener child : confirm.m_6702_()) {
						if (child instanceof Button button && button.f_93623_
								&& button.m_6035_().equals(CommonComponents.f_130659_)) {
							button.m_5691_();
							return false;
						}
					}
				}
				// Keeps waiting until a player exists and no screen is open.
				if (mc.f_91074_ == null || mc.f_91080_ != null) return false;
				require(fuel(mc.f_91074_.m_6844_(EquipmentSlot.HEAD)) == 64,
						"Hat equipment or fuel did not survive login");
				modelGuards(mc);
				proof.put("harnessHatSurvivesWorldReloadAndLogin", true);
				// Moves the harness to the chest slot on the server; stage 12 waits for this task
				// and then reads the chest item on the client.
				server(mc, player -> {
					require(fuel(player.m_6844_(EquipmentSlot.HEAD)) == 64, "Server lost saved hat fuel");
					// Move the harness from the head to the chest slot.
					player.m_8061_(EquipmentSlot.CHEST, player.m_6844_(EquipmentSlot.HEAD));
					player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
				});
			}
			case 12 -> {
				require(fuel(mc.f_91074_.m_6844_(EquipmentSlot.CHEST)) == 64,
						"Correct chest equipment lost fuel");
				proof.put("harnessNormalChestEquipmentStillTicks", true);
				return true;
			}
		}
		LogUtils.getLogger().info("MFCL_HARNESS_STAGE {}", stage);
		stage++;
		frames = 0;
		return false;
	}

	/**
	 * Builds the legacy filled jar reflectively, gives it 64 ENERGY and converts it to a modern
	 * stack through snapshot and gameplayStack.
	 */
	private ItemStack chargedJar() throws Exception {
		return content.services().items().inLegacy(() -> {
			ClassLoader loader = content.services().loader();
			Object item = loader.loadClass("thaumcraft.common.config.ConfigItems")
					.getField("itemJarFilled").get(null);
			Object stack = loader.loadClass("net.minecraft.item.ItemStack")
					.getConstructor(loader.loadClass("net.minecraft.item.Item"), int.class, int.class)
					.newInstance(item, 1, 0);
			Class<?> aspect = loader.loadClass("thaumcraft.api.aspects.Aspect");
			Class<?> list = loader.loadClass("thaumcraft.api.aspects.AspectList");
			Object aspects = list.getConstructor().newInstance();
			list.getMethod("add", aspect, int.class).invoke(aspects, aspect.getField("ENERGY").get(null), 64);
			item.getClass().getMethod("setAspects", stack.getClass(), list).invoke(item, stack, aspects);
			return content.gameplayStack(content.services().items().snapshot(stack));
		});
	}

	/**
	 * Returns the ENERGY amount in the harness's saved jar, or 0 when the legacy stack has no tag,
	 * the jar compound yields no stack, or the jar has no aspects.
	 */
	private int fuel(ItemStack harness) throws Exception {
		return (int)content.services().items().inLegacy(() -> {
			Object stack = content.services().items().materialize(content.gameplayStack(harness));
			Object tag = stack.getClass().getField("field_77990_d").get(stack);
			if (tag == null) return 0;
			Object saved = tag.getClass().getMethod("func_74775_l", String.class).invoke(tag, "jar");
			Object jar = stack.getClass().getMethod("func_77949_a", tag.getClass()).invoke(null, saved);
			if (jar == null) return 0;
			Object item = jar.getClass().getMethod("func_77973_b").invoke(jar);
			Object aspects = item.getClass().getMethod("getAspects", jar.getClass()).invoke(item, jar);
			if (aspects == null) return 0;
			Class<?> aspect = content.services().loader().loadClass("thaumcraft.api.aspects.Aspect");
			return aspects.getClass().getMethod("getAmount", aspect).invoke(aspects, aspect.getField("ENERGY").get(null));
		});
	}

	/**
	 * With the harness in armor slot 3 and slot 2 empty, the model for argument 0 must be null and
	 * the one for argument 1 must exist and draw with slot 2 both empty and filled.
	 */
	private void modelGuards(Minecraft mc) throws Exception {
		LegacyServices services = content.services();
		services.items().inLegacy(() -> {
			ClassLoader loader = services.loader();
			Object actor = content.itemUse().clientActor(services.worlds().bound(mc.f_91073_),
					new LegacyTiles.Placer(mc.f_91074_.m_20148_(), mc.f_91074_.m_7755_().getString(),
						mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(), 0.0F, 0.0F), null);
			Object inventory = loader.loadClass("net.minecraft.entity.player.EntityPlayer")
					.getField("field_71071_by").get(actor);
			Object[] armor = (Object[])inventory.getClass().getField("field_70460_b").get(inventory);
			// The clone lets finally copy the original entries back, so the actor's armor is
			// restored even when a check fails.
			Object[] saved = armor.clone();
			Object stack = services.items().materialize(content.gameplayStack(
					content.stack("Thaumcraft:HoverHarness", 0, 1, "")));
			Object item = stack.getClass().getMethod("func_77973_b").invoke(stack);
			try {
				armor[3] = stack;
				armor[2] = null;
				Method model = item.getClass().getMethod("getArmorModel",
						loader.loadClass("net.minecraft.entity.EntityLivingBase"), stack.getClass(), int.class);
				require(model.invoke(item, actor, stack, 0) == null, "Harness supplied a chest model for a hat");
				item.getClass().getMethod("onArmorTick", loader.loadClass("net.minecraft.world.World"),
						loader.loadClass("net.minecraft.entity.player.EntityPlayer"), stack.getClass())
					.invoke(item, services.worlds().bound(mc.f_91073_), actor, stack);
				Object original = model.invoke(item, actor, stack, 1);
				require(original != null, "Normal harness model was disabled");
				Method draw = original.getClass().getMethod("func_78088_a",
						loader.loadClass("net.minecraft.entity.Entity"), float.class, float.class, float.class,
						float.class, float.class, float.class);
				draw.invoke(original, actor, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0625F);
				// Draw once with an empty chest slot and once with a chest item in place.
				armor[2] = services.items().materialize(content.gameplayStack(
						new ItemStack(Items.f_42473_)));
				draw.invoke(original, actor, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0625F);
			} finally {
				System.arraycopy(saved, 0, armor, 0, armor.length);
			}
			return null;
		});
	}

	/**
	 * Throws IllegalStateException with the message when the check fails; inside server actions
	 * this reaches tick through pending.join.
	 */
	private static void require(boolean value, String message) {
		if (!value) throw new IllegalStateException(message);
	}

	/**
	 * Clicks in the player's currently open menu, identified by its f_38840_.
	 */
	private static void click(Minecraft mc, int slot, int button, ClickType type) {
		mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, slot, button, type, mc.f_91074_);
	}

	private void server(Minecraft mc, Action action) {
		// Runs the action against the first player in the server's list and wraps any exception in
		// IllegalStateException.
		pending = mc.m_91092_().m_18707_(() -> {
			try {
				action.run(mc.m_91092_().m_6846_().m_11314_().get(0));
			} catch (Exception error) {
				throw new IllegalStateException(error);
			}
		});
	}
}
