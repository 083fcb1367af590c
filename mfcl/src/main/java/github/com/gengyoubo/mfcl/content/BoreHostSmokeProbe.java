/*
 * Runs a one-shot smoke test of Thaumcraft's arcane bore against modern host tools on the first
 * server tick that reaches END. Inside the legacy context it places a bore, builds its container
 * and a fake player, and drives the bore's slot, validity and wear methods reflectively. Each step
 * is recorded through check into the proof map. The first failing check throws, so the rest are
 * skipped and the status becomes FAIL. The proof is always written as JSON to
 * logs/mfcl/bore-smoke.json and logged, then the server's m_7570_ is called with false.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDeviceContainers;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLPaths;

final class BoreHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * A LinkedHashMap keeps entries in insertion order, so the JSON report lists checks in the
     * order they ran.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Only touched from the server tick listener; it makes the probe run a single time.
     */
    private boolean done;

    private BoreHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        BoreHostSmokeProbe probe = new BoreHostSmokeProbe(content);
        bus.addListener(probe::tick);
    }

    /**
     * A failed check throws with its own name as the message, so the report's failure entry names
     * the first check that failed; passed checks are stored as true.
     */
    private void check(boolean passed, String name) {
        if (!passed) throw new IllegalStateException(name);
        proof.put(name, true);
    }

    private void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || done) return;
        // Set before any work starts, so an exception in this tick still prevents a second run.
        done = true;
        try {
            var services = content.services();
            services.items().inLegacy(() -> {
                ServerLevel level = event.getServer().m_129783_();
                Object legacyLevel = services.worlds().bound(level);
                ClassLoader loader = services.loader();
                Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
                Class<?> boreType = loader.loadClass("thaumcraft.common.tiles.TileArcaneBore");
                // getDeclaredMethod also finds non-public methods, and setAccessible lets invoke
                // reach them; wear is always invoked with a null receiver, so it must be static.
                Method validity = boreType.getDeclaredMethod("areItemsValid");
                validity.setAccessible(true);
                Method wear = boreType.getDeclaredMethod(
                        "mfcl$damagePickaxe",
                        int.class,
                        stackType,
                        loader.loadClass("net.minecraft.world.World"));
                wear.setAccessible(true);

                BlockPos pos = new BlockPos(0, 70, 0);
                BlockState bore = content.blocks().get("Thaumcraft:blockWoodenDevice")
                        .m_49966_()
                        .m_61124_(ModernContentBridge.METADATA, 5);
                level.m_46597_(pos, bore);
                // A block entity that is not a LegacyBlockEntity raises ClassCastException here,
                // which ends the probe with status FAIL.
                Object blockEntity = ((LegacyBlockEntity) level.m_7702_(pos)).legacy();
                Object focus = services.items().materialize(new LegacyClientData.Stack(
                        "Thaumcraft:FocusExcavation", 0, 1, "", ""));
                // Index 0 receives the excavation focus, so the bore's later validity checks only
                // depend on what is placed at index 1.
                boreType.getMethod("func_70299_a", int.class, stackType)
                        .invoke(blockEntity, 0, focus);

                // The fake actor gets a fresh random UUID on every run and stands at the bore's x,
                // y and z.
                Object player = services.tiles().actor(
                        legacyLevel,
                        new LegacyTiles.Placer(UUID.randomUUID(), "BoreProbe", 0, 70, 0, 0, 0),
                        null);
                Object legacyInventory = loader.loadClass("net.minecraft.entity.player.EntityPlayer")
                        .getField("field_71071_by")
                        .get(player);
                Object container = loader.loadClass("thaumcraft.common.container.ContainerArcaneBore")
                        .getConstructor(loader.loadClass("net.minecraft.entity.player.InventoryPlayer"), boreType)
                        .newInstance(legacyInventory, blockEntity);
                // Entry 1 of the container's slots is the slot whose func_75214_a decides whether
                // a tool is accepted.
                Object hostSlot = LegacyDeviceContainers.slots(container).get(1);

                // A named, enchanted Netherite pickaxe carrying unrelated custom NBT.
                ItemStack hostTool = new ItemStack(Items.f_42395_);
                hostTool.m_41663_(Enchantments.f_44987_, 3);
                hostTool.m_41663_(Enchantments.f_44984_, 4);
                hostTool.m_41714_(Component.m_237113_("Bore native tool"));
                hostTool.m_41784_().m_128359_("mod_data", "keep me");
                // The modern stack is converted to a gameplay stack and then materialized as a
                // legacy object, which is how every host tool below reaches the bore.
                Object legacyTool = services.items().materialize(content.gameplayStack(hostTool));
                check((Boolean) hostSlot.getClass()
                        .getMethod("func_75214_a", stackType)
                        .invoke(hostSlot, legacyTool), "netheriteAcceptedByOriginalSlot");
                boreType.getMethod("func_70299_a", int.class, stackType)
                        .invoke(blockEntity, 1, legacyTool);
                check((Boolean) validity.invoke(blockEntity), "netheriteEnablesOriginalBore");
                // The bore's fortune and speed fields must equal the levels 3 and 4 applied to the
                // tool above.
                check(boreType.getField("fortune").getInt(blockEntity) == 3
                                && boreType.getField("speed").getInt(blockEntity) == 4,
                        "effectiveEnchantmentsReachBore");

                // Wear the tool once through the bore's damage hook.
                legacyTool = wear.invoke(null, 1, legacyTool, legacyLevel);
                // wear returns the new legacy stack, which replaces legacyTool. Starting from
                // damage 0, one point of wear must give damage 1 while keeping the custom tag and
                // the enchantment level.
                ItemStack worn = content.gameplayStack(services.items().snapshot(legacyTool));
                check(worn.m_150930_(Items.f_42395_)
                                && worn.m_41773_() == 1
                                && worn.m_41783_().m_128461_("mod_data").equals("keep me")
                                && worn.getEnchantmentLevel(Enchantments.f_44987_) == 3,
                        "nativeWearAndNbtPreserved");
                check(content.mapStack(services.items().snapshot(legacyTool)).m_150930_(Items.f_42395_),
                        "originalGuiMapsNativeTool");
                // The worn tool is put back at index 1 so the save below contains it.
                boreType.getMethod("func_70299_a", int.class, stackType)
                        .invoke(blockEntity, 1, legacyTool);

                byte[] saved = services.tiles().save(blockEntity);
                // The saved bytes are loaded into a separate instance, so the comparison reads a
                // real round trip and not the live bore.
                Object reloaded = services.tiles().snapshotInstance(null, saved);
                services.tiles().load(reloaded, saved);
                LegacyClientData.Stack restoredTool = services.inventories().get(reloaded, 1);
                check(content.gameplayStack(restoredTool).serializeNBT().equals(worn.serializeNBT()),
                        "originalTileSaveReloadPreservesTool");

                // Index 1 is emptied so the shift-click below has a free target.
                boreType.getMethod("func_70299_a", int.class, stackType)
                        .invoke(blockEntity, 1, null);
                var playerInventory = new ArrayList<LegacyClientData.Stack>(Collections.nCopies(36, null));
                // A pristine Netherite pickaxe in the first main inventory slot.
                playerInventory.set(9, content.gameplayStack(new ItemStack(Items.f_42395_)));
                services.playerInventory().write(player, playerInventory);
                Method shiftClick = container.getClass().getMethod(
                        "func_82846_b",
                        loader.loadClass("net.minecraft.entity.player.EntityPlayer"),
                        int.class);
                shiftClick.invoke(container, player, 2);
                check(content.gameplayStack(services.inventories().get(blockEntity, 1)).m_150930_(Items.f_42395_),
                        "pristineNetheriteShiftClickIn");
                // Shift-clicking index 1 moves the tool back out. The count check then sums
                // pickaxe stacks across the player's inventory and needs exactly 1, so a lost tool
                // (0) or a duplicated one (2) both fail.
                shiftClick.invoke(container, player, 1);
                check(services.inventories().get(blockEntity, 1) == null
                                && services.playerInventory().read(player).stream()
                                .filter(Objects::nonNull)
                                .map(content::gameplayStack)
                                .filter(stack -> stack.m_150930_(Items.f_42395_))
                                .mapToInt(ItemStack::m_41613_)
                                .sum() == 1,
                        "nativeShiftClickOutConservesTool");

                // One point of durability left.
                ItemStack nearlyBroken = hostTool.m_41777_();
                // Damage is set to the maximum minus one; for a maximum of D, damage D-1 leaves a
                // single point, which the bore must still accept.
                nearlyBroken.m_41721_(nearlyBroken.m_41776_() - 1);
                legacyTool = services.items().materialize(content.gameplayStack(nearlyBroken));
                boreType.getMethod("func_70299_a", int.class, stackType)
                        .invoke(blockEntity, 1, legacyTool);
                check((Boolean) validity.invoke(blockEntity), "lastNativeDurabilityIsUsable");
                Object consumedLast = wear.invoke(null, 1, legacyTool, legacyLevel);
                // Wearing that last point must leave a legacy stack whose field_77994_a is 0.
                check(stackType.getField("field_77994_a").getInt(consumedLast) == 0,
                        "ordinaryNativeToolBreaksNormally");

                ItemStack protectedNative = hostTool.m_41777_();
                protectedNative.m_41784_().m_128379_("Unbreakable", true);
                legacyTool = services.items().materialize(content.gameplayStack(protectedNative));
                // With the Unbreakable flag set, three points of wear must still leave damage at
                // 0.
                Object unbreakable = wear.invoke(null, 3, legacyTool, legacyLevel);
                worn = content.gameplayStack(services.items().snapshot(unbreakable));
                check(worn.m_41773_() == 0, "unbreakableToolTakesNoWear");
                Object vanilla = services.items().materialize(new LegacyClientData.Stack(
                        "minecraft:diamond_pickaxe", 0, 1, "", ""));
                // A plain legacy diamond pickaxe must show metadata 1 after one point of wear.
                Object vanillaWorn = wear.invoke(null, 1, vanilla, legacyLevel);
                check(services.items().snapshot(vanillaWorn).metadata() == 1,
                        "originalPickaxeWearUnchanged");
                check(!HostToolStacks.accepts(new ItemStack(Items.f_42396_)), "axesRejected");

                ResourceLocation pickaxeId = ResourceLocation.parse("tconstruct:pickaxe");
                // The Tinkers checks run only when the item registry holds tconstruct:pickaxe;
                // otherwise a SKIPPED entry is recorded.
                if (BuiltInRegistries.f_257033_.m_7804_(pickaxeId)) {
                    // Class.forName uses this class's own loader, not the legacy loader, because
                    // these are modern mod classes.
                    Class<?> toolBuilder = Class.forName(
                            "slimeknights.tconstruct.library.tools.helper.ToolBuildHandler");
                    Class<?> modifiable = Class.forName(
                            "slimeknights.tconstruct.library.tools.item.IModifiable");
                    Class<?> variant = Class.forName(
                            "slimeknights.tconstruct.library.materials.definition.MaterialVariant");
                    // Takes the first public createSingleMaterial with two parameters; if none
                    // exists, orElseThrow ends the probe with FAIL.
                    Method build = Arrays.stream(toolBuilder.getMethods())
                            .filter(method -> method.getName().equals("createSingleMaterial")
                                    && method.getParameterCount() == 2)
                            .findFirst()
                            .orElseThrow();
                    Object materialId = Class.forName(
                                    "slimeknights.tconstruct.library.materials.definition.MaterialId")
                            .getConstructor(String.class)
                            .newInstance("tconstruct:iron");
                    Object ironVariant = variant
                            .getMethod("of", Class.forName(
                                            "slimeknights.tconstruct.library.materials.definition.MaterialId"),
                                    String.class)
                            .invoke(null, materialId, "");
                    Object tinkerPickaxe = BuiltInRegistries.f_257033_.m_7745_(pickaxeId);
                    // The item class name is recorded before the checks that follow, so it still
                    // appears in the report if one of them fails.
                    proof.put("tinkerItemClass", tinkerPickaxe.getClass().getName());
                    check(modifiable.isInstance(tinkerPickaxe),
                            "realTinkersItemImplementsModifiable");
                    ItemStack builtTool = (ItemStack) build.invoke(null, tinkerPickaxe, ironVariant);
                    check(modifiable.isInstance(builtTool.m_41720_())
                                    && HostToolStacks.accepts(builtTool),
                            "realTinkersPickaxeDetected");
                    // Brought to one point from its maximum, as for the plain pickaxe.
                    builtTool.m_41721_(builtTool.m_41776_() - 1);
                    legacyTool = services.items().materialize(content.gameplayStack(builtTool));
                    check((Boolean) hostSlot.getClass()
                                    .getMethod("func_75214_a", stackType)
                                    .invoke(hostSlot, legacyTool),
                            "realTinkersPickaxeAcceptedByOriginalSlot");
                    boreType.getMethod("func_70299_a", int.class, stackType)
                            .invoke(blockEntity, 1, legacyTool);
                    check((Boolean) validity.invoke(blockEntity),
                            "lastTinkersDurabilityIsUsable");

                    Object brokenTinkers = wear.invoke(null, 1, legacyTool, legacyLevel);
                    ItemStack broken = content.gameplayStack(services.items().snapshot(brokenTinkers));
                    // After the last point is used, the stack must still count 1 and carry
                    // tic_broken set to true.
                    check(broken.m_41613_() == 1
                                    && broken.m_41783_().m_128471_("tic_broken"),
                            "tinkersToolBecomesBrokenWithoutDeletion");
                    boreType.getMethod("func_70299_a", int.class, stackType)
                            .invoke(blockEntity, 1, brokenTinkers);
                    check(!(Boolean) validity.invoke(blockEntity),
                            "brokenTinkersToolStopsOriginalBore");
                    // The save and reload repeat the round trip used above, now checking that the
                    // broken NBT is preserved and that a reloaded bore still reports invalid
                    // items.
                    byte[] brokenSave = services.tiles().save(blockEntity);
                    Object brokenReloaded = services.tiles().snapshotInstance(null, brokenSave);
                    services.tiles().load(brokenReloaded, brokenSave);
                    check(content.gameplayStack(services.inventories().get(brokenReloaded, 1))
                                    .serializeNBT().equals(broken.serializeNBT())
                                    && !(Boolean) validity.invoke(brokenReloaded),
                            "brokenTinkersStateSurvivesSaveReload");
                    // The NBT is taken before five more points of wear, so the comparison shows
                    // the broken tool did not change at all.
                    CompoundTag brokenNbt = broken.serializeNBT();
                    Object brokenAgain = wear.invoke(null, 5, brokenTinkers, legacyLevel);
                    check(content.gameplayStack(services.items().snapshot(brokenAgain))
                                    .serializeNBT().equals(brokenNbt),
                            "brokenTinkersToolTakesNoFurtherWear");

                    // Damage on the gameplay copy is reset to 0 before it is reinserted, and the
                    // bore must then report valid items again.
                    broken.m_41721_(0);
                    legacyTool = services.items().materialize(content.gameplayStack(broken));
                    boreType.getMethod("func_70299_a", int.class, stackType)
                            .invoke(blockEntity, 1, legacyTool);
                    check((Boolean) validity.invoke(blockEntity),
                            "repairedTinkersToolResumesBore");
                } else {
                    proof.put("tinkers", "SKIPPED: install -PtinkersTestVersion to validate real Tinkers");
                }
                // The lambda's result is not used; it returns null only to satisfy inLegacy.
                return null;
            });
            // Reached only when every check in the lambda passed without throwing.
            proof.put("status", "PASS");
        } catch (Throwable failure) {
            proof.put("status", "FAIL");
            proof.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL_BORE_SMOKE_FAIL", failure);
        }
        try {
            var report = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/bore-smoke.json");
            Files.createDirectories(report.getParent());
            Files.writeString(report, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception failure) {
            // A failed report write is rethrown from the tick listener, and in that case the final
            // log and the m_7570_ call are not reached.
            throw new IllegalStateException(failure);
        }
        LogUtils.getLogger().info("MFCL_BORE_SMOKE_DONE: {}", proof);
        // Runs after the report has been written, for both PASS and FAIL.
        event.getServer().m_7570_(false);
    }
}
