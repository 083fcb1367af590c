/*
 * Applies two legacy enchantment effects to modern players at the end of each player tick by
 * calling a legacy event handler through reflection. The constructor resolves every legacy class,
 * method and field once. install builds one instance and registers its tick method on the Forge
 * bus inside the host context. Each tick does nothing unless the active bridge is registered,
 * carries the same services and is not forwarding LIVING_UPDATE. It then migrates inventory
 * enchantments, runs repair for server players, and runs the speed update through
 * content.players().callback. Errors are logged at most once per side.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

final class ThaumcraftEnchantments {
    private final LegacyServices services;
    private final Method repair;
    private final Method speed;
    private final Method item;
    private final Method damage;
    private final Field inventory;
    private final Field main;
    private final Field armor;
    private final Field forward;
    private final Field airborne;
    private final Field water;
    private final Class<?> repairable;
    private final Class<?> harness;
    private final Object handler;
    /**
     * Holds the side labels already logged. add returns false for a repeat, so "client" and
     * "server" each log at most one error for the life of this instance.
     */
    private final Set<String> failures = ConcurrentHashMap.newKeySet();

    private ThaumcraftEnchantments(LegacyServices services) throws Exception {
        this.services = services;
        ClassLoader loader = services.loader();
        Class<?> entity = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Class<?> stack = loader.loadClass("net.minecraft.item.ItemStack");
        Class<?> handlerClass =
            loader.loadClass("thaumcraft.common.lib.events.EventHandlerEntity");
        // One handler instance serves every updateSpeed call. doRepair is invoked below with a
        // null receiver, so it is used as a static method.
        handler = handlerClass.getConstructor().newInstance();
        repair = handlerClass.getMethod("doRepair", stack, entity);
        // updateSpeed is looked up as a declared method and made accessible, and the water field
        // below is handled the same way.
        speed = handlerClass.getDeclaredMethod("updateSpeed", entity);
        speed.setAccessible(true);
        item = stack.getMethod("func_77973_b");
        damage = stack.getMethod("func_77960_j");
        inventory = entity.getField("field_71071_by");
        main = loader.loadClass("net.minecraft.entity.player.InventoryPlayer")
            .getField("field_70462_a");
        armor = loader.loadClass("net.minecraft.entity.player.InventoryPlayer")
            .getField("field_70460_b");
        repairable = loader.loadClass("thaumcraft.api.IRepairable");
        harness = loader.loadClass("thaumcraft.common.items.armor.ItemHoverHarness");
        forward = loader.loadClass("net.minecraft.entity.EntityLivingBase")
            .getField("field_70701_bs");
        Class<?> base = loader.loadClass("net.minecraft.entity.Entity");
        airborne = base.getField("field_70160_al");
        water = base.getDeclaredField("field_70171_ac");
        water.setAccessible(true);
    }

    static void install(LegacyServices services) throws Exception {
        ThaumcraftEnchantments tick = new ThaumcraftEnchantments(services);
        LegacyModAdapter.withHostContext(() -> MinecraftForge.EVENT_BUS.addListener(tick::tick));
    }

    private void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        net.minecraft.world.entity.player.Player player = event.player;
        ModernContentBridge content = ModernContentBridge.active();
        if (content == null || content.services() != services || !content.registered()) return;
        if (content.players().forwarding(github.com.gengyoubo.mfcl.api.LegacyEvents.Kind.LIVING_UPDATE))
            return;
        try {
            // Runs on both sides whenever f_19797_ is a multiple of 40 (0, 40, 80, and so on),
            // migrating every slot index below m_6643_.
            if (player.f_19797_ % 40 == 0)
                for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++)
                    content.enchantments().migrate(player.m_150109_().m_8020_(slot));
            // Repair needs a ServerPlayer whose ability flag f_35937_ is false, the same 40-step
            // schedule, and a candidate found by needsRepair. Players with nothing to repair never
            // enter the legacy callback.
            if (player instanceof ServerPlayer && !player.m_150110_().f_35937_
                && player.f_19797_ % 40 == 0
                && needsRepair(content, player))
                content.players().callback(player, legacy -> {
                    // Walks the legacy player's main and armor arrays. The boolean marks armor
                    // slots for the harness rule in repair.
                    Object inventory = this.inventory.get(legacy);
                    for (Object stack : (Object[]) main.get(inventory))
                        repair(stack, legacy, false);
                    for (Object stack : (Object[]) armor.get(inventory))
                        repair(stack, legacy, true);
                });
            // The speed update needs f_46443_ true, m_7578_ true, a positive f_20902_, the ability
            // flag f_35935_ false, and a haste level above 0 on the FEET stack.
            if (player.m_9236_().f_46443_ && player.m_7578_() && player.f_20902_ > 0
                && !player.m_150110_().f_35935_
                && level(content, player.m_6844_(net.minecraft.world.entity.EquipmentSlot.FEET),
                "thaumcraft:haste") > 0)
                content.players().callback(player, legacy -> {
                    // Copies the modern forward value, the negation of m_20096_ and the value of
                    // m_20069_ onto the legacy entity just before updateSpeed is invoked on it.
                    forward.setFloat(legacy, player.f_20902_);
                    airborne.setBoolean(legacy, !player.m_20096_());
                    water.setBoolean(legacy, player.m_20069_());
                    speed.invoke(handler, legacy);
                });
        } catch (Exception error) {
            // The side label comes from f_46443_: true maps to "client". Only the first failure
            // per label is logged.
            if (failures.add(player.m_9236_().f_46443_ ? "client" : "server"))
                LogUtils.getLogger().error("MFCL TC4 enchantment effect failed", error);
        }
    }

    /**
     * Returns 0 when the id has no registered enchantment or m_41619_ is true for the stack.
     * Otherwise it returns Forge's enchantment level for that stack.
     */
    private int level(ModernContentBridge content, ItemStack stack, String id) {
        Enchantment enchantment = (Enchantment) content.enchantments().entries().get(id);
        return enchantment == null || stack.m_41619_() ? 0 : stack.getEnchantmentLevel(enchantment);
    }

    private boolean needsRepair(ModernContentBridge content,
                                net.minecraft.world.entity.player.Player player) {
        // Checks the main list f_35974_ and the m_6168_ stacks. A stack counts only if m_41768_ is
        // true and its repair level is above 0.
        for (ItemStack stack : player.m_150109_().f_35974_)
            if (stack.m_41768_() && level(content, stack, "thaumcraft:repair") > 0)
                return true;
        for (ItemStack stack : player.m_6168_())
            if (stack.m_41768_() && level(content, stack, "thaumcraft:repair") > 0)
                return true;
        return false;
    }

    private void repair(Object stack, Object player, boolean armorSlot) throws Exception {
        // Skips null stacks and stacks whose func_77960_j value is 0 or less, before the item is
        // read.
        if (stack == null || (Integer) damage.invoke(stack) <= 0) return;
        Object legacyItem = item.invoke(stack);
        // The legacy item must implement IRepairable. Hover harness items are repaired only from
        // armor slots, so a harness in the main inventory is skipped.
        if (repairable.isInstance(legacyItem)
            && (armorSlot || !harness.isInstance(legacyItem)))
            repair.invoke(null, stack, player);
    }
}
